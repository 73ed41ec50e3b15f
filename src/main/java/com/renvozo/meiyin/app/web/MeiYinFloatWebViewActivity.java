package com.renvozo.meiyin.app.web;

/**
 * @noinspection JavaDoc
 */
@SuppressWarnings("PackageAccessibility")
public class MeiYinFloatWebViewActivity extends MeiYinWebViewActivity{



}
