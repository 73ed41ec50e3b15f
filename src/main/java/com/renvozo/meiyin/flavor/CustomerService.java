/*
 * Forwards the activity and the optional session bean unchanged to CustomerServerUtil, which opens
 * the customer-service web page.
 */
package com.renvozo.meiyin.flavor;

import android.app.Activity;

import com.renvozo.meiyin.bean.CustomerServiceBean;
import com.renvozo.meiyin.util.CustomerServerUtil;

/**
 * 联系客服（DIY）
 */
public class CustomerService {

    public static void launchServiceActivity(Activity activity, CustomerServiceBean customerServiceBean) {
        CustomerServerUtil.launchServiceActivity(activity, customerServiceBean);
    }
}
