/*
 * Inherits every behaviour of MeiYinWebViewActivity unchanged, as its own activity class.
 */
package com.renvozo.diy.app.web;

public class MeiYinFloatWebViewActivity extends MeiYinWebViewActivity {

}
