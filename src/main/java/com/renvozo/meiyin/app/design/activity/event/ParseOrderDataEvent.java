/*
 * An immutable event carrying a drag layout's width and height, both fixed when it is constructed.
 */
package com.renvozo.meiyin.app.design.activity.event;

public class ParseOrderDataEvent {

    public final int dragLayoutWidth;
    public final int dragLayoutHeight;

    public ParseOrderDataEvent(int dragLayoutWidth, int dragLayoutHeight) {
        this.dragLayoutWidth = dragLayoutWidth;
        this.dragLayoutHeight = dragLayoutHeight;
    }
}
