/*
 * Opens the order-success web page for a trade. The trade id goes both into the URL's trade_id
 * query and into an extra, along with one back-navigation flag. The startActivity override catches
 * navigation from this page to the order detail activity. It marks that intent to go back to the
 * order list, then finishes this page once detail has started, so detail takes its place. Every
 * other intent passes through unchanged.
 */
package com.renvozo.meiyin.app.web;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.constant.ConstantWeb;

public class MeiYinOrderSuccessActivity extends MeiYinWebViewActivity {

    public static void launch(Activity activity, String tradeId) {
        String uri = ConstantWeb.getOrderSuccessUrl();
        Intent intent = WebLaunchUtils.getActivityLaunchIntent(activity, MeiYinOrderSuccessActivity.class, uri + "?trade_id=" + tradeId, false, false, null);
        // Exactly one back flag is set: back_to_clear when the entrance starts with "mtxx_save",
        // otherwise back_to_home.
        if (MeiYin.getEntranceId().startsWith("mtxx_save")) {
            intent.putExtra("back_to_clear", true);
        } else {
            intent.putExtra("back_to_home", true);
        }
        intent.putExtra("trade_id", tradeId);
        activity.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        // The platform's one-argument startActivity delegates here with null options, so both
        // forms pass through this check. An intent without an explicit component is never treated
        // as detail.
        ComponentName componentName = intent.getComponent();
        boolean isDetail = componentName != null && MeiYinOrderDetailActivity.class.getName().equals(componentName.getClassName());
        if (isDetail) {
            intent.putExtra("EXTRA_PRESS_BACK_TO_ORDER_LIST", true);
        }
        super.startActivity(intent, options);
        if (isDetail) {
            finish();
        }
    }

}
