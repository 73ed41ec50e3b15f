/*
 * Runs the inherited web view activity, with the inherited useAltFragment flag set from its
 * constructor.
 */
package com.renvozo.diy.app.web;

public class MeiYinAboutMeituActivity extends MeiYinWebViewActivity {

    public MeiYinAboutMeituActivity() {
        useAltFragment = true;
    }
}
