/*
 * Parses a JSON response with code, msg and data fields and reports the outcome through a
 * callback. Code 0 means success, and the data string goes to a caller-supplied parser along with
 * one shared Gson instance. Any other code goes to onFail with the server's code and message.
 */
package com.renvozo.meiyin.util;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseUtil {
    private static final Gson GSON = new Gson();

    public interface Callback<DATA> {
        void onSuccess(DATA data);

        void onFail(int errorCode, String errorMsg);
    }

    /**
     * 解析请求结果
     *
     * @param responseString 响应字符串
     * @param parser         解析器
     * @param callback       {@code DATA}数据回调
     */
    public static <DATA> void parseResponse(@NonNull String responseString,
                                            @NonNull Parser<DATA> parser,
                                            @NonNull Callback<DATA> callback) {
        // An empty response returns without calling either callback method.
        if (TextUtils.isEmpty(responseString)) {
            return;
        }
        int code;
        String msg;
        try {
            JSONObject json = new JSONObject(responseString);
            // optInt gives 0 when code is missing, so such a response is treated as success.
            code = json.optInt("code");
            msg = json.optString("msg");
            if (code == 0) {
                DATA data = null;
                try {
                    String ret = json.optString("data");
                    // Empty, "[]" or "{}" data skips the parser, and onSuccess receives null.
                    if (!TextUtils.isEmpty(ret) && !"[]".equals(ret) && !"{}".equals(ret)) {
                        data = parser.parseResponse(ret, GSON);
                    }
                } catch (Exception e) {
                    // Any parser exception is reported as a failure carrying code 0.
                    callback.onFail(code, "Data解析出错");
                    return;
                }
                callback.onSuccess(data);
            } else {
                callback.onFail(code, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON is reported with code -1.
            callback.onFail(-1, "响应解析出错");
        }
    }

    public interface Parser<DATA> {
        DATA parseResponse(String data, Gson gson);
    }
}
