/*
 * Holds a titled list of recommended templates that Gson maps from JSON.
 */
package com.renvozo.meiyin.bean;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.app.template.model.TemplateBean;

import java.util.List;

//推荐模板
public class RecommendData {
    @SerializedName("recommend_list")
    public List<TemplateBean> recommendList;
    @SerializedName("recommend_title")
    public String recommendTitle;
    @SerializedName("recommend_en_title")
    public String recommendEnTitle;
}
