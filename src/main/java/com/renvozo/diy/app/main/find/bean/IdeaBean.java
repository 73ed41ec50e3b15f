/*
 * Survey idea whose fields Gson fills from the snake_case JSON keys. participated is kept locally:
 * FindIdeasFragment overwrites it from visit records. getId gives Unique an int identity derived
 * from investigateId.
 */
package com.renvozo.diy.app.main.find.bean;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.bean.base.Unique;

import java.io.Serializable;

public class IdeaBean implements Unique, Serializable {

    @SerializedName("type")
    public String type;
    @SerializedName("cover_url")
    public String coverUrl;
    @SerializedName("investigate_id")
    public String investigateId;
    @SerializedName("title")
    public String title;
    @SerializedName("total")
    public int participantCount;
    @SerializedName("desc")
    public String description;

    /**
     * Has no SerializedName, so Gson matches it by its own field name; the fragment sets it
     * afterwards anyway.
     */
    public boolean participated;

    public boolean isNewIdea() {
        // Only the exact string "1" counts as new, and a null type is not new.
        return "1".equals(type);
    }

    @Override
    public int getId() {
        // Numeric ids map directly, so "42" gives 42.
        try {
            // A null id gives 0 and a non-numeric one its hash, so every call returns one value.
            return Integer.parseInt(investigateId);
        } catch (Exception e) {
            return investigateId == null ? 0 : investigateId.hashCode();
        }
    }
}
