/*
 * Carries the type and numeric id of a material entry that was clicked, both fixed at
 * construction.
 */
package com.renvozo.meiyin.app.design.edit.event;

public class ClickMaterialEntryEvent {
    public final String type;
    public final int id;

    public ClickMaterialEntryEvent(String type, int id) {
        this.type = type;
        this.id = id;
    }
}
