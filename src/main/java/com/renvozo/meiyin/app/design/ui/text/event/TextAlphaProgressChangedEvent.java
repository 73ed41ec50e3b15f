/*
 * Carries an alpha progress value as a plain int.
 */
package com.renvozo.meiyin.app.design.ui.text.event;

public class TextAlphaProgressChangedEvent {

    public final int progress;

    public TextAlphaProgressChangedEvent(int progress) {
        this.progress = progress;
    }
}
