/*
 * Runs one upload straight against Qiniu storage: the constructor builds a configured
 * UploadManager for a fixed host, and upload maps the library's progress and completion events
 * onto the task's MtUploadCallback. Cancellation is polled through UploadCancellationSignal, which
 * consumes a matching entry that UploadTaskCache.addTask put in the shared list. getInstance keeps
 * one instance, built from the first domain passed.
 */
package com.renvozo.mtuploader;

import android.os.Process;

import com.renvozo.mtuploader.model.UploadTask;
import com.renvozo.mtuploader.util.MtLogger;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class QiniuUploadManager implements Uploader{

    /**
     * Protected so a subclass constructor can install its own configured manager.
     */
    protected UploadManager uploadManager;

    private static QiniuUploadManager instance;

    /**
     * Leaves uploadManager null; meant for subclasses that set it themselves.
     */
    public QiniuUploadManager() {
    }
    public QiniuUploadManager(String host) {
        String[] ipAddress = new String[]{
                //增加一个备用的ip
                "203.0.113.10"
        };
        ServiceAddress address = new ServiceAddress(host, ipAddress);
        FixedZone meituFixedZone = new FixedZone(address, null);
        KeyGenerator generator = new KeyGenerator() {
            @Override
            public String gen(String key, File file) {
                // The key argument is ignored, so resume records are per local file;
                // UploadTaskCache.deleteRecord deletes this "qiniu" prefix.
                return "qiniu" + file.getAbsolutePath();
            }
        };
        MtLogger.debug("QnUploadManager","myPid:"+Process.myPid());
        MtLogger.debug("QnUploadManager","uploadCloudConnectTimeout:"
                + MtUploadService.getGlobalConfig().getRetryCount());
        MtLogger.debug("QnUploadManager","uploadCloudResponseTimeout:"
                + MtUploadService.getGlobalConfig().getTimeout());
        //512K以上的文件将进行断点续传缓存
        Configuration config = new Configuration.Builder()
                .putThreshhold(1024 * 512).recorder(UploadTaskCache.getRecorder(), generator)
                .zone(meituFixedZone)
                .retryMax(0)
                .connectTimeout(MtUploadService.getGlobalConfig().getRetryCount())
                .responseTimeout(MtUploadService.getGlobalConfig().getTimeout())
                .build();
        // Because of retryMax(0) in the configuration above, a failed request is reported at once
        // instead of being retried.
        uploadManager = new UploadManager(config);
    }

    /**
     * The domain is used only on the first call.
     */
    public static QiniuUploadManager getInstance(String domain) {
        if (instance == null) {
            instance = new QiniuUploadManager(domain);
        }
        return instance;
    }

    @Override
    public void upload(UploadTask task, String bucket, String token) {
        final MtUploadCallback callback = task.getCallback();
        final String filePath = task.getFilePath();
        final String uploadKey = task.getUploadKey();
        UpCompletionHandler completionHandler = new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                // A non-OK result passes info.statusCode as the callback's keyCode and the full
                // info text as its message.
                if (info.isOK()) {
                    // 上传成功，获取响应
                    callback.onSuccess(filePath, response.toString());
                } else {
                    // 上传失败，获取错误码
                    callback.onFailure(filePath, info.statusCode, info.toString());
                }
            }
        };
        UpProgressHandler progressHandler = new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                // percent is a fraction: 0.257 becomes 25, since the cast truncates.
                callback.onProgress(filePath , (int) (percent * 100));
            }
        };
        // No extra params, no MIME type and no CRC check; the signal lets the library stop once a
        // cancel request for this key and path exists.
        UploadOptions options = new UploadOptions(null, null, false, progressHandler, new
                UploadCancellationSignal(uploadKey, filePath));
        // onComplete fires before put starts, as the about-to-upload notice.
        callback.onComplete(filePath);

        // bucket is passed where put takes the object key; results come later through the two
        // handlers.
        uploadManager.put(filePath, bucket, token, completionHandler, options);
    }

    class UploadCancellationSignal implements UpCancellationSignal {

        private String uploadKey;
        private String filePath;

        public UploadCancellationSignal(String uploadKey, String filePath) {
            this.uploadKey = uploadKey;
            this.filePath = filePath;
        }

        @Override
        public boolean isCancelled() {
            List<UploadTask> uploadTasks = UploadTaskCache.getUploadTasks();
            if (uploadTasks != null && !uploadTasks.isEmpty()) {
                for (UploadTask task : uploadTasks) {
                    if (task.getUploadKey() != null
                            && task.getUploadKey().equals(uploadKey)
                            && task.getFilePath() != null
                            && task.getFilePath().equals(filePath)) {
                        uploadTasks.remove(task);
                        return true;
                    }
                }

            }
            return false;
        }
    }

}
