/*
 * Holds share content that Gson fills from JSON: link, image, title, description, a tip, and an
 * event named on success.
 */
package com.renvozo.meiyin.bean;

import com.google.gson.annotations.SerializedName;

//分享信息
public class ShareBean {
    @SerializedName("link")
    public String link;
    @SerializedName("image")
    public String image;
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
    @SerializedName("tips")
    public String tips;
    @SerializedName("successEvent")
    public String successEvent;
}
