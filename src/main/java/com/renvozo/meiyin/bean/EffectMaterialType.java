/*
 * Effect material kinds with numeric type ids 1 to 3.
 */
package com.renvozo.meiyin.bean;

public enum EffectMaterialType {

    TEMPLATE(1), STICKER(2), COMBINATION(3);

    private final int typeId;

    private EffectMaterialType(int type) {
        this.typeId = type;
    }

    /**
     * Hard-coded, so it must match the number of constants.
     */
    public static int size() {
        return 3;
    }

    public int getTypeId() {
        return typeId;
    }
}
