/*
 * Carries an upload-token failure report and turns it into an org.json JSONObject: the constructor
 * fixes the type tag, and createObject serializes the fields through Gson under their
 * SerializedName keys, then reparses that text.
 */
package com.renvozo.meiyin.bean.apm;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class ApmGetTokenFailedInfo {

    @SerializedName("type")
    private final String type;

    @SerializedName("http_response")
    private final String httpResponse;


    public ApmGetTokenFailedInfo(String httpResponse) {
        this.type = "get_upload_token_fail";
        this.httpResponse = httpResponse;
    }

    /**
     * Returns null when the Gson text can't be parsed as a JSON object; a null httpResponse is
     * left out, since Gson drops null fields by default.
     */
    public static JSONObject createObject(ApmGetTokenFailedInfo obj) {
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
