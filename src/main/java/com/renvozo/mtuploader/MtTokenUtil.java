/*
 * Fetches an upload token for a file and reports it through TokenCallback on the main thread. The
 * token comes either from a one-shot SharedPreferences cache keyed by uploadKey plus path, or from
 * a signed HTTP request. requestToken checks getCachedToken first. On a miss it derives the file
 * type, signs the parameters, sends the request with timeouts from MtUploadService's global
 * config, and parses the reply as a list of TokenInfo. cacheToken stores a token for a later
 * request, and setUseTestServer changes the endpoint every later request uses; error code -1 means
 * success throughout.
 */
package com.renvozo.mtuploader;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvozo.http.core.DownloadTask;
import com.renvozo.http.core.HttpClient;
import com.renvozo.http.core.HttpConfig;
import com.renvozo.download.callback.StringDownloadCallback;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.mtuploader.util.MtLogger;
import com.renvozo.mtuploader.model.TokenInfo;
import com.renvozo.secret.SigEntity;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MtTokenUtil {
    /**
     * Static and shared by every request; it changes only through setUseTestServer and is read
     * each time requestToken builds its URL.
     */
    private static boolean useTestServer = false;

    private static Gson gson = new Gson();
    /**
     * Built once from an anonymous TypeToken subclass so Gson keeps the TokenInfo element type of
     * the list, which erasure would otherwise drop.
     */
    private static Type tokenListType = new TypeToken<List<TokenInfo>>() {
    }.getType();

    /**
     * errorCode -1 comes with a TokenInfo. Other codes produced here are 0 for a transport error,
     * 2 for an error body whose fields cannot be read, -102 for an unreadable or empty token list,
     * or the server's own err_code.
     */
    public interface TokenCallback {
        void onResult(int errorCode, String msg, TokenInfo tokenInfo);
    }

    /**
     * Lower-cases the path and matches only its ending, with no dot check. "Clip.MOV" gives video,
     * "song.mp3" gives audio, and anything else falls back to photo. A null path throws
     * NullPointerException.
     */
    public static String getFileType(String filePath){
        String lowPath = filePath.toLowerCase();
        String fileType = "photo";
        if (lowPath.endsWith("mp4") || lowPath.endsWith("mov")
                || lowPath.endsWith("3gp")) {
            fileType = "video";
        } else if (lowPath.endsWith("mp3")) {
            fileType = "audio";
        }
        return fileType;
    }

    /**
     * 根据uploadKey + filePath作为key获取cache的token信息
     */
    public static String getCachedToken(String uploadKey, String filePath) {
        // A null or empty path skips the cache and returns null, so such uploads always go to the
        // network.
        if (!TextUtils.isEmpty(filePath)) {
            String jsonStr = getTokenPrefs().getString(uploadKey + filePath, null);
            if (!TextUtils.isEmpty(jsonStr)) {
                // Reading removes the entry, so each cached token serves at most one request; the
                // string read before removal is still returned.
                getTokenPrefs().edit().remove(uploadKey + filePath).apply();
            }
            return jsonStr;
        }
        return null;
    }

    static void cacheToken(String uploadKey, String filePath, TokenInfo tokenInfo) {
        putCachedToken(uploadKey, filePath, gson.toJson(tokenInfo));
    }

    private static void putCachedToken(String uploadKey, String filePath, String tokenStr) {
        // An empty path or token string is ignored, so nothing is stored under a bare uploadKey.
        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(tokenStr)) {
            getTokenPrefs().edit().putString(uploadKey + filePath, tokenStr).apply();
        }
    }

    public static void requestToken(final String uploadKey, @Nullable String token, final String filePath, @Nullable String fileType, final TokenCallback callback) {
        // A cache hit still goes through notifyTokenResult, so the callback runs later on the main
        // thread rather than inside this call.
        String cacheToken = getCachedToken(uploadKey, filePath);
        if (!TextUtils.isEmpty(cacheToken)) {
            MtLogger.debug("MtTokenUtil", "get cache token successful");
            notifyTokenResult(callback, -1, null, gson.fromJson(cacheToken, TokenInfo.class));
            return;
        }
        // Only the local fileType is replaced; the caller's own value is left as it was.
        if (TextUtils.isEmpty(fileType)) {
            fileType = getFileType(filePath);
            MtLogger.debug("MtTokenUtil", "file type not set, sdk auto read. fileType:" + fileType);
        } else {
            MtLogger.debug("MtTokenUtil", "fileType:" + fileType);
        }
        // A null access token becomes an empty string, so both the signature input and the header
        // get a non-null value.
        if (token == null) {
            token = "";
        }
        // A missing uploadKey is only logged; the request is still signed and sent.
        if (TextUtils.isEmpty(uploadKey)) {
            MtLogger.error("MtTokenUtil", "uploadKey is null");
        }
        // These four values are the same ones sent below as app, type, count and the Access-Token
        // header, and generatorSig receives them in this order.
        String[] params = {uploadKey, fileType, "1", token};
        for (int i = 0; i < params.length; i++) {
            // the access token is masked in the log
            MtLogger.debug("MtTokenUtil", "params:" + (i == 3 ? "***" : params[i]));
        }
        SigEntity entity = SigEntity.generatorSig("upload/policy", params, "YOUR_APP_ID");

        DownloadTask task = new DownloadTask();
        String url = useTestServer ? "http://203.0.113.10:8083/upload/policy" : "https://strategy.upload.example/upload/policy";
        task.setUrl(url);
        task.addParam("app", uploadKey);
        task.addParam("type", fileType);
        task.addParam("count", "1");
        task.addHeader("Access-Token", token);
        task.addParam("sig", entity.sig);
        task.addParam("sigTime", entity.sigTime);
        task.addParam("sigVersion", entity.sigVersion);
        // Timeouts are read from the static config held by MtUploadService, so a config applied
        // through that service affects the next token request.
        HttpConfig config = new HttpConfig();
        config.setConnectTimeout(MtUploadService.getGlobalConfig().getConnectTimeout());
        config.setReadTimeout(MtUploadService.getGlobalConfig().getReadTimeout());
        config.setWriteTimeout(MtUploadService.getGlobalConfig().getWriteTimeout());
        MtLogger.debug("MtTokenUtil", "getToken connect_time_out:" + config.getConnectTimeout());
        MtLogger.debug("MtTokenUtil", "getToken read_time_out:" + config.getReadTimeout());
        MtLogger.debug("MtTokenUtil", "getToken write_time_out:" + config.getWriteTimeout());
        HttpClient.getInstance().execute(task, new StringDownloadCallback() {
            @Override
            public void onSuccess(int code, Map<String, List<String>> headers, String content) {
                MtLogger.debug("MtTokenUtil", "onResponse:" + code);
                // Only a JSON object containing err_code counts as failure. That branch reads
                // err_code as an int and err_msg as a string, and a missing or mistyped field
                // gives code 2.
                if (!isResultSuccess(content)) {
                    MtLogger.debug("MtTokenUtil", "get new token result failed");
                    try {
                        JSONObject json = new JSONObject(content);
                        int errorCode = json.getInt("err_code");
                        String msg = json.getString("err_msg");
                        notifyTokenResult(callback, errorCode, msg, null);
                    } catch (JSONException e) {
                        MtLogger.debug("MtTokenUtil", e);
                        notifyTokenResult(callback, 2, "token response format is not correct", null);
                    }
                } else {
                    MtLogger.debug("MtTokenUtil", "get new token isResultSuccess");
                    List<TokenInfo> tokenBeanList = null;
                    try {
                        // A successful body must be a JSON array. A JSON object without err_code
                        // makes Gson throw, and an empty body yields a null list; both end as
                        // -102. Only the first element of a non-empty list is used.
                        tokenBeanList = gson.fromJson(content, tokenListType);
                    } catch (Exception e) {
                        MtLogger.debug("MtTokenUtil", "token response format is not correct");
                        notifyTokenResult(callback, -102, "token response format is not correct", null);
                        return;
                    }
                    if (tokenBeanList != null && !tokenBeanList.isEmpty()) {
                        MtLogger.debug("MtTokenUtil", "get new token successful");
                        TokenInfo tokenInfo = tokenBeanList.get(0);
                        notifyTokenResult(callback, -1, null, tokenInfo);
                    } else {
                        MtLogger.debug("MtTokenUtil", "get new token tokenBeanList is empty");
                        notifyTokenResult(callback, -102, "token response format is not correct", null);
                    }
                }
            }

            @Override
            public void onError(DownloadTask task, Exception e) {
                MtLogger.debug("MtTokenUtil", "getToken onException");
                MtLogger.debug("MtTokenUtil", e);
                // Transport failures report code 0 with no message or token, unlike the parse
                // failures above.
                notifyTokenResult(callback, 0, null, null);
            }
        }, config);
    }

    public static void setUseTestServer(boolean use) {
        useTestServer = use;
    }

    /**
     * Every result, cached or fetched, is posted to a new main-looper Handler, so requests may
     * start on any thread while callbacks always run on the main thread.
     */
    private static void notifyTokenResult(final TokenCallback callback, final int errorCode, final String msg, final TokenInfo tokenInfo) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(errorCode, msg, tokenInfo);
            }
        });
    }

     private static SharedPreferences getTokenPrefs() {
        // All cached tokens share the one preferences file named here.
        return SpUtils.getPreferences("tokenSp");
    }

    //判断服务器返回的结果是否正确
    private static boolean isResultSuccess(String result) {
        // A body that is not a JSON object, such as a JSON array or an empty string, throws here
        // and falls through to true. That is how a token list reaches the Gson parse.
        try {
            JSONObject object = new JSONObject(result);
            return !object.has("err_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }
}
