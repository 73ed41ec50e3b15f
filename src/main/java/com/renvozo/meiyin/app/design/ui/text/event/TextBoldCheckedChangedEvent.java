/*
 * Carries whether the bold option is now checked.
 */
package com.renvozo.meiyin.app.design.ui.text.event;

public class TextBoldCheckedChangedEvent {

    public final boolean isChecked;

    public TextBoldCheckedChangedEvent(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
