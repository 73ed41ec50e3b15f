/*
 * Opens the customer-service web page through WebLaunchUtils. init does nothing, so launching
 * needs no earlier setup call.
 */
package com.renvozo.meiyin.util;

import android.app.Activity;
import android.content.Context;

import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.bean.CustomerServiceBean;
import com.renvozo.meiyin.constant.ConstantWeb;

/**
 * 联系客服：客服会话在客服网页（person-server）中进行
 */
public class CustomerServerUtil {

    /**
     * 客服网页随用随开，无需预先初始化。
     */
    public static void init(Context context) {
    }

    /**
     * 打开客服页面
     *
     * @param customerServiceBean 客服会话信息，可为空；不为空时随页面一起传给客服网页
     */
    public static void launchServiceActivity(Activity activity, CustomerServiceBean customerServiceBean) {
        String data = customerServiceBean == null ? null : customerServiceBean.getDataString();
        // The bean's data string goes along with the page; without a bean it is null. The URL is
        // built with an empty argument, and all four boolean flags are passed as false.
        WebLaunchUtils.launch(activity, ConstantWeb.getCustomerServiceUrl(""), false, false, false, data, false);
    }
}
