/*
 * Sends upload requests to MtUploadService through a bound Messenger and routes the service's
 * replies back to each task's MtUploadCallback. upload checks a task, then either parks it in
 * pendingUploads and binds the service once, or hands it to queueUpload, which rejects a second
 * task for a file already in flight. When the connection comes up, serviceConnection registers
 * replyMessenger, sends any config or clear requests and flushes the parked tasks.
 * ServiceMessageHandler runs on the main looper, finds the task by upload key and file path, and
 * calls its callback; success, failure and warning end the task, and a disconnect fails every task
 * still in flight.
 */
package com.renvozo.mtuploader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtuploader.model.UploadTask;
import com.renvozo.mtuploader.util.MtLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MtUploadClient {

    /**
     * Non-null only after a connection; every send helper checks it and does nothing while it is
     * null.
     */
    private static Messenger messenger;
    /**
     * True from the bindService call until a connect or disconnect callback, so a burst of uploads
     * binds only once.
     */
    private static boolean startingServer;
    /**
     * Tasks accepted before the service connects; run through queueUpload on connect, or failed if
     * registration fails.
     */
    private static List<UploadTask> pendingUploads = new ArrayList<>();
    /**
     * Tasks sent to the service that still await a final reply; replies are matched only against
     * this list.
     */
    private static List<UploadTask> uploadingTasks = new ArrayList<>();
    /**
     * Sent in the registration Bundle under clearRecord, then emptied once that send returns.
     */
    private static ArrayList<String> pendingClearRecords;
    /**
     * When true, a code 8 message follows registration on every connect.
     */
    private static boolean clearOnConnect;
    /**
     * Read only when the bind Intent is built, where it goes in as the apply_global_params extra.
     */
    private static UploadConfig globalParams = new UploadConfig.Builder().build();
    /**
     * sendConfigMessage runs on connect only while this is above zero.
     */
    private static int retryCount = 0;
    /**
     * Fills in tasks that have no upload key and is sent in the registration Bundle under message;
     * while it is empty, such tasks fail with -1.
     */
    private static String defaultUploadKey;
    /**
     * Adds keyCode=1 to the registration Bundle when set before the connection.
     */
    private static boolean keyCodeEnabled;

    /**
     * 启用错误状态码上报功能
     */
    public static void enableKeyCode() {
        keyCodeEnabled = true;
    }

    /**
     * 上传图片或视频文件
     *
     * @param uploadTask 封装有关图片或视频文件上传任务所需的各种参数
     */
    public static void upload(@NonNull UploadTask uploadTask) {
        // Without a callback there is nowhere to report, so the task is only logged and dropped.
        if (uploadTask.getCallback() == null) {
            MtLogger.debug("MtUpload", "MtUploadCallback is null");
            return;
        }

        if (TextUtils.isEmpty(uploadTask.getFilePath())) {
            uploadTask.getCallback().onFailure(null, -1, "file path is null");
            return;
        }

        // A task with no key takes the global default; the task object itself is changed.
        if (TextUtils.isEmpty(uploadTask.getUploadKey())) {
            MtLogger.debug("MtUpload", "Use the global default upload key");
            if (TextUtils.isEmpty(defaultUploadKey)) {
                uploadTask.getCallback().onFailure(null, -1, "default uploadKey is null");
                return;
            }
            uploadTask.setUploadKey(defaultUploadKey);
        }

        // Tasks that arrive while a bind is under way are only parked; onServiceConnected later
        // sends each through queueUpload.
        if (messenger == null) {
            MtLogger.debug("MtUpload", "mMessenger is null "
                    +"mStartingServer:"+startingServer);
            pendingUploads.add(uploadTask);
            if (!startingServer) {
                startingServer = true;
                Intent intent = new Intent(BaseApplication.getInstance(), MtUploadService.class);
                intent.putExtra("apply_global_params", globalParams);
                intent.putExtra("logger_enable", MtLogger.isEnabled());
                BaseApplication.getInstance().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } else {
            MtLogger.debug("MtUpload", "do upload");
            queueUpload(uploadTask);
        }
    }

    /**
     * 通知服务端清除与上传文件相关的缓存记录
     *
     * @param uploadKey 上传key
     * @param filePath  文件路径
     */
    public static void removeRecord(String uploadKey, String filePath) {
        // Remove requests made while unbound are dropped, not queued.
        if (messenger != null && !TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(uploadKey)) {
            sendRemoveMessage(uploadKey, filePath);
        }
    }

    /**
     * Matches on both key and path, so a reply carrying the right file under another key finds
     * nothing and is ignored.
     */
    private static UploadTask findUploadingTask(String uploadKey, String file) {
        for (int i = 0; i < uploadingTasks.size(); i++) {
            UploadTask uploadTask = uploadingTasks.get(i);
            if (uploadTask.getUploadKey().equals(uploadKey)
                    && uploadTask.getFilePath().equals(file)) {
                return uploadTask;
            }
        }
        return null;
    }

    /**
     * Duplicates are decided by file path alone: with (k1, /a.jpg) in flight, a new (k2, /a.jpg)
     * logs a key-mismatch warning and still fails with -101, and the earlier task keeps running.
     */
    private static void queueUpload(UploadTask uploadTask) {
        boolean contains = false;
        String file = uploadTask.getFilePath();
        Iterator<UploadTask> iterator = uploadingTasks.iterator();
        while (iterator.hasNext()) {
            UploadTask next = iterator.next();
            if (file.equals(next.getFilePath())) {
                contains = true;
                if (!next.getUploadKey().equals(uploadTask.getUploadKey())) {
                    MtLogger.warn("MtUpload", "unsame key do upload the same file");
                }
                break;
            }
        }
        if (contains) {
            uploadTask.getCallback().onFailure(uploadTask.getFilePath(), -101, "file " + uploadTask.getFilePath() + " is already uploading");
        } else {
            uploadingTasks.add(uploadTask);
            sendUploadMessage(uploadTask);
        }
    }

    /**
     * Does nothing while unbound. On RemoteException the task leaves uploadingTasks and fails.
     */
    private static void sendUploadMessage(UploadTask uploadTask) {
        if (messenger != null) {
            try {
                MtLogger.debug("MtUpload", "send doUpload Message " + uploadTask.getFilePath());
                Message msg = Message.obtain(null, 4);
                // Only these Bundle fields reach the service; the callback stays in uploadingTasks
                // and is found again by uploadKey and file when replies arrive.
                Bundle bundle = new Bundle();
                bundle.putString("uploadKey", uploadTask.getUploadKey());
                bundle.putString("accessToken", uploadTask.getAccessToken());
                bundle.putString("file", uploadTask.getFilePath());
                bundle.putString("fileType", uploadTask.getFileType());
                bundle.putInt("failCount", uploadTask.getFailCount());
                msg.setData(bundle);
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
                uploadingTasks.remove(uploadTask);
                uploadTask.getCallback().onFailure(uploadTask.getFilePath(), -1, "send upload message failed");
            }
        }
    }

    private static void sendRemoveMessage(String uploadKey, String file) {
        if (messenger != null) {
            try {
                Message msg = Message.obtain(null, 5);
                Bundle bundle = new Bundle();
                bundle.putString("uploadKey", uploadKey);
                bundle.putString("file", file);
                msg.setData(bundle);
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private static void sendClearMessage() {
        if (messenger != null) {
            try {
                Message msg = Message.obtain(null, 8);
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private static void sendConfigMessage() {
        if (messenger != null) {
            try {
                // retryCount goes in both arg1 and arg2.
                Message msg = Message.obtain(null, 3, retryCount, retryCount);
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Set before any send so that the helpers called below, queueUpload included, see a
            // bound service.
            messenger = new Messenger(service);
            try {
                // register this client with the service
                Message msg = Message.obtain(null, 1);
                msg.replyTo = replyMessenger;
                Bundle bundle = new Bundle();
                bundle.putString("message",defaultUploadKey);
                if(keyCodeEnabled){
                    bundle.putInt("keyCode",1);
                }
                if (pendingClearRecords != null && !pendingClearRecords.isEmpty()) {
                    bundle.putStringArrayList("clearRecord", pendingClearRecords);
                }
                msg.setData(bundle);
                messenger.send(msg);
                // Cleared only after the registration send returns, so a failed registration
                // leaves these paths for the next connect.
                if (pendingClearRecords != null && !pendingClearRecords.isEmpty()) {
                    pendingClearRecords.clear();
                }
                if (retryCount > 0) {
                    sendConfigMessage();
                }
                if (clearOnConnect) {
                    sendClearMessage();
                }
                // Each parked task passes the same duplicate check as a live upload, so of two
                // parked tasks for one path only the first is sent.
                if (!pendingUploads.isEmpty()) {
                    MtLogger.debug("MtUpload", "mCacheUpload size:" + pendingUploads.size());
                    for (int i = 0; i < pendingUploads.size(); i++) {
                        queueUpload(pendingUploads.get(i));
                    }
                    pendingUploads.clear();
                }
            } catch (RemoteException e) {
                // Only the registration send can reach this catch, because the other send helpers
                // catch their own errors; the parked list is copied and emptied before each task
                // is failed with -1.
                e.printStackTrace();
                List<UploadTask> failedTasks = new ArrayList<>(pendingUploads);
                pendingUploads.clear();
                for (UploadTask task : failedTasks) {
                    task.getCallback().onFailure(task.getFilePath(), -1, "register upload client failed");
                }
            }
            // Reset whether or not registration succeeded.
            startingServer = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing messenger and the binding flag makes the next upload bind again; tasks
            // already sent can no longer get replies, so each fails with -1.
            messenger = null;
            startingServer = false;
            MtLogger.debug("MtUpload", "onServiceDisconnected");
            List<UploadTask> lostTasks = new ArrayList<>(uploadingTasks);
            uploadingTasks.clear();
            for (UploadTask task : lostTasks) {
                task.getCallback().onFailure(task.getFilePath(), -1, "upload service disconnected");
            }
        }
    };

	/**
	 * Dispatches service replies by their what code; each case reads file and uploadKey from the
	 * Bundle and ignores replies that match no task.
	 */
	static class ServiceMessageHandler extends Handler {
		public ServiceMessageHandler() {
		}

		public ServiceMessageHandler(Looper mainLooper) {
			super(mainLooper);
		}
		@Override
		public void handleMessage(Message msg) {
			MtLogger.debug("MtUpload","msg:"+msg.what);
			switch (msg.what) {
				// Success and failure are final: the task leaves uploadingTasks after its
				// callback, which frees its path for a new upload.
				case 14: { // upload success
				Bundle bundle = msg.getData();
				String file = bundle.getString("file");
				String message = bundle.getString("message");
				String uploadKey = bundle.getString("uploadKey");
				UploadTask uploadTask = findUploadingTask(uploadKey, file);
				if (uploadTask != null) {
					uploadTask.getCallback().onSuccess(file, message);
					uploadingTasks.remove(uploadTask);
				}
			}
			break;
			case 15: { // upload failure
				Bundle bundle = msg.getData();
				String file = bundle.getString("file");
				int errCode = bundle.getInt("keyCode");
				String message = bundle.getString("message");
				String uploadKey = bundle.getString("uploadKey");
				UploadTask uploadTask = findUploadingTask(uploadKey, file);
				if (uploadTask != null) {
					uploadTask.getCallback().onFailure(file, errCode, message);
					uploadingTasks.remove(uploadTask);
				}
			}
			break;
			// Progress is passed on as sent and never ends the task.
			case 13: { // upload progress
				Bundle bundle = msg.getData();
				String file = bundle.getString("file");
				int progress = bundle.getInt("progress");
				String uploadKey = bundle.getString("uploadKey");
				UploadTask uploadTask = findUploadingTask(uploadKey, file);
				if (uploadTask != null) {
					uploadTask.getCallback().onProgress(file, progress);
				}
			}
			break;
			// An error report does not end the task, so a later success, failure or warning still
			// finds it.
			case 16: { // upload error
				Bundle bundle = msg.getData();
				String file = bundle.getString("file");
				int errCode = bundle.getInt("keyCode");
				String uploadKey = bundle.getString("uploadKey");
				UploadTask uploadTask = findUploadingTask(uploadKey, file);
				if (uploadTask != null) {
					uploadTask.getCallback().onError(file, errCode);
				}
			}
			break;
			case 12: { // upload about to start
				Bundle bundle = msg.getData();
				String uploadKey = bundle.getString("uploadKey");
				String file = bundle.getString("file");
				UploadTask uploadTask = findUploadingTask(uploadKey, file);
				if (uploadTask != null) {
					uploadTask.getCallback().onComplete(file);
				}
			}
			break;
			// A warning ends the task just as a failure does; message stays null when the service
			// sends none.
			case 11: // upload warning
				Bundle bundle = msg.getData();
				String uploadKey = bundle.getString("uploadKey");
				String file = bundle.getString("file");
				int errCode = bundle.getInt("keyCode");
				String message = null;
				if (bundle.containsKey("message")) {
					message = bundle.getString("message");
				}
				UploadTask uploadTask = findUploadingTask(uploadKey, file);
				if (uploadTask != null) {
					uploadTask.getCallback().onWarning(file, errCode, message);
					uploadingTasks.remove(uploadTask);
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

    /**
     * Given as replyTo at registration so the service can send replies here; it is tied to the
     * main looper, so every callback runs on the main thread.
     */
    static final Messenger replyMessenger = new Messenger(new ServiceMessageHandler(Looper.getMainLooper()));
}
