/*
 * Describes an HTTP request that finished with a non-success status: its URL, elapsed time, status
 * code and response length, tagged http_status_no_success; createObject converts it to a
 * JSONObject via Gson text.
 */
package com.renvozo.meiyin.bean.apm;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class ApmWebReqFailedInfo {
    @SerializedName("type")
    private final String mType;
    @SerializedName("url")
    private final String mUrl;
    @SerializedName("used_time")
    private final long mUsedTime;
    @SerializedName("http_response_status")
    private final int mHttpResponseStatus;
    @SerializedName("http_response_length")
    private final long mHttpResponseLength;




    public ApmWebReqFailedInfo(String url, long usedTime, int httpStatus, long length) {
        // The tag is set here rather than passed in, so every instance reports the same type.
        mType = "http_status_no_success";
        mUrl = url;
        mUsedTime = usedTime;
        mHttpResponseStatus = httpStatus;
        mHttpResponseLength = length;
    }

    /**
     * A JSONException from reparsing is printed and null returned, so callers must check the
     * result.
     */
    public static JSONObject createObject(ApmWebReqFailedInfo obj) {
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
