/*
 * Gson-mapped score entry for one investment: id, picture URL and the like percentage.
 */
package com.renvozo.diy.app.invest.model.entity;

import com.google.gson.annotations.SerializedName;
import com.renvozo.diy.bean.base.Identifiable;

import java.io.Serializable;
import java.util.Random;

/**
 * 计算得到的分数
 */

public class IdeaScoreEntity implements Identifiable, Serializable {
    /**
     * 投资ID
     */
    @SerializedName("id")
    public String id;

    /**
     * 图片url
     */
    @SerializedName("pic_url")
    public String imageUrl;

    /**
     * 百分比
     */
    @SerializedName("like")
    public int    percent;

    @Override
    public int getId() {
        try {
            return Integer.parseInt(id);
        } catch (Exception e) {
            // A null or non-numeric id yields a new random number on every call, so such ids are
            // not stable between calls.
            return new Random().nextInt();
        }
    }
}
