package com.belrebex.framework;

/**
 * If these are passed to obtainStyledAttributes, values come back in array order, so entries must
 * keep their order.
 */
public abstract class StyleableAttributes {

    public static final int[] attrIdsA = {
            R.attr.prefKey,
    };

    public static final int[] attrIdsB = {
            R.attr.loadingBackground,
            R.attr.loadingLogo,
    };

    public static final int[] attrIdsC = {
            R.attr.allowNegative,
    };

    public static final int[] attrIdsD = {
            R.attr.seekDefaultValue,
            R.attr.seekMaxValue,
            R.attr.seekMinValue,
            R.attr.seekIntegerMode,
            R.attr.seekFormat,
            R.attr.seekTextSize,
    };

}
