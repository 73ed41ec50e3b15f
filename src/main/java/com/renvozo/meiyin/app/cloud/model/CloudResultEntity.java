/*
 * Gson-mapped response: "url" fills picUrl and "recommend_list" fills recommendList, and either
 * stays null when the key is absent.
 */
package com.renvozo.meiyin.app.cloud.model;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.app.template.model.TemplateBean;

import java.util.List;

public class CloudResultEntity {
    @SerializedName("url")
    public String picUrl;

    @SerializedName("recommend_list")
    public List<TemplateBean> recommendList;

}
