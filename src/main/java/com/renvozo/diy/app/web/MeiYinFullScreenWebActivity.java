/*
 * Runs the inherited web page full screen. After the superclass onCreate, it sets full-screen
 * status bar mode and hides the action bar if there is one. It always reports preview mode to the
 * superclass.
 */
package com.renvozo.diy.app.web;

import android.os.Bundle;

import com.renvozo.diy.util.StatusBarUtil;

/**
 * 全屏web界面
 */

public class MeiYinFullScreenWebActivity extends MeiYinWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setFullScreen(this, true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected boolean isPreviewMode() {
        return true;
    }

}
