package com.renvozo.makeup.core;

/**
 * Options of a makeup render, handed to the engine with the image.
 */
public class MakeupSetting {

    private boolean autoContrast = false;

    /**
     * Adapts contrast to the image (自动适应效果).
     */
    public void setAutoContrast(boolean autoContrast) {
        this.autoContrast = autoContrast;
    }

    public boolean isAutoContrast() {
        return autoContrast;
    }
}
