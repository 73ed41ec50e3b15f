/*
 * Holds one stored sticker: id, name, thumbnail path, save time and raw JSON.
 * EffectRepository.insertSticker fills every field through the full constructor with the current
 * time. deleteStickers builds the id-only form, which leaves the other fields null.
 */
package com.renvozo.meiyin.app.database.entity;

import android.support.annotation.Nullable;

public class StickerDatabaseEntity {

    private int id;
    @Nullable
    private String name;
    @Nullable
    private String thumbnail;
    /**
     * A nullable Long, so an entity built without a time keeps null rather than 0.
     */
    @Nullable
    private Long updateTime;
    @Nullable
    private String jsonData;


    public StickerDatabaseEntity() {
    }

    public StickerDatabaseEntity(int id) {
        this.id = id;
    }

    /**
     * Takes name before thumbnail, the reverse of CombinationDatabaseEntity; the long updateTime
     * is boxed into the nullable Long field.
     */
    public StickerDatabaseEntity(int id, @Nullable String name, @Nullable String thumbnail,
            long updateTime, @Nullable String jsonData) {
        this.id = id;
        this.name = name;
        this.thumbnail = thumbnail;
        this.updateTime = updateTime;
        this.jsonData = jsonData;
    }

    public int getId() {
        return id;
    }

    @Nullable
    public String getJsonData() {
        return jsonData;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getThumbnail() {
        return thumbnail;
    }

    @Nullable
    public Long getUpdateTime() {
        return updateTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setJsonData(@Nullable String jsonData) {
        this.jsonData = jsonData;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    public void setThumbnail(@Nullable String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setUpdateTime(@Nullable Long updateTime) {
        this.updateTime = updateTime;
    }
}
