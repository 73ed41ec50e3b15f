/*
 * Holds web share content. The Java field names differ from the JSON keys "pic", "title",
 * "summary", "url" and "weibo_at", so the annotations decide the mapping.
 */
package com.renvozo.meiyin.bean;

import com.google.gson.annotations.SerializedName;

//网页分享信息
public class ShareInfoBean {
    @SerializedName("pic")
    public String mImageUrl;
    @SerializedName("title")
    public String mTitle;
    @SerializedName("summary")
    public String mDescription;
    @SerializedName("url")
    public String mLinkUrl;
    @SerializedName("weibo_at")
    public String mWeiboAt;

    /**
     * Sets four share fields directly; mWeiboAt stays null.
     */
    public ShareInfoBean(String imageUrl, String title, String description, String linkUrl) {
        this.mImageUrl = imageUrl;
        this.mTitle = title;
        this.mDescription = description;
        this.mLinkUrl = linkUrl;
    }
}
