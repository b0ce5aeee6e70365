package com.belrebex.framework;

/**
 * If these are passed to obtainStyledAttributes, values come back in array order, so entries must
 * keep their order.
 */
public abstract class StyleableAttributes {

    public static final int[] attrIdsA = {
            2130969041,
    };

    public static final int[] attrIdsB = {
            2130969052,
            2130969053,
    };

    public static final int[] attrIdsC = {
            2130969156,
    };

    public static final int[] attrIdsD = {
            2130968746,
            2130968931,
            2130968940,
            2130969155,
            2130969157,
            2130969158,
    };

}
