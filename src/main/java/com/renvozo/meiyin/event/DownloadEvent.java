/*
 * A process-wide singleton that maps download ids to a progress or status value; the downloader
 * and its EventBus subscribers share it. Every method locks the same SparseIntArray. valueAt also
 * removes the entry it reads, so a reader must call keyAt(i) before valueAt(i), and each removal
 * moves later entries down one index.
 */
package com.renvozo.meiyin.event;

import android.util.SparseIntArray;

public class DownloadEvent {
    /**
     * Stored in place of a 0 to 100 progress when a download fails.
     */
    public static final int PROGRESS_ERROR = -1;

    private static class InstanceHelper {
        private static final DownloadEvent sInstance = new DownloadEvent();
    }

    public static DownloadEvent getInstance() {
        return InstanceHelper.sInstance;
    }

    private DownloadEvent() {
    }

    private SparseIntArray mSparseArray = new SparseIntArray();

    /**
     * A later put for the same id overwrites the earlier value. It returns this so the call can be
     * passed straight to EventBus.getDefault().postSticky().
     */
    public DownloadEvent put(int downloadReference, int progressOrStatus) {
        synchronized (mSparseArray) {
            mSparseArray.put(downloadReference, progressOrStatus);
            return this;
        }
    }

    public int valueAt(int index) {
        synchronized (mSparseArray) {
            int value = mSparseArray.valueAt(index);
            mSparseArray.removeAt(index);
            return value;
        }
    }

    public int size() {
        synchronized (mSparseArray) {
            return mSparseArray.size();
        }
    }

    public int keyAt(int index) {
        synchronized (mSparseArray) {
            return mSparseArray.keyAt(index);
        }
    }

}
