package com.renvozo.diy.app.main.b.b;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.bean.base.Unique;

import java.io.Serializable;
import java.util.Random;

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

    public boolean participated;

    public boolean isNewIdea() {
        // Null-safe: a null type is never new.
        return "1".equals(type);
    }

    @Override
    public int getId() {
        try {
            // A null or non-numeric id falls back to a random value, which differs on each call.
            return Integer.parseInt(investigateId);
        } catch (Exception e) {
            return new Random().nextInt();
        }
    }
}
