/*
 * Carries a newly chosen text alignment as an Android Layout.Alignment value.
 */
package com.renvozo.meiyin.app.design.text.event;

import android.text.Layout;

public class TextAlignmentChangeEvent {

    public final Layout.Alignment alignment;

    public TextAlignmentChangeEvent(Layout.Alignment alignment) {
        this.alignment = alignment;
    }
}
