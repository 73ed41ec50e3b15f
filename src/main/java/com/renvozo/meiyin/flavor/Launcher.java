/*
 * Routes navigation requests to their target screens. Most methods hand the activity to the
 * initializer's startMainActivity or to a destination's static start method. The notification flow
 * starts in showCheckPushEnableDialog, which can open the system notification settings through
 * launchNotificationSetting. That method falls back to launchAppDetail when the settings screen
 * cannot be started. A show-once flag for the dialog is kept in the default shared preferences
 * under SHARE_PREFERENCE_KEY_SHOW_PUSH_DIALOG.
 */
package com.renvozo.meiyin.flavor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationManagerCompat;

import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.app.account.AccountActivity;
import com.renvozo.diy.app.effect.EffectDetailActivity;
import com.renvozo.diy.app.share.MeiPaiShareActivity;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.share.SNSShareHelper;
import com.renvozo.meiyin.util.CloudBeautyUtils;

/**
 * <p/>
 * 用于不同协议跳转的 统一跳转
 * <p/>
 * 主要是对一些启动顶级页面时的特殊处理
 */

public class Launcher {

    // 显示弹窗后需要标记用户已经看过，这个key是保存prefs里的key
    public static final String SHARE_PREFERENCE_KEY_SHOW_PUSH_DIALOG = "show_push_dialog";
    // 弹窗类别 客服
    public static final int TYPE_CUSTOMER_SERVICE = 1;
    // 弹窗类别 意见反馈
    public static final int TYPE_FEEDBACK = 2;
    // 弹窗类别 订单
    public static final int TYPE_ORDER = 3;

    public final static int LAUNCH_CUSTOM_SERVICE_RESULT_SUCCESS = 1;
    public final static int LAUNCH_CUSTOM_SERVICE_RESULT_SHOW_DIALOG = 2;
    public final static int LAUNCH_CUSTOM_SERVICE_RESULT_OTHER = 3;

    public static void pullGuideDialogData(){

    }


    /**
     * isBackPressed does not change the outcome; only the uri is forwarded to the main activity
     * start.
     */
    public static void launchHome(Activity activity, boolean isBackPressed, Uri uri) {
        MeiYin.getInitializer().startMainActivity(activity,uri);
    }


    public static void launchCloudEffect(MeiYinBaseActivity activity, Uri uri) {
        CloudBeautyUtils.handleCloudEffect(activity, uri);
    }

    public static void launchEffectDetail(Activity activity, Uri uri) {
        // Example: a uri with ?id=12&type=3 starts the detail with 12, 3 and false. A missing or
        // non-numeric id or type makes parseInt throw NumberFormatException, which is not caught
        // here.
        EffectDetailActivity.start(activity,  Integer.parseInt(uri.getQueryParameter("id")), Integer.parseInt(uri.getQueryParameter("type")), uri.getBooleanQueryParameter("backToSelectTab", false));
    }

    public static void backFromOrderList(Activity activity){
        Launcher.launchHome(activity);
    }


    public static void launchNotificationSetting(Activity activity, int requestCode) {
        try {
            Intent intent = new Intent();
            // 适配8.0
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            // The older extras and the Android O package extra are both set, so one intent carries
            // the package for either form of the settings screen.
            intent.putExtra("app_package", activity.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
            }
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            // If the settings screen cannot be started, the app details page opens instead, and
            // nothing comes back for requestCode.
            Launcher.launchAppDetail(activity);
        }
    }

    /**
     * 从订单列表返回时跳转首页
     */
    public static void launchFromOrderListBackPressed(Activity activity, boolean isIgnorePush){
        // Neither isIgnorePush nor the back-press flag changes where this goes; it always opens
        // the main activity.
        launchHome(activity, true);
    }

    public static void launchHome(Activity activity, boolean isBackPress) {
        MeiYin.getInitializer().startMainActivity(activity);
    }


    public static void launchHome(Activity activity) {
        MeiYin.getInitializer().startMainActivity(activity);
    }

    // 这里是打开父工程的主页
    public static void launchHostMain(Activity activity) {
        MeiYin.getInitializer().startMainActivity(activity);
    }

    // 打开应用详情页
    public static void launchAppDetail(final Context context) {
        try {
            // Looks up the app's own package through PackageManager; NameNotFoundException is the
            // only failure caught here.
            String packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
            Intent localIntent = new Intent();
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            // Builds a "package:" uri naming this app, which is the data the details settings
            // action is given.
            Uri uri = Uri.fromParts("package", packageName, null);
            localIntent.setData(uri);
            context.startActivity(localIntent);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 跳转美拍分享
     */
    public static void launchMeiPaiShare(MeiYinBaseActivity activity,
                                               SNSShareHelper.SNSShareActionListener snsShareActionListener, String shareTo) {
        MeiPaiShareActivity.start(activity, snsShareActionListener, shareTo);
    }


    // 非账号页时解除应用对当前 Activity 的绑定
    public static void clearAccountActivity(MeiYinBaseActivity activity){
        // Leaves the binding alone when the current screen is the account activity itself or when
        // the application is not MeituDiy.
        if (!(activity instanceof AccountActivity) && activity.getApplicationContext() instanceof MeituDiy) {
            ((MeituDiy) activity.getApplicationContext()).bindActivity(null);
        }
    }


    /**
     * @param check      是否根据需要检测开关（SHARE_PREFERENCE_KEY_SHOW_PUSH_DIALOG）的值
     */
    public static boolean showCheckPushEnableDialog(final Activity activity
            , @StringRes int tipMessage, final String reason, boolean check, final int requestCode, @Nullable final DialogInterface.OnClickListener onClickListener) {
        // Returns false without any dialog for a null or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        boolean showDialog;//是否需要显示弹窗
        if (check) {
            // The default is true, so with check set the dialog can appear the first time
            // notifications are found to be off.
            showDialog = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(SHARE_PREFERENCE_KEY_SHOW_PUSH_DIALOG, true);
        } else {
            showDialog = true;
        }


        // Example: with check true, no saved flag and notifications off, this is true and the
        // dialog shows. With notifications on, it is false and the flag is not written.
        boolean needShow = showDialog && !NotificationManagerCompat.from(activity).areNotificationsEnabled();
        if (needShow) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setMessage(tipMessage)
                .setTitle(R.string.meiyin_prompt)
                .setPositiveButton(R.string.meiyin_notification_open, (dialog, which) -> {
                    dialog.cancel();
                    MeiYin.logEvent("meiyin_push_open", "入口参数", reason);
                    if (onClickListener != null) {
                        onClickListener.onClick(dialog, which);
                    }
                    launchNotificationSetting(activity, requestCode);
                })
                .setNegativeButton(R.string.meiyin_notification_cancel, (dialog, which) -> {
                    dialog.cancel();

                    MeiYin.logEvent("meiyin_push_close", "入口参数", reason);
                    if (onClickListener != null) {
                        onClickListener.onClick(dialog, which);
                    }
                })
                .create();
            // Not cancelable, so the dialog closes only through one of its two buttons.
            alertDialog.setCancelable(false);
            alertDialog.show();

            // The flag is written as soon as the dialog is shown, not on a button press. A later
            // checked call therefore returns false even before the user answers.
            if (check) {
                // 添加标记 该对话框 只显示一次
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putBoolean(SHARE_PREFERENCE_KEY_SHOW_PUSH_DIALOG, false).apply();
            }
        }
        // True only when the dialog was shown in this call.
        return needShow;
    }


}
