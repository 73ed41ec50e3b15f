/*
 * Describes one selectable picture with an id and an image URL from Gson, plus a selection flag.
 */
package com.renvozo.diy.app.invest.model;

import com.google.gson.annotations.SerializedName;

public class PicInfo {
    @SerializedName("id")
    public String id;
    @SerializedName("pic_url")
    public String picUrl;

    /**
     * Holds only 0 or 1 and starts unselected.
     */
    private int selected = 0;

    public void select() {
        selected = 1;
    }

    public void deselect() {
        selected = 0;
    }

    public int getSelected() {
        return selected;
    }
}
