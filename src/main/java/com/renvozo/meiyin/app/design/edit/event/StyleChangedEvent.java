/*
 * Immutable bundle for a style change: an origin bitmap, a target MaterialModel typed on
 * CustomBean.Material, and a local art path, all three private and read through getters, plus
 * imageType, the only field exposed directly as public final.
 */
package com.renvozo.meiyin.app.design.edit.event;

import android.graphics.Bitmap;

import com.renvozo.meiyin.app.design.custom.model.MaterialModel;
import com.renvozo.meiyin.bean.CustomBean;

/**
 * 风格改变事件
 */

public class StyleChangedEvent {

    private final Bitmap mOriginBitmap;
    private final MaterialModel<CustomBean.Material> mTargetModel;
    private final String mArtLocalPath;

    public final String imageType;
    public StyleChangedEvent(Bitmap originBitmap, MaterialModel<CustomBean.Material> targetModel, String artLocalPath, String imageType) {
        this.mOriginBitmap = originBitmap;
        this.mTargetModel = targetModel;
        this.mArtLocalPath = artLocalPath;
        this.imageType = imageType;
    }

    public String getArtLocalPath() {
        return mArtLocalPath;
    }

    public Bitmap getOriginBitmap() {
        return mOriginBitmap;
    }

    public MaterialModel<CustomBean.Material> getTargetModel() {
        return mTargetModel;
    }
}
