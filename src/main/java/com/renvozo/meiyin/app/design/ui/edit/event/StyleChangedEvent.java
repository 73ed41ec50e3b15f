/*
 * Event carrying what a style change needs. The original bitmap, the target material model and a
 * local art path sit behind getters. An image type is exposed as a public final field.
 */
package com.renvozo.meiyin.app.design.ui.edit.event;

import android.graphics.Bitmap;

import com.renvozo.meiyin.app.design.ui.custom.model.MaterialModel;
import com.renvozo.meiyin.bean.CustomBean;

public class StyleChangedEvent {
    private final Bitmap mOriginBitmap;
    private final MaterialModel<CustomBean.Material> mTargetModel;
    private final String mArtLocalPath;
    
    public final  String imageType;


    /**
     * Stores the four values as given; nothing here checks them for null.
     */
    public StyleChangedEvent(
            Bitmap mOriginBitmap, MaterialModel<CustomBean.Material> mTargetModel,
            String mArtLocalPath,String imageType) {
        this.mOriginBitmap = mOriginBitmap;
        this.mTargetModel = mTargetModel;
        this.mArtLocalPath = mArtLocalPath;
        this.imageType = imageType;
    }


    public Bitmap getOriginBitmap() {
        return mOriginBitmap;
    }


    public MaterialModel<CustomBean.Material> getTargetModel() {
        return mTargetModel;
    }


    public String getArtLocalPath() {
        return mArtLocalPath;
    }
}
