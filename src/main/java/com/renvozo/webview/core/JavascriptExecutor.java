/*
 * Runs JavaScript and collects its value by wrapping it in a prompt() call whose message carries a
 * numeric key. executeJavascript stores the callback under that key.
 * CommonWebChromeClient.onJsPrompt then passes the returned message and value to
 * handleJsPromptResult, which removes the callback and posts the converted value to it.
 */
package com.renvozo.webview.core;

import android.text.TextUtils;

import com.renvozo.webview.utils.UiThreadUtils;
import com.renvozo.webview.utils.WebUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 通过#prompt机制执行JavaScript<br>
 */
public class JavascriptExecutor {
    private Map<String, StringValueCallback> callbacks = new HashMap<String, StringValueCallback>();
    /**
     * Keys run 1, 2, 3 and so on per instance; clear restarts them at 1 and drops pending
     * callbacks, which then never fire.
     */
    private long requestId = 0;

    public static boolean isJsExecuteScheme(String scheme){
        return !TextUtils.isEmpty(scheme) && scheme.startsWith("MTJs" + ":" + "commonJsExecute");
    }

    public void clear() {
        WebUtils.logDebug("CommonWebView[JavascriptExecutor]", "clear");
        callbacks.clear();
        requestId = 0;
    }


    public void executeJavascript(CommonWebView commonWebView,String js, final StringValueCallback callback) {
        // For key 1 and the js document.title, the URL is
        // javascript:prompt('MTJs:commonJsExecute#1',document.title), so the expression's value
        // becomes the prompt's default value.
        String key = Long.valueOf(++requestId).toString();
        callbacks.put(key, callback);
        WebUtils.logDebug("CommonWebView[JavascriptExecutor]", "put key:"+key+" ["+hashCode()+"]");

        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        sb.append("prompt(");
        sb.append("'MTJs:");
        sb.append("commonJsExecute");
        sb.append("#");
        sb.append(key);
        sb.append("',");
        sb.append(js);
        sb.append(")");

        commonWebView.loadUrl(sb.toString());
    }

    public boolean handleJsPromptResult(String message, String defaultValue){
        if (TextUtils.isEmpty(message) || !message.startsWith("MTJs:commonJsExecute")) {
            // not call from JavascriptExecutor
            return false;
        }

        // The message must split into exactly two parts on '#'; for example,
        // MTJs:commonJsExecute#1 gives key 1. Any other shape returns false, while an unknown key
        // only logs a warning and still returns true.
        String[] array = message.split("#");
        if (array.length != 2) {
            return false;
        }

        String key = array[1];
        final String value = WebUtils.convertJsResult(defaultValue);

        WebUtils.logVerbose("CommonWebView[JavascriptExecutor]", "[" + key + "]onReceiveValue:" + value);
        WebUtils.logDebug("CommonWebView[JavascriptExecutor]", "remove key:"+key+" ["+hashCode()+"]");
        final StringValueCallback callback = callbacks.remove(key);
        if (callback != null) {
            UiThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    callback.onReceiveValue(value);
                }
            });
        } else {
            WebUtils.logWarn("CommonWebView[JavascriptExecutor]", "callback is null");
        }
        return true;
    }

}
