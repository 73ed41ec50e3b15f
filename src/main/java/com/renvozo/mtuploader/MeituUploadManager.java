/*
 * Builds a Qiniu UploadManager aimed at a fixed host with one fallback IP and stores it in the
 * inherited field, so the inherited upload method runs with this configuration. The parent's
 * no-argument constructor leaves uploadManager unset, and this constructor fills it.
 */
package com.renvozo.mtuploader;

import android.os.Process;

import com.renvozo.mtuploader.util.MtLogger;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.UploadManager;

import java.io.File;

public class MeituUploadManager extends QiniuUploadManager {

    private static MeituUploadManager meituInstance;

    public MeituUploadManager(String host) {
        String[] ipAddress = new String[]{
                //增加一个备用的ip
                "203.0.113.10"
        };
        ServiceAddress address = new ServiceAddress(host, ipAddress);
        FixedZone meituFixedZone = new FixedZone(address, null);
        KeyGenerator generator = new KeyGenerator() {
            @Override
            public String gen(String key, File file) {
                // The key argument is ignored, so resume records are keyed by "meitu" plus the
                // absolute path; UploadTaskCache.deleteRecord deletes this same prefix.
                return "meitu" + file.getAbsolutePath();
            }
        };
        MtLogger.debug("MtUploadManager", "myPid:" + Process.myPid());
        MtLogger.debug("MtUploadManager", "uploadCloudConnectTimeout:"
                + MtUploadService.getGlobalConfig().getRetryCount());
        MtLogger.debug("MtUploadManager", "uploadCloudResponseTimeout:"
                + MtUploadService.getGlobalConfig().getTimeout());
        // Files over 524288 bytes are uploaded in chunks with progress kept in the shared
        // recorder; retryMax(0) means the library makes no retries of its own.
        Configuration config = new Configuration.Builder().
                putThreshhold(512 * 1024).recorder(UploadTaskCache.getRecorder(), generator)
                .zone(meituFixedZone)
                .retryMax(0)
                .connectTimeout(MtUploadService.getGlobalConfig().getRetryCount())
                .responseTimeout(MtUploadService.getGlobalConfig().getTimeout())
                .build();
        uploadManager = new UploadManager(config);
    }

    /**
     * The host matters only on the first call; later calls return the same instance whatever host
     * they pass.
     */
    public static MeituUploadManager getMeituInstance(String host) {
        if (meituInstance == null) {
            meituInstance = new MeituUploadManager(host);
        }
        return meituInstance;
    }
}
