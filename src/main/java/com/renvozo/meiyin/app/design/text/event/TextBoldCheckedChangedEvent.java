/*
 * Carries the new checked state of the bold text toggle.
 */
package com.renvozo.meiyin.app.design.text.event;

public class TextBoldCheckedChangedEvent {

    public final boolean isChecked;

    public TextBoldCheckedChangedEvent(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
