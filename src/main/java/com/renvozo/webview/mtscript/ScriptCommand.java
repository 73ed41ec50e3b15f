package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.library.util.log.Logger;
import com.renvozo.webview.callback.WebViewHost;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.core.StringValueCallback;
import com.renvozo.webview.utils.JsonUtils;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebH5ModularUtils;
import com.renvozo.webview.utils.WebUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ScriptCommand {
    public static final String PARAM_HANDLER = "handler";
    protected static final String TAG = "MTScript";
    private final WeakReference<Activity> mActivity;
    protected WebViewHost mCommandScriptListener;
    private final Uri mProtocolUri;
    private final WeakReference<CommonWebView> mWebView;

    /**
     * Inner, non-static callback that turns a JSON string into an instance of `modelClass` and
     * passes it to `onModelParsed`.
     */
    public abstract class ModelCallback<T extends UnProguard> {
        private Class<T> modelClass;

        protected abstract void onModelParsed(T parseModel);

        public ModelCallback(Class<T> cls) {
            this.modelClass = cls;
            checkModelClass();
        }

        /**
         * Only in debuggable builds: if the model class cannot be created through its no-arg
         * constructor, this fails at construction time with a message asking to make the model
         * class public and static.
         */
        protected void checkModelClass() {
            if (WebUtils.isDebuggable() && this.modelClass != null) {
                boolean canCreateInstance = true;
                try {
                    this.modelClass.newInstance();
                } catch (Exception e) {
                    canCreateInstance = false;
                }
                if (!canCreateInstance) {
                    throw new IllegalArgumentException("代码错误:当前的参数模型class, 对外不可见! 请修改class的可见性 eg:[public static class Model implements UnProguard]");
                }
            }
        }

        protected void parseJson(String json) {
            Logger.debug(ScriptCommand.TAG, "Auto parse json:" + json);
            // If parsing fails, the callback still receives a default instance. If that instance
            // cannot be created either, `onModelParsed` is not called at all.
            UnProguard result = (UnProguard) JsonUtils.fromJson(json, this.modelClass);
            if (result == null) {
                Logger.error(ScriptCommand.TAG, "Auto parse json to model failed, use the default model instance.");
                try {
                    result = this.modelClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (result != null) {
                onModelParsed((T) result);
            }
        }
    }

    public abstract boolean isNeedProcessInterval();

    public abstract boolean execute();

    /**
     * Weak references mean `getActivity` and `getWebView` can return null once those objects are
     * collected.
     */
    public ScriptCommand(Activity activity, CommonWebView webView, Uri protocolUri) {
        this.mActivity = new WeakReference(activity);
        this.mWebView = new WeakReference(webView);
        this.mProtocolUri = protocolUri;
    }

    public void setCommandScriptListener(WebViewHost listener) {
        this.mCommandScriptListener = listener;
    }

    public Uri getProtocolUri() {
        return this.mProtocolUri;
    }

    /**
     * Returns the whole URI percent-decoded, or null when there is no URI; `getOriginalUrl`
     * returns the same value.
     */
    protected String getUriString() {
        return this.mProtocolUri == null ? null : Uri.decode(this.mProtocolUri.toString());
    }

    /**
     * Unlike `getUriString`, returns an empty string rather than null when there is no URI, and
     * leaves it undecoded.
     */
    public String getProtocolString() {
        return this.mProtocolUri == null ? "" : this.mProtocolUri.toString();
    }

    public Activity getActivity() {
        return this.mActivity.get();
    }

    public CommonWebView getWebView() {
        return this.mWebView.get();
    }

    public String getParam(String key) {
        if (this.mProtocolUri != null) {
            String value = Uri.parse(encodeString(this.mProtocolUri.toString())).getQueryParameter(key);
            if (!TextUtils.isEmpty(value)) {
                return decodeString(value);
            }
        }
        return null;
    }

    // Keeps '#' from being parsed as the start of a URI fragment
    private String encodeString(String origin) {
        return origin.replaceAll("#", "@_@");
    }

    private String decodeString(String encodeOrigin) {
        return encodeOrigin.replaceAll("@_@", "#");
    }

    public String getOriginalUrl() {
        return this.mProtocolUri == null ? null : Uri.decode(this.mProtocolUri.toString());
    }

    /**
     * True only for `true` in any letter case; missing, empty or any other text gives false.
     */
    public boolean getParamBoolean(String key) {
        String value = getParam(key);
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        return Boolean.valueOf(value);
    }

    /**
     * Missing, empty or non-numeric text such as `12abc` gives 0, so 0 cannot be told apart from a
     * bad value.
     */
    public int getParamInt(String key) {
        String value = getParam(key);
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * For each query key, tries the value as a JSON object (a map of its top-level keys), then as
     * a JSON array (a list of `getString` values), then falls back to the plain string. For
     * example, `ids=[1,2]` becomes the list `"1","2"`. Empty values are stored as null, and
     * `handler` is included like any other key.
     */
    public HashMap<String, Object> getParamMap() {
        if (this.mProtocolUri == null) {
            return null;
        }
        Set<String> set = Uri.parse(encodeString(this.mProtocolUri.toString())).getQueryParameterNames();
        if (set == null || set.size() <= 0) {
            return null;
        }
        HashMap<String, Object> paramMap = new HashMap(set.size());
        for (String key : set) {
            String value = getParam(key);
            if (TextUtils.isEmpty(value)) {
                paramMap.put(key, value);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    HashMap<String, Object> jsonObjectMap = new HashMap();
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String jsonKey = String.valueOf(iterator.next());
                        jsonObjectMap.put(jsonKey, jsonObject.get(jsonKey));
                    }
                    paramMap.put(key, jsonObjectMap);
                    Logger.debug(TAG, "getParamMap, is jsonObject");
                } catch (Exception e) {
                    try {
                        JSONArray jsonArray = new JSONArray(value);
                        List<String> jsonArrayList = new ArrayList(jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonArrayList.add(jsonArray.getString(i));
                        }
                        paramMap.put(key, jsonArrayList);
                        Logger.debug(TAG, "getParamMap, is jsonArray");
                    } catch (Exception e2) {
                        paramMap.put(key, value);
                        Logger.debug(TAG, "getParamMap, is normal string");
                    }
                }
            }
        }
        return paramMap;
    }

    /**
     * Null becomes `{}` so the page always receives an object.
     */
    protected String toJson(Object obj) {
        return obj == null ? "{}" : JsonUtils.getGson().toJson(obj);
    }

    public boolean hasHandlerCode() {
        return !TextUtils.isEmpty(getParam("handler"));
    }

    /**
     * Anything that is not all digits becomes `0`. Callers splice this value unquoted into
     * scripts, so it must stay numeric.
     */
    public String getHandlerCode() {
        String value = getParam("handler");
        return (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) ? value : "0";
    }

    /**
     * The lock only covers queuing. The script loads later on the UI thread and is dropped
     * silently if the activity or web view is gone by then.
     */
    public synchronized void doJsPostMessage(final String script) {
        if (!TextUtils.isEmpty(script)) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    CommonWebView view = ScriptCommand.this.mWebView.get();
                    if (view != null) {
                        view.loadUrl(script);
                    }
                }
            });
        }
    }

    /**
     * Answers the page's callback with no `data` field.
     */
    public String getDefaultCmdJsPost() {
        return "javascript:MTJs.postMessage({handler: " + getHandlerCode() + "});";
    }

    public void runOnMainThread(Runnable runnable) {
        Activity activity = this.mActivity.get();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Reads the params the page stored for this handler when it sent the command.
     */
    public String getRequestParamJS() {
        return "MTJs.getParams(" + getHandlerCode() + ")";
    }

    /**
     * With a handler, the JSON comes from the page asynchronously; if the web view is already
     * gone, the callback is never invoked. Without a handler, the query map is serialized with
     * Gson, and when there are no query parameters, `parseJson` receives null.
     */
    public <T extends UnProguard> void requestParams(final ModelCallback<T> callback) {
        if (callback == null) {
            return;
        }
        if (hasHandlerCode()) {
            CommonWebView commonWebView = getWebView();
            if (commonWebView != null) {
                commonWebView.executeJavascript(getRequestParamJS(), new StringValueCallback() {
                    @Override
                    public void onReceiveValue(String value) {
                        callback.parseJson(value);
                    }
                });
                return;
            }
            return;
        }
        HashMap<String, Object> params = getParamMap();
        callback.parseJson(params != null ? JsonUtils.getGson().toJson(params) : null);
    }

    /**
     * Checks the web view's current page URL, not the command URI, and returns false when the web
     * view is gone.
     */
    public boolean isWhiteListHost() {
        CommonWebView view = getWebView();
        return view != null ? WebH5ModularUtils.isUrlAllowed(view.getUrl()) : false;
    }
}
