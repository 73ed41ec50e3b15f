/*
 * Carries the editable text after it changed.
 */
package com.renvozo.meiyin.app.design.ui.text.event;

import android.text.Editable;

public class TextChangedEvent {

    public final Editable text;

    public TextChangedEvent(Editable text) {
        this.text = text;
    }
}
