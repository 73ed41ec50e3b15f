/*
 * Constant copies of resource identifiers from R: two attribute arrays laid out like
 * declare-styleable arrays, each followed by its index constants, plus the id of an XML resource.
 * Each index constant must equal the position of its attribute in the array. Reordering an array
 * without renumbering its indices makes TypedArray reads return the wrong attribute.
 */
package com.renvozo.library.camera;

/**
 * 与{@link R}中对应资源相同的资源ID常量。
 */
public final class ResourceIds {

    public static final class StyleableIds {
        public static final int[] MTCameraLayout = {
            R.attr.coverAnimDuration,
            R.attr.coverBackgroundColor,
            R.attr.coverColor,
            R.attr.coverIcon,
            R.attr.coverIconHeight,
            R.attr.coverIconWidth,
            R.attr.previewCoverAnimDuration,
            R.attr.previewCoverAnimInterpolator,
            R.attr.previewCoverColor,
            R.attr.previewCoverIcon,
            R.attr.previewCoverIconHeight,
            R.attr.previewCoverIconWidth,
            R.attr.surfaceCoverColor
        };
        /**
         * For example, MTCameraLayout_coverIcon is 3 because R.attr.coverIcon is the fourth entry.
         * The array is in alphabetical attribute order, so adding an attribute shifts the indices
         * after it.
         */
        public static final int MTCameraLayout_coverAnimDuration = 0;
        public static final int MTCameraLayout_coverBackgroundColor = 1;
        public static final int MTCameraLayout_coverColor = 2;
        public static final int MTCameraLayout_coverIcon = 3;
        public static final int MTCameraLayout_coverIconHeight = 4;
        public static final int MTCameraLayout_coverIconWidth = 5;
        public static final int MTCameraLayout_previewCoverAnimDuration = 6;
        public static final int MTCameraLayout_previewCoverAnimInterpolator = 7;
        public static final int MTCameraLayout_previewCoverColor = 8;
        public static final int MTCameraLayout_previewCoverIcon = 9;
        public static final int MTCameraLayout_previewCoverIconHeight = 10;
        public static final int MTCameraLayout_previewCoverIconWidth = 11;
        public static final int MTCameraLayout_surfaceCoverColor = 12;

        public static final int[] MTCameraSecurityProgram = {
            R.attr.brand,
            R.attr.manufacturer,
            R.attr.name,
            R.attr.packageName,
            R.attr.type,
            R.attr.value
        };
        /**
         * Indices 0 to 5 into MTCameraSecurityProgram, in the same order as its six attributes.
         */
        public static final int MTCameraSecurityProgram_brand = 0;
        public static final int MTCameraSecurityProgram_manufacturer = 1;
        public static final int MTCameraSecurityProgram_name = 2;
        public static final int MTCameraSecurityProgram_packageName = 3;
        public static final int MTCameraSecurityProgram_type = 4;
        public static final int MTCameraSecurityProgram_value = 5;
    }

    public static final class SecurityProgramIds {
        /**
         * Refers to the XML resource of the same name through R.xml.
         */
        public static final int mtcamera_security_programs = R.xml.mtcamera_security_programs;
    }
}
