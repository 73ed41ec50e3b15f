/*
 * Holds the single url value that Gson reads from the "url" key.
 */
package com.renvozo.meiyin.bean;

import com.google.gson.annotations.SerializedName;

//上传图片返回
public class ImageUrlBean {
    @SerializedName("url")
    public final String url;

    public ImageUrlBean(String url) {
        this.url = url;
    }
}
