/*
 * Describes a sticker or template material whose composite picture needs a second image, tracking
 * that image's local path and download progress next to the path and progress the base model keeps
 * for the first image.
 */
package com.renvozo.meiyin.app.design.edit.model;

import com.renvozo.meiyin.app.design.custom.model.MaterialModel;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;

public class MaterialTemplateModel extends MaterialModel<StickerOrTemplateBean> {
    /**
     * 合成图的第二张图的本地路径
     */
    public final String secondLocalPath;

    /**
     * 合成图的第二张图的下载进度
     */
    public int secondProgress;

    public MaterialTemplateModel(StickerOrTemplateBean stickerOrTemplateBean,
                                 String localPath,
                                 int progress,
                                 String secondLocalPath,
                                 int secondProgress) {
        // The material type is always the sticker-or-template constant; callers cannot choose it.
        super(stickerOrTemplateBean, MaterialModel.TYPE_STICKER_OR_TEMPLATE, localPath, progress);
        this.secondProgress = secondProgress;
        this.secondLocalPath = secondLocalPath;
    }
}
