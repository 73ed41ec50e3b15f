/*
 * Gson-mapped list entry with id, type, cover, title, description and comment total; getId turns
 * the string id into an int and isTop marks type "1" as pinned.
 */
package com.renvozo.diy.app.main.find.model;

import com.google.gson.annotations.SerializedName;
import com.renvozo.diy.bean.base.Identifiable;

import java.io.Serializable;

public class IdeaBean implements Identifiable, Serializable {

    /**
     * 数据ID
     */
    @SerializedName("investigate_id")
    public String mId;

    /**
     * 数据类型 （1：置顶）
     */
    @SerializedName("type")
    public String type;

    /**
     * 图片
     */
    @SerializedName("cover_url")
    public String mImageUrl;

    /**
     * 标题
     */
    @SerializedName("title")
    public String mTitle;

    /**
     * 文字
     */
    @SerializedName("desc")
    public String mContent;

    /**
     * 评论数
     */
    @SerializedName("total")
    public int    mCommentCount;

    @Override
    public int getId() {
        try {
            return Integer.parseInt(mId);
        } catch (Exception e) {
            // The same non-numeric id always gives the same hashCode value; parseInt of null also
            // lands here, and a null id gives 0.
            return mId == null ? 0 : mId.hashCode();
        }
    }

    public boolean isTop() {
        return "1".equals(type);
    }
}
