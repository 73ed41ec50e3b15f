/*
 * Packs a payment failure's message and pay type with the fixed tag pay_fail, and createObject
 * turns it into a JSONObject by serializing with Gson and reparsing the text.
 */
package com.renvozo.meiyin.bean.apm;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class ApmPayFailedInfo {

    @SerializedName("type")
    private final String mType;

    @SerializedName("msg")
    private final String mMsg;

    @SerializedName("pay_type")
    private final String mPayType;



    public ApmPayFailedInfo(String msg, String payType) {
        mType = "pay_fail";
        this.mMsg = msg;
        this.mPayType = payType;
    }

    /**
     * Gson drops null fields by default, so a null msg yields no msg key; a parse failure is
     * printed and gives null, so callers must check the result.
     */
    public static JSONObject createObject(ApmPayFailedInfo obj) {
        JSONObject jsonObject = null;
        try {
            Gson gson = new Gson();
            String generateJson = gson.toJson(obj);
            JSONObject json = new JSONObject(generateJson);
            jsonObject = json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
