package com.renvozo.meiyin.app.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.constant.ConstantWeb;

public class MeiYinOrderDetailActivity extends MeiYinWebViewActivity {

    public static void launch(Activity activity, String orderId, String payType, String orderList) {
        String uri = ConstantWeb.getOrderDetailUrl();
        // The trade id is added to the URL as it is, with no encoding.
        Intent intent = WebLaunchUtils.getActivityLaunchIntent(activity, MeiYinOrderDetailActivity.class, uri + "?trade_id=" + orderId, false, false, null);
        intent.putExtra("EXTRA_PRESS_BACK_TO_ORDER_LIST", true);
        intent.putExtra("EXTRA_ORDER_ID", orderId);
        intent.putExtra("EXTRA_PAY_TYPE", payType);
        intent.putExtra("EXTRA_ORDER_CONTENT", orderList);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String orderId = getIntent().getStringExtra("EXTRA_ORDER_ID");
        String payType = getIntent().getStringExtra("EXTRA_PAY_TYPE");
        String orderList = getIntent().getStringExtra("EXTRA_ORDER_CONTENT");
        // startToPay runs on a separate named thread, not on the main thread. Any of the three
        // extras may be null if the page was opened without them, and then nothing is paid.
        new Thread(() ->
            startToPay(orderId, payType, orderList), "MeiYinOrderDetailActivity startToPay").start();
    }

}
