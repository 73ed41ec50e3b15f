/*
 * Maps a frame container type, 0 to 3, to the outer photo sizes, the inner photo sizes and the
 * margin between them. Types 1 and 3 have an inner area smaller than the outer by twice the margin
 * on each side. Types 0 and 2 have inner equal to outer and a margin of 0. Any other type falls
 * back to type 0's sizes.
 */
package com.renvozo.meiyin.util;

/**
 * 普通相框照片和叠加效果（冲印）相框照片配置（宽、高）
 */

public class PhotoLomoConfig {

    /**
     * Several groups share values, e.g. PHOTO_LONG_5 and LOMO_LONG_5 are both 1500, so the outer
     * sizes of types 2 and 3 match.
     */
    private static final int PHOTO_LONG_5 = 1500;
    private static final int PHOTO_SHORT_5 = 1051;
    private static final int PHOTO_LONG_6 = 1800;
    private static final int PHOTO_SHORT_6 = 1200;

    private static final int LOMO_SHORT_4 = 900;
    private static final int LOMO_LONG_4 = 1200;
    private static final int LOMO_SHORT_5 = 1051;
    private static final int LOMO_LONG_5 = 1500;

    private static final int LOMO_SHORT_INNER_4 = 804;
    private static final int LOMO_LONG_INNER_4 = 1104;
    private static final int LOMO_SHORT_INNER_5 = 941;
    private static final int LOMO_LONG_INNER_5 = 1390;

    private static final int LOMO_MARGIN_4 = 48;
    private static final int LOMO_MARGIN_5 = 55;

    public static int getLongSide(int chuYinCameContainerType) {
        switch (chuYinCameContainerType) {
            case 0:
                return PHOTO_LONG_6;
            case 1:
                return LOMO_LONG_4;
            case 2:
            case 3:
                return PHOTO_LONG_5;
            default:
                return PHOTO_LONG_6;
        }
    }

    public static int getShortSide(int chuYinCameContainerType) {
        switch (chuYinCameContainerType) {
            case 0:
                return PHOTO_SHORT_6;
            case 1:
                return LOMO_SHORT_4;
            case 2:
            case 3:
                return PHOTO_SHORT_5;
            default:
                return PHOTO_SHORT_6;
        }
    }

    /**
     * Type 1's inner area is 1104x804: its outer 1200x900 less 2x48 on each axis. Type 3's is
     * 1390x941: its outer 1500x1051 less 2x55.
     */
    public static int getInnerLongSide(int lomoContainerType) {
        switch (lomoContainerType) {
            case 0:
                return PHOTO_LONG_6;
            case 1:
                return LOMO_LONG_INNER_4;
            case 2:
                return PHOTO_LONG_5;
            case 3:
                return LOMO_LONG_INNER_5;
            default:
                return PHOTO_LONG_6;
        }
    }

    public static int getInnerShortSide(int lomoContainerType) {
        switch (lomoContainerType) {
            case 0:
                return PHOTO_SHORT_6;
            case 1:
                return LOMO_SHORT_INNER_4;
            case 2:
                return PHOTO_SHORT_5;
            case 3:
                return LOMO_SHORT_INNER_5;
            default:
                return PHOTO_SHORT_6;
        }
    }

    /**
     * Only types 1 and 3 have a margin. Every other value, unknown ones included, gives 0,
     * consistent with their inner size equaling the outer.
     */
    public static int getLomoMargin(int lomoContainerType) {
        switch (lomoContainerType) {
            case 1:
                return LOMO_MARGIN_4;
            case 3:
                return LOMO_MARGIN_5;
            default:
                return 0;
        }
    }

}
