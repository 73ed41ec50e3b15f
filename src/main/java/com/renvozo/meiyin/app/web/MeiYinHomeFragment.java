/*
 * Hosts the home web page and decides which URL it loads. refreshView hands off to the base class
 * once mLoadUrl is set; otherwise it calls requestConfig. requestConfig reads a cached JSON config
 * from SpUtils and reuses its redirect if the last pull was within ten minutes; if not, it fetches
 * the "entry_redirect" config over HTTP. Each path turns the redirect's "url" query parameter into
 * mLoadUrl and calls refreshView again. A failed fetch falls back to the cached redirect or shows
 * the network error view, and a successful one overwrites the cache and three stored flags.
 */
package com.renvozo.meiyin.app.web;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.web.base.fragments.MeiYinMtFamilyFragment;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.constant.ConstantWeb;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.ResponseUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.Map;

/**
 * 首页 fragment
 */
public class MeiYinHomeFragment extends MeiYinMtFamilyFragment {

    /**
     * Packs every launch option into the argument Bundle under fixed "arg_*" keys so they are kept
     * when the framework recreates the fragment; note that startHideLoginIcon is stored under
     * "arg_extra_hide_toolbar".
     */
    public static MeiYinHomeFragment newInstance(
            String defaultLinkUrl, String data, boolean needShare, boolean startHideLoginIcon,
            boolean vacateStatusBarIfNeed, boolean press_back_to_order_list, boolean skuFromNative,
            boolean isSku, String tradeId) {

        final MeiYinHomeFragment f = new MeiYinHomeFragment();

        final Bundle args = new Bundle();
        args.putString("arg_default_link_url", defaultLinkUrl);
        args.putString("arg_extra_data", data);
        args.putString("arg_url_param_trade_id",tradeId);

        args.putBoolean("arg_extra_need_share_icon", needShare);
        args.putBoolean("arg_extra_hide_toolbar", startHideLoginIcon);
        args.putBoolean("arg_extra_vacate_status_bar", vacateStatusBarIfNeed);
        args.putBoolean("arg_extra_sku_from_native",skuFromNative);
        args.putBoolean("arg_extra_is_sku",isSku);
        args.putBoolean("arg_extra_press_back_to_order_list", press_back_to_order_list);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        return inflater.inflate(R.layout.meiyin_fragment_home, container, false);
    }

    @Override
    public void refreshView(Activity activity) {
        // An empty mLoadUrl (null or "") means no target page is known yet, so the config is
        // resolved first; requestConfig fills mLoadUrl and calls refreshView again, and that
        // second call takes the else branch into super.refreshView.
        if (TextUtils.isEmpty(mLoadUrl)) {
            if (DEG) TraceLog.d("MeiYinWebViewFragment", "refreshView() called with: mLoadUrl = [" + mLoadUrl + "]");
            requestConfig(activity);
        } else {
            if (DEG) TraceLog.d("MeiYinWebViewFragment", "refreshView() called with: mLoadUrl = [" + mLoadUrl + "]");
            super.refreshView(activity);
        }
    }

    /**
     * 拉取配置
     *
     * @param activity activity
     */
    protected void requestConfig(final Activity activity) {
        // The progress bar is shown here and hidden again in each branch below, once a URL is
        // chosen or the fetch finishes.
        setProgressBarVisible(true, true);

        if (DEG) TraceLog.d("MeiYinWebViewFragment", "requestConfig()");

        // Stays null when nothing is cached or the cache cannot be parsed, which forces a network
        // fetch and, if that fails, the network error view.
        String lastRedirect = null;

        final String TABLE_NAME = "meiyin_table_name";
        final String KEY_MEIYIN_CONFIG = "meiyin_config";

        final String lastConfigStr = SpUtils.getString(TABLE_NAME, KEY_MEIYIN_CONFIG, null);
        final Gson gson = new Gson();

        // "0" is sent as cfg_version when there is no cached config; otherwise it is replaced by
        // the cached bean's version.
        String lastConfigVersion = "0";
        if (TextUtils.isEmpty(lastConfigStr)) {
            if (DEG) TraceLog.d("MeiYinWebViewFragment", "TextUtils.isEmpty(lastConfigStr)");
        } else {
            if (DEG) TraceLog.d("MeiYinWebViewFragment:config", "lastConfigStr=" + lastConfigStr);

            // A null result from Gson is handled below by logging and keeping the defaults.
            final ConfigBean configBean = gson.fromJson(lastConfigStr, ConfigBean.class);

            if (configBean != null) {
                lastConfigVersion = configBean.version;
                lastRedirect = configBean.content.redirect;

                if (DEG)
                    TraceLog.i("MeiYinWebViewFragment:config", "lastConfigVersion = " + lastConfigVersion +
                            ", lastRedirect = " + lastRedirect);
            } else {
                if (DEG) TraceLog.e("MeiYinWebViewFragment:config", "configBean == null");
            }
        }

        // The cached redirect is used only if it is non-empty and the stored pull time is at most
        // 600000 ms old; a missing time reads as 0, so the check fails. Example: pulled at T, now
        // T+300000, 300000 <= 600000, cache used.
        final String KEY_PULL_CONFIG_TIME = "pull_config_time";
        // 上次拉取在 10 分钟内，直接使用缓存的跳转地址
        if (!TextUtils.isEmpty(lastRedirect) &&
                (System.currentTimeMillis() - SpUtils.getLong(TABLE_NAME, KEY_PULL_CONFIG_TIME, 0) <= 600000)) {

            if (DEG) TraceLog.d("MeiYinWebViewFragment", "跳转配置的首页: lastRedirect = " + lastRedirect);

            setProgressBarVisible(false);

            // The redirect is a URI whose "url" query parameter carries the page: empty gives the
            // goods-list home URL, a value without "://" is treated as relative and resolved by
            // ConstantWeb.getAbsoluteUrl, anything else is loaded as-is. Example: "?url=/home"
            // resolves "/home".
            final String realUrl = Uri.parse(lastRedirect).getQueryParameter("url");
            if (TextUtils.isEmpty(realUrl)) {
                mLoadUrl = ConstantWeb.getGoodsListHomeUrl();
            } else if (!realUrl.contains("://")) {
                mLoadUrl = ConstantWeb.getAbsoluteUrl(realUrl);
            } else {
                mLoadUrl = realUrl;
            }
            // mLoadUrl is now non-empty, so this call reaches super.refreshView instead of looping
            // back here.
            refreshView(activity);

        } else {

            if (DEG) TraceLog.d("MeiYinWebViewFragment", "拉取配置");

            final Map<String, String> params = new ArrayMap<>();
            params.put("name", "entry_redirect");
            // Sends the cached version, or "0" when there is none, alongside the config name.
            params.put("cfg_version", lastConfigVersion);

            // The pull time is written before the request, so a failed request also opens the
            // ten-minute window in which a cached redirect is reused without fetching again.
            SpUtils.putLong(TABLE_NAME, KEY_PULL_CONFIG_TIME, System.currentTimeMillis());

            // Effectively final copy so the anonymous Callback can capture it.
            final String lastRedirect1 = lastRedirect;

            // Results are applied by assigning mLoadUrl and posting refreshView to the UI thread
            // through runOnUiThread.
            HttpClientUtil.getInstance().requestGetASync(ConstantApi.getConfigUrl(), params, new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    if (DEG) TraceLog.e("MeiYinWebViewFragment", "拉取配置失败");
                    // Nothing is updated once the activity is gone or finishing.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    setProgressBarVisible(false);
                    // On failure a cached redirect is used regardless of its age, with the same
                    // "url" parameter rules as the cache branch.
                    if (lastRedirect1 != null) {
                        if (DEG) TraceLog.e("MeiYinWebViewFragment", "拉取配置失败：跳转原来拉取到的配置");
                        final Uri lastRedirectUri = Uri.parse(lastRedirect1);
                        final String realUrl = lastRedirectUri.getQueryParameter("url");
                        if (TextUtils.isEmpty(realUrl)) {
                            mLoadUrl = ConstantWeb.getGoodsListHomeUrl();
                        } else if (!realUrl.contains("://")) {
                            mLoadUrl = ConstantWeb.getAbsoluteUrl(realUrl);
                        } else {
                            mLoadUrl = realUrl;
                        }
                        activity.runOnUiThread(() -> refreshView(activity));
                    } else {
                        if (DEG) TraceLog.e("MeiYinWebViewFragment", "拉取配置失败：通知页面显示网络错误");
                        // With no cached redirect there is no page to load, so the error view is
                        // shown instead.
                        setNetworkErrorVisible(true);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (DEG) TraceLog.d("MeiYinWebViewFragment", "拉取配置成功：onResponse()");
                    // The response is closed on this early return to release the connection; the
                    // other path consumes the body with string(), which closes it.
                    if (activity == null || activity.isFinishing()) {
                        response.close();
                        return;
                    }
                    setProgressBarVisible(false);
                    String body = null;
                    final ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        try {
                            // A read error leaves body null, which is then treated as a failed
                            // fetch.
                            body = responseBody.string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (DEG) TraceLog.d("MeiYinWebViewFragment:config", "拉取配置成功：body=" + body);
                    }
                    if (body != null) {
                        // ResponseUtil parses the body with the given lambda and reports either
                        // onFail with a code and message, or onSuccess with the parsed bean.
                        ResponseUtil.parseResponse(body, (json, parser) -> parser.fromJson(json, ConfigBean.class),
                                new ResponseUtil.Callback<ConfigBean>() {
                                    @Override
                                    public void onFail(int code, String message) {
                                        CustomToast.getInstance().show("#" + code + ": " + message);
                                        if (DEG) TraceLog.e("MeiYinWebViewFragment", "拉取配置成功：serverResp.isSuccess() == false");
                                        // Calls the enclosing OkHttp Callback's onFailure, so a
                                        // server-side failure falls back to the cached redirect or
                                        // error view exactly like a network failure; both
                                        // arguments are unused there.
                                        onFailure(null, null);
                                    }

                                    @Override
                                    public void onSuccess(ConfigBean configBean) {
                                        // A bean without content or content.redirect is treated as
                                        // a failure, because the redirect is the only source for
                                        // mLoadUrl.
                                        if (configBean == null || configBean.content == null || configBean.content.redirect == null) {
                                            if (DEG) TraceLog.e("MeiYinWebViewFragment", "拉取配置成功：但解析失败");
                                            onFailure(null, null);
                                        } else {
                                            if (DEG) TraceLog.i("MeiYinWebViewFragment", "拉取配置成功且解析成功");
                                            // The re-serialized bean becomes the cache that the
                                            // next requestConfig reads for its version and
                                            // redirect; each flag below is true only when the
                                            // server value equals 1.
                                            SpUtils.putString(TABLE_NAME, KEY_MEIYIN_CONFIG, gson.toJson(configBean));
                                            SpUtils.putBoolean(TABLE_NAME, "apm_close", configBean.content.isCloseMtApm == 1);
                                            SpUtils.putBoolean(TABLE_NAME, "apm_only_on_wifi", configBean.content.isOnlyWifiReportMtApm == 1);
                                            SpUtils.putBoolean(TABLE_NAME, "close_customer_service", configBean.content.isCloseCustomerService == 1);
                                            final Uri redirectUri = Uri.parse(configBean.content.redirect);
                                            final String realUrl = redirectUri.getQueryParameter("url");
                                            if (TextUtils.isEmpty(realUrl)) {
                                                mLoadUrl = ConstantWeb.getGoodsListHomeUrl();
                                            } else if (!realUrl.contains("://")) {
                                                mLoadUrl = ConstantWeb.getAbsoluteUrl(realUrl);
                                            } else {
                                                mLoadUrl = realUrl;
                                            }
                                            activity.runOnUiThread(() -> refreshView(activity));
                                        }
                                    }
                                });
                    } else {
                        if (DEG) TraceLog.e("MeiYinWebViewFragment", "拉取配置成功：onResponse(): body == null");
                        onFailure(null, null);
                    }

                }
            }, true);
        }
    }

    /**
     * Gson model of the config response; of its fields only version and content are read in this
     * class, the rest are stored with the cache.
     */
    private static class ConfigBean {

        @SerializedName("app_code")
        public String appCode;
        @SerializedName("sdk_version")
        public String sdkVersion;
        @SerializedName("name")
        public String name;
        @SerializedName("version")
        public String version;
        @SerializedName("create_time")
        public String createTime;

        @SerializedName("content")
        public Content content;

        /**
         * The three int flags default to 0 when absent from the JSON, which maps to false when
         * stored.
         */
        private static class Content {
            @SerializedName("redirect")
            public String redirect;
            @SerializedName("is_close_mtapm")
            public int isCloseMtApm;
            @SerializedName("is_only_wifi_report_mtapm")
            public int isOnlyWifiReportMtApm;
            @SerializedName("is_close_easemob")
            public int isCloseCustomerService;
        }
    }

}
