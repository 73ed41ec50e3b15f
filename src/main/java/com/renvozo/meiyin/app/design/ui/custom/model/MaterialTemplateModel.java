package com.renvozo.meiyin.app.design.ui.custom.model;

import com.renvozo.meiyin.bean.StickerOrTemplateBean;

/**
 * Templates always get TYPE_STICKER_OR_TEMPLATE; this constructor offers no way to pick another
 * type.
 */
public class MaterialTemplateModel extends MaterialModel<StickerOrTemplateBean> {

    public int secondProgress;

    public final String secondLocalPath;

    /**
     * 素材Model 构造方法
     *
     * @param data           模板数据信息
     * @param localPath      模板本地路径
     * @param progress       模板下载进度
     * @param secondLocalPath 模板二次下载本地路径
     * @param secondProgress  模板二次下载进度
     */
    public MaterialTemplateModel(StickerOrTemplateBean data, String localPath, int progress, String secondLocalPath, int secondProgress) {
        // super must run first, so the type and first download fields are set before the second
        // ones.
        super(data, MaterialModel.TYPE_STICKER_OR_TEMPLATE, localPath, progress);
        this.secondProgress = secondProgress;
        this.secondLocalPath = secondLocalPath;
    }

}
