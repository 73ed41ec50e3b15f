/*
 * Trampoline activity: when opened with the customer-service notification extra, it shows the
 * customer service screen and replaces its intent so the extra is not handled again, then always
 * finishes at once.
 */
package com.renvozo.diy.app.customerservice;

import android.content.Intent;
import android.os.Bundle;

import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.flavor.CustomerService;

public class ServiceLauncherActivity extends MeiYinBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN")) {
            CustomerService.launchServiceActivity(this, null);
            setIntent(new Intent());
        }
        finish();
    }
}
