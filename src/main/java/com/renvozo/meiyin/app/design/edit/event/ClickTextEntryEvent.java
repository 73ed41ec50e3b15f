/*
 * Immutable holder for a single int id set at construction.
 */
package com.renvozo.meiyin.app.design.edit.event;

public class ClickTextEntryEvent {

    public final int id;

    public ClickTextEntryEvent(int id) {
        this.id = id;
    }
}
