package com.renvozo.webview.utils;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * Shared Gson for the script parameter models.
 */
public class JsonUtils {

    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }

    /**
     * Returns null for empty or unparseable JSON.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        if (TextUtils.isEmpty(json) || cls == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, cls);
        } catch (Exception e) {
            WebUtils.logW("JsonUtils", "fromJson failed: " + e);
            return null;
        }
    }
}
