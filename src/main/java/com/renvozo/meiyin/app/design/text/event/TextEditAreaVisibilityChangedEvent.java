/*
 * Carries the edit area's new visibility; the presenter restores font state when it is true.
 */
package com.renvozo.meiyin.app.design.text.event;

public class TextEditAreaVisibilityChangedEvent {

    public final boolean visible;

    public TextEditAreaVisibilityChangedEvent(boolean visible) {
        this.visible = visible;
    }
}
