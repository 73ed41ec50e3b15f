/*
 * Immutable bundle of three strings (a photo path, a package path and a cache path) plus the int
 * targetModelId, all fixed at construction.
 */
package com.renvozo.meiyin.app.design.edit.event;

/**
 * 素描模型改变事件
 */

public class SketchChangedEvent {
    public final String photoPath;// 图片地址
    public final String packagePath;
    public final String cachePath;
    public final int targetModelId;//目标模型id

    public SketchChangedEvent(String photoPath, String packagePath, String cachePath, int targetModelId) {
        this.photoPath = photoPath;
        this.packagePath = packagePath;
        this.cachePath = cachePath;
        this.targetModelId = targetModelId;
    }
}
