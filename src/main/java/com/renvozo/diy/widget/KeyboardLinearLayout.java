/*
 * Delays each child focus request by one step. Every request is stored, and only the previously
 * stored pair is passed to the superclass. restoreFocus replays the stored pair 500 ms later,
 * without going through this deferral.
 */
package com.renvozo.diy.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class KeyboardLinearLayout extends LinearLayout {
    private View pendingChild, pendingFocus;

    public KeyboardLinearLayout(Context context) {
        super(context);
    }

    public KeyboardLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // The first request is held back until a second request or restoreFocus forwards it.
        if (pendingChild != null && pendingFocus != null) {
            super.requestChildFocus(pendingChild, pendingFocus);
        }
        this.pendingChild = child;
        this.pendingFocus = focused;
    }

    public void restoreFocus() {
        // Calls super directly, so the replay does not overwrite the pending pair; the pair is
        // read when the delay ends, not when restoreFocus is called.
        postDelayed(() -> {
            if (pendingChild != null && pendingFocus != null) {
                super.requestChildFocus(pendingChild, pendingFocus);
            }
        }, 500);
    }
}
