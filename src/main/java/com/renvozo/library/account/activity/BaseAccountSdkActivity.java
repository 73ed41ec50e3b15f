/*
 * Base class for account screens, giving subclasses short toasts and a tap-rate check.
 */
package com.renvozo.library.account.activity;

import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * 账号模块页面的基类：提示与防连点。
 */
public class BaseAccountSdkActivity extends AppCompatActivity {
    private long lastClickTime;

    public void showMessage(int resId) {
        Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
    }

    /** 距上次调用不足 interval 毫秒时返回 true */
    public boolean isFastClick(int interval) {
        long now = SystemClock.elapsedRealtime();
        // The time is updated even on a fast tap. With an interval of 500, taps at 1000, 1300 and
        // 1700 ms reject the last two.
        boolean fast = now - lastClickTime < interval;
        lastClickTime = now;
        return fast;
    }
}
