/*
 * A bound Android service runs uploads for a client that talks to it through Messenger messages.
 * IncomingHandler turns incoming codes into settings or new UploadTask objects. upload attaches a
 * callback, gets a token through MtTokenUtil when the task has none, and then dispatchTask picks
 * an uploader and server config from the token's type list. Results return through the callback
 * and go out as reply messages to the last registered replyTo Messenger. Failures may renew the
 * token once, retry network errors, and switch to the second type after retryCount failures.
 */
package com.renvozo.mtuploader;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.library.util.log.Logger;
import com.renvozo.mtuploader.util.MtLogger;
import com.renvozo.mtuploader.model.ServerConfig;
import com.renvozo.mtuploader.model.TokenInfo;
import com.renvozo.mtuploader.model.UploadTask;

import java.util.List;

public class MtUploadService extends Service {

    /**
     * Set by code 1 and cleared by code 2; while it is null, every send method drops its report
     * without notice.
     */
    private Messenger replyMessenger = null;
    /**
     * Set from arg1 of code 3 and shared by all tasks, including ones already running.
     */
    private int retryCount = 0; //备份URL重试次数
    /**
     * Turned on by code 8 and never turned off here; it raises the retry limit to twice
     * retryCount, with a minimum of 1.
     */
    private boolean useDoubleRetry = false; //是否使用翻倍的重试次数
    /**
     * Holds the uploader picked most recently; dispatchTask reads the task's own uploader, not
     * this field.
     */
    private Uploader uploader;
    /**
     * Static, so it outlives each service instance and is read by MtTokenUtil. It starts with the
     * Builder defaults and is replaced whole, never merged.
     */
    private static UploadConfig globalConfig = new UploadConfig.Builder().build();

    @NonNull
    static UploadConfig getGlobalConfig() {
        return globalConfig;
    }

    /**
     * Called from onBind and code 17. A missing apply_global_params entry keeps the current
     * config, but the logger flag from the same bundle is still applied.
     */
    private void updateGlobalConfig(Bundle extras) {
        if (extras == null) {
            return;
        }
        UploadConfig config = (UploadConfig)extras.getSerializable("apply_global_params");
        if (config != null) {
            MtUploadService.globalConfig = config;
        }
        configureLogger(extras);
    }

    /**
     * Every reply carries uploadKey and file so the client can tell which upload a message belongs
     * to.
     */
    private void putTaskExtras(@NonNull Bundle data, @NonNull UploadTask task) {
        data.putString("uploadKey", task.getUploadKey());
        data.putString("file", task.getFilePath());
    }

    /**
     * Reply code 13 carries the percent. Like the other send methods, it prints and swallows
     * RemoteException, so a dead client loses the report without stopping the upload.
     */
    private void sendProgress(UploadTask task, int progress) {
        if (replyMessenger != null) {
            try {
                Message msg = Message.obtain(null, 13);
                Bundle data = new Bundle();
                putTaskExtras(data, task);
                data.putInt("progress", progress);

                msg.setData(data);

                replyMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reply code 11 is used for token failures and uploader warnings. message is added only when
     * non-empty, so the client must allow it to be absent.
     */
    private void sendFailure(UploadTask task, int keyCode, String message) {
        if (replyMessenger != null) {
            try {
                Message msg = Message.obtain(null, 11);
                Bundle data = new Bundle();
                putTaskExtras(data, task);
                data.putInt("keyCode", keyCode);
                if (!TextUtils.isEmpty(message)) {
                    data.putString("message", message);
                }

                msg.setData(data);

                replyMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reply code 14 carries, as message, the id passed to onSuccess.
     */
    private void sendStatus(UploadTask task, String message) {
        if (replyMessenger != null) {
            try {
                Message msg = Message.obtain(null, 14);
                Bundle data = new Bundle();
                putTaskExtras(data, task);

                data.putString("message", message);

                msg.setData(data);

                replyMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Defaults to the current setting, so a bundle without logger_enable leaves logging unchanged.
     */
    private void configureLogger(@NonNull Bundle extras) {
        boolean enable = extras.getBoolean("logger_enable", MtLogger.isEnabled());
        MtLogger.setEnabled(enable);
    }

    // 获取token之后开始分配上传任务
    private void dispatchTask(UploadTask task) {
        // selectUploader must run first to store the uploader on the task. selectServerConfig then
        // returns the matching config, because both read getCurrentType with the same failCount.
        selectUploader(task);
        Uploader uploader = task.getUploader();
        // When the task has no uploader, nothing is uploaded and no reply is sent.
        if (uploader != null) {
            ServerConfig config = selectServerConfig(task);
            uploader.upload(task, config.getKey(), config.getToken());
        }
    }

    /**
     * Reply code 16 carries the new failCount each time a network error is retried.
     */
    private void sendRetry(UploadTask task, int number) {
        if (replyMessenger != null) {
            try {
                Message msg = Message.obtain(null, 16);
                Bundle data = new Bundle();
                putTaskExtras(data, task);
                data.putInt("keyCode", number);

                msg.setData(data);

                replyMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reply code 15 is the final failure report; no further upload is started for the task after
     * it.
     */
    private void sendError(UploadTask task, int keyCode, String message) {
        if (replyMessenger != null) {
            try {
                Message msg = Message.obtain(null, 15);
                Bundle data = new Bundle();
                putTaskExtras(data, task);
                data.putInt("keyCode", keyCode);
                data.putString("message", message);

                msg.setData(data);

                replyMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    // 仅根据任务来选择uploader
    private void selectUploader(UploadTask task) {
        // Each branch builds the uploader from the URL of its own type's config, so the uploader
        // and the later server config stay on the same type.
        String current = getCurrentType(task);
        if (current.equalsIgnoreCase("qiniu")) {
            uploader = QiniuUploadManager.getInstance(task.getTokenInfo().getQiniuConfig().getUrl());
        } else if (current.equalsIgnoreCase("mtyun")) {
            uploader = MeituUploadManager.getMeituInstance(task.getTokenInfo().getMtyunConfig().getUrl());
        } else {

            return;
        }
        task.setUploader(uploader);
    }

    // 仅根据任务来选择serverconfig
    private ServerConfig selectServerConfig(UploadTask task) {
        String type = getCurrentType(task);
        if (type.equalsIgnoreCase("qiniu")) {
            return task.getTokenInfo().getQiniuConfig();
        } else if (type.equalsIgnoreCase("mtyun")) {
            return task.getTokenInfo().getMtyunConfig();
        }
        return null;
    }

    private String getCurrentType(UploadTask task) {
        // Index 0 is used until failCount exceeds retryCount, then index 1. With retryCount 3,
        // failCounts 1 to 3 stay on index 0 and failCount 4 moves to index 1. So the type list
        // needs a second entry once retries pass retryCount.
        int type = 0;
        if (task.getFailCount() > retryCount) {
            type = 1;
        }

        String currentType = task.getTokenInfo().getTypes().get(type);
        MtLogger.debug("MtUploadService", "getCurrentType " + currentType);

        return currentType;
    }

    /**
     * Reply code 12 is sent when the uploader reports completion.
     */
    private void sendCompleted(UploadTask task) {
        if (replyMessenger != null) {
            try {
                Message msg = Message.obtain(null, 12);
                Bundle data = new Bundle();
                putTaskExtras(data, task);
                msg.setData(data);

                replyMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entry point for a task from code 4; the token has not been renewed yet.
     */
    public void upload(UploadTask task) {
        upload(task, false);
    }

    /**
     * tokenRenewed: a fresh token was already asked for after an unauthorized answer, so another
     * unauthorized answer fails the task.
     */
    private void upload(UploadTask task, boolean tokenRenewed) {
        // The callback is replaced on every call, retries included, so only the newest one, with
        // the current tokenRenewed value, handles the next result.
        UploadTaskCache.removeTask(task);
        task.setCallback(new MtUploadCallback() {

            @Override
            public void onProgress(String filePath, int percent) {
                MtUploadService.this.sendProgress(task, percent);
            }

            @Override
            public void onFailure(String filePath, int keyCode, String message) {
                // handleUploadResult runs for every failure, before the retry decision.
                UploadTaskCache.handleUploadResult(keyCode, task.getUploadKey(), filePath, task.getTokenInfo());
                // On the first unauthorized answer, clearing the token makes the re-upload below
                // request a new one. It also passes tokenRenewed as true, so a second such answer
                // falls to the checks below.
                if (UploadTaskCache.isUnauthorized(keyCode) && !tokenRenewed) {//token被删除
                    task.setTokenInfo(null);
                } else if (UploadTaskCache.isNetworkError(keyCode)
                        && task.getFailCount() < (useDoubleRetry ? Math.max(1, 2 * retryCount) : retryCount)) {
                    // Example: retryCount 3 lets failCount 0 to 2 retry, which is three retries;
                    // the doubled limit allows six. With retryCount 0 the doubled limit is 1. That
                    // gives one retry, whose failCount of 1 already exceeds retryCount and so uses
                    // index 1.
                    int number = task.getFailCount() + 1;
                    task.setFailCount(number);
                    MtUploadService.this.sendRetry(task, number);
                } else {
                    // Code 701 also deletes the stored record for the path before the error is
                    // sent.
                    if (keyCode == 701) {
                        UploadTaskCache.deleteRecord(filePath);
                    }
                    MtUploadService.this.sendError(task, keyCode, message);
                    return;
                }

                // tokenRenewed only goes from false to true along one chain of retries, so a task
                // started by code 4 renews its token at most once.
                MtUploadService.this.upload(task, tokenRenewed || UploadTaskCache.isUnauthorized(keyCode));
            }

            @Override
            public void onError(String filePath, int errorCode) {
            }

            // Token request failures are routed here too, so they reach the client as reply code
            // 11 and the task goes no further.
            @Override
            public void onWarning(String filePath, int code, String message) {
                MtUploadService.this.sendFailure(task, code, message);
            }

            @Override
            public void onSuccess(String filePath, String migId) {
                MtUploadService.this.sendStatus(task, migId);
            }

            @Override
            public void onComplete(String filePath) {
                MtUploadService.this.sendCompleted(task);
            }
        });

        // A task without a token, including one cleared after an unauthorized answer, goes through
        // MtTokenUtil first. Its result arrives on the main thread.
        if (task.getTokenInfo() == null) {
            MtTokenUtil.requestToken(task.getUploadKey(), task.getAccessToken(), task.getFilePath(), task.getFileType(), new MtTokenUtil.TokenCallback() {
                @Override
                public void onResult(int keyCode, String message, TokenInfo tokenInfo) {
                    // -1 is MtTokenUtil's success code; any other code goes to the task's own
                    // onWarning.
                    if (keyCode == -1) {
                        task.setTokenInfo(tokenInfo);
                        MtUploadService.this.dispatchTask(task);
                    } else {
                        task.getCallback().onWarning(task.getFilePath(), keyCode, message);
                    }
                }
            });
        } else {
            MtUploadService.this.dispatchTask(task);
        }
    }

    public void saveUploadRecord(String uploadKey, String filePath) {
        UploadTaskCache.addTask(uploadKey, filePath);
    }

    /**
     * Messages are handled on the looper of the thread that constructs the service, so the fields
     * changed here are updated on that one thread.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            MtLogger.debug("MtUploadService", "msg:" + msg.what);
            switch (msg.what) {
                // The new retryCount applies to later failures of every task, including tasks
                // already running.
                case 3:
                    retryCount = msg.arg1;
                    Logger.debug("get retry count " + retryCount);
                    break;
                case 5:
                    Bundle data = msg.getData();
                    String uploadKey = data.getString("uploadKey");
                    String filePath = data.getString("file");
                    saveUploadRecord(uploadKey, filePath);
                    break;
                // Builds a task from the bundle. A missing failCount reads as 0, and a higher
                // value starts the task nearer the retry limit or on the second type.
                case 4:
                    data = msg.getData();
                    String token = data.getString("accessToken");
                    String ukey = data.getString("uploadKey");
                    String fpath = data.getString("file");
                    String type = data.getString("fileType");
                    int fc = data.getInt("failCount");
                    UploadTask task = new UploadTask(token, fpath, fc);
                    task.setUploadKey(ukey);
                    task.setFileType(type);
                    Logger.debug("MSG_NEW_UPLOAD file " + fpath);
                    MtUploadService.this.upload(task);
                    break;
                // Registers replyTo as the only reply target, replacing any earlier client. The
                // presence of keyCode alone switches MtTokenUtil to the test server for all later
                // requests, and nothing here switches it back.
                case 1:
                    replyMessenger = msg.replyTo;
                    data = msg.getData();
                    if (data.containsKey("keyCode")) {
                        MtTokenUtil.setUseTestServer(true);
                    }
                    if (data.containsKey("clearRecord")) {
                        List<String> tasks = data.getStringArrayList("clearRecord");
                        UploadTaskCache.deleteRecords(tasks);
                    }
                    break;
                case 2:
                    replyMessenger = null;
                    break;
                // Deletes the stored record for the single path in the bundle.
                case 6:
                    Bundle bundle = msg.getData();
                    UploadTaskCache.deleteRecord(bundle.getString("file"));
                    break;
                case 8:
                    useDoubleRetry = true;
                    break;
                case 17:
                    updateGlobalConfig(msg.getData());
                    break;
                // Applies only the logger flag, unlike code 17, which may also replace the global
                // config.
                case 18:
                    Bundle extras = msg.getData();
                    if (extras != null) {
                        configureLogger(extras);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * onBind hands its binder to clients, so every client message arrives at IncomingHandler.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("MtUploadServiceonBind");
        // Extras from the binding Intent may replace the global config and logger state before any
        // message is handled; null extras change nothing.
        updateGlobalConfig(intent.getExtras());
        // Return the interface
        Message startMsg = Message.obtain(null, 1, "sdf");
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("MtUploadServiceonCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("MtUploadServiceonDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("MtUploadServiceonStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }
}
