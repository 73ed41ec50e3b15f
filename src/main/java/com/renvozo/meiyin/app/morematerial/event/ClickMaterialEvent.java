/*
 * Immutable event carrying a clicked material's id and an optional path; the one-argument
 * constructor leaves the path null.
 */
package com.renvozo.meiyin.app.morematerial.event;

public class ClickMaterialEvent {
    public final int materialId;
    public final String materialPath;

    public ClickMaterialEvent(int materaialId) {
        this(materaialId, null);
    }

    public ClickMaterialEvent(int materaialId, String materaialPath) {

        this.materialId = materaialId;
        this.materialPath = materaialPath;
    }
}
