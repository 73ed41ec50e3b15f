/*
 * A mutable holder for preview-image settings: a size limit, output width and height, a position,
 * two file paths, a buy flag and a weak reference to a GoodsViewContainer. The weak reference does
 * not keep the container alive, so a reader must check get() for null.
 */
package com.renvozo.meiyin.app.detail.model;

import com.renvozo.meiyin.app.detail.widget.GoodsViewContainer;

import java.lang.ref.WeakReference;

/**
 * 用来传递配置信息
 */
public class GetPreviewBitmap {
    public int maxSize;
    public int outWidth;
    public int outHeight;
    public int position;
    public boolean handleBuy;
    public String photoPath;
    public String picturePath;
    public WeakReference<GoodsViewContainer> containerWeakRef;

    /**
     * In this short form, handleBuy defaults to true and containerWeakRef stays null.
     */
    public GetPreviewBitmap(int maxSize, int outWidth, int outHeight, int position, String photoPath, String picturePath) {
        this.maxSize = maxSize;
        this.outWidth = outWidth;
        this.outHeight = outHeight;
        this.position = position;
        this.handleBuy = true;
        this.photoPath = photoPath;
        this.picturePath = picturePath;
    }

    /**
     * Delegates to the short form first, then overrides handleBuy and sets the container
     * reference.
     */
    public GetPreviewBitmap(int maxSize, int outWidth, int outHeight, int position, boolean handleBuy, String photoPath, String picturePath, WeakReference<GoodsViewContainer> containerWeakRef) {
        this(maxSize, outWidth, outHeight, position, photoPath, picturePath);
        this.handleBuy = handleBuy;
        this.containerWeakRef = containerWeakRef;
    }
}
