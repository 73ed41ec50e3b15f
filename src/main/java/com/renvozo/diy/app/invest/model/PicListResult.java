/*
 * Wraps the picture list that Gson reads from pic_data.
 */
package com.renvozo.diy.app.invest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PicListResult {
    @SerializedName("pic_data")
    public List<PicInfo> picData;
}
