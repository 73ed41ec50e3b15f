/*
 * Wraps a JSONObject behind JsonWrapper so callers read with a default value and write by
 * chaining, without handling JSONException. Every put catches the exception, logs the key and
 * value through logPutFailure and returns the same wrapper, so a failed put is skipped and the
 * chain goes on. Every get returns the default when the key is missing or its value can't be
 * converted to the requested type.
 */
package com.renvozo.library.analytics.sdk.util;

import android.support.annotation.NonNull;

import com.renvozo.library.analytics.sdk.log.SdkLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * The overload is chosen by the default value's static type: get("n", 0) calls the int version
     * and get("n", 0L) the long one.
     */
    public interface JsonWrapper {
        double get(String key, double defaultValue);

        int get(String key, int defaultValue);

        long get(String key, long defaultValue);

        String get(String key, String defaultValue);

        boolean get(String key, boolean defaultValue);

        JsonWrapper put(String key, double value);

        JsonWrapper put(String key, int value);

        JsonWrapper put(String key, long value);

        JsonWrapper put(String key, String value);

        JsonWrapper put(String key, JSONObject json);

        JsonWrapper put(String key, boolean value);

        JSONObject getJson();
    }

    /**
     * 将给定的json字符串转换成json的包装类。
     *
     * @param jsonString 需要解析成JSONObject的字符串
     */
    public static JsonWrapper parse(@NonNull String jsonString) {

        JSONObject json;
        try {
            // A malformed string such as "{a" throws here, and the wrapper then starts from an
            // empty object with nothing logged.
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        return wrap(json);
    }

    /**
     * The wrapper holds the given object itself, so puts change the caller's JSONObject and
     * getJson returns that same instance.
     */
    public static JsonWrapper wrap(@NonNull JSONObject json) {
        return new JsonWrapperImpl(json);
    }

    private static void logPutFailure(String key, Object value) {
        SdkLog.warn("JsonUtil", "Failed put json: %s = %s ", key, value);
    }

    private static class JsonWrapperImpl implements JsonWrapper {

        private JSONObject json;

        JsonWrapperImpl(JSONObject json) {
            this.json = json;
        }

        @Override
        public JsonWrapper put(String key, double value) {
            try {
                // JSONObject rejects NaN and infinite doubles with JSONException, which is logged
                // and leaves the key unchanged.
                json.put(key, value);
            } catch (JSONException e) {
                logPutFailure(key, value);
            }
            return this;
        }

        @Override
        public JsonWrapper put(String key, int value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                logPutFailure(key, value);
            }
            return this;
        }

        @Override
        public JsonWrapper put(String key, long value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                logPutFailure(key, value);
            }
            return this;
        }

        @Override
        public JsonWrapper put(String key, String value) {
            // 不能put空值
            if (value == null) {
                // JSONObject.put with a null value removes the key; storing "" keeps the key
                // present in the output.
                value = "";
            }
            try {
                json.put(key, value);
            } catch (JSONException e) {
                logPutFailure(key, value);
            }
            return this;
        }

        @Override
        public JsonWrapper put(String key, JSONObject json) {
            try {
                this.json.put(key, json);
            } catch (JSONException e) {
                logPutFailure(key, json);
            }
            return this;
        }

        @Override
        public JsonWrapper put(String key, boolean value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                logPutFailure(key, value);
            }
            return this;
        }

        @Override
        public JSONObject getJson() {
            return json;
        }

        @Override
        public double get(String key, double defaultValue) {
            try {
                // JSONObject converts compatible values, so a stored string "2.5" reads as 2.5;
                // anything else returns the default.
                return json.getDouble(key);
            } catch (JSONException e) {
                return defaultValue;
            }
        }

        @Override
        public int get(String key, int defaultValue) {
            try {
                return json.getInt(key);
            } catch (JSONException e) {
                return defaultValue;
            }
        }

        @Override
        public long get(String key, long defaultValue) {
            try {
                return json.getLong(key);
            } catch (JSONException e) {
                return defaultValue;
            }
        }

        @Override
        public String get(String key, String defaultValue) {
            try {
                return json.getString(key);
            } catch (JSONException e) {
                return defaultValue;
            }

        }

        @Override
        public boolean get(String key, boolean defaultValue) {
            try {
                return json.getBoolean(key);
            } catch (JSONException e) {
                return defaultValue;
            }
        }
    }
}
