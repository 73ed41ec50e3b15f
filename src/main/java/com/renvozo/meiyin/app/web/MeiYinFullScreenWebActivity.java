/*
 * Web activity that reports itself as full screen, makes the status bar translucent after the base
 * onCreate, and hides the support action bar when one exists.
 */
package com.renvozo.meiyin.app.web;

import android.os.Bundle;

import com.renvozo.meiyin.util.StatusBarCompat;

/**
 * @noinspection JavaDoc
 */
@SuppressWarnings("PackageAccessibility")
public class MeiYinFullScreenWebActivity extends MeiYinWebViewActivity {
  @Override
  protected boolean isFullScreen() {
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    StatusBarCompat.translucentStatusBar(this, true);
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }
  }
}
