/*
 * Carries a newly chosen text color as an int value.
 */
package com.renvozo.meiyin.app.design.text.event;

public class TextColorChangeEvent {

    public final int color;

    public TextColorChangeEvent(int color) {
        this.color = color;
    }
}
