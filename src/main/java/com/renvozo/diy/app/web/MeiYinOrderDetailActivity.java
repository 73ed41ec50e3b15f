package com.renvozo.diy.app.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.config.ServerUrls;
import com.renvozo.diy.app.web.helper.intent.WebIntentFactory;

public class MeiYinOrderDetailActivity extends MeiYinWebViewActivity {

    private static final boolean debug = MeituDiy.isDebug();

    public static void startOrderDetail(Activity activity, String orderId, String payType, String orderList) {
        String uri = ServerUrls.getOrderDetailUrl();
        // The trade id is added to the URL as it is, with no encoding.
        Intent intent = WebIntentFactory.createIntent(activity, MeiYinOrderDetailActivity.class, uri + "?trade_id=" + orderId, false, false, null);
        intent.putExtra("EXTRA_PRESS_BACK_TO_ORDER_LIST", true);
        intent.putExtra("EXTRA_ORDER_ID", orderId);
        intent.putExtra("EXTRA_PAY_TYPE", payType);
        intent.putExtra("EXTRA_ORDER_CONTENT", orderList);
        activity.startActivity(intent);
        // Called after startActivity has been issued.
        MeituDiy.onOrderDetailStarted();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String orderId = getIntent().getStringExtra("EXTRA_ORDER_ID");
        String payType = getIntent().getStringExtra("EXTRA_PAY_TYPE");
        String orderList = getIntent().getStringExtra("EXTRA_ORDER_CONTENT");
        // dispatchJsCall runs on a separate named thread, not on the main thread. Any of the three
        // extras may be null if the page was opened without them.
        new Thread(() ->
            dispatchJsCall(orderId, payType, orderList), "MeiYinOrderDetailActivity startToPay").start();
    }

}
