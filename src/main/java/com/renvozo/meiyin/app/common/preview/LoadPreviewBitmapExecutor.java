/*
 * Builds preview bitmaps on a background pool, caches each to disk, and fans the result out to
 * every caller waiting on the same key. loadPreviewBitmap derives a key from the custom info, then
 * handleNewTask either opens a new callback list and returns true, so a job is submitted, or
 * appends to the existing list, so identical requests share one job. The job renders, writes to a
 * temp file, renames it into place, and in its finally block removes the key's list and notifies
 * every callback on the pool thread.
 */
package com.renvozo.meiyin.app.common.preview;

import android.graphics.Bitmap;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.template.model.TemplateBean;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.TraceLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 合成预览图线程
 */
public class LoadPreviewBitmapExecutor {

    public static final boolean DEG = MeiYin.isDebug();
    public static final String TAG = "LoadPreviewBitmapExecutor";
    /**
     * Maps each key to the callbacks waiting on it; an entry exists only while a job for that key
     * is pending.
     */
    public Map<String, List<LoadPreviewBitmapCallback>> mTaskMap = new ConcurrentHashMap<>();
    public ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * Output size passed to the renderer and folded into each key, so one custom info at two sizes
     * gets two keys.
     */
    public int mOutputSize = 0;

    public LoadPreviewBitmapExecutor(int outputSize) {
        mOutputSize = outputSize;
    }

    /**
     * Drops all waiting lists; a running job then notifies nobody, and the next request for its
     * key submits a new job.
     */
    public void clearCallBacks() {
        mTaskMap.clear();
    }

    public String generateKey(TemplateBean.CustomInfo customInfo) {
        if (DEG) {
            TraceLog.d(TAG, "generateKey() start");
        }
        // Template id falls back to 0 when templateInfo is null.
        String path = SDCardUtil.generateKey(customInfo.id,
                customInfo.baseUrl,
                customInfo.maskUrl,
                customInfo.baseRatio,
                customInfo.maskScale,
                customInfo.maskCord,
                customInfo.customBitmapPath,
                customInfo.templateInfo != null ? customInfo.templateInfo.id : 0,
                mOutputSize);
        if (DEG) {
            TraceLog.d(TAG, "generateKey() end");
        }
        return path;
    }

    /**
     * Synchronized with the removal in the job's finally block, so a callback is either added
     * before removal and notified, or finds no entry and starts a new job.
     */
    public synchronized boolean handleNewTask(String mTaskKey, LoadPreviewBitmapCallback callback) {
        List<LoadPreviewBitmapCallback> data = mTaskMap.get(mTaskKey);
        boolean newTask = data == null;
        if (newTask) {
            if (DEG) {
                TraceLog.i(TAG + ":load_preview", "没合成过预览图，新合成，key=" + mTaskKey);
            }
            data = new ArrayList<>();
            data.add(callback);
            mTaskMap.put(mTaskKey, data);
        } else {
            if (DEG) {
                TraceLog.v(TAG + ":load_preview", "已经在合成预览图，加入到回调队列，key=" + mTaskKey);
            }
            data.add(callback);
        }
        return newTask;
    }

    public void loadPreviewBitmap(final TemplateBean.CustomInfo customInfo, final LoadPreviewBitmapCallback callback) {
        final String key = generateKey(customInfo);
        if (handleNewTask(key, callback)) {
            mExecutor.submit(() -> {
                Bitmap bitmap = null;
                try {
                bitmap = BitmapUtil.loadSkuPreviewBitmap(customInfo, mOutputSize);

                if (DEG) {
                    String extraMsg = "";
                    if (bitmap != null) {
                        extraMsg = " , bitmapWidth = " + bitmap.getWidth() + " , bitmapHeight = " + bitmap.getHeight();
                    }
                    TraceLog.d(TAG + ":load_preview", "预览图合成成功，key=" + key + extraMsg);
                }

                String previewPath = SDCardUtil.getTemplatePreviewCachePath(key);

                // Writing to a .tmp name first keeps a partly written image from appearing at the
                // cache path.
                boolean result = BitmapUtil.saveImage(bitmap, previewPath + ".tmp", false);
                File file = new File(previewPath + ".tmp");
                if (result) {
                    if (DEG) {
                        TraceLog.i(TAG + ":load_preview", "预览图tmp保存本地成功，key=" + key);
                    }

                    boolean rename = file.renameTo(new File(previewPath));
                    if (!rename) {
                        if (DEG) {
                            TraceLog.e(TAG + ":load_preview", "预览图改名失败，key=" + key);
                        }

                        if (file.exists()) {
                            file.delete();
                        }
                    } else {
                        if (DEG) {
                            TraceLog.v(TAG + ":load_preview", "预览图改名成功，key=" + key);
                        }
                    }
                } else {
                    if (DEG) {
                        TraceLog.e(TAG + ":load_preview", "预览图保存本地失败，key=" + key);
                    }

                    // Remove the leftover temp file so it does not linger next to the cache path.
                    if (file.exists()) {
                        file.delete();
                    }
                }
                } finally {
                List<LoadPreviewBitmapCallback> callBacks;
                synchronized (LoadPreviewBitmapExecutor.this) {
                    callBacks = mTaskMap.remove(key);
                }
                int size = 0;
                // If rendering throws, bitmap stays null and callbacks still receive null;
                // fromDisk is always false from this path.
                if (callBacks != null && (size = callBacks.size()) > 0) {
                    for (int i = 0; i < size; i++) {
                        callBacks.get(i).onReady(key, bitmap, false);
                    }
                }
                }
            });
        }
    }
}
