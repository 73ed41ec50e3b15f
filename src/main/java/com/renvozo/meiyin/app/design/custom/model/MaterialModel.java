/*
 * Wraps a Unique data item with a numeric material type, a local file path and a mutable download
 * progress.
 */
package com.renvozo.meiyin.app.design.custom.model;

import com.renvozo.meiyin.bean.base.Unique;

/**
 * 自定义区域素材，包括拼图边框或大的贴纸，贴纸单品，字体，图片素材
 */

public class MaterialModel<T extends Unique> {

    /**
     * Codes 1 to 5 are stored in the mutable type field; the constructor accepts any int without
     * checking it against these constants.
     */
    public static final int TYPE_STICKER_OR_TEMPLATE = 1;    // 拼图边框或者比较大的贴纸

    public static final int TYPE_FONT = 2;    // 字体

    public static final int TYPE_ART_PIC = 3;    // 画质

    public static final int TYPE_SKETCH = 4;    // 素描

    public static final int TYPE_COMBINATION = 5;    // 合集

    public final T data;

    public int type;   // 素材类型

    /**
     * Mutable, so it can change while data and localPath stay fixed.
     */
    public int progress; // 下载进度

    public final String localPath;  // 素材本地路径

    public MaterialModel(T data, int type, String localPath, int progress) {
        this.data = data;
        this.type = type;
        this.progress = progress;
        this.localPath = localPath;
    }
}
