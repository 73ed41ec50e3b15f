/*
 * Checks a local MD5 against the server's by appending a fixed query suffix to the image path and
 * sending an async GET through the shared HTTP client. The body is parsed as JSON for an "md5"
 * field. The listener receives false only when the local md5 is empty, or when a remote md5 is
 * present and differs. It receives true in every other case, including network failure, an empty
 * body or an unparseable body.
 */
package com.renvozo.meiyin.app.common.upload.utils;

import android.text.TextUtils;

import com.renvozo.meiyin.network.HttpClientUtil;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class ImageMD5Checker {

    /**
     * md5 的 url 拼接规则
     */
    private static final String URL_SUFFIX_IMAGE_MD5 = "?hash/md5";

    interface Md5CheckerListener {
        /**
         * md5 比较回调
         *
         * @param path      图片路径
         * @param isSuccess true为通过检验 false 为校验失败
         */
        void onChecked(String path, boolean isSuccess);
    }

    /**
     * 对图片进行md5校验
     *
     * @param path              图片地址
     * @param md5               md5
     * @param md5CheckerListener 回调
     */
    static void check(final String path, final String md5, final Md5CheckerListener md5CheckerListener) {
        // A null or empty local md5 fails at once, and no request is made.
        if (TextUtils.isEmpty(md5)) {
            notifyResult(md5CheckerListener, path, false);
            return;
        }
        final String url = getMD5Url(path);

        // 从远端获取md5后比较
        HttpClientUtil.getInstance().requestGetASync(url, null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 请求失败，则直接默认通过
                notifyResult(md5CheckerListener, path, true);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                String bodyString = null;
                if (body != null) {
                    bodyString = body.string();
                }
                String remoteMd5 = null;
                if (!TextUtils.isEmpty(bodyString)) {
                    try {
                        JSONObject jsonObject = new JSONObject(bodyString);
                        if (jsonObject.has("md5")) {
                            remoteMd5 = jsonObject.getString("md5");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // A missing body, a non-JSON body or a missing "md5" key all leave remoteMd5 null,
                // which falls through to a pass.
                if (remoteMd5 != null) {
                    if (!TextUtils.equals(remoteMd5, md5)) {
                        // 本地和远端md5不一致
                        notifyResult(md5CheckerListener, path, false);
                        return;
                    }
                }
                notifyResult(md5CheckerListener, path, true);
            }
        }, true);
    }

    private static String getMD5Url(String url) {
        return url + URL_SUFFIX_IMAGE_MD5;
    }

    /**
     * With a null listener the result is dropped silently.
     */
    private static void notifyResult(Md5CheckerListener md5CheckerListener, String path, boolean isSuccess) {
        if (md5CheckerListener != null) {
            md5CheckerListener.onChecked(path, isSuccess);
        }
    }

}
