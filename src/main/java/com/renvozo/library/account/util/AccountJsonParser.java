/*
 * Wraps one shared Gson instance. Single objects go through fromJson and toJson, and parseList
 * turns a JSON array into a typed list by converting each element on its own.
 */
package com.renvozo.library.account.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 账号模块的 JSON 解析（Gson）。
 */
public class AccountJsonParser {
    private static final Gson GSON = new Gson();

    /** 空串返回 null；格式错误时抛出 JsonSyntaxException */
    public static <T> T fromJson(String json, Class<T> cls) {
        if (TextUtils.isEmpty(json)) return null;
        return GSON.fromJson(json, cls);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /** 解析 JSON 数组，空串或不是数组时返回 null */
    public static <T> List<T> parseList(String json, Class<T> cls) {
        if (TextUtils.isEmpty(json)) return null;
        // Malformed text throws a runtime exception here, which is why callers such as
        // UserHistoryStore catch RuntimeException.
        JsonElement root = new JsonParser().parse(json);
        if (!root.isJsonArray()) return null;
        JsonArray array = root.getAsJsonArray();
        List<T> list = new ArrayList<>(array.size());
        // Each element is converted with the class token, because a List<T> type loses T at
        // runtime; for example [{…},{…}] gives two T objects.
        for (JsonElement element : array) {
            list.add(GSON.fromJson(element, cls));
        }
        return list;
    }
}
