/*
 * Holds one floating ad entry in two forms: as Gson maps it from the server's JSON, and as
 * FloatingAdManager stores it in its list of shown records. equals and hashCode compare id, name,
 * picUrl, link and frequency but leave out showedTime. Because of that, a stored record carrying a
 * show time still matches the fresh server copy of the same ad, which FloatingAdManager relies on
 * when it replaces an old record.
 */
package com.renvozo.meiyin.app.web.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 页面浮动广告内容bean
 */
public class FloatingAd {
    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("pic_url")
    private String picUrl;
    @SerializedName("link")
    private String link;
    /**
     * Kept as a string. FloatingAdManager parses it as a count of seconds that must pass before
     * the same id may show again.
     */
    @SerializedName("frequency")
    private String frequency;
    /**
     * Wall-clock milliseconds, stamped by FloatingAdManager when the ad is shown. It is left out
     * of equals and hashCode.
     */
    @SerializedName("showed_time")
    private long showedTime;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FloatingAd that = (FloatingAd) o;

        if (id != that.id) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (picUrl != null ? !picUrl.equals(that.picUrl) : that.picUrl != null) return false;
        if (link != null ? !link.equals(that.link) : that.link != null) return false;
        return frequency != null ? frequency.equals(that.frequency) : that.frequency == null;
    }

    public String getFrequency() {
        return frequency;
    }

    public long getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public long getShowedTime() {
        return showedTime;
    }

    /**
     * Uses the same fields as equals, so equal ads hash alike even when their showedTime differs.
     */
    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low 32-bit halves.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (picUrl != null ? picUrl.hashCode() : 0);
        result = 31 * result + (link != null ? link.hashCode() : 0);
        result = 31 * result + (frequency != null ? frequency.hashCode() : 0);
        return result;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setShowedTime(long showedTime) {
        this.showedTime = showedTime;
    }

    @Override
    public String toString() {
        return "FloatingAd{" +
                "id=" + id +
                ", name=" + name +
                ", picUrl=" + picUrl +
                ", link=" + link +
                ", frequency=" + frequency +
                ", showedTime=" + showedTime +
                '}';
    }
}
