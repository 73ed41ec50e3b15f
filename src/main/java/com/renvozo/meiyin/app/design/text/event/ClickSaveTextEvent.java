/*
 * Carries the entered text on save; empty text removes the item.
 */
package com.renvozo.meiyin.app.design.text.event;

import android.text.Editable;

public class ClickSaveTextEvent {

    public final Editable text;

    public ClickSaveTextEvent(Editable text) {
        this.text = text;
    }
}
