/*
 * Started by a notification carrying the Unicorn extra, it opens the customer service screen with
 * no bean and clears that intent; in every case it finishes itself at once.
 */
package com.renvozo.meiyin.app.customerserver;

import android.content.Intent;
import android.os.Bundle;

import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.util.CustomerServerUtil;

/**
 * 处理云信客服消息通知拉起的Activity，打开客服页面后结束自身
 */
public class ServerLauncherActivity extends MeiYinBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN")) {
            CustomerServerUtil.launchServiceActivity(this, null);
            // 移除消息推送的 Intent
            setIntent(new Intent());
        }
        finish();
    }
}
