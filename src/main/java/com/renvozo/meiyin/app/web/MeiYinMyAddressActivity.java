/*
 * Address web page that only sets mMtFamilyLoading at construction.
 */
package com.renvozo.meiyin.app.web;

/**
 * 我的地址
 */
public class MeiYinMyAddressActivity extends MeiYinWebViewActivity {

    public MeiYinMyAddressActivity() {

        mMtFamilyLoading = true;
    }

}
