/*
 * An event holding a final reference to a list of ImageBean, stored as passed without copying.
 */
package com.renvozo.meiyin.app.detail.event;

import com.renvozo.meiyin.bean.ImageBean;

import java.util.List;

public class UploadGoodsImageEvent {

    public final List<ImageBean> upLoadImages;

    public UploadGoodsImageEvent(List<ImageBean> upLoadImages) {
        this.upLoadImages = upLoadImages;
    }
}
