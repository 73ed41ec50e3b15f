/*
 * Gson maps the "url" field of an upload result into a field that is only read.
 */
package com.renvozo.meiyin.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 上传完成后返回的 data
 */
public class UploadResponseBean {
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
