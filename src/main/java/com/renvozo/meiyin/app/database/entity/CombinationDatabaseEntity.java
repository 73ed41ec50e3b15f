/*
 * Holds one stored combination: its id, thumbnail path, name, save time, raw JSON and whether a
 * photo must be added. EffectRepository builds the full form when inserting and the id-only form
 * when deleting, where every other field stays null. The empty constructor and the setters leave
 * it to the caller to fill in each field.
 */
package com.renvozo.meiyin.app.database.entity;

import android.support.annotation.Nullable;

public class CombinationDatabaseEntity {
    private int id;
    @Nullable
    private String thumbnail;
    @Nullable
    private String name;
    @Nullable
    private Long updateTime;
    @Nullable
    private String jsonData;
    /**
     * Boxed, so it stays null unless set through the full constructor or setNeedPhoto, and
     * isNeedPhoto() then returns null.
     */
    private Boolean isNeedPhoto;

    public CombinationDatabaseEntity() {
    }

    public CombinationDatabaseEntity(int id) {
        this.id = id;
    }

    /**
     * Argument order is id, thumbnail, name, unlike the sticker and template entities, which take
     * name before thumbnail; the long updateTime is boxed into the nullable field.
     */
    public CombinationDatabaseEntity(int id, @Nullable String thumbnail, @Nullable String name, long updateTime,
            @Nullable String jsonData, boolean isNeedPhoto) {
        this.id = id;
        this.thumbnail = thumbnail;
        this.name = name;
        this.updateTime = updateTime;
        this.jsonData = jsonData;
        this.isNeedPhoto = isNeedPhoto;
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

    public Boolean isNeedPhoto() {
        return isNeedPhoto;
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

    public void setNeedPhoto(Boolean needPhoto) {
        isNeedPhoto = needPhoto;
    }

    public void setThumbnail(@Nullable String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setUpdateTime(@Nullable Long updateTime) {
        this.updateTime = updateTime;
    }
}
