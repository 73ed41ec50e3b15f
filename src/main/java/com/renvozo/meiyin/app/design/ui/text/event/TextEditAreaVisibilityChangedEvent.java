/*
 * Carries the edit area's new visibility; only true makes the presenter restore color and state.
 */
package com.renvozo.meiyin.app.design.ui.text.event;

public class TextEditAreaVisibilityChangedEvent {

    public final boolean visible;

    public TextEditAreaVisibilityChangedEvent(boolean visible) {
        this.visible = visible;
    }
}
