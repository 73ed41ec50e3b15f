/*
 * Carries the new progress value of the text alpha control.
 */
package com.renvozo.meiyin.app.design.text.event;

public class TextAlphaProgressChangedEvent {

    public final int progress;

    public TextAlphaProgressChangedEvent(int progress) {
        this.progress = progress;
    }
}
