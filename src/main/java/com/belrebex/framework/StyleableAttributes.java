/*
 * Groups attribute resource ids by the styled element they belong to; the class is abstract and
 * has only static arrays.
 */
package com.belrebex.framework;

public abstract class StyleableAttributes {

    public static final int[] preferenceCategoryAttrs = {
            R.attr.prefKey,
    };

    public static final int[] loadingScreenAttrs = {
            R.attr.loadingBackground,
            R.attr.loadingLogo,
    };

    public static final int[] numberEditAttrs = {
            R.attr.allowNegative,
    };

    /**
     * When read through a TypedArray, each value's index is its position here, so reordering
     * entries shifts those indexes.
     */
    public static final int[] seekBarAttrs = {
            R.attr.seekDefaultValue,
            R.attr.seekMaxValue,
            R.attr.seekMinValue,
            R.attr.seekIntegerMode,
            R.attr.seekFormat,
            R.attr.seekTextSize,
    };

}
