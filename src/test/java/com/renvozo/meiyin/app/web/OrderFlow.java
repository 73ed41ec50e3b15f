package com.renvozo.meiyin.app.web;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.renvozo.library.account.login.store.LoginInfoStore;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.web.base.fragments.MeiYinWebViewFragment;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.core.CommonWebViewClient;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Test support for the order, pay, coupon and upload jobs: signs the demo user in at the account
 * stand-in (the program keeps the answer the way its login page does), does what a page does on
 * the shop stand-in, and hands a page's navigation to the web screen's own client.
 */
public final class OrderFlow {
    public static final String API = "http://preapi.shop.example";

    private OrderFlow() {
    }

    /** Signs the demo user in; returns the access token the program now sends. */
    public static String login() throws Exception {
        String answer = post("http://preapi.account.example/oauth/access_token.json", null,
                "grant_type", "email", "email", "demo@example.com", "password", "demo1234");
        LoginInfoStore.saveLogin("email", new JSONObject(answer).getJSONObject("response").toString());
        return MeiYin.getAccessToken();
    }

    /** Signs a new user in (by phone and the code the account stand-in sends): a user holding nothing yet. */
    public static String loginNewUser() throws Exception {
        String phone = "139" + (10000000 + new java.util.Random().nextInt(89999999));
        String account = "http://preapi.account.example";
        post(account + "/common/login_verify_code.json", null, "phone", phone);
        Request sms = new Request.Builder().url(account + "/_stub/sms?phone=" + phone).build();
        String code = new JSONObject(new OkHttpClient().newCall(sms).execute().body().string()).getString("code");
        String answer = post(account + "/oauth/access_token.json", null,
                "grant_type", "phone_login_by_login_verify_code", "phone", phone, "verify_code", code);
        LoginInfoStore.saveLogin("", new JSONObject(answer).getJSONObject("response").toString());
        return MeiYin.getAccessToken();
    }

    /** What order-confirm.html does when the user submits: a trade for one SKU; returns its id. */
    public static String createTrade(String token, String skuId) throws Exception {
        JSONObject answer = new JSONObject(post(API + "/trade/create.json", token, "sku_id", skuId, "num", "1"));
        return answer.getJSONObject("data").getString("trade_id");
    }

    /** The stand-in's state (trades, uploads, coupon claims ...). */
    public static JSONObject state() throws Exception {
        Request request = new Request.Builder().url(API + "/_stub/state").build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    public static String post(String url, String token, String... params) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < params.length; i += 2) {
            body.add(params[i], params[i + 1]);
        }
        Request.Builder request = new Request.Builder().url(url).post(body.build());
        if (token != null) {
            request.header("Meiyin-Access-Token", token);
        }
        return new OkHttpClient().newCall(request.build()).execute().body().string();
    }

    public static MeiYinWebViewFragment fragment(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeiYinWebViewFragment) {
                return (MeiYinWebViewFragment) f;
            }
        }
        return null;
    }

    public static CommonWebView webView(FragmentActivity activity) {
        return ReflectionHelpers.getField(fragment(activity), "mWebView");
    }

    /** The page navigates to url (a meiyin:// or mtcommand:// link): the web screen's client decides. */
    public static boolean navigate(FragmentActivity activity, String url) {
        CommonWebView webView = webView(activity);
        CommonWebViewClient client = ReflectionHelpers.getField(webView, "mWebViewClient");
        return client.shouldOverrideUrlLoading(webView, url);
    }
}
