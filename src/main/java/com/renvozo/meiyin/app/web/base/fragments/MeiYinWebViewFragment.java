package com.renvozo.meiyin.app.web.base.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.address.model.AddressPlace;
import com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.meiyin.app.album.ui.MeiYinBaseAlbumActivity;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.common.upload.utils.ImageUploader;
import com.renvozo.meiyin.app.detail.DetailLaunchParams;
import com.renvozo.meiyin.app.detail.MeiYinCustomDetailActivity;
import com.renvozo.meiyin.app.detail.event.CloseProgressBarEvent;
import com.renvozo.meiyin.app.pay.alipay.AliPayResult;
import com.renvozo.meiyin.app.pay.alipay.AliPayUtils;
import com.renvozo.meiyin.app.pay.alipay.bean.AliPayResponseData;
import com.renvozo.meiyin.app.pay.bean.PayOrderResponse;
import com.renvozo.meiyin.app.pay.event.PayResultEvent;
import com.renvozo.meiyin.app.pay.event.PayStartEvent;
import com.renvozo.meiyin.app.pay.wxpay.WxPayUtils;
import com.renvozo.meiyin.app.pay.wxpay.bean.WxPayResponseData;
import com.renvozo.meiyin.app.share.SNSShareHelper;
import com.renvozo.meiyin.app.share.ShareDialog;
import com.renvozo.meiyin.app.web.MeiYinOrderConfirmActivity;
import com.renvozo.meiyin.app.web.MeiYinOrderDetailActivity;
import com.renvozo.meiyin.app.web.MeiYinOrderListActivity;
import com.renvozo.meiyin.app.web.MeiYinOrderSuccessActivity;
import com.renvozo.meiyin.app.web.MeiyinSealPreviewActivity;
import com.renvozo.meiyin.app.web.base.callback.NullWebWindowAware;
import com.renvozo.meiyin.app.web.base.callback.WebWindowAware;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.bean.DialogBean;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.bean.ImageUrlBean;
import com.renvozo.meiyin.bean.ShareBean;
import com.renvozo.meiyin.bean.ShareInfoBean;
import com.renvozo.meiyin.bean.apm.ApmPayFailedInfo;
import com.renvozo.meiyin.bean.apm.ApmWebReqFailedInfo;
import com.renvozo.meiyin.bean.apm.ApmWebReqTimeoutInfo;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.constant.ConstantWeb;
import com.renvozo.meiyin.constant.RequestCode;
import com.renvozo.meiyin.event.LoginSuccessEvent;
import com.renvozo.meiyin.event.LogoutEvent;
import com.renvozo.meiyin.flavor.Launcher;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.network.CommonHeader;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.util.ResponseUtil;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.SchemeUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.ObservableWebView;
import com.renvozo.meiyin.widget.dialog.AdDialog;
import com.renvozo.meiyin.widget.dialog.SkuDialog;
import com.renvozo.meiyin.widget.toast.CustomToast;
import com.renvozo.webview.callback.CommonWebViewListener;
import com.renvozo.webview.callback.WebViewHost;
import com.renvozo.webview.core.CommonWebChromeClient;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.core.CommonWebViewClient;
import com.renvozo.webview.core.StringValueCallback;
import com.renvozo.webview.mtscript.Base64ImageSaver;
import com.renvozo.webview.mtscript.JavaScriptFactory;
import com.renvozo.webview.mtscript.MTCommandDownloadImageScript;
import com.renvozo.webview.mtscript.MTCommandOpenAlbumScript;
import com.renvozo.webview.mtscript.MTCommandOpenCameraScript;
import com.renvozo.webview.mtscript.MTCommandSharePhotoScript;
import com.renvozo.webview.mtscript.RequestConfig;
import com.renvozo.webview.mtscript.ScriptDispatcher;
import com.renvozo.webview.mtscript.WebViewParams;
import com.renvozo.webview.utils.FilePathUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专门用来显示H5页面的。
 */
public class MeiYinWebViewFragment extends MeiYinUploadFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener, ShareDialog.OnShareClickListener, WebViewHost {

    public static final String TAG = "MeiYinWebViewFragment";

    /**
     * Loaded over the current page whenever the network error layout is shown. onPageStarted and
     * onPageSuccess ignore it, and getUrl returns it before the web view exists.
     */
    public static final String URL_BLANK = "about:blank";
    /**
     * Pay-method values compared with the payMethod query parameter in readyToPay and with the
     * payType argument of startToPay; any other value starts no payment.
     */
    public static final String PAY_TYPE_ALIPAY = "alipay";
    public static final String PAY_TYPE_WEIXIN = "wxpay";
    /**
     * 初始加载页面的url。
     */
    protected static final String ARG_EXTRA_LINK_URL = "arg_default_link_url";
    /**
     * Trade id sent as trade_id when onShareClick asks the server for share info.
     */
    protected static final String ARG_EXTRA_TRADE_ID = "arg_url_param_trade_id";
    /**
     * Extra data handed to the web view's first request in refreshView and checked when a floating
     * page is closed by back.
     */
    protected static final String ARG_EXTRA_DATA = "arg_extra_data";
    /**
     * 分享按钮可见性。
     */
    protected static final String ARG_EXTRA_NEED_SHARE_ICON = "arg_extra_need_share_icon";
    /**
     * 是否透明Toolbar。
     */
    protected static final String ARG_EXTRA_HIDE_TOOLBAR = "arg_extra_hide_toolbar";
    /**
     * 是否需给状态栏腾出空间
     */
    protected static final String ARG_EXTRA_VACATE_STATUS_BAR = "arg_extra_vacate_status_bar";
    /**
     * When true, the web view gets no top padding, getNpeMarginTop returns 0 and the share menu is
     * never enabled in onCreate.
     */
    protected static final String ARG_EXTRA_IS_FULL_SCREEN = "arg_extra_is_full_screen";
    /**
     * Filled from newInstance's isPre argument. When set, a floating page's loadFinish dims the
     * window to 0.6, and onPageStarted passes false as the progress bar's second argument.
     */
    protected static final String ARG_EXTRA_IS_SKU = "arg_extra_is_sku";
    /**
     * sku是否来自native
     */
    protected static final String ARG_EXTRA_SKU_FROM_NATIVE = "arg_extra_sku_from_native";

    /**
     * Filled from newInstance's isOrderDetain. Inside MeiYinOrderDetailActivity, back then opens
     * the order list instead of only closing the screen.
     */
    protected static final String ARG_EXTRA_PRESS_BACK_TO_ORDER_LIST = "arg_extra_press_back_to_order_list";
    /**
     * Scheme of bridge command URIs. handleMeiYinScheme acts only on its closeWebview host; the
     * share and saveImage hosts are matched by doShareAction and handleDownloadImageUri.
     */
    public static final String SCHEME_JS_BRIDGE = "mtcommand";
    /**
     * Read once when the class loads. Every debug log, and the debug toast in apmTransmit, depends
     * on it.
     */
    protected static final boolean DEG = MeiYin.isDebug();
    /**
     * Per-instance log tag used by isActivityValid, so logs from several fragments of this class
     * can be told apart.
     */
    public final String TAG_INST = TAG + "(" + hashHex(this) + ")";
    /**
     * Set in onAttach to the host activity when it implements WebWindowAware, otherwise to the
     * NullWebWindowAware instance, and reset to that instance in onDetach. Before onAttach it is
     * null, so isFloating and title updates need an attached fragment.
     */
    protected WebWindowAware mWebWindowAware;
    /**
     * URL requested by refreshView. It is also tested by the about-me check on resume and read by
     * both APM reports, which call contains on it.
     */
    protected String mLoadUrl;
    protected String mExtraData;
    /**
     * Share-menu wish from the arguments. shouldShowOptionsMenu also requires a network
     * connection.
     */
    protected boolean mIsNeedShowShareIcon;
    protected ObservableWebView mWebView;
    /**
     * Set by onOpenCamera from the page's fromComment flag. onCameraResult uses it to choose
     * between uploading the photo as a comment image and handing it to the camera script.
     */
    protected boolean mIsOpenCameraForComment;
    /**
     * Hide-toolbar argument. When true, initWebView leaves the web view's layout params and top
     * padding untouched.
     */
    protected boolean mIsTransparentToolbar;
    /**
     * Adds the status bar height to the web view's top padding and to the pull-to-refresh
     * spinner's end offset.
     */
    protected boolean mNeedVacateStatusBar;
    private boolean mIsFullScreen = false;
    /**
     * Cached SKU dialog. showSkuDialog reuses it without a request when the goods id matches, and
     * onDestroy dismisses it if it is still showing.
     */
    protected SkuDialog mSkuDialog;
    @SuppressWarnings("unused")
    public boolean mForbidSwipeToRefresh;
    /**
     * Looked up only when the page is not floating, so it stays null for floating pages; every use
     * checks for null.
     */
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Returned by getViewContainer to the superclass.
     */
    private ViewGroup mViewContainer;
    /**
     * 判断WebView是否处在滚动顶部，只有在滚动顶部才允许下拉刷新.
     */
    private boolean mIsWebViewBodyOnTop = true;
    /**
     * Start time in milliseconds, set by refreshView and onPageStarted. The success and error
     * handlers subtract it to get the load time for APM reports.
     */
    private long mStartLoadingTime;
    /**
     * WebView页面加载状态是否完成。
     */
    protected boolean mHasLoadPageFinish;
    /**
     * 最近一次分发LoginSuccessEvent的数据。
     */
    private int mLastLoginSuccessEventHash;

    /**
     * 用户最后登录的access_token
     */
    private String mLastAccountAccessToken;

    /**
     * Last HTTP status code. MyWebViewClient stores error codes, onPageSuccess resets it to 200,
     * and both APM reports send whatever value is current; it starts at 0.
     */
    private int mHttpStatusCode;
    /**
     * Kept so initWebView can attach a listener that was set before the view existed.
     */
    protected ObservableWebView.OnScrollChangedCallback mScrollChangedListener;
    /**
     * 跳转feedback页面时记录的uri
     */
    private Uri mLaunchServiceUri;

    /**
     * 最后一个MeiYin scheme uri
     */
    private Uri mLastMeiyinUri;
    /** The latest share's helper, kept while the screen lives so the share apps' answers reach it. */
    private SNSShareHelper mShareHelper;

    /**
     * True while the H5 payment panel is open, as reported by paymentPayShow. onBackPressed then
     * closes the panel instead of the page.
     */
    protected boolean mPaymentPayIsShow;
    /**
     * Order currently being paid. It is set by paymentPayClose, paymentPayShow and startToPay, and
     * read when a pay result or a back-press cancel arrives.
     */
    protected String mPendingOrderId;

    /**
     * Last full-screen request from the chrome client. It is forwarded to the window and exposed
     * through isCurrentNeedFullScreen.
     */
    protected boolean mCurrentNeedFullScreen;

    public MeiYinWebViewFragment() {
        mEventBusOn = true;
    }

    /**
     * Wires the web view to this fragment: chrome client, web view client, common listener and
     * script listener. It must run after onCreate has read the arguments and after onAttach has
     * set mWebWindowAware, because the padding and the floating setup depend on both.
     */
    protected void initWebView(View view) {
        mWebView = (ObservableWebView) view.findViewById(R.id.meiyin_webview_wv);
        mViewContainer = (ViewGroup) view.findViewById(R.id.meiyin_webview_container);
        mWebView.setOnTouchListener(this);
        mWebView.setWebChromeClient(new CommonWebChromeClient() {

            @Override
            public View getVideoLoadingProgressView() {
                if (DEG) {
                    TraceLog.w(TAG, ">>>getVideoLoadingProgressView");
                }
                // Warns only while the host is alive and offline; null is returned either way.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(getActivity());
                    if (!isNetworkAvailable) {
                        CustomToast.getInstance().show(getString(R.string.meiyin_net_connect_fail_and_retry));
                    }
                }
                return null;
            }

            @Override
            public boolean onJsPrompt(WebView webView, String url, String message, String value, JsPromptResult result) {
                // Two prompt messages ask to save an image passed in value. Each first requests
                // storage permission and shows the save-error toast if permission is refused.
                if ("MTJs:saveToClient".equals(message)) {
                    requestStoragePermissionTo(() -> Base64ImageSaver.saveToClient(value),
                                               () -> CustomToast.getInstance().show(R.string.meiyin_save_error));
                } else if ("MTJs:saveShareImage".equals(message)) {
                    requestStoragePermissionTo(() -> MTCommandSharePhotoScript.saveShareImage(value),
                                               () -> CustomToast.getInstance().show(R.string.meiyin_save_error));
                } else {
                    // Any other prompt is left to the base chrome client.
                    return super.onJsPrompt(webView, url, message, value, result);
                }
                //拦截js的阻塞调用
                result.cancel();
                // Cancelling the result above releases the page's blocking prompt() call, and
                // returning true keeps the default prompt dialog from appearing.
                return true;
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                // While the error layout is up the page is about:blank, so its title is not passed
                // on and the title set by refreshView stays.
                boolean isNetworkErrorLayoutVisible = isNetworkErrorLayoutVisible();
                if (!isNetworkErrorLayoutVisible) {
                    mWebWindowAware.onTitleChanged(title);
                }
            }

            @Override
            protected void onWebViewRequestFullScreen(boolean mIsFullScreen) {
                // The parameter hides the field of the same name. The field filled from the
                // arguments is left unchanged, and only the requested state is stored and
                // forwarded.
                super.onWebViewRequestFullScreen(mIsFullScreen);
                mCurrentNeedFullScreen = mIsFullScreen;
                mWebWindowAware.onWebFullScreen(mCurrentNeedFullScreen);
            }
        });
        mWebView.setIsCanDownloadApk(true);
        // Any failure while turning off scroll-bar fading is ignored so the rest of the setup
        // still runs.
        try {
            mWebView.getX5WebViewExtension().setScrollBarFadingEnabled(false);
        } catch (Exception ignore) {

        }
        // Long-press saving starts off. The page can turn it on with the
        // setSaveImageEnableOnLongPress command.
        mWebView.setIsCanSaveImageOnLongPress(false);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setCommonWebViewListener(new MyCommonWebViewListener());
        // This fragment is the WebViewHost that receives album, camera, share, HTTP and download
        // callbacks.
        mWebView.setMTCommandScriptListener(this);
        // A floating page starts one screen height below its place, with a transparent background.
        // loadFinish slides it up, and startWebViewDismissAnim slides it back down.
        if (isFloating()) {
            mWebView.setTranslationY(DimenUtil.SCREEN_HEIGHT);
            mWebView.setBackgroundColor(Color.TRANSPARENT);
        }
        // Unless the toolbar is transparent, top padding pushes the content below the toolbar. For
        // example, a 48px bar with a 24px status bar to leave free gives 72px; full screen gives
        // 0.
        if (!mIsTransparentToolbar) {
            FrameLayout.LayoutParams flyOutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            int topBarHeight = this.getResources().getDimensionPixelSize(R.dimen.meiyin_top_bar_height);
            int top = mNeedVacateStatusBar ? (topBarHeight + DimenUtil.STATUS_BAR_HEIGHT) : topBarHeight;
            if (mIsFullScreen)
                top = 0;
            mWebView.setLayoutParams(flyOutParams);
            mWebView.setPadding(mWebView.getPaddingLeft(), top, mWebView.getPaddingRight(), mWebView.getPaddingBottom());
        }
        // Applies a listener that setOnScrollChangedListener stored before the view was created.
        if (mScrollChangedListener != null) {
            mWebView.setOnScrollChangedListener(mScrollChangedListener);
        }

    }

    public boolean isCurrentNeedFullScreen() {
        return mCurrentNeedFullScreen;
    }

    /**
     * Delegates to the window, so mWebWindowAware must already be set by onAttach.
     */
    public boolean isFloating() {
        return mWebWindowAware.isFloating();
    }

    /**
     * Top margin returned to the superclass: toolbar shadow plus top bar, plus the status bar when
     * the window has FLAG_TRANSLUCENT_STATUS (checked only from KitKat on). For example, 4 + 48 +
     * 24 = 76px; full screen returns 0.
     */
    @Override
    public int getNpeMarginTop() {
        if (mIsFullScreen) {
            return 0;
        }

        int toolbarHeight = DimenUtil.getPixel(R.dimen.meiyin_tool_bar_shadow_height) + DimenUtil.getPixel(R.dimen.meiyin_top_bar_height);

        boolean shouldVacateStatusBar = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Activity activity = getActivity();
            if (activity != null)
                shouldVacateStatusBar = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
        }
        if (shouldVacateStatusBar) {
            toolbarHeight = toolbarHeight + DimenUtil.STATUS_BAR_HEIGHT;
        }

        return toolbarHeight;
    }

    /**
     * 把LoginSuccessEvent的数据分发给下级webView。
     */
    private void dispatchLoginSuccess(int loginSuccessEventHash) {
        if (DEG) {
            TraceLog.d(TAG, "dispatchLoginSuccess() called with: " + "hash = [" + loginSuccessEventHash + "]");
        }
        // Records the event hash and the token being sent, so dispatchLoginSuccessIfNeeded can
        // skip repeats. For example, token abc gives
        // javascript:WebviewJsBridge.dispatchEvent('_loginSuccess_',{accessToken:'abc'}).
        mLastLoginSuccessEventHash = loginSuccessEventHash;
        mLastAccountAccessToken = MeiYin.getAccessToken();
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:");
        builder.append("WebviewJsBridge.dispatchEvent(");
        builder.append("'_loginSuccess_'");
        builder.append(",");
        builder.append("{");
        builder.append("accessToken:");
        builder.append("'").append(mLastAccountAccessToken).append("'");
        builder.append("})");
        if (mWebView != null) {
            mWebView.loadUrl(builder.toString());
        }
    }


    /**
     * Sends the login to the page only when a page has finished loading, the user is logged in and
     * the token differs from the one last sent. With no token recorded, an event whose hash equals
     * the last one is skipped; this covers the sticky event seen in onActivityCreated, or 0 for
     * null. A changed token is always sent. onPageSuccess also calls this, so a login made during
     * loading is delivered once the page is ready.
     */
    protected void dispatchLoginSuccessIfNeeded(LoginSuccessEvent event) {
        boolean firstLogin = mLastAccountAccessToken == null;
        if (mWebView != null && mHasLoadPageFinish && MeiYin.isLogin()) {
            if (!MeiYin.getAccessToken().equals(mLastAccountAccessToken)) {
                if (firstLogin) {
                    if (DEG) {
                        TraceLog.d(TAG, "dispatchLoginSuccessIfNeeded(): 第一次");
                    }
                    if (mLastLoginSuccessEventHash != (event == null ? 0 : event.hashCode())) {
                        dispatchLoginSuccess(event == null ? 0 : event.hashCode());
                    }
                } else {
                    if (DEG) {
                        TraceLog.d(TAG, "dispatchLoginSuccessIfNeeded(): token过期");
                    }
                    dispatchLoginSuccess(event == null ? 0 : event.hashCode());
                }
            }
        }
    }


    /**
     * Passes the unread feedback count through the _feedback_ event; for example, 3 gives
     * {unreadCount:'3'}.
     */
    public void dispatchUnreadCountChanged(int unreadCount) {
        if (mWebView != null) {
            mWebView.loadUrl("javascript:WebviewJsBridge.dispatchEvent('_feedback_', {unreadCount:'" + unreadCount + "'})");
        }
    }

    public void executeJavascript(String scriptCommand, StringValueCallback resultCallback) {
        if (mWebView != null) {
            mWebView.executeJavascript(scriptCommand, resultCallback);
        }
    }

    /**
     * Builds the init parameters for refreshView's request. The common request headers plus
     * Meiyin-X5-Core ('true' when the X5 core is in use) are serialized by Gson into one JSON
     * string under headers, and isdev is '0'. mWebView must already exist.
     */
    protected Map<String, String> getInitParams() {
        HashMap<String, String> map = new HashMap<>();
        Map<String, String> commonHeader = CommonHeader.getCommonRequestHeader();
        if (DEG) {
            TraceLog.i(TAG, "getInitParams() : isSystemCore = " + mWebView.isSystemCore() + " , webCoreDes = " + mWebView.getWebCoreDes());
        }
        commonHeader.put("Meiyin-X5-Core", String.valueOf(!mWebView.isSystemCore()));
        Gson gson = new Gson();
        String headers = gson.toJson(commonHeader);
        map.put("headers", headers);
        map.put("isdev", "0");
        return map;
    }

    @Override
    public int getUploadProgressTextType() {
        return 1;
    }

    /**
     * Returns about:blank before the web view is created.
     */
    public String getUrl() {
        if (mWebView != null) {
            return mWebView.getUrl();
        } else {
            return URL_BLANK;
        }
    }

    @Override
    protected ViewGroup getViewContainer() {
        return mViewContainer;
    }

    /**
     * 使用H5返回按钮。
     *
     * @return 是否使用H5的返回逻辑。
     */
    public boolean goBackIfCan() {
        // H5 history is used only while the error layout is hidden; otherwise false leaves back to
        // the host.
        if (mWebView != null) {
            if (mWebView.canGoBack() && !isNetworkErrorLayoutVisible()) {
                mWebView.goBack();
                return true;
            }
        }
        return false;
    }

    protected boolean handleMeiYinScheme(Uri uri) {
        if (!isActivityValid()) {
            return false;
        }
        MeiYinBaseActivity activity = (MeiYinBaseActivity) getActivity();
        if (activity == null) {
            return false;
        }
        boolean isHandled = false;
        try {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if ("meiyin".equalsIgnoreCase(scheme)) {
                switch (host) {
                    case "pay": {
                        // Payment starts only after login. LoginToStartPay then calls readyToPay
                        // with this URI.
                        MeiYin.loginTo(activity, new LoginToStartPay(this, uri));
                        break;
                    }
                    // 关闭支付页面
                    case "paymentPayClose": {
                        // A close that carries a trade id is treated as a cancel. The id becomes
                        // pending, and onPayCancel opens the order detail unless the host is
                        // already the order list or detail screen.
                        String paramTradeId = uri.getQueryParameter("tradeId");
                        if (!TextUtils.isEmpty(paramTradeId)) {
                            mPendingOrderId = paramTradeId;
                            onPayCancel(paramTradeId);
                        }
                        break;
                    }
                    case "paymentPayShow": {
                        String paramTradeId = uri.getQueryParameter("tradeId");
                        // Boolean.parseBoolean accepts only 'true' in any letter case. For
                        // example, tradeId=7&show=TRUE marks the panel open with order 7, while
                        // show=1 or a missing tradeId marks it closed.
                        String paramStatus = uri.getQueryParameter("show");
                        boolean show = Boolean.parseBoolean(paramStatus);
                        if (TextUtils.isEmpty(paramTradeId) || !show) {
                            mPaymentPayIsShow = false;
                        } else {
                            mPendingOrderId = paramTradeId;
                            mPaymentPayIsShow = true;
                        }
                        break;
                    }
                    //显示Android dialog
                    case "dialog": {
                        String data = uri.getQueryParameter("data");
                        if (!TextUtils.isEmpty(data)) {
                            try {
                                // Malformed JSON only prints the stack trace, and no dialog is
                                // shown.
                                DialogBean bean = new Gson().fromJson(data, DialogBean.class);
                                showDialog(bean);
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    case "copy": {
                        String content = uri.getQueryParameter("content");
                        try {
                            // Any clipboard failure shows the copy-failed toast instead of the
                            // success one.
                            ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setText(content);
                            CustomToast.getInstance().show(R.string.meiyin_webview_copy_success);
                        } catch (Exception e) {
                            e.printStackTrace();
                            CustomToast.getInstance().show(R.string.meiyin_webview_copy_fail);
                        }
                        break;
                    }
                    case "toast": {
                        String content = uri.getQueryParameter("content");
                        CustomToast.getInstance().show(content);
                        break;
                    }
                    case "couponDialog": {
                        activity.showClaimResult(uri);
                        break;
                    }
                    case "transmit": {
                        // Returns skuData to the caller as the SKU_DATA extra with RESULT_OK, then
                        // slides the page out. Nothing happens when skuData is empty.
                        String params = uri.getQueryParameter("skuData");
                        if (!TextUtils.isEmpty(params)) {
                            Intent intent = new Intent();
                            intent.putExtra("SKU_DATA", params);
                            activity.setResult(Activity.RESULT_OK, intent);
                            startWebViewDismissAnim();
                        }
                        break;
                    }
                    case "apmTransmit": {
                        String params = uri.getQueryParameter("data");
                        if (!TextUtils.isEmpty(params)) {
                            // Invalid JSON throws JSONException into the outer catch, so the URI
                            // is reported as unhandled.
                            MeiYin.apmUploadAsync(new JSONObject(params));
                        }
                        if (DEG) {
                            CustomToast.getInstance().show(uri.toString());
                        }
                        break;
                    }
                    //打开分享dialog
                    case "share": {
                        String data = uri.getQueryParameter("data");
                        if (!TextUtils.isEmpty(data)) {
                            try {
                                // The share content comes from the page's JSON. Starting a share
                                // reports the chosen platform back through the page's
                                // successEvent; failure and success are not reported.
                                final ShareBean shareBean = new Gson().fromJson(data, ShareBean.class);
                                final ShareInfoBean shareInfoBean = new ShareInfoBean(shareBean.image, shareBean.title, shareBean.description, shareBean.link);
                                SNSShareHelper.SNSShareActionListener listener = new SNSShareHelper.SNSShareActionListener() {

                                    @Override
                                    public void onShareStart(String platformName) {
                                        if (mWebView != null) {
                                            // Both values go through toJsString, so quotes or % in
                                            // them stay inside the script's string literals.
                                            String script = "javascript: WebviewJsBridge.dispatchEvent(" + toJsString(shareBean.successEvent) + ", {type:" + toJsString(platformName) + "})";
                                            mWebView.loadUrl(script);
                                        }
                                    }

                                    @Override
                                    public void onShareFailed(String platformName, int statusCode) {
                                    }

                                    @Override
                                    public void onShareSuccess(String platformName) {
                                    }

                                };
                                // The helper returned by ShareDialog.share is kept in
                                // mShareHelper.
                                ShareDialog.OnShareClickListener shareClickListener = platformName -> mShareHelper = ShareDialog.share((MeiYinBaseActivity) getActivity(), platformName, shareInfoBean, listener);
                                ShareDialog dialog = new ShareDialog(activity, shareBean.tips, shareClickListener);
                                dialog.show();
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            }
                        }

                        break;
                    }
                    //打开分享dialog(订单分享)
                    case "orderShareDialog": {
                        // The popup appears at most once per activity: the guide flag is checked
                        // first and set after showing.
                        if (!activity.isGuideDialogShowed()) {
                            String data = uri.getQueryParameter("data");
                            if (!TextUtils.isEmpty(data)) {
                                try {
                                    JSONObject object = new JSONObject(data);
                                    String popupInfo = object.optString("popup_info");
                                    if (!TextUtils.isEmpty(popupInfo)) {
                                        // Popup size is 295 by 304 dp with an 18 dp margin,
                                        // converted to pixels.
                                        int margin = DimenUtil.dp2px(18);
                                        int width = DimenUtil.dp2px(295);
                                        int height = DimenUtil.dp2px(304);
                                        PopupInfo bean = new Gson().fromJson(popupInfo, PopupInfo.class);
                                        // Tapping the popup opens a plain ShareDialog whose clicks
                                        // go to onShareClick, which fetches share info for the
                                        // trade id argument.
                                        AdDialog adDialog = new AdDialog(activity, bean.picUrl, width, height, margin, v -> {
                                            ShareDialog dialog = new ShareDialog(activity, MeiYinWebViewFragment.this);
                                            dialog.show();
                                        });
                                        adDialog.show();
                                        activity.setGuideDialogShowed(true);
                                    }
                                } catch (JsonParseException | JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    //通知Android::H5已经加载完成
                    case "loadFinish": {
                        String position = uri.getQueryParameter("position");
                        // Only a floating page reacts. It was placed one screen height down in
                        // initWebView and is revealed once the H5 reports that it has loaded.
                        if ("floating".equals(position)) {
                            //浮层页面加载完成后再显示WebView
                            if (isFloating()) {
                                Bundle arguments = getArguments();
                                //如果是SKU，遮罩透明度为0.6
                                boolean isSku = arguments.getBoolean(ARG_EXTRA_IS_SKU, false);
                                if (isSku) {
                                    activity.getWindow().setDimAmount(0.6f);
                                }
                                //如果是sku，要自己关闭progressbar
                                if (arguments.getBoolean(ARG_EXTRA_SKU_FROM_NATIVE, false)) {
                                    EventBus.getDefault().post(new CloseProgressBarEvent());
                                }
                                // Slides the web view to its place after 100 ms, over 500 ms, with
                                // deceleration.
                                mWebView.animate().translationY(0f).setStartDelay(100).setInterpolator(new DecelerateInterpolator()).setDuration(500).start();
                            }
                        }
                        break;
                    }
                    case "logout": {
                        MeiYin.logout();
                        break;
                    }
                    case "onScrollStateChange": {
                        // The page reports whether its own scroll content is at the top. onTouch
                        // needs this to allow pull-to-refresh, and a missing value counts as true.
                        mIsWebViewBodyOnTop = uri.getBooleanQueryParameter("isOnTop", true);
                        break;
                    }
                    case "requestPush": {
                        //优惠券活动--领取优惠券--提示打开Push开关
                        Launcher.showCheckPushEnableDialog(getActivity(), R.string.meiyin_notification_tip_coupon, "优惠券滑滑滑", true, 0, null);
                        break;
                    }
                    case "direct": {//直接跳转
                        String page = uri.getQueryParameter("page");
                        if ("design".equals(page)) {
                            if (!MeiYinBaseActivity.isProcessing(500)) {
                                String orderId;
                                String designZipUrl;
                                String goodsId;
                                String propDetailId;
                                String designZipMd5;

                                // Reorder values are read straight from the query. Missing ones
                                // are null and are passed on as null to handleOneMoreOrder.
                                orderId = uri.getQueryParameter("reorder_id");
                                designZipUrl = uri.getQueryParameter("design_zip_url");
                                designZipMd5 = uri.getQueryParameter("design_zip_md5");
                                goodsId = uri.getQueryParameter("goods_id");
                                propDetailId = uri.getQueryParameter("detail_id");
                                handleOneMoreOrder(orderId, designZipUrl, designZipMd5, goodsId, propDetailId);
                            }
                        } else if ("feedback".equals(page)) {
                            this.mLaunchServiceUri = uri;
                            String url = ConstantWeb.getCustomerServiceUrl("");
                            WebLaunchUtils.launch(activity, url, false, false, false, null, false);
                        } else {
                            SchemeUtil.handlePageDirect(getActivity(), uri, false);
                        }
                        break;
                    }
                    case "openAlbum": {
                        // The album result comes back as OPEN_ALBUM_H5 in onActivityResult, which
                        // reads this URI's url and max_size parameters through mLastMeiyinUri.
                        MeiYinAlbumActivity.launch(getActivity(), RequestCode.OPEN_ALBUM_H5);
                        break;
                    }
                    case "setSaveImageEnableOnLongPress": {
                        String enable = uri.getQueryParameter("enable");
                        mWebView.setIsCanSaveImageOnLongPress("true".equals(enable));
                        break;
                    }
                    case "sealPreview": {
                        // Matches the exact class only; a subclass of the preview activity is
                        // ignored.
                        if (activity.getClass().equals(MeiyinSealPreviewActivity.class)) {
                            ((MeiyinSealPreviewActivity) activity).handleSealScheme();
                        }
                        break;
                    }
                    default: {
                        SchemeUtil.handleUri(getActivity(), uri);
                    }
                }
                //经过上面的方法之后再赋值，以防干扰到上面的方法
                mLastMeiyinUri = uri;
                // Reached only when the switch finished without throwing.
                isHandled = true;
            } else if (SCHEME_JS_BRIDGE.equalsIgnoreCase(scheme)) {
                switch (host) {
                    case "closeWebview": {
                        // Only a floating page closes itself this way; otherwise the URI stays
                        // unhandled.
                        if (isFloating()) {
                            //通知Native::关闭页面
                            startWebViewDismissAnim();
                            isHandled = true;
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (DEG) {
            TraceLog.d(TAG, "Uri=" + uri + ", isHandled=" + isHandled);
        }
        return isHandled;
    }

    /**
     * 支付取消时
     */
    private void onPayCancel(String orderId) {
        // Reuses onPayStart with no pay method. Inside the order list or detail, startToPay
        // returns at once on the empty payType; anywhere else the order detail screen opens for
        // the order.
        onPayStart(orderId, null, null);
    }

    private static String toJsString(Object value) {
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }

    /**
     * Builds a native alert from a DialogBean and reports the outcome to the page. The positive
     * button sends confirmCallback with id, the checked index when there are choices, and
     * button_text. The negative button sends cancelCallback with id and button_text. Cancelling by
     * back or an outside touch sends cancelCallback with id only.
     */
    private void showDialog(DialogBean bean) {
        if (!isActivityValid()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(bean.title).setMessage(bean.content);
        boolean hasSingleChoice = bean.singleChoiceItems != null && bean.singleChoiceItems.length != 0;
        if (hasSingleChoice) {
            // The first choice starts checked and clicks only move the check; the index is read
            // when the positive button fires.
            builder.setSingleChoiceItems(bean.singleChoiceItems, 0, null);
        }
        //确认
        if (!TextUtils.isEmpty(bean.confirm)) {
            builder.setPositiveButton(bean.confirm, (di, which) -> {

                // For example, confirmCallback onOk, id 5, checked item 2 and confirm OK give
                // dispatchEvent("onOk",{id:"5", index:2, button_text:"OK"}).
                String command = "javascript:WebviewJsBridge.dispatchEvent(" + toJsString(bean.confirmCallback) + ","
                        + "{" + "id:" + toJsString(bean.id) +
                        (hasSingleChoice ? ", index:" + ((AlertDialog) di).getListView().getCheckedItemPosition() : "") +
                        ", button_text:" + toJsString(bean.confirm) + "})";

                mWebView.loadUrl(command);
                if (DEG) {
                    TraceLog.d(TAG, "setPositiveButton(): url:" + command);
                }
            });
        }
        //取消
        if (!TextUtils.isEmpty(bean.cancel)) {
            builder.setNegativeButton(bean.cancel, (di, which) -> {
                String command = "javascript:WebviewJsBridge.dispatchEvent(" + toJsString(bean.cancelCallback) + ","
                        + "{" + "id:" + toJsString(bean.id) +
                        ",button_text:" + toJsString(bean.cancel) + "})";
                mWebView.loadUrl(command);
                if (DEG) {
                    TraceLog.d(TAG, "setNegativeButton(): url:" + command);
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(di -> {
            String command = "javascript:WebviewJsBridge.dispatchEvent(" + toJsString(bean.cancelCallback) + ","
                    + "{" + "id:" + toJsString(bean.id) + "})";
            mWebView.loadUrl(command);
            if (DEG) {
                TraceLog.d(TAG, "setOnDismissListener(): url:" + command);
            }
        });
        dialog.show();
    }

    /**
     * Handles the goods-detail reply for a reorder on an OkHttp thread. It holds the fragment only
     * weakly, so a pending request does not keep a closed screen alive, and it drops the result
     * when the fragment is gone or its activity is finishing.
     */
    private static class RequestGoodsDetailCallBack implements Callback {

        private final WeakReference<MeiYinWebViewFragment> mFragmentRef;
        private final String orderId;
        private final String designZipUrl;
        private final String designZipMd5;
        private final String propDetailId;

        public RequestGoodsDetailCallBack(MeiYinWebViewFragment fragment, String reorderId, String designZipUrl, String designZipMd5, String propDetailId) {
            this.mFragmentRef = new WeakReference<>(fragment);
            this.orderId = reorderId;
            this.designZipUrl = designZipUrl;
            this.designZipMd5 = designZipMd5;
            this.propDetailId = propDetailId;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            MeiYinWebViewFragment fragment = mFragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                if (fragment.getActivity().isFinishing()) {
                    return;
                }
                onRequestFailed(fragment);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            MeiYinWebViewFragment fragment = mFragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                if (fragment.getActivity().isFinishing()) {
                    return;
                }
                ResponseBody body = response.body();
                if (body != null) {
                    String jsonStr = body.string();
                    if (DEG) {
                        TraceLog.d(TAG, "jsonStr=" + jsonStr);
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        String code = jsonObject.getString("code");
                        if (code.equals("0")) {
                            JSONObject dataJsonObject = jsonObject.getJSONObject("data");
                            String dataJson = dataJsonObject.toString();
                            GoodsBean goodsBean = new Gson().fromJson(dataJson, GoodsBean.class);
                            if (goodsBean != null) {
                                onRequestSuccess(fragment, goodsBean);
                            } else {
                                onRequestFailed(fragment);
                            }
                            return;
                        }
                        String msg = jsonObject.getString("msg");
                        FragmentActivity activity = fragment.getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                fragment.setProgressBarVisible(false);
                                CustomToast.getInstance().show(msg);
                            });
                        }
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    onRequestFailed(fragment);
                }
            }
        }

        /**
         * The activity is checked again inside the posted runnable because it may start finishing
         * between posting and running.
         */
        private void onRequestSuccess(MeiYinWebViewFragment fragment, GoodsBean goodsBean) {
            if (fragment != null && fragment.getActivity() != null) {
                if (fragment.getActivity().isFinishing()) {
                    return;
                }
                fragment.getActivity().runOnUiThread(() -> {
                    if (fragment.getActivity() != null) {
                        if (fragment.getActivity().isFinishing()) {
                            return;
                        }
                        // Carries the reorder's goods, property detail, order id, and design zip
                        // URL with its MD5 into the detail screen.
                        DetailLaunchParams detailLaunchParams = new DetailLaunchParams.Builder(goodsBean.goodsId).setGoodsBean(goodsBean).setPropDetailId(propDetailId).setOrderId(orderId).setOrderCustomUrl(designZipUrl).setCustomMd5(designZipMd5).build();
                        MeiYinCustomDetailActivity.launch(fragment.getActivity(), detailLaunchParams);
                        fragment.setProgressBarVisible(false);
                    }
                });
            }
        }

        /**
         * Same double check as onRequestSuccess; hides the progress bar and shows the network
         * error toast.
         */
        private void onRequestFailed(MeiYinWebViewFragment fragment) {
            if (fragment != null && fragment.getActivity() != null) {
                if (fragment.getActivity().isFinishing()) {
                    return;
                }
                fragment.getActivity().runOnUiThread(() -> {
                    if (fragment.getActivity() != null) {
                        if (fragment.getActivity().isFinishing()) {
                            return;
                        }
                        fragment.setProgressBarVisible(false);
                        CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                    }
                });
            }
        }
    }

    /**
     * Starts a reorder: shows the progress bar and requests goods detail with goods_id and
     * data_extra=evaluation. RequestGoodsDetailCallBack then hides the bar and either opens the
     * detail or shows an error.
     */
    private void handleOneMoreOrder(String orderId, String designZipUrl, String designZipMd5, String goodsId, String propDetailId) {
        setProgressBarVisible(true);
        HashMap<String, String> params = new HashMap<>();
        params.put("goods_id", goodsId);
        params.put("data_extra", "evaluation");
        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getGoodsDetailUrl(), params,
                new RequestGoodsDetailCallBack(this, orderId, designZipUrl, designZipMd5, propDetailId));
    }

    /**
     * True only when the host is a MeiYinBaseActivity that is not finishing, so callers can cast
     * getActivity() afterwards. A detached fragment fails the instanceof test because
     * getActivity() is null.
     */
    private boolean isActivityValid() {
        if (!(getActivity() instanceof MeiYinBaseActivity)) {
            if (DEG) {
                TraceLog.d(TAG_INST, "isActivityValid() called");
            }
            return false;
        }
        if (getActivity().isFinishing()) {
            if (DEG) {
                TraceLog.d(TAG_INST, "isActivityValid() called");
            }
            return false;
        }
        return true;
    }

    /**
     * @param url           Url.
     * @param needShareIcon 分享按钮。
     * @param hideToolbar   隐藏Toolbar。
     * @param tradeId       分享时需要的id参数。
     */
    public static MeiYinWebViewFragment newInstance(String url, String extraData, boolean needShareIcon, boolean hideToolbar,
                                                    boolean needVacateStatusBar, boolean isOrderDetain, boolean isSkuFromNative, boolean isPre,
                                                    String tradeId, boolean isFullScreen) {
        // All options travel in the arguments bundle, so they survive fragment re-creation;
        // onCreate reads them back. isPre is stored under the SKU key, and isOrderDetain under the
        // back-to-order-list key.
        MeiYinWebViewFragment fragment = new MeiYinWebViewFragment();

        Bundle args = new Bundle();
        args.putString(ARG_EXTRA_LINK_URL, url);
        args.putString(ARG_EXTRA_DATA, extraData);
        args.putString(ARG_EXTRA_TRADE_ID, tradeId);
        args.putBoolean(ARG_EXTRA_NEED_SHARE_ICON, needShareIcon);
        args.putBoolean(ARG_EXTRA_HIDE_TOOLBAR, hideToolbar);
        args.putBoolean(ARG_EXTRA_VACATE_STATUS_BAR, needVacateStatusBar);
        args.putBoolean(ARG_EXTRA_SKU_FROM_NATIVE, isSkuFromNative);
        args.putBoolean(ARG_EXTRA_IS_SKU, isPre);
        args.putBoolean(ARG_EXTRA_PRESS_BACK_TO_ORDER_LIST, isOrderDetain);
        args.putBoolean(ARG_EXTRA_IS_FULL_SCREEN, isFullScreen);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Asks the page for its share info by calling WebviewJsBridge.callSharePageInfo; the share
     * menu item uses this.
     */
    protected void callWebViewShare() {
        if (mWebView != null) {
            mWebView.loadUrl("javascript:WebviewJsBridge.callSharePageInfo();");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement WebWindowAware get the NullWebWindowAware instance, so later
        // calls on mWebWindowAware need no null check.
        if (context instanceof WebWindowAware) {
            mWebWindowAware = (WebWindowAware) context;
        } else {
            mWebWindowAware = NullWebWindowAware.getInstance();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Switches back to the null instance so callbacks that arrive after detach, such as an
        // animation end, do not reach the old activity.
        mWebWindowAware = NullWebWindowAware.getInstance();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Seeds the last-dispatched hash with the current sticky login event, so
        // dispatchLoginSuccessIfNeeded does not treat that same event as a new first login; then
        // starts the first load.
        LoginSuccessEvent stickyEvent = EventBus.getDefault().getStickyEvent(LoginSuccessEvent.class);
        mLastLoginSuccessEventHash = stickyEvent == null ? 0 : stickyEvent.hashCode();
        refreshView(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Notification-settings results return before they reach the web view.
        if (requestCode == RequestCode.NOTIFICATION_SETTINGS) {
            return;
        }
        if (mWebView != null) {
            // Every other result is first forwarded to the web view, then handled by request code
            // below.
            mWebView.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == RequestCode.CHOOSE_ADDRESS) {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    // Null data or a missing address part throws and is caught, so the page then
                    // gets neither event.
                    AddressPlace addressPlace = (AddressPlace) data.getExtras().getSerializable("EXTRA_ADDRESS_DATA");
                    if (addressPlace == null) {
                        return;
                    }
                    // For example, province A, city B, district C and postcode 100000 send
                    // _addressOnDone_ with {province:'A',city:'B',district:'C',postcode:'100000'}.
                    String value = "javascript:WebviewJsBridge.dispatchEvent('_addressOnDone_', " + "{"
                            + "province:'" + addressPlace.mProvince.mName + "',"
                            + "city:'" + addressPlace.mCity.mName + "',"
                            + "district:'" + addressPlace.mDistrict.mName + "',"
                            + "postcode:'" + addressPlace.mDistrict.mPostCode + "'"
                            + "})";
                    mWebView.loadUrl(value);
                } else {
                    // Any result other than RESULT_OK is reported as a cancel.
                    String value = "javascript:WebviewJsBridge.dispatchEvent('_addressOnCancel_')";
                    mWebView.loadUrl(value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (requestCode == RequestCode.OPEN_ALBUM_DEFAULT && resultCode == Activity.RESULT_OK) {
            if (mWebView != null) {
                String imagePath = MeiYinBaseAlbumActivity.getImagePath(data);
                MTCommandOpenAlbumScript.onAlbumResult(mWebView, imagePath);
            }
        }

        if (requestCode == RequestCode.OPEN_ALBUM_COMMENT && resultCode == Activity.RESULT_OK) {
            if (mWebView != null) {
                String imagePath = MeiYinBaseAlbumActivity.getImagePath(data);
                // The image path is inserted unquoted as the event payload.
                String script = "javascript:WebviewJsBridge.dispatchEvent('"
                        + "_onPhotoUploadSuccess_',"
                        + imagePath
                        + " )";
                if (DEG) {
                    TraceLog.d("MeiYinWebViewFragment", "url:" + script);
                }
                mWebView.loadUrl(script);
            }
        }

        // Completes an openAlbum command. It needs a chosen image, and the last meiyin URI must be
        // that openAlbum command with a url parameter; max_size limits the Base64 conversion.
        if (requestCode == RequestCode.OPEN_ALBUM_H5 && resultCode == Activity.RESULT_OK) {
            String imagePath = MeiYinBaseAlbumActivity.getImagePath(data);
            if (TextUtils.isEmpty(imagePath)) {
                return;
            }
            if (mLastMeiyinUri == null) {
                return;
            }
            if (!"openAlbum".equals(mLastMeiyinUri.getHost())) {
                return;
            }
            if (TextUtils.isEmpty(mLastMeiyinUri.getQueryParameter("url"))) {
                return;
            }
            int maxSize = NumberFormatUtil.parseInt(mLastMeiyinUri.getQueryParameter("max_size"));
            // Once the Base64 string is ready, SchemeUtil.link turns the stored URI into launch
            // parameters, and a new web page opens with {'bitmapBase64': '...'} as its extra data.
            BitmapUtil.getBitmapBase64Async(getActivity(), imagePath, maxSize, base64 -> SchemeUtil.link(getActivity(), mLastMeiyinUri, (params) -> WebLaunchUtils.launch(getActivity(), params.url, params.showShare, params.showClose, params.hideToolbar, params.requireLogin, params.showFullScreen, "{'bitmapBase64': '" + base64 + "'}", params.isFloating)));
        }
    }

    private boolean handleDownloadImageUri(Uri uri) {
        String url = uri.toString();
        if (ScriptDispatcher.isMtCommand(url) && uri.getHost().equalsIgnoreCase("saveImage")) {
            MTCommandDownloadImageScript command = this.new MYMTCommandDownloadImageScript(getActivity(), mWebView, uri);
            command.setCommandScriptListener(mWebView.getMTCommandScriptListener());
            if (command.isNeedProcessInterval() && ScriptDispatcher.isRapidRepeat(command.getClass().getName())) {
                return true;
            }
            return command.execute();
        }

        return false;
    }

    /**
     * MTCommandDownloadImageScript未处理WRITE_EXTERNAL_STORAGE权限，这里先申请存储权限再下载图片
     */
    private class MYMTCommandDownloadImageScript extends MTCommandDownloadImageScript {

        public MYMTCommandDownloadImageScript(FragmentActivity activity, CommonWebView webView, Uri commandUri) {
            super(activity, webView, commandUri);
        }

        @Override
        protected void downloadImage(Model model) {
            // Storage permission comes first. If it is refused, the rejected toast shows and no
            // download starts.
            requestStoragePermissionTo(() -> {
                final String url = model.url;
                if (TextUtils.isEmpty(url)) {
                    CustomToast.getInstance().show(R.string.meiyin_save_error);
                    return;
                }
                // The download runs on its own thread. Success adds the file to the gallery and
                // posts code 0 with the path to the page's handler; failure shows a toast and
                // posts code 110.
                new Thread(() -> {
                    final String path = FilePathUtils.getDownloadImagePath(url);
                    String resultScript;
                    if (BitmapUtil.downloadImage(url, path)) {
                        try {
                            // A gallery failure is ignored, and the save still counts as
                            // successful.
                            MeiYin.addImageToGallery(MeiYinWebViewFragment.this.getContext(), path);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        resultScript = JavaScriptFactory.buildPostHandlerScript(getHandlerCode(), "{code:0, path:'" + path + "'}");
                    } else {
                        CustomToast.getInstance().show(R.string.meiyin_save_error);
                        resultScript = JavaScriptFactory.buildPostCodeScript(getHandlerCode(), 110);
                    }

                    doJsPostMessage(resultScript);
                }, "MeiYin h5 downloadImage").start();
            }, () -> CustomToast.getInstance().show(R.string.meiyin_save_rejected_response));
        }
    }

    @Override
    public boolean onBackPressed() {
        // The superclass result is ignored. The order of checks is: an open payment panel, then a
        // floating page, then the order detail's jump to the order list. Returning false lets the
        // host close normally.
        super.onBackPressed();
        // Closing the panel tells the page with _canClosePay_. On the order confirm screen it also
        // counts as a cancel, which opens the order detail for the pending order.
        if (mPaymentPayIsShow && !TextUtils.isEmpty(mPendingOrderId)) {
            mPaymentPayIsShow = false;
            if (mWebView != null) {
                mWebView.loadUrl("javascript:WebviewJsBridge.dispatchEvent('_canClosePay_')");
            }
            if (getActivity() instanceof MeiYinOrderConfirmActivity) {
                onPayCancel(mPendingOrderId);
            }
            return true;
        }
        if (isFloating()) {
            if (TextUtils.equals("sdk", "app")) {
                if (!TextUtils.isEmpty(mExtraData)) {
                    MeiYin.logEvent("meiyin_productdetail_sku_guan");
                }
            }
            // The page slides down first, and mWebWindowAware.exit runs when the animation ends.
            startWebViewDismissAnim();
            return true;
        } else {
            if (getActivity() instanceof MeiYinOrderDetailActivity) {
                Bundle arguments = getArguments();
                if (arguments != null && arguments.getBoolean(ARG_EXTRA_PRESS_BACK_TO_ORDER_LIST, false)) {
                    // Back is consumed here after the order list opens with the close transition.
                    MeiYinOrderListActivity.launchOrderList(getActivity());
                    ((MeiYinBaseActivity) getActivity()).overrideClosePendingTransition();
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * 结束自己
     */
    private void startWebViewDismissAnim() {
        // Slides the web view down one screen height over DURATION_WEB_VIEW_ANIM ms with
        // acceleration, then calls exit on the window. Nothing happens before the view exists.
        if (mWebView == null) {
            return;
        }
        mWebView.animate()
                .translationY(DimenUtil.SCREEN_HEIGHT)
                .setDuration(DURATION_WEB_VIEW_ANIM)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mWebWindowAware.exit();
                    }
                })
                .start();
    }

    /**
     * Used by the dismiss animation; the loadFinish entrance writes the same 500 ms as a literal.
     */
    private static final int DURATION_WEB_VIEW_ANIM = 500;

    /**
     * Routes a captured photo by the mode chosen in onOpenCamera. A comment photo is uploaded with
     * ImageUploader.TYPE_COMMENT and reported later through onUploadSuccess; any other photo goes
     * to MTCommandOpenCameraScript.
     */
    public void onCameraResult(String imagePath) {
        if (mWebView != null) {
            if (mIsOpenCameraForComment) {
                ArrayList<ImageBean> images = new ArrayList<>();
                images.add(new ImageBean(imagePath));
                startUploadImage(images, ImageUploader.TYPE_COMMENT);
            } else {
                MTCommandOpenCameraScript.onCameraResult(mWebView, imagePath);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DEG) {
            TraceLog.d(TAG, "onNewIntent(): current url = " + (mWebView == null ? "null" : mWebView.getUrl()));
        }

        // Reads the options stored by newInstance. Without arguments every flag stays false and
        // mLoadUrl stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mLoadUrl = bundle.getString(ARG_EXTRA_LINK_URL);
            mExtraData = bundle.getString(ARG_EXTRA_DATA);
            mIsNeedShowShareIcon = bundle.getBoolean(ARG_EXTRA_NEED_SHARE_ICON, false);
            mIsTransparentToolbar = bundle.getBoolean(ARG_EXTRA_HIDE_TOOLBAR, false);
            mNeedVacateStatusBar = bundle.getBoolean(ARG_EXTRA_VACATE_STATUS_BAR, false);
            mIsFullScreen = bundle.getBoolean(ARG_EXTRA_IS_FULL_SCREEN, false);

            if (DEG) {
                TraceLog.d(TAG, "arguments=" + bundle);
            }
        }

        // Records a token that already exists, so dispatchLoginSuccessIfNeeded treats this session
        // as known and reacts only to a changed token.
        if (!TextUtils.isEmpty(MeiYin.getAccessToken())) {
            mLastAccountAccessToken = MeiYin.getAccessToken();
        }
        // The menu is enabled only outside full screen, and only if shouldShowOptionsMenu also
        // finds the share wish and a network connection at creation; onPrepareOptionsMenu rechecks
        // visibility later.
        boolean isShareIconVisible = !mIsFullScreen && shouldShowOptionsMenu();
        setHasOptionsMenu(isShareIconVisible);
    }

    public boolean shouldShowOptionsMenu() {
        return mIsNeedShowShareIcon && NetworkUtils.isNetworkAvailable(getContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.meiyin_share, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meiyin_fragment_web_view, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mWebView != null) {
                // Sends _onBack_ to the page before pausing, unhooking both listeners so no later
                // callback reaches this fragment, and destroying the view. Errors thrown by the
                // web view core are caught.
                mWebView.loadUrl("javascript:WebviewJsBridge.dispatchEvent('_onBack_')");
                mWebView.onPause();
                mWebView.setMTCommandScriptListener(null);
                mWebView.setCommonWebViewListener(null);
                mWebView.destroy();
            }
        } catch (java.lang.Error e) {
            e.printStackTrace();
        }
        if (mSkuDialog != null && mSkuDialog.isShowing()) {
            // superDismiss closes a SKU dialog that is still open when the fragment goes away.
            mSkuDialog.superDismiss();
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mWebView != null) {
            // Hiding pauses the view and sends _onBlur_. Showing resends the access token to the
            // about-me page with _setAccessToken_, then resumes the view.
            if (hidden) {
                mWebView.onPause();
                mWebView.loadUrl("javascript:WebviewJsBridge.dispatchEvent('_onBlur_')");
            } else {
                if (ConstantWeb.isAboutMeUrl(mLoadUrl)) {
                    mWebView.loadUrl("javascript:WebviewJsBridge.dispatchEvent('_setAccessToken_', {accessToken:'" + MeiYin.getAccessToken() + "'})");
                }
                mWebView.onResume();
            }
        }
    }

    /**
     * 子类可覆写，决定是否拦截JavaScript的初始化。
     *
     * @param webView .
     * @return true：拦截。false：不拦截
     */
    protected boolean onInterruptInitJavaScript(CommonWebView webView) {
        // The default keeps JavaScript initialisation. MyCommonWebViewListener forwards to this
        // method, so subclasses can return true to intercept it.
        return false;
    }

    /**
     * Sticky, so a login posted before the fragment registered is delivered too;
     * dispatchLoginSuccessIfNeeded decides whether the page hears of it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLoginSuccess(LoginSuccessEvent event) {
        dispatchLoginSuccessIfNeeded(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLogout(LogoutEvent event) {
        // Counts as a logout only when the user is logged out while some token is still known,
        // either current or last sent. For example, with isLogin false and mLastAccountAccessToken
        // abc, the page gets _logoutSuccess_ and both records reset; a repeat with no current
        // token is then ignored.
        boolean isLogout = (!MeiYin.isLogin() && (!TextUtils.isEmpty(MeiYin.getAccessToken()) || !TextUtils.isEmpty(mLastAccountAccessToken)));
        if (mWebView != null && mHasLoadPageFinish && isLogout) {
            mLastLoginSuccessEventHash = 0;
            mLastAccountAccessToken = null;
            if (mWebView != null) {
                mWebView.loadUrl("javascript:WebviewJsBridge.dispatchEvent('_logoutSuccess_')");
            }
        }
    }

    /**
     * A task JSON with fromType evaluate opens the album for up to maxCount comment photos under
     * OPEN_ALBUM_COMMENT. Anything else, including a missing key or bad JSON, opens the default
     * album under OPEN_ALBUM_DEFAULT. Returns true even when the activity is invalid and nothing
     * opens.
     */
    @Override
    public boolean onOpenAlbum(Context context, String taskString) {
        boolean isEvaluate = false;

        if (taskString != null && !TextUtils.isEmpty(taskString)) {
            final String KEY_MAX_COUNT = "maxCount";
            final String KEY_FROM = "fromType";
            final String FROM_EVALUAT = "evaluate";
            try {
                JSONObject jsObj = new JSONObject(taskString);
                String from = jsObj.getString(KEY_FROM);
                if (!TextUtils.isEmpty(from) && FROM_EVALUAT.equals(from)) {
                    int maxCount = jsObj.getInt(KEY_MAX_COUNT);
                    if (isActivityValid()) {
                        // The cast expects the given context to be an Activity.
                        MeiYinAlbumActivity.launch((Activity) context, maxCount, RequestCode.OPEN_ALBUM_COMMENT);
                    }
                    isEvaluate = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!isEvaluate) {
            if (isActivityValid()) {
                MeiYinAlbumActivity.launch(getActivity(), RequestCode.OPEN_ALBUM_DEFAULT);
            }
        }

        return true;
    }

    /**
     * Opens the camera through the activity and sets mIsOpenCameraForComment from the fromComment
     * flag in the JSON. Bad JSON leaves the flag false and still opens the camera. Returns false
     * only when the activity is invalid.
     */
    @Override
    public boolean onOpenCamera(Context context, String callback) {
        if (!isActivityValid()) {
            return false;
        }
        MeiYinBaseActivity activity = (MeiYinBaseActivity) getActivity();
        MeiYinBaseActivity.OpenCameraCallback openCameraCallback;
        mIsOpenCameraForComment = false;
        if (callback != null && !TextUtils.isEmpty(callback)) {
            final String KEY_FROM_COMMENT = "fromComment";
            try {
                JSONObject jsObj = new JSONObject(callback);
                mIsOpenCameraForComment = jsObj.optBoolean(KEY_FROM_COMMENT, false);
                openCameraCallback = new CameraCallback(activity);
                activity.openCamera(openCameraCallback);
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        openCameraCallback = new CameraCallback(activity);
        activity.openCamera(openCameraCallback);

        return true;
    }

    /**
     * Holds the activity weakly, so a pending camera callback does not keep it alive, and forwards
     * the photo URL to the activity's onCameraResult.
     */
    private static class CameraCallback implements MeiYinBaseActivity.OpenCameraCallback {

        private final WeakReference<MeiYinBaseActivity> mWeakReference;

        CameraCallback(MeiYinBaseActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onResult(String url) {
            MeiYinBaseActivity activity = mWeakReference.get();
            if (activity != null) {
                activity.onCameraResult(url);
            }
        }
    }

    /**
     * Opens a new web page for the page's request unless it targets the app's main page. The flags
     * showClose, hideNavigator, requireLogin and isFinishOriginWebView come from extraData. A null
     * value counts as false; a non-boolean value throws and stops the reading, keeping the flags
     * already set. A floating page, or one asked to finish, closes its activity 500 ms after the
     * launch.
     */
    @Override
    public void onOpenWebViewActivity(Context context, boolean isAppMainPage, String url,
                                      String extraData, WebViewParams webViewsParams) {
        if (DEG) {
            TraceLog.d(TAG, "onWebViewStartActivity: isLocal=" + isAppMainPage + ", url=" + url + ", extraData=" + extraData + ", isNeedShareButton="
                    + webViewsParams.isNeedShareButton);
        }
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        if (!isAppMainPage) {
            boolean showCloseButton = false;
            boolean hideToolbar = false;
            boolean requireLogin = false;
            boolean isFinishOriginWebView = false;
            if (!TextUtils.isEmpty(extraData)) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(extraData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject != null) {
                    try {
                        if (!jsonObject.isNull("showClose") && jsonObject.getBoolean("showClose")) {
                            showCloseButton = true;
                        }
                        if (!jsonObject.isNull("hideNavigator") && jsonObject.getBoolean("hideNavigator")) {
                            hideToolbar = true;
                        }
                        if (!jsonObject.isNull("requireLogin") && jsonObject.getBoolean("requireLogin")) {
                            requireLogin = true;
                        }
                        if (!jsonObject.isNull("isFinishOriginWebView") && jsonObject.getBoolean("isFinishOriginWebView")) {
                            isFinishOriginWebView = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (isActivityValid()) {
                MeiYinBaseActivity activity = (MeiYinBaseActivity) getActivity();
                WebLaunchUtils.launch(activity, url, webViewsParams.isNeedShareButton, showCloseButton, hideToolbar, requireLogin, extraData, false);
                if (isFloating() || isFinishOriginWebView) {
                    if (isActivityValid()) {
                        activity.postDelayed(activity::finish, 500);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.meiyin_menu_share) {
            callWebViewShare();
            return true;
        }
        return false;
    }

    /**
     * A hidden fragment was already paused in onHiddenChanged, so only a visible one pauses and
     * sends _onBlur_. The input method is closed either way.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            if (!this.isHidden()) {
                mWebView.onPause();
                mWebView.loadUrl("javascript:WebviewJsBridge.dispatchEvent('_onBlur_')");
            }
        }
        mWebWindowAware.closeInputMethod();
    }


    /**
     * Handles the sticky pay result on the main thread and removes it at once so a later
     * subscriber does not receive it again. Success opens the success screen for mPendingOrderId,
     * and cancel does nothing. Any other result posts to the pay SDK's error-log URL on a worker
     * thread and uploads an APM failure record.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onPayResult(PayResultEvent result) {
        if (DEG) {
            TraceLog.d("xyz_pay", "收到支付结果：result=" + result + ", url=" + mLoadUrl + ", mPendingOrderId=" + mPendingOrderId);
        }
        EventBus.getDefault().removeStickyEvent(PayResultEvent.class);
        setProgressBarVisible(false);
        switch (result.getPayResult()) {
            case PayResultEvent.PAY_RESULT_PAY_SUCCESS:
                onPaySuccess(mPendingOrderId);
                break;
            case PayResultEvent.PAY_RESULT_PAY_CANCEL: {
                break;
            }
            default: {
                new Thread(() -> {
                    HttpClientUtil httpClientUtil;
                    String url;
                    // Pay types other than Alipay and WeChat skip the error-log request.
                    if (result.mPayAppType == PayResultEvent.TYPE_PAY_BY_ALI) {
                        httpClientUtil = HttpClientUtil.getInstance();
                        url = AliPayUtils.getAliPayErrorLogUrl();
                    } else if (result.mPayAppType == PayResultEvent.TYPE_PAY_BY_WX) {
                        httpClientUtil = HttpClientUtil.getInstance();
                        url = WxPayUtils.getWxPayErrorLogUrl();
                    } else {
                        return;
                    }
                    httpClientUtil.requestPostSync(url, null, null);
                }, "MeiYinWebViewActivity payErrorLog").start();
                ApmPayFailedInfo payFailedInfo = null;
                //上报apm
                if (result.mPayAppType == PayResultEvent.TYPE_PAY_BY_WX) {
                    String payFailedInfoString = getWeixinPayResultString((BaseResp) result.mPayResponseObj);
                    payFailedInfo = new ApmPayFailedInfo(payFailedInfoString, "weixin");
                } else {
                    String payFailedInfoString = result.mPayResponseObj.toString();
                    payFailedInfo = new ApmPayFailedInfo(payFailedInfoString, "alipay");
                }
                MeiYin.apmUploadAsync(ApmPayFailedInfo.createObject(payFailedInfo));

                break;
            }
        }
        mWebWindowAware.closeInputMethod();
    }

    /**
     * 将微信支付返回给我们的数据转换为{k,v}String形式
     */
    private String getWeixinPayResultString(BaseResp resp) {
        // BaseResp.toBundle writes its fields under the _wxapi_ keys read below. For example, type
        // 1, errcode 3 and no message give {_wxapi_command_type=1, _wxapi_baseresp_errcode=3,
        // _wxapi_baseresp_errstr=null, ...}.
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return "{" +
                "_wxapi_command_type=" + bundle.getInt("_wxapi_command_type") +
                ", _wxapi_baseresp_errcode=" + bundle.getInt("_wxapi_baseresp_errcode") +
                ", _wxapi_baseresp_errstr=" + bundle.getString("_wxapi_baseresp_errstr") +
                ", _wxapi_baseresp_transaction=" + bundle.getString("_wxapi_baseresp_transaction") +
                ", _wxapi_baseresp_openId=" + bundle.getString("_wxapi_baseresp_openId") + "}";
    }

    /**
     * Inside the order list or detail screen, payment starts at once through startToPay. Anywhere
     * else, it clears the cached images and opens the order detail screen with the order id, pay
     * method and pay data.
     */
    protected void onPayStart(String orderId, String payMethod, String payObject) {
        if (getActivity() instanceof MeiYinOrderListActivity || getActivity() instanceof MeiYinOrderDetailActivity) {
            startToPay((MeiYinBaseActivity) getActivity(), orderId, payMethod, payObject);
        } else {
            SDCardUtil.clearCacheImage(SDCardUtil.CACHE_PATH_IMAGE);
            MeiYinOrderDetailActivity.launch(getActivity(), orderId, payMethod, payObject);
        }
    }

    /**
     * Opens the success screen for the order and finishes the host; skipped when the activity is
     * invalid.
     */
    protected void onPaySuccess(String orderId) {
        if (!isActivityValid()) {
            return;
        }
        MeiYinBaseActivity activity = (MeiYinBaseActivity) getActivity();
        MeiYinOrderSuccessActivity.launch(activity, orderId);
        activity.finish();
    }

    /**
     * 根据支付方式调起支付宝或微信支付。
     */
    public void startToPay(MeiYinBaseActivity activity, String orderId, String payType, String payInfoStr) {
        if (DEG) {
            TraceLog.d(TAG, "startToPay() called with: orderId = [" + orderId + "], payType = [" + payType + "], payInfoStr = [" + payInfoStr + "]");
        }
        // All three values are required. A cancel from onPayCancel has no pay type and stops here,
        // before any event is posted.
        if (TextUtils.isEmpty(payType) || TextUtils.isEmpty(orderId) || TextUtils.isEmpty(payInfoStr)) {
            return;
        }
        mPendingOrderId = orderId;
        // PayStartEvent is posted before parsing, so subscribers see it even when the pay data
        // fails to parse.
        EventBus.getDefault().post(new PayStartEvent());
        if (payType.equals(PAY_TYPE_ALIPAY)) {
            PayOrderResponse<AliPayResponseData> response;
            try {
                // A malformed reply shows its server message through toastMessageIfError, and
                // payment stops.
                response = new Gson().fromJson(payInfoStr, new TypeToken<PayOrderResponse<AliPayResponseData>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                toastMessageIfError(payInfoStr);
                response = null;
            }
            if (response == null) {
                return;
            }
            if (DEG) {
                TraceLog.d(TAG, "支付宝：支付请求参数：" + response.data.order_info);
            }
            // payV2 blocks until the user finishes in the Alipay SDK; through pullPayInfo it runs
            // on PayTask's worker thread. The result is posted sticky for onPayResult.
            Map<String, String> payResult = new com.alipay.sdk.app.PayTask(activity).payV2(response.data.order_info, true);
            if (DEG) {
                TraceLog.e(TAG, "支付宝：获得支付结果：" + payResult);
            }
            try {
                EventBus.getDefault().postSticky(new PayResultEvent(PayResultEvent.TYPE_PAY_BY_ALI, new AliPayResult(payResult)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (payType.equals(PAY_TYPE_WEIXIN)) {
            PayOrderResponse<WxPayResponseData> response;
            try {
                response = new Gson().fromJson(payInfoStr, new TypeToken<PayOrderResponse<WxPayResponseData>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                toastMessageIfError(payInfoStr);
                response = null;
            }
            if (response == null) {
                return;
            }
            // Unlike the Alipay branch, no PayResultEvent is posted here.
            WxPayUtils.orderPay(activity, response);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem shareItem = menu.findItem(R.id.meiyin_menu_share);
        if (shareItem != null) {
            // Rechecked each time the menu is prepared, so the share item hides while offline.
            shareItem.setVisible(shouldShowOptionsMenu());
        }
    }


    /**
     * Reloads from scratch through refreshView while the host is alive; onRefresh uses this when
     * the error layout is showing.
     */
    @Override
    protected void pullData() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            refreshView(activity);
        }
    }

    /**
     * Pull-to-refresh: offline, it only stops the spinner. With the error layout up the page is
     * about:blank, so a full request of mLoadUrl is made instead of a reload.
     */
    @Override
    public void onRefresh() {
        if (mSwipeRefreshLayout != null && mWebView != null) {
            boolean networkAvailable;
            if (getContext() == null) {
                return;
            }
            networkAvailable = NetworkUtils.isNetworkAvailable(getContext());
            if (networkAvailable) {
                if (!isNetworkErrorLayoutVisible()) {
                    mWebView.reload();
                } else {
                    pullData();
                }
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Only an offline device gets the network toast; other proxy errors show nothing.
     */
    @Override
    public void onRequestProxyShowError(Context context, WebView webView, String url) {
        boolean networkAvailable = NetworkUtils.isNetworkAvailable(context);
        if (!networkAvailable) {
            CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
        }
    }

    /**
     * Follows the same visible-only rule as onPause. The about-me page gets the current token
     * again before the view resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            if (!this.isHidden()) {
                if (ConstantWeb.isAboutMeUrl(mLoadUrl)) {
                    mWebView.loadUrl("javascript:WebviewJsBridge.dispatchEvent('_setAccessToken_', {accessToken:'" + MeiYin.getAccessToken() + "'})");
                }
                mWebView.onResume();
            }
        }
    }

    /**
     * Fetches share info for the trade id argument and shares it to the chosen platform. The
     * reply's data.share_info is parsed on the OkHttp thread, and any failure, including a missing
     * data object, ends in onError with the network toast. copy_link copies the link; other
     * platforms go through a new SNSShareHelper kept in mShareHelper.
     */
    @Override
    public void onShareClick(String platformName) {
        HashMap<String, String> params = new HashMap<>();
        params.put("trade_id", getArguments().getString(ARG_EXTRA_TRADE_ID));
        params.put("source", "4");
        params.put("domain_path", ConstantWeb.getSharePrefix());
        HttpClientUtil.getInstance().requestPostASync(ConstantApi.getShareInfoUrl(), params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null && response.body() != null) {
                    String responseString = response.body().string();
                    if (!TextUtils.isEmpty(responseString)) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            JSONObject data = jsonObject.optJSONObject("data");
                            JSONObject shareInfo = data.optJSONObject("share_info");
                            ShareInfoBean shareInfoBean = new Gson().fromJson(shareInfo.toString(), ShareInfoBean.class);
                            // Checked before posting and again inside the runnable, because the
                            // activity can finish in between.
                            if (!isActivityValid()) {
                                return;
                            }
                            ((MeiYinBaseActivity) getActivity()).runOnUiThread(() -> {
                                if (!isActivityValid()) {
                                    return;
                                }
                                MeiYinBaseActivity activity = (MeiYinBaseActivity) getActivity();
                                mShareHelper = new SNSShareHelper(activity);
                                setProgressBarVisible(false);
                                if ("copy_link".equals(platformName)) {
                                    ShareDialog.shareCopyLink(activity, shareInfoBean.mLinkUrl);
                                } else {
                                    ShareDialog.shareToThird(shareInfoBean.mImageUrl, shareInfoBean.mTitle, platformName,
                                                             shareInfoBean.mLinkUrl, shareInfoBean.mDescription, shareInfoBean.mWeiboAt,
                                                             mShareHelper, new WeakReference<>((MeiYinBaseActivity) getActivity()));
                                }
                            });
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                onError();
            }

            private void onError() {
                if (!isActivityValid()) {
                    return;
                }
                ((MeiYinBaseActivity) getActivity()).runOnUiThread(() -> {
                    setProgressBarVisible(false);
                    CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                });
            }

        });
    }

    /**
     * On each touch-down, decides whether pull-to-refresh may start. The view must be scrolled to
     * 0, the page must report its content at the top, no progress bar may show, and the page must
     * not float. Returns false so the web view still gets the event.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //只有WebView滚动到顶部时才允许下拉刷新，避免与WebView自身的滚动冲突
        if (mSwipeRefreshLayout != null
                && mWebView != null
                && event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean isTopOfWebview = (mWebView.getWebScrollY() == 0);
            boolean enabled = isTopOfWebview && mIsWebViewBodyOnTop && !isProgressBarVisible() && !isFloating();
            mSwipeRefreshLayout.setEnabled(enabled);
            if (DEG) {
                TraceLog.d(TAG + ":swipe", "enabled=" + enabled);
            }
        }
        return false;
    }

    /**
     * Sends the uploaded URLs to the page with _onPhotoUploadSuccess_, as a JSON array of
     * ImageUrlBean in upload order, then tells the window.
     */
    @Override
    public void onUploadSuccess(List<ImageBean> imagePathList) {
        List<ImageUrlBean> urlList = new ArrayList<>();
        for (ImageBean image : imagePathList) {
            urlList.add(new ImageUrlBean(image.getUploadUrl()));
        }
        Gson gson = new Gson();
        String urls = gson.toJson(urlList);
        if (DEG) {
            TraceLog.d("AlbumActivity:upload", "urls:" + urls);
        }
        String script = "javascript:WebviewJsBridge.dispatchEvent('"
                + "_onPhotoUploadSuccess_',"
                + urls
                + " )";
        if (DEG) {
            TraceLog.d("MeiYinWebViewFragment", "url:" + script);
        }
        mWebView.loadUrl(script);
        mWebWindowAware.onUploadSuccess(imagePathList);
    }

    /**
     * Sets up the web view, then pull-to-refresh unless the page floats. The spinner stops at 2.1
     * times its default end offset, plus the status bar when that space is kept free. For example,
     * 64px becomes 134px (the cast drops .4), or 158px with a 24px status bar.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initWebView(view);
        if (!isFloating()) {
            mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.meiyin_webview_swipe_refresh);
            if (mSwipeRefreshLayout != null) {
                int offset = (int) (mSwipeRefreshLayout.getProgressViewEndOffset() * 2.1);
                mSwipeRefreshLayout.setProgressViewEndTarget(false,
                                                             mNeedVacateStatusBar ? (offset + DimenUtil.STATUS_BAR_HEIGHT) : offset);
                mSwipeRefreshLayout.setOnRefreshListener(this);
                mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.meiyin_color_ff3267));
            }
        }
    }

    @Override
    public void onWebViewBouncesEnableChanged(Context activity, boolean enable) {
        if (DEG) {
            TraceLog.d(TAG, "onWebViewBouncesEnableChanged() called with: " + "context = [" + activity + "], enable = [" + enable + "]");
        }
    }

    @Override
    public void onWebViewLoadingStateChanged(Context context, boolean isLoading) {
        if (DEG) {
            TraceLog.d(TAG, "onWebViewLoadingStateChanged ");
        }

        if (isLoading) {
            setProgressBarVisible(true, true);
        } else {
            setProgressBarVisible(false);
        }
    }

    @Override
    public void onWebViewLogEvent(Context context, String eventId, HashMap<String, String> hashMap) {
        if (DEG) {
            TraceLog.d(TAG, "onWebViewLogEvent: eventId=" + eventId + ", hashMap=" + hashMap);
        }
        MeiYin.logEvent(eventId, hashMap);
    }

    /**
     * The string "null" from the page counts as a missing image or content. A share dialog opens
     * only after the page has loaded, with an image and a live activity. Choosing a platform
     * shares and then calls onShareComplete with its name.
     */
    @Override
    public void onWebViewShare(Context context, String shareImageUrl, String shareTitle,
                               String shareContent, String shareLink, WebViewHost.ShareResultListener callback) {
        if (DEG) {
            TraceLog.d(TAG, "onWebViewShare() called with: " + "context = [" + context + "], shareImageUrl = [" + shareImageUrl + "], shareTitle = [" + shareTitle + "], shareContent = [" + shareContent + "], shareLink = [" + shareLink + "], callback = [" + callback + "]");
        }
        if ("null".equalsIgnoreCase(shareImageUrl)) {
            shareImageUrl = null;
        }

        if ("null".equalsIgnoreCase(shareContent)) {
            shareContent = null;
        }

        if (mHasLoadPageFinish && shareImageUrl != null && isActivityValid()) {
            ShareInfoBean shareInfoBean = new ShareInfoBean(shareImageUrl, shareTitle, shareContent, shareLink);
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            ShareDialog.OnShareClickListener listener = platformName -> {
                mShareHelper = ShareDialog.share((MeiYinBaseActivity) activity, platformName, shareInfoBean, null);
                callback.onShareComplete(platformName);
            };
            ShareDialog dialog = new ShareDialog((MeiYinBaseActivity) activity, listener);
            dialog.show();
        }
    }

    @Override
    public void onWebViewSharePhoto(Context context, String shareTitle, String imageUrl, int imageType, WebViewHost.ShareResultListener callback) {
        if (DEG) {
            TraceLog.d(TAG, "onWebViewSharePhoto() called with: context = [" + context + "], shareTitle = [" + shareTitle + "], imageUrl = [" + imageUrl + "], imageType = [" + imageType + "], callback = [" + callback + "]");
        }
    }

    /**
     * Second step of payment, after login. It needs a network connection, orderId, payMethod and
     * an access token. Only alipay or wxpay start a PayTask on its own thread with the progress
     * bar shown; anything else returns without a message.
     */
    public void readyToPay(Uri uri) {
        try {
            if (!isActivityValid()) {
                return;
            }
            final MeiYinBaseActivity activity = (MeiYinBaseActivity) getActivity();
            String payMethod = uri.getQueryParameter("payMethod");
            String orderId = uri.getQueryParameter("orderId");
            String accessToken = MeiYin.getAccessToken();
            if (!NetworkUtils.isNetworkAvailable(activity)
                    || TextUtils.isEmpty(orderId)
                    || TextUtils.isEmpty(payMethod)
                    || TextUtils.isEmpty(accessToken)) {
                return;
            }
            if (DEG) {
                TraceLog.d(TAG, "payMethod=" + payMethod + ", orderId=" + orderId);
            }
            if (payMethod.equals(PAY_TYPE_ALIPAY)
                    || payMethod.equals(PAY_TYPE_WEIXIN)) {
                setProgressBarVisible(true, true);

                Runnable payTask = new PayTask(orderId, payMethod);
                new Thread(payTask, "MeiYinWebViewActivity pay").start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the page request, with mExtraData and getInitParams, and restarts the load timer.
     * Offline, it instead shows the app name as the title and the error layout, and stops the
     * spinner.
     */
    public void refreshView(Activity activity) {
        boolean networkAvailable = NetworkUtils.isNetworkAvailable(activity);
        if (!networkAvailable) {
            mWebWindowAware.onTitleChanged(getResources().getString(R.string.meiyin_app_name));
            setNetworkErrorVisible(true);
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
                return;
            }
        } else if (mWebView != null) {
            mStartLoadingTime = System.currentTimeMillis();
            mWebView.request(mLoadUrl, null, null, mExtraData, getInitParams());
        }

    }

    /**
     * Showing the error layout also loads about:blank, so the failed page is not left behind it;
     * the page callbacks skip that URL.
     */
    @Override
    protected void setNetworkErrorVisible(boolean isVisible) {
        super.setNetworkErrorVisible(isVisible);
        if (isVisible) {
            mWebView.loadUrl(URL_BLANK);
        }
    }

    /**
     * Stores the listener for initWebView, and applies it now if the view already exists.
     */
    public void setOnScrollChangedListener(ObservableWebView.OnScrollChangedCallback listener) {
        this.mScrollChangedListener = listener;
        if (mWebView != null) {
            mWebView.setOnScrollChangedListener(this.mScrollChangedListener);
        }
    }

    /**
     * @param goodsId     商品id
     * @param editInfo    sku传过来的数据
     * @param mSalePropId 销售属性id  点击规格带过来的
     */
    public void showSkuDialog(String goodsId, String editInfo, String mSalePropId) {
        // Shows the SKU picker for a goods id. An empty id only hides the progress bar, and the
        // cached dialog is reused for the same goods. Otherwise the SKU data is fetched with
        // goods_id and sale_props.
        if (TextUtils.isEmpty(goodsId)) {
            setProgressBarVisible(false);
            return;
        }
        if (mSkuDialog != null && goodsId.equals(mSkuDialog.getGoodsId())) {
            mSkuDialog.show();
        } else {
            setProgressBarVisible(true, true);
            HashMap<String, String> params = new HashMap<>();
            params.put("goods_id", goodsId);
            params.put("sale_props", mSalePropId);
            HttpClientUtil.getInstance().requestGetASync(ConstantApi.getSkuUrl(), params, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    onRequestDataFailed();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response != null && response.body() != null) {
                        String responseString = response.body().string();
                        if (!TextUtils.isEmpty(responseString)) {
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                JSONObject dataJOb = jsonObject.optJSONObject("data");
                                GoodsBean goodsBean = new Gson().fromJson(dataJOb.toString(), GoodsBean.class);
                                JSONObject sideGainPriceJOb = dataJOb.optJSONObject("side_gain_price");
                                JSONObject cmallSkuMapJOb = dataJOb.optJSONObject("cmall_sku_map");
                                // Each cmall_sku_map key keeps only the first element of its
                                // array. For example, {"a":["x","y"],"b":[]} gives a→x and b→"",
                                // and non-array values are skipped.
                                Map<String, String> cmallSkuMap = new ArrayMap<>();
                                if (cmallSkuMapJOb != null) {
                                    Iterator<String> iterator = cmallSkuMapJOb.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        JSONArray jsonArray = cmallSkuMapJOb.optJSONArray(key);
                                        if (jsonArray != null) {
                                            String value = jsonArray.optString(0);
                                            cmallSkuMap.put(key, value);
                                        }
                                    }
                                }

                                if (goodsBean != null) {
                                    onRequestDataSucceed(goodsId, editInfo, goodsBean, sideGainPriceJOb, cmallSkuMap);
                                } else {
                                    onRequestDataFailed();
                                }
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    onRequestDataFailed();
                }

                private void onRequestDataFailed() {
                    setProgressBarVisible(false);
                }

                // Only onshelf goods create and show a new dialog, which replaces the cached one.
                // offshelf and soldout show a toast, and other statuses only hide the progress
                // bar.
                private void onRequestDataSucceed(String goodsId, String comeToWeb, GoodsBean goodsBean, JSONObject cmallSideGainPrice, Map<String, String> cmallSkuMap) {
                    if (!isActivityValid()) {
                        return;
                    }
                    MeiYinBaseActivity activity = (MeiYinBaseActivity) getActivity();
                    activity.runOnUiThread(() -> {
                        if (goodsBean != null) {
                            if ("onshelf".equals(goodsBean.status)) {
                                mSkuDialog = new SkuDialog(activity, goodsId, comeToWeb, goodsBean, cmallSideGainPrice, cmallSkuMap);
                                mSkuDialog.show();
                            } else if ("offshelf".equals(goodsBean.status)) {
                                CustomToast.getInstance().show(R.string.meiyin_sku_dialog_toast_goods_off_shelf);
                            } else if ("soldout".equals(goodsBean.status)) {
                                CustomToast.getInstance().show(R.string.meiyin_sku_dialog_toast_goods_sold_out);
                            }
                            setProgressBarVisible(false);
                        }
                    });
                }
            });
        }
    }

    /**
     * 统一管理支付流程，包括：支付前拉取价格是否免费的网络请求，支付时拉取后台的网络请求，之后发起支付
     */
    private class PayTask implements Runnable {
        /**
         * The fields are fixed at construction. The task runs once on the thread started by
         * readyToPay, and every exit path calls onFinish.
         */
        private final String mOrderId;
        private final String mPayMethod;

        public PayTask(String orderId, String payMethod) {
            mOrderId = orderId;
            mPayMethod = payMethod;
        }

        /**
         * 结束流程了的回调处理，Activity仍有效时重置progressBar。
         */
        private void onFinish() {
            // Hides the progress bar while the activity is still valid; it is called from the
            // worker thread.
            if (!isActivityValid()) {
                return;
            }
            setProgressBarVisible(false);
        }

        /**
         * 拉取后台：调用阿里或者微信支付的参数。
         */
        private void pullPayInfo() {
            // Posts trade_id, plus is_sdk=1 for Alipay, to the matching order-info URL, then
            // passes the raw reply to onPayStart; startToPay rejects an empty or unparsable reply.
            String payInfo;
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("trade_id", mOrderId);
            if (mPayMethod.equals(PAY_TYPE_ALIPAY)) {
                postParams.put("is_sdk", "1");
                payInfo = HttpClientUtil.getInstance().requestPostSync(AliPayUtils.getAlipayGetOrderInfoUrl(), postParams,
                                                                       null);
            } else {
                payInfo = HttpClientUtil.getInstance().requestPostSync(WxPayUtils.getWxpayGetOrderInfoUrl(), postParams,
                                                                       null);
            }
            if (DEG) {
                TraceLog.d(TAG, "获得的后台返回数据：" + payInfo);
            }
            try {
                onPayStart(mOrderId, mPayMethod, payInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            onFinish();
        }

        /**
         * Fetches the order total first. An empty reply or bad JSON ends the flow, and a code
         * other than "0" shows the server message. data.trade_data.payment equal to 0 marks a free
         * order, which goes straight to onPaySuccess without any pay SDK. For example, payment 0.0
         * succeeds at once, while 12.5 goes on to pullPayInfo.
         */
        @Override
        public void run() {
            HashMap<String, String> params = new HashMap<>();
            params.put("trade_id", mOrderId);
            String totalPriceJson = HttpClientUtil.getInstance().requestGetSync(ConstantApi.getTotalPriceUrl(), params,
                                                                                null);
            if (TextUtils.isEmpty(totalPriceJson)) {
                onFinish();
                return;
            }
            boolean isValuelessOrder = false;
            try {
                JSONObject jsonObject = new JSONObject(totalPriceJson);
                if (!jsonObject.getString("code").equals("0")) {
                    toastMessageIfError(totalPriceJson);
                    onFinish();
                    return;
                }
                jsonObject = jsonObject.getJSONObject("data");
                jsonObject = jsonObject.getJSONObject("trade_data");
                if (jsonObject.getDouble("payment") == 0) {
                    isValuelessOrder = true;
                    if (DEG) {
                        TraceLog.d(TAG, "本单免费！(orderId=" + mOrderId + ")");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (DEG) {
                    TraceLog.e(TAG, "拉取总价的json解析失败 (orderId=" + mOrderId + ")");
                }
                onFinish();
                return;
            }
            if (isValuelessOrder) {
                onFinish();
                onPaySuccess(mOrderId);
            } else {
                pullPayInfo();
            }
        }
    }

    /**
     * 登录成功后发起支付流程。
     */
    public static class LoginToStartPay extends BaseLoginFinishCallback<MeiYinWebViewFragment> {

        private final Uri uri;

        /**
         * Private, so only the pay command in handleMeiYinScheme creates it. The base callback
         * receives the fragment and hands it back on success.
         */
        private LoginToStartPay(MeiYinWebViewFragment fragment, Uri uri) {
            super(fragment);
            this.uri = uri;
        }

        @Override
        public void onLoginSuccess(MeiYinWebViewFragment fragment) {
            // Starts the pay checks for the stored URI once login has succeeded.
            TraceLog.d(TAG + ":login", "onLoginSuccess(): activity=" + fragment);
            fragment.readyToPay(uri);
        }
    }


    /**
     * 支付流程中调用，获得错误返回的msg，并提示用户。
     *
     * @param payInfoResponseStr 需要解析并获得msg的json字符窜。
     */
    protected void toastMessageIfError(String payInfoResponseStr) {
        if (DEG) {
            TraceLog.d(TAG, "toastMessageIfError() called with: " + "payInfoResponseStr = [" + payInfoResponseStr + "]");
        }

        // Only the failure branch matters. ResponseUtil.parseResponse calls onFail with the code
        // and msg, shown as '#code: msg' on the UI thread, for example '#1001: busy'. Parse
        // exceptions are swallowed.
        try {
            ResponseUtil.parseResponse(payInfoResponseStr, (response, gson) -> null, new ResponseUtil.Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                }

                @Override
                public void onFail(int code, String msg) {
                    if (!isActivityValid()) {
                        return;
                    }
                    MeiYinBaseActivity activity = (MeiYinBaseActivity) getActivity();
                    activity.runOnUiThread(() -> CustomToast.getInstance().show("#" + code + ": " + msg));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Target of the popup_info JSON in orderShareDialog; Gson fills picUrl from the pic_url key.
     */
    public static class PopupInfo {

        @SerializedName("pic_url")
        public final String picUrl;

        public PopupInfo(String picUrl) {
            this.picUrl = picUrl;
        }
    }

    /**
     * Receives the page lifecycle and script callbacks from the web view and applies them to this
     * fragment: loading indicators, the error layout, login delivery and APM reports.
     */
    private class MyCommonWebViewListener implements CommonWebViewListener {

        private boolean doShareAction(Uri uri) {
            if (!isShareScheme(uri)) {
                return false;
            } else {
                if (!NetworkUtils.isNetworkAvailable(MeiYin.getApplication())) {
                    CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                    return false;
                }
                
                return SDCardUtil.isSDExist();
            }
        }

        /**
         * Case-sensitive match of scheme mtcommand and host share; a null URI is not a share.
         */
        private boolean isShareScheme(Uri uri) {
            if (uri == null) {
                return false;
            } else {
                String urlString = uri.toString();
                String scheme = uri.getScheme();
                String host = uri.getHost();
                if (DEG) {
                    TraceLog.d(TAG, "urlString=" + urlString + " scheme=" + scheme + " host=" + host);
                }
                return SCHEME_JS_BRIDGE.equals(scheme) && "share".equals(host);
            }
        }

        @Override
        public boolean onExecuteUnKnownScheme(CommonWebView view, Uri uri) {
            // While the fragment is paused (the inherited mHasPaused), unknown schemes are
            // reported as handled; otherwise this returns false.
            if (mHasPaused) {
                return true;
            }
            if (DEG) {
                TraceLog.d("MeiYinWebViewFragment", "unknown scheme");
            }

            return false;
        }

        @Override
        public boolean onInterruptDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

            return false;
        }

        @Override
        public boolean onInterruptExecuteScript(CommonWebView view, Uri uri) {
            // Each check is tried in order until one claims the URI: image saving, then meiyin and
            // mtcommand commands, then sharing.
            return uri != null && (handleDownloadImageUri(uri) || handleMeiYinScheme(uri) || doShareAction(uri));
        }

        @Override
        public boolean onInterruptInitJavaScript(CommonWebView commonWebView) {
            return MeiYinWebViewFragment.this.onInterruptInitJavaScript(commonWebView);
        }

        /**
         * Shows the error layout, reports the failed load to APM, and stops whichever progress
         * indicator is in use.
         */
        @Override
        public void onPageError(WebView webView, int errorCode, String description, String failingUrl) {
            if (DEG) {
                TraceLog.d(TAG, "WebView onReceivedError errorCode is " + errorCode + " url=" + failingUrl + " description=" + description);
            }
            setNetworkErrorVisible(true);
            reportApmFailedIfNeeded(System.currentTimeMillis() - mStartLoadingTime);

            if (mSwipeRefreshLayout == null) {
                setProgressBarVisible(false);
            } else {
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }

        /**
         * 页面加载失败时上报apm
         */
        private void reportApmFailedIfNeeded(long loadingTime) {
            // Only loads whose URL contains the shop host string are reported, with the load time
            // in whole seconds and the last status code; for example, 3900 ms is sent as 3.
            if (mLoadUrl.contains("s.shop.example")) {
                MeiYin.apmUploadAsync(ApmWebReqFailedInfo.createObject(new ApmWebReqFailedInfo(mLoadUrl, loadingTime / 1000, mHttpStatusCode, 0)));
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // about:blank comes from the error layout and is not a real page load.
            if (URL_BLANK.equals(url)) {
                return;
            }
            mHasLoadPageFinish = false;
            setNetworkErrorVisible(false);
            // Without pull-to-refresh, or during mMtFamilyLoading, the progress bar shows, except
            // for SKU pages opened from native code. Otherwise the swipe spinner runs.
            if (mSwipeRefreshLayout == null || mMtFamilyLoading) {
                if (getArguments() != null) {
                    if (!getArguments().getBoolean(ARG_EXTRA_SKU_FROM_NATIVE, false)) {
                        setProgressBarVisible(true, !getArguments().getBoolean(ARG_EXTRA_IS_SKU, false));
                    }
                }
            } else {
                if (!mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            }
            mStartLoadingTime = System.currentTimeMillis();
        }

        @Override
        public void onPageSuccess(WebView webView, String url) {
            if (URL_BLANK.equals(url)) {
                return;
            }

            if (DEG) {
                TraceLog.d(TAG, "WebView onPageSuccess");
            }
            mHasLoadPageFinish = true;
            // A successful page resets the status, so a later error report does not reuse an old
            // failure code.
            mHttpStatusCode = HttpURLConnection.HTTP_OK;
            if (isActivityValid()) {
                ((MeiYinBaseActivity) getActivity()).onPageSuccess(url);
            }
            setNetworkErrorVisible(false);
            // Delivers a login made before the page finished, using the current sticky event.
            dispatchLoginSuccessIfNeeded(EventBus.getDefault().getStickyEvent(LoginSuccessEvent.class));
            reportApmTimeoutIfNeeded(System.currentTimeMillis() - mStartLoadingTime);

            // mMtFamilyLoading is cleared once its page finishes. With pull-to-refresh, swiping is
            // enabled again and the spinner is stopped.
            if (mSwipeRefreshLayout == null || mMtFamilyLoading) {
                mMtFamilyLoading = false;
                setProgressBarVisible(false);
            } else {
                mSwipeRefreshLayout.setEnabled(true);
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }

        /**
         * 上报apm，若加载web页面耗时超过5秒则上报apm
         */
        private void reportApmTimeoutIfNeeded(long loadingTime) {
            // Loads slower than 5000 ms from the shop host are reported with a 5 s threshold and
            // the elapsed whole seconds; for example, 7300 ms gives 7.
            if (loadingTime > 5000 && mLoadUrl.contains("s.shop.example")) {
                MeiYin.apmUploadAsync(ApmWebReqTimeoutInfo.createObject(new ApmWebReqTimeoutInfo(mLoadUrl, 5, loadingTime / 1000, mHttpStatusCode, 0)));
            }
        }
    }

    /**
     * Adds HTTP status capture to the common client and returns true for allowInitJsMoreThanOnce.
     */
    private class MyWebViewClient extends CommonWebViewClient {

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Keeps the HTTP error status for the APM reports made by onPageError and
            // onPageSuccess.
            mHttpStatusCode = errorResponse.getStatusCode();
        }

        @Override
        protected boolean allowInitJsMoreThanOnce() {
            return true;
        }
    }

    @Override
    public String onDoHttpGetSyncRequest(Context context, String url, HashMap<String, String> headMap, RequestConfig config) {
        if (DEG) {
            TraceLog.d(TAG, "onDoHttpGetSyncRequest:"
                    + "url=" + url
                    + " headers=" + headMap
                    + " config=" + (config == null ? "null" : config.params));
        }

        // Runs synchronously on the caller's thread, with config.params as the query parameters
        // and the given headers, and returns the body string from HttpClientUtil.
        String result = HttpClientUtil.getInstance().requestGetSync(url, config.params, headMap);
        if (DEG) {
            TraceLog.d(TAG, "onDoHttpGetSyncRequest: result=" + result);
        }
        return result;
    }

    /**
     * http post接口，同步方式，耗时操作，注意放在工作线程
     *
     * @param context      上下文
     * @param url          接口url
     * @param requestParam key-value方式请求参数
     * @param headerMap    header信息
     * @param config       与http request相关的配置信息
     * @return 返回结果的字符串
     */
    @Override
    public String onDoHttpPostSyncRequest(Context context, String url, HashMap<String, String> requestParam, HashMap<String,
            String> headerMap, RequestConfig config) {
        if (DEG) {
            TraceLog.d(TAG, "onDoSyncHttpPostSyncRequest:"
                    + "url=" + url
                    + " params=" + requestParam
                    + " headers=" + headerMap
                    + " config=" + (config == null ? "null" : config.params));
        }

        // Synchronous like the GET path; config is only logged here.
        String result = HttpClientUtil.getInstance().requestPostSync(url, requestParam, headerMap);
        if (DEG) {
            TraceLog.d(TAG, "onDoHttpGetSyncRequest: result=" + result);
        }

        return result;
    }

    /**
     * 下载文件
     *
     * @param context
     * @param modularFileUrl          下载文件远端路径
     * @param modularDownloadFilePath 下载文件本地路径
     * @param downloadCallback        回调
     */
    @Override
    public void onDownloadFile(Context context, String modularFileUrl, String modularDownloadFilePath, WebViewHost.DownloadListener downloadCallback) {
        if (DEG) {
            TraceLog.d(TAG, "onDownloadFile: modularFileUrl=" + modularFileUrl + ", modularDownloadFilePath=" + modularDownloadFilePath);
        }
        // The parent directory is created first so the FileOutputStream can open the target path.
        File file = new File(modularDownloadFilePath).getParentFile();
        file.mkdirs();
        HttpClientUtil.getInstance().requestGetASync(modularFileUrl, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (DEG) {
                    e.printStackTrace();
                }
                if (downloadCallback != null) {
                    downloadCallback.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply closes the response and reports failure without touching the
                // file.
                if (!response.isSuccessful()) {    //错误判断
                    response.close();
                    if (downloadCallback != null) {
                        downloadCallback.onFailure();
                    }
                    return;
                }
                // The whole body is read into memory and written at once. The stream is closed in
                // finally, and an exception here skips onSuccess.
                FileOutputStream outputStream = new FileOutputStream(modularDownloadFilePath);
                try {
                    outputStream.write(response.body().bytes());
                } finally {
                    outputStream.close();
                }
                if (downloadCallback != null) {
                    downloadCallback.onSuccess();
                }
            }
        });
    }
}
