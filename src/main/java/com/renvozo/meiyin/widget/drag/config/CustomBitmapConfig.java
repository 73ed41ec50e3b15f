/*
 * Holds an immutable set of inputs for rendering a customised bitmap: the item states, the mask
 * rectangle and its uri, the preview-to-mask scale, the canvas size, the output size and a few
 * flags. Callers give the required values to the Builder's constructor, may change two flags with
 * its setters, and then call build(). build() is the only path to the private constructor. That
 * constructor applies the one derived rule, the output-size fallback.
 */
package com.renvozo.meiyin.widget.drag.config;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;

import java.util.List;

/**
 * 自定义图片配置
 */
public class CustomBitmapConfig {

    private static final String TAG = "CustomBitmapConfig";

    private static final boolean debugMode = MeiYin.isDebug();

    /**
     * The caller's list is stored as given, so the reference is final but the list's contents are
     * not fixed.
     */
    public final List<DragViewState> itemStateList;

    public final DragLayout.MaskParams maskParams;
    //模板的 uri
    public final String maskUri;
    //预览布局的大小和模板大小比例
    public final float maskScale;
    public final int dragLayoutWidth;// 画布的宽
    public final int dragLayoutHeight;// 画布的高
    public final int outputWidth;
    public final int outputHeight; //最终输出的高
    public final boolean cropWithMask;

    public final boolean isImmediatePriority;
    public final boolean isStickerPullOnlineEnable;

    private CustomBitmapConfig(List<DragViewState> itemStateList, DragLayout.MaskParams maskParams,
                               String maskUri, float maskScale, int dragLayoutWidth, int dragLayoutHeight,
                               int outputWidth, int outputHeight, boolean cropWithMask, boolean isImmediatePriority,
                               boolean isStickerPullOnlineEnable) {
        this.maskParams = maskParams;
        // If either output dimension is zero, both are replaced by the mask size: a width of 0, a
        // height of 800 and a 600 by 900 mask give a 600 by 900 output. maskParams must be
        // non-null in that case, or this throws a NullPointerException.
        if (outputWidth == 0 || outputHeight == 0) {
            outputWidth = maskParams.width;
            outputHeight = maskParams.height;
        }
        this.maskUri = maskUri;
        this.maskScale = maskScale;
        this.itemStateList = itemStateList;
        this.dragLayoutWidth = dragLayoutWidth;
        this.dragLayoutHeight = dragLayoutHeight;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.cropWithMask = cropWithMask;
        this.isImmediatePriority = isImmediatePriority;
        this.isStickerPullOnlineEnable = isStickerPullOnlineEnable;
    }

    /**
     * The required values are fixed when the Builder is constructed, and only the two flags can
     * change before build(). Each call to build() makes a separate config from the current values.
     */
    public static class Builder {

        private final List<DragViewState> itemStateList;

        private final DragLayout.MaskParams maskParams;
        private final String maskUri;
        private final float maskScale;
        private final int dragLayoutWidth;
        private final int dragLayoutHeight;
        private final int outputWidth;
        private final int outputHeight;
        private final boolean cropWithMask;

        private boolean isImmediatePriority;
        /**
         * When the setters are never called, this defaults to true and isImmediatePriority to
         * false.
         */
        private boolean isStickerPullOnlineEnable = true;

        public Builder(List<DragViewState> itemStateList, DragLayout.MaskParams maskParams, String maskUri,
                       float maskScale, int dragLayoutWidth, int dragLayoutHeight, int outputWidth, int outputHeight,
                       boolean useOptimize) {
            this.itemStateList = itemStateList;
            this.maskParams = maskParams;
            this.maskUri = maskUri;
            this.maskScale = maskScale;
            this.dragLayoutWidth = dragLayoutWidth;
            this.dragLayoutHeight = dragLayoutHeight;
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
            // The useOptimize argument becomes cropWithMask in the built config.
            this.cropWithMask = useOptimize;
        }

        public CustomBitmapConfig build() {
            return new CustomBitmapConfig(itemStateList, maskParams, maskUri, maskScale,
                    dragLayoutWidth, dragLayoutHeight, outputWidth, outputHeight,
                    cropWithMask, isImmediatePriority, isStickerPullOnlineEnable);
        }

        public Builder setImmediatePriority(boolean isImmediatePriority) {
            this.isImmediatePriority = isImmediatePriority;
            return this;
        }

        public Builder setStickerPullOnlineEnable(boolean isStickerPullOnlineEnable) {
            this.isStickerPullOnlineEnable = isStickerPullOnlineEnable;
            return this;
        }


    }
}
