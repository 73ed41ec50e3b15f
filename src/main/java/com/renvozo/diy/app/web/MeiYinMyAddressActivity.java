/*
 * Web view activity whose constructor sets the inherited useAltFragment flag, before any lifecycle
 * callback runs.
 */
package com.renvozo.diy.app.web;

public class MeiYinMyAddressActivity extends MeiYinWebViewActivity {

    public MeiYinMyAddressActivity() {
        useAltFragment = true;
    }
}
