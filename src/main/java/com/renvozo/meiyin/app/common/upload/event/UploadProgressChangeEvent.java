/*
 * Holds one shared, synchronized map from task id to upload progress and returns the total across
 * tasks. The instance is created lazily by a holder class on first getInstance, and the mutators
 * return this so calls can be chained.
 */
package com.renvozo.meiyin.app.common.upload.event;

import android.support.v4.util.ArrayMap;

import java.util.Map;

public class UploadProgressChangeEvent {
    private static class SingletonHelper {
        private static UploadProgressChangeEvent sInstance = new UploadProgressChangeEvent();
    }

    public static UploadProgressChangeEvent getInstance() {
        return SingletonHelper.sInstance;
    }

    private Map<String, Double> mUploadProgressMap = new ArrayMap<>();

    private UploadProgressChangeEvent() {
    }

    public synchronized UploadProgressChangeEvent put(String taskId, Double progress) {
        // Recreates the map if it is ever null, so no method fails on it.
        if (mUploadProgressMap == null) {
            mUploadProgressMap = new ArrayMap<>();
        }
        mUploadProgressMap.put(taskId, progress);
        return this;
    }

    public synchronized UploadProgressChangeEvent remove(String taskId) {
        if (mUploadProgressMap == null) {
            mUploadProgressMap = new ArrayMap<>();
        }
        mUploadProgressMap.remove(taskId);
        return this;
    }

    public synchronized UploadProgressChangeEvent clear() {
        if (mUploadProgressMap == null) {
            mUploadProgressMap = new ArrayMap<>();
        }
        mUploadProgressMap.clear();
        return this;
    }

    /**
     * Adds every stored value, e.g. tasks at 0.5 and 0.25 give 0.75; an empty map gives 0.
     */
    public synchronized double getProgressSum() {
        if (mUploadProgressMap == null) {
            mUploadProgressMap = new ArrayMap<>();
        }
        double sum = 0;
        for (double value : mUploadProgressMap.values()) {
            sum += value;
        }
        return sum;
    }

}
