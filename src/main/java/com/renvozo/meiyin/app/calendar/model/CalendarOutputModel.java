/*
 * Plain data holder pairing one SKU with its calendar output size, top and left extension margins,
 * background color, custom size and preview size.
 */
package com.renvozo.meiyin.app.calendar.model;

import com.renvozo.meiyin.bean.GoodsBean;

/**
 * @des 封装日历需要输出的各种尺寸
 **/
public class CalendarOutputModel {
    public GoodsBean.SkuModel skuModel;

    //输出宽度高度
    public int outputWidth;
    public int outputHeight;

    //顶边,左边各方向拓展宽度
    public int topMargin;
    public int leftMargin;
    //背景色
    public int backGroundColor;

    //自定义宽度高度
    public int customWidth;
    public int customHeight;

    public int previewWidth;
    public int previewHeight;
}
