/*
 * Records a failed photo upload, its domain, key, server response, photo size, elapsed time and a
 * cancel flag, under the tag upload_photo_fail; createObject serializes it with Gson and reparses
 * the result as a JSONObject.
 */
package com.renvozo.meiyin.bean.apm;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class ApmUploadPicFailedInfo {
    @SerializedName("type")
    private final String mType;
    @SerializedName("upload_domain")
    private final String mUploadDomain;
    @SerializedName("upload_key")
    private final String mUploadKey;
    @SerializedName("upload_response")
    private final String mUploadResponse;
    /**
     * Primitive fields are always written, even when zero, unlike null strings, which Gson leaves
     * out.
     */
    @SerializedName("photo_size")
    private final long mPhotoSize;
    @SerializedName("used_time")
    private final long mUsedTime;
    /**
     * Kept as an int, so it is written as a JSON number rather than a boolean.
     */
    @SerializedName("is_cancel_by_user")
    private final int mIsCancelByUser;


    public ApmUploadPicFailedInfo(String uploadDomain, String uploadKey, String uploadResponse, long photoSize, long usedTime, int isCancelByUser) {
        mType = "upload_photo_fail";
        mUploadDomain = uploadDomain;
        mUploadKey = uploadKey;
        mUploadResponse = uploadResponse;
        mPhotoSize = photoSize;
        mUsedTime = usedTime;
        mIsCancelByUser = isCancelByUser;
    }

    /**
     * Gives null if parsing the Gson text fails, after printing the stack trace.
     */
    public static JSONObject createObject(ApmUploadPicFailedInfo obj) {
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
