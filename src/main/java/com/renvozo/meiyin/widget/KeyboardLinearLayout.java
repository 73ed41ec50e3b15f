/*
 * A LinearLayout that holds back focus requests from its children. The overridden
 * requestChildFocus(View, View) only stores the new pair and forwards the pair stored before it,
 * and the no-argument requestChildFocus() forwards whatever pair is stored 500 ms after it is
 * called. Both paths share the two stored fields.
 */
package com.renvozo.meiyin.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 延迟子视图的焦点请求：保存最近一次请求，在下一次请求时或调用 requestChildFocus() 500ms 后再交给父类处理
 */

public class KeyboardLinearLayout extends LinearLayout {

    private View mChild;
    private View mFocused;

    public KeyboardLinearLayout(Context context) {
        super(context);
    }

    public KeyboardLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void requestChildFocus() {
        postDelayed(() -> {
            if (mChild != null && mFocused != null) {
                // The pair is read when the delayed task runs, not when it is posted, so a newer
                // request made in the meantime is the one forwarded.
                super.requestChildFocus(mChild, mFocused);
            }
        }, 500);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // The pair is not cleared after it is forwarded, so a later call on either path can
        // forward the same pair again.
        if (mChild != null && mFocused != null) {
            super.requestChildFocus(mChild, mFocused);
        }
        mChild = child;
        mFocused = focused;
    }
}
