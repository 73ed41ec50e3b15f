/*
 * Carries the text at save time; null or empty text removes the item.
 */
package com.renvozo.meiyin.app.design.ui.text.event;

import android.text.Editable;

public class ClickSaveTextEvent {

    public final Editable text;

    public ClickSaveTextEvent(Editable text) {
        this.text = text;
    }
}
