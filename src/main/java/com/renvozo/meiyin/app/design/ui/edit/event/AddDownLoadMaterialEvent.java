/*
 * Immutable event that pairs a download id with the material model it belongs to; both values are
 * fixed at construction and only read back through the two getters.
 */
package com.renvozo.meiyin.app.design.ui.edit.event;

import com.renvozo.meiyin.app.design.ui.custom.model.MaterialModel;

/**
 * 下载素材后要添加的事件
 */
public class AddDownLoadMaterialEvent {
    /** 要添加到下载管理器中的DownLoadId */
    private final int mDownloadId;
    /** 要添加到下载管理器中的模型 */
    private final MaterialModel mMaterial;


    public AddDownLoadMaterialEvent(int downloadId, MaterialModel material) {
        mDownloadId = downloadId;
        mMaterial = material;
    }


    public int getDownloadId() {
        return mDownloadId;
    }


    public MaterialModel getMaterial() {
        return mMaterial;
    }
}
