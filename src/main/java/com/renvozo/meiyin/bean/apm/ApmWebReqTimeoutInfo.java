/*
 * Describes a request that ran past a time limit, keeping the limit, the time actually used, the
 * status and the response length under the tag response_overtime; createObject serializes it with
 * Gson and reparses it into a JSONObject.
 */
package com.renvozo.meiyin.bean.apm;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class ApmWebReqTimeoutInfo {
    @SerializedName("type")
    private final String mType;
    @SerializedName("url")
    private final String mUrl;
    /**
     * Stored as an int while used_time is a long; both are written as plain JSON numbers.
     */
    @SerializedName("overtime_value")
    private final int mOvertimeValue;
    @SerializedName("used_time")
    private final long mUsedTime;
    @SerializedName("http_response_status")
    private final int mHttpResponseStatus;
    @SerializedName("http_response_length")
    private final long mHttpResponseLength;




    public ApmWebReqTimeoutInfo(String url, int overtimeValue, long usedTime, int httpStatus, long length) {
        mType = "response_overtime";
        mUrl = url;
        mOvertimeValue = overtimeValue;
        mUsedTime = usedTime;
        mHttpResponseStatus = httpStatus;
        mHttpResponseLength = length;
    }

    /**
     * Returns null if the Gson output fails to parse as an object.
     */
    public static JSONObject createObject(ApmWebReqTimeoutInfo obj) {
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
