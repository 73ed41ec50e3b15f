/*
 * Adds nothing of its own; all behaviour comes from MeiYinWebViewActivity.
 */
package com.renvozo.meiyin.app.web;

public class MeiYinSpecialTopicActivity extends MeiYinWebViewActivity {

}
