/*
 * Holds an immutable set of inputs for a preview image: the product image and mask uris, and the
 * customised image as either a Bitmap or a file path. It also holds the preview-to-mask scale, two
 * percentage offsets, the canvas size, a crop flag and a size limit. Each public Builder
 * constructor sets one image source and passes null for the other through a private constructor.
 * Optional setters adjust the limit and a flag, and build() hands the values to the private
 * constructor.
 */
package com.renvozo.meiyin.widget.drag.config;

import android.graphics.Bitmap;

/**
 * 预览时图片配置
 */
public class PreviewBitmapConfig {

    public final String skuUri;
    public final String skuMaskUri;
    /**
     * The public Builder constructors set only one of customBitmap and customBitmapPath, leaving
     * the other null.
     */
    public final Bitmap customBitmap;
    public final String customBitmapPath;
    public final float maskScale;  //预览布局的大小和模板大小比例
    public final double percentDx;
    public final double percentDy;
    public final int dragLayoutWidth;// 画布的宽
    public final int dragLayoutHeight;// 画布的高

    public final boolean customCroppedWithMask;
    public final int maxSize;

    /**
     * Unlike the other fields this is not final, so it can still be changed after build().
     */
    public boolean forceUseCustomizableWh;

    private PreviewBitmapConfig(String skuUri, String skuMaskUri,
                                Bitmap customBitmap, String customBitmapPath,
                                float maskScale, double percentDx,
                                double percentDy, int dragLayoutWidth, int dragLayoutHeight,
                                boolean customCroppedWithMask, int maxSize, boolean forceUseCustomizableWh) {
        this.skuUri = skuUri;
        this.skuMaskUri = skuMaskUri;
        this.customBitmap = customBitmap;
        this.customBitmapPath = customBitmapPath;
        this.maskScale = maskScale;
        this.percentDx = percentDx;
        this.percentDy = percentDy;
        this.dragLayoutWidth = dragLayoutWidth;
        this.dragLayoutHeight = dragLayoutHeight;
        this.customCroppedWithMask = customCroppedWithMask;
        this.maxSize = maxSize;
        this.forceUseCustomizableWh = forceUseCustomizableWh;
    }

    public static class Builder {
        /**
         * maxSize takes this value when setMaxSize is never called.
         */
        private static final int PREVIEW_MAX_SIZE = 1200;

        private Bitmap customBitmap;
        private String customBitmapPath;
        private String skuUri;
        private String skuMaskUri;
        private float maskScale;
        private double percentDx;
        private double percentDy;
        private int dragLayoutWidth;
        private int dragLayoutHeight;
        private boolean customCroppedWithMask;
        private int maxSize = PREVIEW_MAX_SIZE;
        private boolean forceUseCustomizableWh;

        public Builder(Bitmap customBitmap, String skuUri, String skuMaskUri, float maskScale,
                       double percentDx, double percentDy, int dragLayoutWidth, int dragLayoutHeight,
                       boolean customCroppedWithMask) {
            // Delegates with a null path, which leaves the Bitmap as the image source.
            this(customBitmap, null, skuUri, skuMaskUri, maskScale, percentDx, percentDy, dragLayoutWidth, dragLayoutHeight, customCroppedWithMask);
        }

        public Builder(String customBitmapPath, String skuUri, String skuMaskUri, float maskScale,
                       double percentDx, double percentDy, int dragLayoutWidth, int dragLayoutHeight,
                       boolean customCroppedWithMask) {
            // Delegates with a null Bitmap, which leaves the path as the image source.
            this(null, customBitmapPath, skuUri, skuMaskUri, maskScale, percentDx, percentDy, dragLayoutWidth, dragLayoutHeight, customCroppedWithMask);
        }

        private Builder(Bitmap customBitmap, String customBitmapPath,
                        String skuUri, String skuMaskUri, float maskScale, double percentDx,
                        double percentDy, int dragLayoutWidth, int dragLayoutHeight,
                        boolean customCroppedWithMask) {
            this.customBitmap = customBitmap;
            this.customBitmapPath = customBitmapPath;
            this.skuUri = skuUri;
            this.skuMaskUri = skuMaskUri;
            this.maskScale = maskScale;
            this.percentDx = percentDx;
            this.percentDy = percentDy;
            this.dragLayoutWidth = dragLayoutWidth;
            this.dragLayoutHeight = dragLayoutHeight;
            this.customCroppedWithMask = customCroppedWithMask;
        }

        /**
         * Each call makes a new config from the builder's current values; the Bitmap is passed by
         * reference, not copied.
         */
        public PreviewBitmapConfig build() {
            return new PreviewBitmapConfig(skuUri, skuMaskUri, customBitmap,
                    customBitmapPath, maskScale, percentDx, percentDy,
                    dragLayoutWidth, dragLayoutHeight, customCroppedWithMask, maxSize, forceUseCustomizableWh);
        }

        public Builder setForceUseCustomizableWh(boolean force) {
            forceUseCustomizableWh = force;
            return this;
        }

        /**
         * There is no range check, so any value, including zero or a negative, is passed on
         * unchanged.
         */
        public Builder setMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }
    }
}
