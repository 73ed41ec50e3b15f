/*
 * Gson fills the annotated fields of one downloadable material item from JSON. The rest hold
 * download progress and local state.
 */
package com.renvozo.meiyin.bean;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.bean.base.Unique;

import java.util.List;

/**
 * 更多素材
 */
public class MoreMaterialBean implements Unique{
    @SerializedName("material_id")
    public int materialId;
    @SerializedName("title")//素材名
    public String title;
    @SerializedName("download_url")//zip链接
    public String downloadUrl;
    @SerializedName("download_md5")
    public String downloadMd5;
    @SerializedName("thumbnails")//图片链接
    public List<String> thumbnails;
    @SerializedName("cover_pic")//封面链接
    public String coverPic;
    @SerializedName("cover_pic_width")
    public float coverPicWidth;
    @SerializedName("cover_pic_height")
    public float coverPicHeight;
    /**
     * Starts at -1 until other code sets it.
     */
    public int progress = -1;

    public List<String> lessList;
    public boolean downloaded;
    public List<String> localList;

    /**
     * Reports materialId as the Unique id.
     */
    @Override
    public int getId() {
        return materialId;
    }
}
