/*
 * Coupon list web page. Its constructor sets the inherited useAltFragment flag before any
 * lifecycle callback runs.
 */
package com.renvozo.diy.app.web;

public class MeiYinMyCouponActivity extends MeiYinWebViewActivity {

    public MeiYinMyCouponActivity() {
        useAltFragment = true;
    }
}
