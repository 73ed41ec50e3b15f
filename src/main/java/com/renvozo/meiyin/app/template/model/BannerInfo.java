/*
 * Gson model for one banner entry, mapping the JSON keys id, pic_url and link onto public string
 * fields.
 */
package com.renvozo.meiyin.app.template.model;

import com.google.gson.annotations.SerializedName;

public class BannerInfo {
    @SerializedName("id")
    public String bannerId;
    @SerializedName("pic_url")
    public String imageUrl;//图片url
    @SerializedName("link")
    public String linkUrl;
}
