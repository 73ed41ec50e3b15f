/*
 * Immutable holder for an isArtOrSketch flag, a selected int id and a string path, all fixed at
 * construction.
 */
package com.renvozo.meiyin.app.design.edit.event;

public class ConfirmEvent {
    public final boolean isArtOrSketch;
    public final int selectedId;
    public final String path;

    public ConfirmEvent(boolean isArtOrSketch, int selectedId, String path) {
        this.isArtOrSketch = isArtOrSketch;
        this.selectedId = selectedId;
        this.path = path;
    }
}
