/*
 * Models one idea picture parsed by Gson, with an id, an image URL and integer like and option
 * fields, and exposes the id as an int through Unique.
 */
package com.renvozo.diy.app.invest.model;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.bean.base.Unique;

import java.io.Serializable;
import java.util.Random;

public class IdeaItem implements Unique, Serializable {
    @SerializedName("id")
    public String id;
    @SerializedName("pic_url")
    public String picUrl;
    @SerializedName("like")
    public int  like;
    @SerializedName("option")
    public int  option;

    public int localLikeFlag;


    /**
     * Only an option value of exactly 1 counts as true.
     */
    public boolean isOption() {
        return option == 1;
    }


    @Override
    public int getId() {
        try {
            return Integer.parseInt(id);
        } catch (Exception e) {
            // non-numeric id: fall back to a random one
            return new Random().nextInt();
        }
    }
}
