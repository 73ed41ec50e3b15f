/*
 * Gson model of an effect material's details: id, author, title, description, type, and the
 * download URL with its MD5.
 */
package com.renvozo.meiyin.bean;

import com.google.gson.annotations.SerializedName;

public class EffectDetailBean {

    @SerializedName("material_id")
    public int materialId;

    /**
     * The JSON key author maps to a DesignerBean.
     */
    @SerializedName("author")
    public DesignerBean designer;

    @SerializedName("title")
    public String title;

    @SerializedName("description")
    public String description;

    @SerializedName("type")
    public int type;

    @SerializedName("download_url")
    public String downloadUrl;

    @SerializedName("download_md5")
    public String downloadMd5;

}
