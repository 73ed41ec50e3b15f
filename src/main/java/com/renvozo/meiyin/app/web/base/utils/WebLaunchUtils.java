/*
 * Builds and starts Intents for the web view activities. getWebViewActivityClass maps a URL to a
 * dedicated activity by trying ConstantWeb matchers in a fixed order, then falls back to float,
 * full-screen or plain web view. The launch overloads all end in the eight-argument launch. It
 * builds the Intent with getActivityLaunchIntent and either starts it or hands it to
 * MeiYin.loginTo. Extra data longer than 1000 characters is kept out of the Intent and parked in
 * the static sLargeExtra, which is shared by every launch. Two SKU entry points build a custom-buy
 * URL and open the floating web view with no transition animation.
 */
package com.renvozo.meiyin.app.web.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.web.MeiYinAboutMeActivity;
import com.renvozo.meiyin.app.web.MeiYinAboutMeituActivity;
import com.renvozo.meiyin.app.web.MeiYinCouponClaimActivity;
import com.renvozo.meiyin.app.web.MeiYinCustomerServiceActivity;
import com.renvozo.meiyin.app.web.MeiYinFloatWebViewActivity;
import com.renvozo.meiyin.app.web.MeiYinFullScreenWebActivity;
import com.renvozo.meiyin.app.web.MeiYinHelpSupportActivity;
import com.renvozo.meiyin.app.web.MeiYinHomeActivity;
import com.renvozo.meiyin.app.web.MeiYinLogisticsActivity;
import com.renvozo.meiyin.app.web.MeiYinMyAddressActivity;
import com.renvozo.meiyin.app.web.MeiYinMyCouponActivity;
import com.renvozo.meiyin.app.web.MeiYinOrderConfirmActivity;
import com.renvozo.meiyin.app.web.MeiYinOrderDetailActivity;
import com.renvozo.meiyin.app.web.MeiYinOrderListActivity;
import com.renvozo.meiyin.app.web.MeiYinOrderSuccessActivity;
import com.renvozo.meiyin.app.web.MeiYinSpecialTopicActivity;
import com.renvozo.meiyin.app.web.MeiYinWebViewActivity;
import com.renvozo.meiyin.bean.CustomGoodsPayH5Bean;
import com.renvozo.meiyin.constant.ConstantWeb;
import com.renvozo.meiyin.constant.RequestCode;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * <p>
 * web页面跳转实现类
 * </p>
 *
 */
public class WebLaunchUtils {
    public static final String TAG = "WebLaunchUtils";

    /**
     * Read once when the class loads; it only gates the debug logging in the launch methods.
     */
    protected final static boolean DEG = MeiYin.isDebug();

    /**
     * 超过 1000 字符的 extra 数据暂存于此，不放入 Intent
     */
    public static String sLargeExtra;

    /**
     * The first matching URL check wins, so a URL that matches two checks gets the earlier
     * activity. The flags are consulted only when no URL matches.
     */
    @NonNull
    public static Class<? extends MeiYinWebViewActivity> getWebViewActivityClass(final String url, final boolean isFloat, final boolean isFullScreen) {
        if (ConstantWeb.isHomePageUrl(url)) {
            return MeiYinHomeActivity.class;
        }
        else if (ConstantWeb.isOrderSuccessUrl(url)) {
            return MeiYinOrderSuccessActivity.class;
        }
        else if (ConstantWeb.isOrderDetailUrl(url)) {
            return MeiYinOrderDetailActivity.class;
        }
        else if (ConstantWeb.isOrderListUrl(url)) {
            return MeiYinOrderListActivity.class;
        }
        else if (ConstantWeb.isCouponClaimUrl(url)) {
            return MeiYinCouponClaimActivity.class;
        }
        else if (ConstantWeb.isMyCouponUrl(url)) {
            return MeiYinMyCouponActivity.class;
        }
        else if (ConstantWeb.isMyAddressUrl(url)) {
            return MeiYinMyAddressActivity.class;
        }
        else if (ConstantWeb.isOderConfirmUrl(url)) {
            return MeiYinOrderConfirmActivity.class;
        }
        else if (ConstantWeb.isHelpSupportUrl(url)) {
            return MeiYinHelpSupportActivity.class;
        }
        else if (ConstantWeb.isAboutMeituUrl(url)) {
            return MeiYinAboutMeituActivity.class;
        }
        else if (ConstantWeb.isSpecialTopicUrl(url)) {
            return MeiYinSpecialTopicActivity.class;
        }
        else if (ConstantWeb.isLogisticsUrl(url)) {
            return MeiYinLogisticsActivity.class;
        }
        else if (ConstantWeb.isAboutMeUrl(url)) {
            return MeiYinAboutMeActivity.class;
        }
        else if (ConstantWeb.isCustomerServiceUrl(url)) {
            return MeiYinCustomerServiceActivity.class;
        }
        else if (isFloat) {
            return MeiYinFloatWebViewActivity.class;
        }
        else if (isFullScreen) {
            return MeiYinFullScreenWebActivity.class;
        }
        else {
            return MeiYinWebViewActivity.class;
        }
    }

    /**
     * Same as the main launch, with showClose fixed to false.
     */
    public static void launch(final Activity context, final Class<? extends MeiYinWebViewActivity> cls,
                              final String url, final boolean needShareIcon,
                              final boolean hideToolbar, final boolean requireLogin,
                              final String data) {
        launch(context, cls, url, needShareIcon, false, hideToolbar, requireLogin, data);
    }

    public static void launch(final Activity context, final Class<? extends MeiYinWebViewActivity> cls,
                              final String url, final boolean needShareIcon,
                              final boolean showClose, final boolean hideToolbar,
                              final boolean requireLogin,
                              final String data) {

        if (DEG) {
            TraceLog.d(TAG, "launch() called with: " + "context = [" + context + "], cls = [" + cls + "], " +
                    "url = [" + url + "], showShare = [" + needShareIcon + "], showClose = [" + showClose + "], " +
                    "hideToolbar = [" + hideToolbar + "], " +
                    "requireLogin = [" + requireLogin + "], " +
                    "extraData = [" + data + "]");
        }

        // The debug log above still runs with a null context; only the launch itself is skipped,
        // silently.
        if (context == null) {
            return;
        }

        // The Intent is built before branching so the same Intent serves both the direct start and
        // the deferred start after login.
        final Intent intent = getActivityLaunchIntent(context, cls, url, needShareIcon, showClose, hideToolbar,
                data);
        if (requireLogin) {
            // The finished Intent is wrapped in LoginToStartActivity and given to the login flow
            // instead of being started here.
            MeiYin.loginTo(context, new MeiYinBaseActivity.LoginToStartActivity(context, intent));
        }else{
            context.startActivity(intent);
            // This runs only on the direct path, right after startActivity, and not on the login
            // path.
            MeiYinBaseActivity.dismissPendingTransitionIfFloating(context, intent);
        }
    }

    public static void launch(final Activity context, final String url, final boolean needShareIcon,
                              final boolean hideToolbar, final boolean requireLogin,
                              final String data, final boolean isFloat) {
        // isFullScreen is passed as false, so this overload can never pick
        // MeiYinFullScreenWebActivity.
        launch(context, getWebViewActivityClass(url, isFloat, false), url, needShareIcon, false, hideToolbar,
                requireLogin, data);
    }

    public static void launch(final Activity context, final String url, final boolean needShareIcon,
                              final boolean showClose, final boolean hideToolbar,
                              final boolean requireLogin,
                              final String data, final boolean isFloat) {
        launch(context, getWebViewActivityClass(url, isFloat, false), url, needShareIcon, showClose, hideToolbar,
                requireLogin, data);
    }

    public static void launch(final Activity context, final String url, final boolean needShareIcon,
                              final boolean showClose, final boolean hideToolbar,
                              final boolean requireLogin,
                              boolean isFullScreen, final String data, final boolean isFloat) {
        // This is the only URL-based overload that passes isFullScreen through to the class
        // choice.
        launch(context, getWebViewActivityClass(url, isFloat, isFullScreen), url, needShareIcon, showClose, hideToolbar,
                requireLogin, data);
    }

    /**
     * The class bound is MeiYinBaseActivity, so the SKU paths can target
     * MeiYinFloatWebViewActivity through the public overload below.
     */
    @NonNull
    private static Intent getActivityLaunchIntent(Context context, Class<? extends MeiYinBaseActivity> cls,
                                                  String url, boolean needShareIcon,
                                                  boolean showClose, boolean hideToolbar,
                                                  String data) {

        final Intent intent = new Intent(context, cls);
        intent.putExtra("LINK_URL", url);
        intent.putExtra("EXTRA_NEED_SHARE_ICON", needShareIcon);
        intent.putExtra("EXTRA_SHOW_CLOSE", showClose);
        intent.putExtra("EXTRA_HIDE_TOOLBAR", hideToolbar);
        // Null or up to 1000 characters goes into EXTRA_DATA. For example, 1000 characters stays
        // in the Intent, while 1001 leaves EXTRA_DATA unset and overwrites sLargeExtra. A later
        // large launch replaces the parked value, so the receiver has to read it before then.
        if (data == null || data.length() <= 1_000) {
            intent.putExtra("EXTRA_DATA", data);
        } else {
            sLargeExtra = data;
        }
        return intent;
    }

    @NonNull
    public static Intent getActivityLaunchIntent(Context context,
                                                 Class<? extends MeiYinBaseActivity> cls,
                                                 String url, boolean needShareIcon,
                                                 boolean hideToolbar, String data) {
        // Fixes showClose to false; used by both SKU entry points with needShareIcon false and
        // hideToolbar true.
        return getActivityLaunchIntent(context, cls, url, needShareIcon, false, hideToolbar, data);
    }

    /**
     * 从H5跳转进入sku流程
     */
    public static void launchSkuFromH5(final MeiYinBaseActivity activity, String skuParams, final String data) {
        // skuParams is appended after "?" as given, without encoding, so it must already be a
        // valid query string.
        String url = ConstantWeb.getCustomBuyUrl() + "?" + skuParams;
        if (DEG) {
            TraceLog.d(TAG, "loadUrl:" + url + " H5调起sku浮层");
        }
        final Intent intent = getActivityLaunchIntent(
                activity, MeiYinFloatWebViewActivity.class, url, false, true, data);
        intent.putExtra("EXTRA_IS_SKU", true);
        activity.startActivity(intent);
        // Passing zero for both animations suppresses the activity transition for the SKU overlay.
        activity.overridePendingTransition(0, 0);
    }

    private static void appendParam(StringBuilder sb,
                                    String key, String value) {
        // Null or empty values are skipped. Non-empty values are appended without encoding, and
        // always with a leading "&", because the base URL already carries "?goods_id=".
        if (!TextUtils.isEmpty(value)) {
            sb.append("&");
            sb.append(key);
            sb.append("=");
            sb.append(value);
        }
    }

    /**
     * 从native跳转进入sku流程
     */
    public static void launchSkuFromNative(final Activity activity,
                                           final String goodsId,
                                           final String extraUrlParam,
                                           final String customType,
                                           final String saleProps,
                                           final String props,
                                           final String origin,
                                           final String data) {
        // Without a goods id, a toast is shown and nothing is launched.
        if (TextUtils.isEmpty(goodsId)) {
            CustomToast.getInstance().show(R.string.meiyin_custom_sku_arguments_error);
            return;
        }
        // For example, goodsId "12", customType "a", empty saleProps and origin "x" give
        // customBuyUrl?goods_id=12&customType=a&origin=x.
        StringBuilder urlB = new StringBuilder(ConstantWeb.getCustomBuyUrl() + "?goods_id=" + goodsId);
        appendParam(urlB, "customType", customType);
        appendParam(urlB, "sale_props", saleProps);
        appendParam(urlB, "origin", origin);
        try {
            if (!TextUtils.isEmpty(props)) {
                // props is the only value that is URL-encoded. UTF-8 is always available on Java,
                // but if the exception were thrown, props would be left out and the launch would
                // continue.
                appendParam(urlB, "props", URLEncoder.encode(props, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        CustomGoodsPayH5Bean h5Bean = new CustomGoodsPayH5Bean("",
                extraUrlParam, origin, data);
        // The extra sent is this JSON of the empty first field, extraUrlParam, origin and data,
        // not the raw data. Its length is what decides the 1000-character split in
        // getActivityLaunchIntent.
        String bakExtra = new Gson().toJson(h5Bean);
        String url = urlB.toString();
        if (DEG) {
            TraceLog.d(TAG, "loadUrl:" + url + "H5调起sku浮层Data:" + bakExtra);
        }
        final Intent intent = getActivityLaunchIntent(
                activity, MeiYinFloatWebViewActivity.class, url, false, true, bakExtra);
        intent.putExtra("EXTRA_IS_SKU", true);
        intent.putExtra("EXTRA_SKU_FROM_NATIVE", true);
        // Unlike the H5 path, this starts for a result under RequestCode.OPEN_SKU, so the calling
        // activity receives the SKU result in onActivityResult.
        activity.startActivityForResult(intent, RequestCode.OPEN_SKU);
        activity.overridePendingTransition(0, 0);
    }

}
