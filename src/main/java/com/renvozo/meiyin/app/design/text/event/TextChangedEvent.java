/*
 * Carries the current editable text after the user changes it.
 */
package com.renvozo.meiyin.app.design.text.event;

import android.text.Editable;

public class TextChangedEvent {

    public final Editable text;

    public TextChangedEvent(Editable text) {
        this.text = text;
    }
}
