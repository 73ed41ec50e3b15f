/*
 * Carries a new text color as an int.
 */
package com.renvozo.meiyin.app.design.ui.text.event;

public class TextColorChangeEvent {

    public final int color;

    public TextColorChangeEvent(int color) {
        this.color = color;
    }
}
