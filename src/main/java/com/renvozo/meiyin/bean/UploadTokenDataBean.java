/*
 * Gson fills key, token and the domain list from the upload-token data; there are no setters, so
 * the values come only from deserialization.
 */
package com.renvozo.meiyin.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 上传凭证：get_upload_token.json 返回的 data
 */
public class UploadTokenDataBean {
    @SerializedName("key")
    private String key;
    @SerializedName("token")
    private String token;
    @SerializedName("domain")
    private List<String> domain;

    public String getKey() {
        return key;
    }

    public String getToken() {
        return token;
    }

    public List<String> getDomain() {
        return domain;
    }
}
