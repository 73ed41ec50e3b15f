package com.renvozo.meiyin.app.design.custom.event;

/**
 * 保存自定义区域图片完成
 */

public class SaveDesignDataCompleteEvent {

    /**
     * Unlike the other events, these fields are not final, so a receiver can change them after the
     * event is built.
     */
    public int result;  // 写入结果

    public int designType;  // 设计类型

    public int sidePosition; // 设计面

    public float skuScale;  // 画布的比例系数

    public String customPhotoPath;  // 保存的自定义路径

    public String previewPhotoPath; // 保存的预览路径

    public boolean isCancel;    //是否是取消保存操作

    public boolean isContentChange; // 内容是否有变化

    /**
     * 保存自定义区域图片完成
     *
     * @param result           写入结果
     * @param designType       设计类型
     * @param customPhotoPath  保存大图路径
     * @param previewPhotoPath 保存的预览图路径
     * @param sidePosition     面的位置
     * @param skuScale         sku尺寸的比例
     * @param isContentChange  自定义内容是否有改变
     * @param isCancel         是否是取消保存，就是是否点击了确定按钮
     */
    public SaveDesignDataCompleteEvent(int result, int designType, String customPhotoPath, String previewPhotoPath, boolean isContentChange, int sidePosition, float skuScale, boolean isCancel) {
        // Parameter order differs from field order: both paths come before isContentChange, then
        // sidePosition and skuScale, so positional calls must follow the signature.
        this.result = result;
        this.designType = designType;
        this.customPhotoPath = customPhotoPath;
        this.previewPhotoPath = previewPhotoPath;
        this.isContentChange = isContentChange;
        this.sidePosition = sidePosition;
        this.skuScale = skuScale;
        this.isCancel = isCancel;
    }
}
