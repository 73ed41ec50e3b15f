/*
 * Operations a zoomable image view exposes to callers: reading its minimum, medium, maximum and
 * current scale, zooming to a scale about a focal point with or without animation, reading where
 * the image is drawn, and reaching the image view and its two tap listeners.
 */
package com.renvozo.meiyin.widget.zoomable;

import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

/**
 * 可缩放图片控件对外提供的操作
 */
public interface PhotoViewOperation {

    float getMinimumScale();

    float getMediumScale();

    float getMaximumScale();

    float getScale();

    /**
     * 以(focalX, focalY)为中心缩放到scale
     */
    void setScale(float scale, float focalX, float focalY, boolean animate);

    /**
     * @return 图片当前在控件中的显示区域，没有图片时为null
     */
    RectF getDisplayRect();

    ImageView getImageView();

    OnPhotoTapListener getOnPhotoTapListener();

    OnViewTapListener getOnViewTapListener();

    /**
     * Tap positions come as fractions of the image size, so they stay the same at any zoom; taps
     * outside the image call onOutsidePhotoTap instead.
     */
    interface OnPhotoTapListener {
        /**
         * @param x 点击位置在图片宽度上的比例（0~1）
         * @param y 点击位置在图片高度上的比例（0~1）
         */
        void onPhotoTap(View view, float x, float y);

        /**
         * 点击在图片以外的区域
         */
        void onOutsidePhotoTap();
    }

    interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }
}
