/*
 * A plain holder of a category id, a tab thumbnail and a list of StickerOrTemplateBean, all public
 * fields.
 */
package com.renvozo.meiyin.app.design.edit.model;

import com.renvozo.meiyin.bean.StickerOrTemplateBean;

import java.util.List;

/**
 * 页码为x的贴片集合bean
 */

public class StickerPageBean {
    public int categoryId;
    public String tabThumbnail;
    public List<StickerOrTemplateBean> materialList;
}
