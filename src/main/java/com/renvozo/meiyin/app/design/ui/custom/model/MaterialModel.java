/*
 * Generic wrapper pairing a Unique data item with a local file path, a material kind and a
 * download progress value. The data and path are fixed, while kind and progress stay mutable.
 */
package com.renvozo.meiyin.app.design.ui.custom.model;

import com.renvozo.meiyin.bean.base.Unique;

public class MaterialModel<T extends Unique> {
    public static final int TYPE_STICKER_OR_TEMPLATE = 1;
    public static final int TYPE_FONT = 2;

    public static final int TYPE_ART_PIC = 3;
    public static final int TYPE_SKETCH = 4;

    public final T data;
    public final String localPath;

    /**
     * 素材类型，取值为 TYPE_* 常量
     */
    public int type;
    /**
     * 当前的下载进度值
     */
    public int progress;

    /**
     * Type is the second parameter, so a subclass can pin it; the template model passes
     * TYPE_STICKER_OR_TEMPLATE here.
     */
    public MaterialModel(T data, int type, String localPath,int progress) {
        this.data = data;
        this.type = type;
        this.progress = progress;
        this.localPath = localPath;
    }

}
