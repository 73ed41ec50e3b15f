/*
 * Caps text entry at maxLength characters by passing the limit to the platform's
 * InputFilter.LengthFilter, which trims any input past the cap.
 */
package com.renvozo.library.account.login.widget;

import android.content.Context;
import android.text.InputFilter;

/**
 * 输入长度限制（按字符数），超出的部分不会被输入。
 */
public class LengthLimitFilter extends InputFilter.LengthFilter {

    public LengthLimitFilter(Context context, int maxLength) {
        super(maxLength);
    }
}
