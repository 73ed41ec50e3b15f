package com.renvozo.diy.app.web;

import android.app.Activity;
import android.content.Intent;

import com.renvozo.diy.config.ServerUrls;
import com.renvozo.diy.app.web.helper.intent.WebIntentFactory;

public class MeiYinOrderListActivity extends MeiYinWebViewActivity {

    public MeiYinOrderListActivity() {
        useAltFragment = true;
    }

    public static void startOrderList(Activity activity) {
        String uri = ServerUrls.getOrderListUrl();
        Intent intent = WebIntentFactory.createIntent(activity, MeiYinOrderListActivity.class, uri, false, false, null);
        // Extra read elsewhere, marking that this page was opened through startOrderList.
        intent.putExtra("back_from_order_list", true);
        activity.startActivity(intent);
    }

}
