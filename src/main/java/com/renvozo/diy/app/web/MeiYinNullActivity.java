package com.renvozo.diy.app.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.app.common.activity.MeiYinBaseActivity;
import com.renvozo.diy.util.DeepLinkHandler;
import com.renvozo.diy.util.Logger;

/**
 * Hands the intent's data uri to the deep link handler and finishes.
 */
public class MeiYinNullActivity extends MeiYinBaseActivity {

    private static final boolean debug = MeituDiy.isDebug();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (debug) Logger.debug("MeiYinNullActivity:login", "onDestroy()");
    }

    /**
     * setIntent is needed so handleIntent, which reads getIntent(), sees the new uri and not the
     * original one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent();
    }

    /**
     * With no data uri this returns early and the activity is not finished. It finishes only after
     * a uri has been handed on.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        if (debug) Logger.debug("MeiYinNullActivity", "uri=" + uri);

        DeepLinkHandler.handle(this, uri, true);

        if (debug) Logger.debug("MeiYinNullActivity:login", "handleIntent(): finish()");
        finish();
    }
}
