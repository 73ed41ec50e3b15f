/*
 * Builds absolute addresses for the app's web pages and tests whether a given address belongs to
 * one of them. Every builder joins the host from getCurrentWebHost to a path constant. That host
 * is the release host, a debug override, or a debug host rewritten with an environment prefix.
 * Each matcher runs isThisUrl, a null-safe substring check against the same path constant, so a
 * page's builder and matcher stay in step only while they share that constant. Some builders add
 * query parameters, and in debug builds several append istest=1. WebParams carries a page address
 * together with its display flags.
 */
package com.renvozo.meiyin.constant;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.util.TraceLog;

public final class ConstantWeb {
    public static final String TAG = "MeiYin";
    private static final String HOST_RELEASE = "https://s.shop.example";
    private static final String HOST_DEBUG = "http://pres.shop.example";
    public static final String REQUIRE_LOGIN = "requireLogin";
    public static final String SHOW_SHARE_BUTTON = "show_shareButton";
    public static final String SHOW_NAVIGATION_CLOSE = "showClose";
    public static final String HIDE_NAVIGATOR = "hideNavigator";
    public static final String FINISH_ORIGINAL_WEB_VIEW = "isFinishOriginWebView";
    public static final String FULL_SCREEN = "fullScreen";

    /**
     * Directory constants begin and end with a slash, so they fit between a host with no trailing
     * slash and a bare file name.
     */
    private static final String URL_COMMON_DIR = "/app5/dist/";
    private static final String URL_COMMON_SHARE_DIR = "/activity/dist/";
    private static final String URL_EXTERNAL_DIR = "/activity/dist/template/";
    private static final String URL_PATH_GOODS_DETAIL_SHARE_PAGE = URL_EXTERNAL_DIR + "detail-share.html";

    // 商品主页面
    private static final String URL_PATH_GOODS_LIST_HOME = URL_COMMON_DIR + "goods-list.html";
    // 关于我们
    private static final String URL_PATH_ABOUT_ME = URL_COMMON_DIR + "aboutme-page.html";
    private static final String URL_PATH_ABOUT_MEITU = URL_COMMON_DIR + "about-meitu.html";
    // 我的订单
    private static final String URL_PATH_MY_ORDER_LIST = URL_COMMON_DIR + "order-list.html";
    /**
     * The status variants extend the order-list path, so isOrderListUrl also matches every one of
     * them.
     */
    private static final String URL_PATH_ORDER_LIST_NOT_PAID = URL_PATH_MY_ORDER_LIST + "?status=not_paid";
    private static final String URL_PATH_ORDER_LIST_MAKING = URL_PATH_MY_ORDER_LIST + "?status=making";
    private static final String URL_PATH_ORDER_LIST_SHIPPED = URL_PATH_MY_ORDER_LIST + "?status=shipped";
    private static final String URL_PATH_ORDER_LIST_WAIT_EVALUATION = URL_PATH_MY_ORDER_LIST + "?status=wait_evaluation";
    // 优惠券领取
    private static final String URL_PATH_COUPON_CLAIM = URL_COMMON_DIR + "coupon.html";
    // 顾问
    private static final String URL_PATH_CUSTOMER_SERVICE = URL_COMMON_DIR + "person-server.html";
    // 热点专题
    private static final String URL_PATH_SPECIAL_TOPIC = URL_COMMON_DIR + "special_topic.html";
    // 优惠券
    private static final String URL_PATH_MY_COUPON = URL_COMMON_DIR + "my-coupon.html";
    // 收获地址
    private static final String URL_PATH_ADDRESS_MANAGE = URL_COMMON_DIR + "address-manage.html?origin=me";
    /**
     * Only the file name, with no directory or query, so isMyAddressUrl matches this page under
     * any directory and also matches the origin=me address from getAddressManageUrl.
     */
    private static final String URL_PATH_MY_ADDRESS = "address-manage.html";
    // 物流信息
    private static final String URL_PATH_LOGISTICS = URL_COMMON_DIR + "order-logistic.html";
    // 帮助与支持
    private static final String URL_PATH_HELP_SUPPORT = URL_COMMON_DIR + "help-support.html";
    // 订单成功
    private static final String URL_PATH_ORDER_SUCCESS = URL_COMMON_DIR + "order-success.html";
    // 完成预览页
    private static final String URL_PATH_SEAL_PREVIEW = URL_COMMON_DIR + "seal-preview.html";
    // 定制产品购买页
    private static final String URL_PATH_CUSTOM_GOODS_BUY = URL_COMMON_DIR + "goods-sku.html";
    // 商品详情页
    private static final String URL_PATH_GOODS_DETAIL_PAGE = URL_COMMON_DIR + "goods-detail.html";
    // 订单确认
    private static final String URL_PATH_ORDER_CONFIRM = URL_COMMON_DIR + "order-confirm.html";
    // 订单详情
    private static final String URL_PATH_ORDER_DETAIL = URL_COMMON_DIR + "order-detail.html";


    /**
     * The result ends with a slash, ready for a relative share path to be appended.
     */
    public static String getSharePrefix() {
        return getCurrentWebHost() + URL_COMMON_SHARE_DIR;
    }

    @NonNull
    private static String getCurrentWebHost() {
        // Release builds return the fixed release host without logging; only debug builds consult
        // the override host and the environment prefix.
        if (MeiYin.isDebug()) {
            String host = MeiYin.getWebDebugHost();
            TraceLog.d(TAG, "host:" + host);
            if (TextUtils.isEmpty(host)) {
                // 调试环境前缀替换默认调试域名中的 "pres."
                String hostPrefix = MeiYin.getDebugEnvironment();
                TraceLog.d(TAG, "hostPrefix:" + hostPrefix);
                // A null prefix keeps the default debug host; otherwise the "pres." label is
                // replaced, so a prefix of "dev" turns it into "devs.".
                return hostPrefix == null ? HOST_DEBUG : HOST_DEBUG.replace("pres.", hostPrefix + "s.");
            } else {
                // Only one trailing slash is stripped, which stops the slash-led path constants
                // from producing a double slash; an override ending in two slashes still keeps
                // one.
                return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
            }
        } else {
            return HOST_RELEASE;
        }
    }


    /**
     * Uses a substring match rather than equality, so host, query string and fragment are ignored,
     * and a null address is simply not a match.
     */
    private static boolean isThisUrl(String url, String path) {
        return url != null && url.contains(path);
    }

    /**
     * relativePath is appended after a directory that already ends with a slash, so it should not
     * start with one.
     */
    public static String getAbsoluteUrl(String relativePath){
        return getCurrentWebHost() + URL_COMMON_DIR + relativePath;
    }

    // 首页
    public static String getGoodsListHomeUrl() {
        return getCurrentWebHost() + URL_PATH_GOODS_LIST_HOME;
    }

    public static boolean isHomePageUrl(String url) {
        return isThisUrl(url, URL_PATH_GOODS_LIST_HOME);
    }

    // 获取关于我的URL地址
    public static String getAboutMeUrl() {
        return getCurrentWebHost() + URL_PATH_ABOUT_ME;
    }

    // 获取关于美图URL地址
    public static String getAboutMeituUrl() {
        return getCurrentWebHost() + URL_PATH_ABOUT_MEITU;
    }

    public static boolean isAboutMeUrl(String url) {
        return isThisUrl(url, URL_PATH_ABOUT_ME);
    }

    public static boolean isAboutMeituUrl(String url) {
        return isThisUrl(url, URL_PATH_ABOUT_MEITU);
    }

    // 我的订单页面
    public static String getOrderListUrl() {
        return getCurrentWebHost() + URL_PATH_MY_ORDER_LIST;
    }

    public static String getOrderListNotPaidUrl() {
        return getCurrentWebHost() + URL_PATH_ORDER_LIST_NOT_PAID;
    }

    public static String getOrderListMakingUrl() {
        return getCurrentWebHost() + URL_PATH_ORDER_LIST_MAKING;
    }

    public static String getOrderListShippedUrl() {
        return getCurrentWebHost() + URL_PATH_ORDER_LIST_SHIPPED;
    }

    public static String getOrderListWaitEvaluationUrl() {
        return getCurrentWebHost() + URL_PATH_ORDER_LIST_WAIT_EVALUATION;
    }

    public static boolean isOrderListUrl(String url) {
        return isThisUrl(url, URL_PATH_MY_ORDER_LIST);
    }

    // 领劵页面
    public static boolean isCouponClaimUrl(String url) {
        return isThisUrl(url, URL_PATH_COUPON_CLAIM);
    }

    // 顾问页面
    public static String getCustomerServiceUrl(String enterFrom) {
        // In debug builds istest=1 opens the query and enterFrom follows with "&"; in release
        // enterFrom opens the query with "?". A null or empty enterFrom is left out. With "home",
        // release gives ...person-server.html?enterFrom=home and debug gives
        // ...?istest=1&enterFrom=home. The value is appended as given, without encoding.
        String customerServiceUrl = getCurrentWebHost() + URL_PATH_CUSTOMER_SERVICE;
        if(MeiYin.isDebug()){
            customerServiceUrl = customerServiceUrl + "?istest=1" + (TextUtils.isEmpty(enterFrom) ? "" : ("&enterFrom=" + enterFrom));
        }else{
            customerServiceUrl = customerServiceUrl + (TextUtils.isEmpty(enterFrom) ? "" : ("?enterFrom=" + enterFrom));
        }
        return customerServiceUrl;
    }

    public static boolean isCustomerServiceUrl(String url) {
        return isThisUrl(url, URL_PATH_CUSTOMER_SERVICE);
    }

    public static boolean isSpecialTopicUrl(String url) {
        return isThisUrl(url, URL_PATH_SPECIAL_TOPIC);
    }

    // 优惠券页面
    public static String getMyCouponUrl() {
        return getCurrentWebHost() + URL_PATH_MY_COUPON;
    }

    public static boolean isMyCouponUrl(String url) {
        return isThisUrl(url, URL_PATH_MY_COUPON);
    }

    // 收获地址
    public static String getAddressManageUrl() {
        return getCurrentWebHost() + URL_PATH_ADDRESS_MANAGE;
    }

    public static String getMyAddressUrl() {
        return getCurrentWebHost() + URL_COMMON_DIR + URL_PATH_MY_ADDRESS;
    }

    public static boolean isMyAddressUrl(String url) {
        return isThisUrl(url, URL_PATH_MY_ADDRESS);
    }

    // 物流信息
    public static String getLogisticsUrl() {
        return getCurrentWebHost() + URL_PATH_LOGISTICS;
    }

    public static boolean isLogisticsUrl(String url) {
        return isThisUrl(url, URL_PATH_LOGISTICS);
    }

    // 帮助与支持
    public static String getHelpSupportUrl() {
        return getCurrentWebHost() + URL_PATH_HELP_SUPPORT;
    }

    public static boolean isHelpSupportUrl(String url) {
        return isThisUrl(url, URL_PATH_HELP_SUPPORT);
    }

    // 订单成功
    public static String getOrderSuccessUrl() {
        return getCurrentWebHost() + URL_PATH_ORDER_SUCCESS;
    }

    public static boolean isOrderSuccessUrl(String url) {
        return isThisUrl(url, URL_PATH_ORDER_SUCCESS);
    }

    // 确认订单
    public static String getOrderConfirmUrl() {
        return getCurrentWebHost() + URL_PATH_ORDER_CONFIRM;
    }

    public static boolean isOderConfirmUrl(String url) {
        return isThisUrl(url, URL_PATH_ORDER_CONFIRM);
    }

    // 订单详情页面
    public static String getOrderDetailUrl() {
        return getCurrentWebHost() + URL_PATH_ORDER_DETAIL;
    }

    public static boolean isOrderDetailUrl(String url) {
        return isThisUrl(url, URL_PATH_ORDER_DETAIL);
    }

    // 完成预览
    public static String getSealPreviewUrl(String productId) {
        // productId is concatenated directly, so a null id yields goods_id=null; the debug flag
        // comes after it, joined with "&".
        String url = getCurrentWebHost() + URL_PATH_SEAL_PREVIEW + "?goods_id=" + productId;
        if(MeiYin.isDebug()){
            url = url + "&istest=1";
        }
        return url;
    }

    // 定制购买
    public static String getCustomBuyUrl() {
        return getCurrentWebHost() + URL_PATH_CUSTOM_GOODS_BUY;
    }

    // 定制详情
    public static String getGoodsDetailUrl(String productId) {
        // Points at the share template page rather than the goods-detail page, and
        // shouldGotoDetail still recognises it.
        String url = getCurrentWebHost() + URL_PATH_GOODS_DETAIL_SHARE_PAGE + "?goods_id=" + productId;
        if(MeiYin.isDebug()){
            url = url + "&istest=1";
        }
        return url;
    }

    // 是否跳转详情
    public static boolean shouldGotoDetail(String url) {
        // Any of three detail paths counts: the current detail page, the same page under the app4
        // directory, and the share template page built by getGoodsDetailUrl.
        return isThisUrl(url, URL_PATH_GOODS_DETAIL_PAGE) || isThisUrl(url, "/app4/dist/goods-detail.html") || isThisUrl(url, ConstantWeb.URL_PATH_GOODS_DETAIL_SHARE_PAGE);
    }

    /**
     * Holds a page address and the flags that control how the page is shown; every field is final
     * and set once in the constructor.
     */
    public static class WebParams {
        public final String url;
        public final boolean showShare;
        public final boolean showClose;
        public final boolean hideToolbar;
        public final boolean requireLogin;
        public final boolean showFullScreen;
        public final boolean isFloating;

        /**
         * Six booleans follow the url by position, so callers must pass them in the declared
         * order; swapping two still compiles.
         */
        public WebParams(String url, boolean showShare, boolean showClose, boolean hideToolbar, boolean requireLogin, boolean showFullScreen, boolean isFloating) {
            this.url = url;
            this.showShare = showShare;
            this.showClose = showClose;
            this.hideToolbar = hideToolbar;
            this.requireLogin = requireLogin;
            this.showFullScreen = showFullScreen;
            this.isFloating = isFloating;
        }
    }
}
