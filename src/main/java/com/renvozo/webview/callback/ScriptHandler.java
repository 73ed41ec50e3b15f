/*
 * Single callback receiving a context, a callback string, string parameters and a path.
 */
package com.renvozo.webview.callback;

import android.content.Context;

import java.util.HashMap;

public interface ScriptHandler {
    void handleScript(Context context, String callback, HashMap<String, String> params, String path);
}
