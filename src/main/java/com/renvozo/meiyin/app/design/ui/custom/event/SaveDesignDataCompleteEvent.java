/*
 * Carries the outcome of a save to its receiver: a result code, the design type, the saved photo
 * paths, a content-changed flag, cloud configuration text, the side index and the SKU aspect
 * ratio. Every field is public and mutable.
 */
package com.renvozo.meiyin.app.design.ui.custom.event;

/**
 * 保存数据完成后发出该事件
 */
public class SaveDesignDataCompleteEvent {

    public int result;

    /**
     * 设计类型（场景）
     */
    public int designType;

    public String customPhotoPath;
    public String previewPhotoPath;
    public boolean isContentChange;
    public String cloudEffectConfig;//云端的配置
    public float skuScale;//sku宽高比
    public int sidePosition;//side面在数据序列中的索引

    /**
     * Argument order differs from field order: sidePosition comes before the final float, and that
     * float is stored into skuScale.
     */
    public SaveDesignDataCompleteEvent(int result,int designType, String customPhotoPath, String previewPhotoPath, boolean isContentChange , String cloudEffectConfig , int sidePosition,float scale) {
        this.result = result;
        this.designType = designType;
        this.customPhotoPath = customPhotoPath;
        this.previewPhotoPath = previewPhotoPath;
        this.isContentChange = isContentChange;
        this.cloudEffectConfig = cloudEffectConfig;
        this.sidePosition = sidePosition;
        this.skuScale = scale;
    }
}
