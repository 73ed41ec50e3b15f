/*
 * Opens the order list web page: launchOrderList starts this activity on the order list URL with
 * the back_from_order_list extra set.
 */
package com.renvozo.meiyin.app.web;

import android.app.Activity;
import android.content.Intent;

import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.constant.ConstantWeb;

public class MeiYinOrderListActivity extends MeiYinWebViewActivity {

    public MeiYinOrderListActivity() {
        // Set in the constructor, so the flag is already true before the inherited onCreate runs.
        mMtFamilyLoading = true;
    }

    public static void launchOrderList(Activity activity) {
        String uri = ConstantWeb.getOrderListUrl();
        Intent intent = WebLaunchUtils.getActivityLaunchIntent(activity, MeiYinOrderListActivity.class, uri, false, false, null);
        // Extra read elsewhere, marking that this page was opened through launchOrderList.
        intent.putExtra("back_from_order_list", true);
        activity.startActivity(intent);
    }

}
