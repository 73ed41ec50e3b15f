package com.renvozo.diy.app.web;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.config.ServerUrls;
import com.renvozo.diy.app.web.helper.intent.WebIntentFactory;

public class MeiYinOrderSuccessActivity extends MeiYinWebViewActivity {

    public static void startOrderSuccess(Activity activity, String tradeId) {
        String uri = ServerUrls.getOrderSuccessUrl();
        Intent intent = WebIntentFactory.createIntent(activity, MeiYinOrderSuccessActivity.class, uri + "?trade_id=" + tradeId, false, false, null);
        // Exactly one back flag is set: back_to_clear when the source starts with "mtxx_save",
        // otherwise back_to_home.
        if (MeituDiy.getSource().startsWith("mtxx_save")) {
            intent.putExtra("back_to_clear", true);
        } else {
            intent.putExtra("back_to_home", true);
        }
        intent.putExtra("trade_id", tradeId);
        activity.startActivity(intent);
    }

    /**
     * Activity.startActivity(Intent) also ends up here, so every launch from this page passes
     * through this check.
     */
    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        ComponentName componentName = intent.getComponent();
        boolean isDetail = componentName != null && MeiYinOrderDetailActivity.class.getName().equals(componentName.getClassName());
        // Opening order detail from here marks it to go back to the order list. This page then
        // finishes, so it leaves the back stack.
        if (isDetail) {
            intent.putExtra("EXTRA_PRESS_BACK_TO_ORDER_LIST", true);
        }
        super.startActivity(intent, options);
        if (isDetail) {
            finish();
        }
    }

}
