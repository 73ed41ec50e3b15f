/*
 * Web page activity whose only change is turning on the mMtFamilyLoading flag.
 */
package com.renvozo.meiyin.app.web;

/**
 * @noinspection JavaDoc
 */
@SuppressWarnings("PackageAccessibility")
public class MeiYinAboutMeituActivity extends MeiYinWebViewActivity {
  {
    mMtFamilyLoading = true;
  }
}
