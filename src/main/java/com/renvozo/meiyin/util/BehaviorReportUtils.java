/*
 * Sends fire-and-forget GET reports of login, launch and register events, each tagged with the
 * app's gid, to the behavior report URL. Responses are ignored except for a debug log, and
 * failures only print a stack trace.
 */
package com.renvozo.meiyin.util;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.HttpClientUtil;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BehaviorReportUtils {

    private static final String TAG = "BehaviorReportUtils";
    private static final boolean DEBUG = Debug.DEG;

    private static final String LOGIN = "login";
    /**
     * The startup report sends the type value "launch".
     */
    private static final String STARTUP = "launch";
    private static final String REGISTER = "register";

    /**
     * Builds a fresh map for each report with the event type and the gid.
     */
    private static Map<String, String> getParams(String type) {
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("gid", MeiYin.getGid());
        return params;
    }

    private static void report(Map<String, String> params) {
        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getUserBehaviorReportUrl(), params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read only for debug logging; close() below releases the response
                // whether or not it was read.
                if (DEBUG) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String ret = body.string();
                        TraceLog.i(TAG, ret);
                    }
                }
                response.close();
            }
        });
    }

    public static void reportLogin() {
        report(getParams(LOGIN));
    }

    public static void reportStartup() {
        report(getParams(STARTUP));
    }

    public static void reportRegister() {
        report(getParams(REGISTER));
    }
}
