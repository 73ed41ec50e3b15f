/*
 * Event object that carries one image bean, fixed at construction.
 */
package com.renvozo.meiyin.app.album.event;

import com.renvozo.meiyin.bean.ImageBean;

public class FindFaceEvent {
    private final ImageBean mImageBean;

    public FindFaceEvent(ImageBean imageBean) {
        mImageBean = imageBean;
    }

    public ImageBean getImageBean() {
        return mImageBean;
    }
}
