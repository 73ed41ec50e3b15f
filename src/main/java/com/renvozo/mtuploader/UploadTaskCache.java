/*
 * Holds the static state shared along the Qiniu upload path: a list of cancel requests checked by
 * UploadCancellationSignal, a lazily created file recorder for resumable uploads, and helpers that
 * sort Qiniu error codes. Resume records live under the app's files directory and are keyed as
 * "qiniu" or "meitu" plus the file path, which deleteRecord mirrors.
 */
package com.renvozo.mtuploader;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtuploader.model.TokenInfo;
import com.renvozo.mtuploader.model.UploadTask;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Recorder;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UploadTaskCache {

    /**
     * Null until the first addTask; getUploadTasks returns this list itself, so callers see and
     * change the same entries.
     */
    private static List<UploadTask> uploadTasks;
    private static Recorder recorder;

    public static void addTask(String uploadKey, String filePath) {
        if (uploadTasks == null) {
            uploadTasks = new ArrayList<>();
        }
        UploadTask uploadTask = new UploadTask();
        uploadTask.setUploadKey(uploadKey);
        uploadTask.setFilePath(filePath);
        // Whether a repeat is skipped depends on how UploadTask defines equals.
        if (!uploadTasks.contains(uploadTask)) {
            uploadTasks.add(uploadTask);
        }
    }

    public static void removeTask(UploadTask task) {
        if (uploadTasks != null && !uploadTasks.isEmpty()) {
            uploadTasks.remove(task);
        }
    }

    public static List<UploadTask> getUploadTasks() {
        return uploadTasks;
    }


    public static boolean isNetworkError(int errCode) {
        // True for these five connection-level codes only.
        return errCode == ResponseInfo.NetworkError
                || errCode == ResponseInfo.TimedOut
                ||errCode == ResponseInfo.UnknownHost
                || errCode == ResponseInfo.CannotConnectToHost
                || errCode == ResponseInfo.NetworkConnectionLost;
    }

    public static void handleUploadResult(int errCode, String uploadKey, String fileType, TokenInfo tokenInfo) {
        // Only a cancelled result hands the token to MtTokenUtil.cacheToken; every other code does
        // nothing.
        if (errCode == ResponseInfo.Cancelled) {
            MtTokenUtil.cacheToken(uploadKey, fileType, tokenInfo);
        }
    }

    public static boolean isUnauthorized(int errCode) {
        return errCode == 401;
    }

    public static Recorder getRecorder() {
        if (recorder == null) {
            try {
                // If creation throws, recorder stays null, callers get null, and the next call
                // tries again.
                recorder = new FileRecorder(BaseApplication.getApp().getFilesDir() + "/QiniuAndroid");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return recorder;
    }

    static void deleteRecords(List<String> records) {
        if (records != null && !records.isEmpty()) {
            for (String file : records) {
                deleteRecord(file);
            }
        }
    }

    static void deleteRecord(String filePath) {
        if (recorder == null) {
            recorder = getRecorder();
        }
        if (recorder != null) {
            // Both prefixes are deleted, since either manager may have written a record for this
            // path.
            recorder.del("qiniu" + filePath);
            recorder.del("meitu" + filePath);
        }
    }
}
