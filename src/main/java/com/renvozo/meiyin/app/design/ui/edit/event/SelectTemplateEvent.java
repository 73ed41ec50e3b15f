/*
 * Immutable event for choosing a text template; it holds the template bean and up to two local
 * file paths, which are taken by position from a varargs list.
 */
package com.renvozo.meiyin.app.design.ui.edit.event;

import com.renvozo.meiyin.bean.StickerOrTemplateBean;

/**
 * 文字：选择静态模板事件.
 */

public class SelectTemplateEvent {
    /** 选中的静态模板 */
    private final StickerOrTemplateBean mStickerOrTemplateBean;
    /** 预览图的本地路径 */
    private final String                mPreviewLocalPath;
    /** 动态模板（添加图片模板）的遮罩图的本地路径 */
    private final String                mMaskLocalPath;


    /**
     * 点击动态模板、下载预览图、下载遮罩图成功、添加完成后被调用
     * 
     * @param bean 要选择的文字模板
     * @param paths 模板的预览图地址、遮罩图地址（动态时有）
     */
    public SelectTemplateEvent(StickerOrTemplateBean bean, String... paths) {
        mStickerOrTemplateBean = bean;
        // The first varargs entry is the preview path, so calling with only the bean leaves it
        // null.
        mPreviewLocalPath = paths.length > 0 ? paths[0] : null;
        // The second entry is the mask path, so a call with exactly one path yields a preview path
        // and a null mask; any entries after the second are ignored.
        mMaskLocalPath = paths.length > 1 ? paths[1] : null;
    }


    /**
     * 获取模板
     * 
     * @return 模板素材数据模型
     */
    public StickerOrTemplateBean getBean() {
        return mStickerOrTemplateBean;
    }


    /**
     * 获取已下载完成的预览图的本地路径
     * 
     * @return 模板的预览图本地路径
     */
    public String getPreviewLocalPath() {
        return mPreviewLocalPath;
    }


    /**
     * 动态模板：获取已下载完成的遮罩图的本地路径
     * 
     * @return 动态模板的遮罩图本地路径
     */
    public String getMaskLocalPath() {
        return mMaskLocalPath;
    }
}
