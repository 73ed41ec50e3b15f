/*
 * Coupon web page that only sets mMtFamilyLoading at construction.
 */
package com.renvozo.meiyin.app.web;

/**
 * 我的优惠券
 *
 */
public class MeiYinMyCouponActivity extends MeiYinWebViewActivity {

    public MeiYinMyCouponActivity() {

        mMtFamilyLoading = true;
    }
}
