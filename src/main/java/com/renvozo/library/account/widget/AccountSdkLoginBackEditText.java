package com.renvozo.library.account.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * 输入框：软键盘显示时按返回键也会通知 BackListener（系统默认只收起键盘）。
 */
public class AccountSdkLoginBackEditText extends AppCompatEditText {

    public interface BackListener {
        void onBack();
    }

    private BackListener backListener;

    public AccountSdkLoginBackEditText(Context context) {
        super(context);
    }

    public AccountSdkLoginBackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccountSdkLoginBackEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBackListener(BackListener backListener) {
        this.backListener = backListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && backListener != null) {
            backListener.onBack();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
