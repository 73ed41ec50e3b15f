/*
 * Kinds of goods material, each with a numeric type id (1, 2, 3); size returns how many kinds
 * exist, here 3.
 */
package com.renvozo.diy.bean;

/**
 * 商品素材类型,根据这里来进行类型分类
 */
public enum EffectMaterialType {
    TEMPLATE(1),//模板
    STICKER(2),//贴图
    COMBINATION(3);//组合

    EffectMaterialType(int id) {
        this.typeId = id;
    }

    public static int size() {
        return EffectMaterialType.values().length;
    }

    private final int typeId;

    public int getTypeId() {
        return typeId;
    }
}
