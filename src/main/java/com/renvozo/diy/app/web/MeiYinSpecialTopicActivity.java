package com.renvozo.diy.app.web;

public class MeiYinSpecialTopicActivity extends MeiYinWebViewActivity {

}
