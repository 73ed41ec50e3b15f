/*
 * Gson model of one effect material in a list, with cover image size and top/new flags. It
 * implements Unique by using materialId as its id.
 */
package com.renvozo.meiyin.bean;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.bean.base.Unique;

public class EffectMaterialBean implements Unique {

    @SerializedName("material_id")
    public int materialId;

    @SerializedName("title")
    public String title;

    @SerializedName("cover_pic")
    public String coverPic;

    @SerializedName("cover_pic_width")
    public float coverPicWidth;

    @SerializedName("cover_pic_height")
    public float coverPicHeight;

    @SerializedName("is_top")
    public int isTop;

    @SerializedName("is_new")
    public int isNew;

    /**
     * Has no SerializedName; a plain mutable flag next to the parsed fields.
     */
    public boolean downloaded;

    @Override
    public int getId() {
        return materialId;
    }
}
