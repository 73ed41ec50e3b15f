/*
 * Turns an item's JSON string into its list of StickerOrTemplateBean by taking the "child_list"
 * array and letting Gson map it. A TypeToken carries the generic list type, which erasure would
 * otherwise lose.
 */
package com.renvozo.meiyin.app.database.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerConverter {

    public static List<StickerOrTemplateBean> JsonDataToStickerList(String string) {
        JSONObject object = null;
        try {
            object = new JSONObject(string);
            JSONArray array = object.optJSONArray("child_list");
            // A missing array and malformed JSON both yield the shared immutable empty list, so
            // callers must not add to the result.
            if (array == null) {
                return Collections.emptyList();
            }
            Gson gson = new Gson();
            return gson.fromJson(array.toString(), new TypeToken<ArrayList<StickerOrTemplateBean>>() {
            }.getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();

    }
}
