/*
 * Invisible activity that passes the intent's data URI to SchemeUtil.handleUri and then finishes.
 * onCreate handles the launching intent. onNewIntent handles URIs delivered to an existing
 * instance, after replacing the stored intent. Debug logging follows MeiYin.isDebug(), read once
 * when the class loads.
 */
package com.renvozo.meiyin.app.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.util.SchemeUtil;
import com.renvozo.meiyin.util.TraceLog;

/**
 * start activity 没有界面，处理跳转后，finish
 */
public class MeiYinNullActivity extends MeiYinBaseActivity {

    private static final String TAG = "MeiYinNullActivity";
    private static final boolean debugMode = MeiYin.isDebug();

    private void handleIntent() {
        final Uri data = getIntent().getData();
        // Without a data URI the method returns before handleUri and finish are reached.
        if (data == null) {
            return;
        }
        if (debugMode) TraceLog.d(TAG, "uri=" + data);

        SchemeUtil.handleUri(this, data, true);

        if (debugMode)TraceLog.d(TAG + ":login", "handleIntent(): finish()");
        finish();
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (debugMode)TraceLog.d(TAG + ":login", "onDestroy()");
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because handleIntent reads getIntent(), which would otherwise still
        // return the first intent.
        setIntent(intent);
        handleIntent();
    }

}
