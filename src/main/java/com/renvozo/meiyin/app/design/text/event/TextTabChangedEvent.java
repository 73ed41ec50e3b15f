/*
 * Signals a tab change in the text panel and carries no data.
 */
package com.renvozo.meiyin.app.design.text.event;

public class TextTabChangedEvent {

    public TextTabChangedEvent() {
    }
}
