/*
 * Immutable holder for a StickerOrTemplateBean and up to two optional local paths, passed as
 * varargs and read back through getters.
 */
package com.renvozo.meiyin.app.design.edit.event;

import com.renvozo.meiyin.bean.StickerOrTemplateBean;

public class SelectTemplateEvent {

    private final StickerOrTemplateBean mStickerOrTemplateBean;
    private final String mPreviewLocalPath;
    private final String mMaskLocalPath;

    public SelectTemplateEvent(StickerOrTemplateBean stickerOrTemplateBean, String... path) {
        mStickerOrTemplateBean = stickerOrTemplateBean;
        // The first vararg is the preview path and the second the mask path; missing ones become
        // null and extras are ignored, so one path gives a null mask path.
        mPreviewLocalPath = path.length > 0 ? path[0] : null;
        mMaskLocalPath = path.length > 1 ? path[1] : null;
    }

    public StickerOrTemplateBean getBean() {
        return mStickerOrTemplateBean;
    }

    public String getMaskLocalPath() {
        return mMaskLocalPath;
    }

    public String getPreviewLocalPath() {
        return mPreviewLocalPath;
    }

}
