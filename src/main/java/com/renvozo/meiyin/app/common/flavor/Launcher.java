/*
 * Starts screens from one place: the home screen, the customer service chat, the app's
 * notification settings and the app details page. launchCustomerService is the main path: unless
 * the type is TYPE_ORDER, it builds a CustomerServiceBean from the order Uri's JSON query
 * parameters when none is given, then either opens the service screen or shows a dialog asking the
 * user to turn notifications on. The notification settings launcher falls back to the app details
 * page when its intent cannot be started. All members are static, and the only stored state is one
 * shared-preference flag.
 */
package com.renvozo.meiyin.app.common.flavor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.bean.CustomerServiceBean;
import com.renvozo.meiyin.util.CustomerServerUtil;
import com.renvozo.meiyin.util.MeiYinConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class Launcher {

    /**
     * Request types for launchCustomerService; only TYPE_ORDER is checked there, and it makes the
     * call return LAUNCH_CUSTOM_SERVICE_RESULT_OTHER without opening anything.
     */
    public static final int TYPE_CUSTOMER_SERVICE = 1;
    public static final int TYPE_FEEDBACK = 2;
    public static final int TYPE_ORDER = 3;

    public static final int LAUNCH_CUSTOM_SERVICE_RESULT_SUCCESS = 1;
    public static final int LAUNCH_CUSTOM_SERVICE_RESULT_SHOW_DIALOG = 2;
    public static final int LAUNCH_CUSTOM_SERVICE_RESULT_OTHER = 3;

    /**
     * Default-preferences key; true or absent means the notification dialog may still be shown,
     * and it is written as false once the dialog appears.
     */
    public static final String SHARE_PREFERENCE_KEY_SHOW_PUSH_DIALOG = "show_push_dialog";

    public static void pullGuideDialogData() {
    }

    /**
     * 启动首页
     *
     * @param activity   启动首页的activity
     */
    public static void launchHome(Activity activity, boolean checkFirst) {
        MeiYinConfig.startMainActivity(activity);
    }

    /**
     * Parses the bean from orderUri and never offers the notification dialog.
     */
    public static int launchCustomerService(Activity activity, int customService, Uri orderUri) {
        return launchCustomerService(activity, customService, orderUri, null, false);
    }

    /**
     * Parses the bean from orderUri; support decides whether the notification dialog may be
     * offered.
     */
    public static int launchCustomerService(Activity activity, int customService, Uri orderUri, boolean support) {
        return launchCustomerService(activity, customService, orderUri, null, support);
    }

    /**
     * @param activity            启动客服的activity
     * @param customService       启动类型
     * @param orderUri            携带商品及用户信息的Uri
     * @param customerServiceBean 客服信息，为空时从orderUri中解析
     * @param support             是否允许显示开启通知的提示框
     * @return 启动结果
     */
    public static int launchCustomerService(Activity activity, int customService, Uri orderUri, CustomerServiceBean customerServiceBean, boolean support) {

        // Only JSONException from the product or user JSON is caught; it yields
        // LAUNCH_CUSTOM_SERVICE_RESULT_OTHER after logging in debug builds.
        try {
            if (activity == null) {
                return LAUNCH_CUSTOM_SERVICE_RESULT_OTHER;
            }
            if (customService != Launcher.TYPE_ORDER) {
                // When MeiYinConfig.isFirstActivity reports true, CustomerServerUtil is
                // initialised with the application context and the home screen is started before
                // the service screen.
                if (MeiYinConfig.isFirstActivity(activity)) {
                    CustomerServerUtil.init(activity.getApplicationContext());
                    launchHome(activity, true);
                }
                if (customerServiceBean == null && orderUri != null) {
                    CustomerServiceBean.Builder builder = new CustomerServiceBean.Builder();
                    String productInfo = orderUri.getQueryParameter("product_detail");
                    String userInfo = orderUri.getQueryParameter("info");
                    // With no product_detail, the single custom_service_bean parameter serves as
                    // both the product JSON and the user JSON, so one object carries card and user
                    // fields.
                    if (TextUtils.isEmpty(productInfo)) {
                        userInfo = orderUri.getQueryParameter("custom_service_bean");
                        productInfo = userInfo;
                    }

                    final String orderId = orderUri.getQueryParameter("orderId");
                    // If no product JSON is found, customerServiceBean stays null and null is
                    // passed on to the service screen.
                    if (!TextUtils.isEmpty(productInfo)) {
                        JSONObject commodityObj = new JSONObject(productInfo);
                        String productUrl = commodityObj.optString("url");
                        // Appends the order id with the right separator: url /item with orderId 42
                        // gives /item?orderId=42, while /item?a=1 gives /item?a=1&orderId=42.
                        if (!TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(productUrl)) {
                            productUrl += (productUrl.contains("?") ? "&" : "?") + "orderId=" + orderId;
                        }
                        // Missing keys fall back to empty strings or false, except alwaysSend,
                        // which defaults to true.
                        builder.setTitle(commodityObj.optString("title"))
                                .setDesc(commodityObj.optString("desc"))
                                .setNote(commodityObj.optString("note"))
                                .setPicture(commodityObj.optString("picture"))
                                .setUrl(productUrl)
                                .setShowCard(commodityObj.optBoolean("show"))
                                .setAlwaysSend(commodityObj.optBoolean("alwaysSend", true));
                        if (!TextUtils.isEmpty(userInfo)) {
                            JSONObject userPropsObj = new JSONObject(userInfo);
                            builder.setName(userPropsObj.optString("name"))
                                    .setPhone(userPropsObj.optString("phone"))
                                    .setPageFrom(userPropsObj.optString("from"))
                                    .setUploadStateStr(userPropsObj.optString("status", null))
                                    .setOrderUrl(userPropsObj.optString("orderUrl"))
                                    .setHasDesign(userPropsObj.optBoolean("hasDesign"))
                                    .setUploadResult(userPropsObj.optString("previewUrl"));
                        }
                        customerServiceBean = builder.create();
                    }
                }

                // 是否符合显示提示框的所有条件
                support &= PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(SHARE_PREFERENCE_KEY_SHOW_PUSH_DIALOG, true);
                // The dialog appears only when notifications are off, the caller passed support
                // true and the preference flag is still true; otherwise the service screen opens
                // straight away.
                if (!NotificationManagerCompat.from(activity).areNotificationsEnabled() && support) {
                    // An effectively final copy is needed because customerServiceBean is
                    // reassigned above and the lambda below captures it.
                    CustomerServiceBean finalCustomerServiceBean = customerServiceBean;
                    AlertDialog alertDialog = new AlertDialog.Builder(activity)
                            .setMessage(R.string.meiyin_notification_tip)
                            .setTitle(R.string.meiyin_prompt)
                            .setPositiveButton(R.string.meiyin_notification_open, (dialog, which) -> {
                                dialog.cancel();
                                MeiYinConfig.logEvent("meiyin_push_open");
                                // The positive choice goes to notification settings with request
                                // code 1111 and does not open the service screen here.
                                launchNotificationSetting(activity, 1111);
                            })
                            .setNegativeButton(R.string.meiyin_notification_cancel, (dialog, which) -> {
                                dialog.cancel();
                                MeiYinConfig.logEvent("meiyin_push_close");
                                CustomerServerUtil.launchServiceActivity(activity, finalCustomerServiceBean);
                            }).create();
                    // Not cancelable, so back presses do not dismiss it and the user must pick one
                    // of the two buttons.
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                    // Cleared as soon as the dialog is shown, whichever button is later pressed,
                    // so later calls skip the dialog.
                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(SHARE_PREFERENCE_KEY_SHOW_PUSH_DIALOG, false).apply();
                } else {
                    CustomerServerUtil.launchServiceActivity(activity, customerServiceBean);
                }
                // Returned both when the dialog is shown and when the service screen opens
                // directly.
                return LAUNCH_CUSTOM_SERVICE_RESULT_SUCCESS;

            } else {
                return LAUNCH_CUSTOM_SERVICE_RESULT_OTHER;
            }

        } catch (JSONException e) {
            if (MeiYinConfig.isDebug()) {
                e.printStackTrace();
            }
        }
        return LAUNCH_CUSTOM_SERVICE_RESULT_OTHER;
    }

    /**
     * 进入app的通知设置页面
     *
     * @param activity    启动设置页面的activity
     * @param requestCode 请求码
     */
    public static void launchNotificationSetting(Activity activity, int requestCode) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // The package goes under the plain app_package key on every version and under
            // EXTRA_APP_PACKAGE from Android O on; the uid is added as well.
            intent.putExtra("app_package", activity.getPackageName());
            //android 8.0需要
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            }

            intent.putExtra("app_uid", activity.getApplicationInfo().uid);

            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to start the settings screen, such as no activity handling the action,
            // falls back to the app details page.
            launchAppDetail(activity);
        }
    }

    /**
     * 从订单列表返回时回到首页
     */
    public static void launchFromOrderListBackPressed(Activity activity, boolean launchHome) {
        launchHome(activity, true);
    }

    /**
     * 应用详情设置界面
     */
    public static void launchAppDetail(Context context) {
        try {
            // The package name goes into a package: Uri for the details screen; only
            // NameNotFoundException is caught, so a failure from startActivity reaches the caller.
            String packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", packageName, null));
            context.startActivity(intent);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


}
