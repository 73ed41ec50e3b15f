/*
 * Holds a selected SKU with pixel sizes, margins and a background color for a custom photo output;
 * it is a plain public-field holder with no behavior.
 */
package com.renvozo.meiyin.app.photocustom.model;

import com.renvozo.meiyin.bean.GoodsBean;

public class PhotoCustomOutputModel {

    public GoodsBean.SkuModel skuModel;

    public int outputWidth;   //输出宽度
    public int outputHeight;  //输出高度
    public int previewWidth;    //预览宽度
    public int previewHeight;   //预览高度
    public int topMargin;   //上边距
    public int leftMargin;  //左边距
    public int backgroundColor;  //背景色
    public int customWidth;    //自定义宽度
    public int customHeight;   //自定义高度

}
