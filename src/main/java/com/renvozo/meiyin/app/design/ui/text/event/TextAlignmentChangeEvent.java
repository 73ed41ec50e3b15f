/*
 * Carries a new text alignment as an Android Layout.Alignment value.
 */
package com.renvozo.meiyin.app.design.ui.text.event;

import android.text.Layout;

public class TextAlignmentChangeEvent {

    public final Layout.Alignment alignment;

    public TextAlignmentChangeEvent(Layout.Alignment alignment) {
        this.alignment = alignment;
    }
}
