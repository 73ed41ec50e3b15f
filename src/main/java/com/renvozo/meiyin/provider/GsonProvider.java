/*
 * Lazily creates one process-wide Gson with default settings through a holder class, which the JVM
 * initializes on the first getInstance call; parse hands the string straight to that Gson's
 * fromJson.
 */
package com.renvozo.meiyin.provider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonProvider {

    private Gson gson;

    private GsonProvider() {
        gson = new GsonBuilder().create();
    }

    private static class GsonProviderHolder {
        private static final GsonProvider INSTANCE = new GsonProvider();
    }

    public static GsonProvider getInstance() {
        return GsonProviderHolder.INSTANCE;
    }

    public Gson getGson() {
        return gson;
    }

    public <T> T parse(String json, Class<T> classOFT) {
        return gson.fromJson(json, classOFT);
    }
}
