/*
 * Decides when to upload stored events and runs the upload on one background thread at a time.
 * onEventAdded records a pending event type; when the message queue goes idle, queueIdle checks
 * debug mode and UploadGuard and calls scheduleUpload, which starts an UploadThread on a type 101
 * or 102 event, after the upload interval has passed, or when the stored event count exceeds a
 * threshold. The thread loops: EventDataAssembler builds a payload, RequestPacketBuilder packs it,
 * and postWithRetry sends it, until a step yields no data or the server's reply stops the run. The
 * listener is told the timing and response of every HTTP attempt.
 */
package com.renvozo.library.analytics.upload;

import android.content.Context;
import android.os.MessageQueue;
import android.support.annotation.NonNull;

import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.db.EventDatabase;
import com.renvozo.library.analytics.sdk.http.HttpClient;
import com.renvozo.library.analytics.sdk.http.HttpClientFactory;
import com.renvozo.library.analytics.sdk.log.SdkLog;
import com.renvozo.library.analytics.sdk.observer.ActivityObserver;
import com.renvozo.library.analytics.sdk.policy.UploadGuard;
import com.renvozo.library.analytics.sdk.thread.TaskExecutor;
import com.renvozo.library.analytics.sdk.component.ActivityTracker;

public class EventUploader implements MessageQueue.IdleHandler, ActivityObserver {
    private final UploadListener listener;
    /**
     * Non-null while an upload runs; volatile because the upload thread clears it while the
     * scheduling thread reads it.
     */
    private volatile Thread uploadThread;
    /**
     * Time the last upload thread finished; it starts at 0, so the first interval check always
     * passes.
     */
    private volatile long lastUploadTime;
    /**
     * Event type waiting for the next idle callback; -1 means none.
     */
    private int pendingEventType = -1;

    public EventUploader(UploadListener listener) {
        this.listener = listener;
        // Registers for idle callbacks at construction, so queueIdle runs without further setup.
        TaskExecutor.addIdleHandler(this);
    }

    private int postData(AnalyticsSdk sdk, byte[] body) {
        // Allows up to 5 send attempts per packet.
        return postWithRetry(sdk, body, null, 5);
    }

    /**
     * Returns 1 when the server accepts, 0 to stop the run, and -1 when retries are used up or "P"
     * comes twice in a row; e.g. "P" then "P" gives -1, "F" then "H" gives 0, "H" then "T" gives
     * 1. When retry reaches 0 it returns -1 without sending.
     */
    private int postWithRetry(AnalyticsSdk sdk, byte[] body, final String lastResponse, int retry) {
        if (retry <= 0) {
            SdkLog.error("EventUploader", "Post: The number of retries has reached the maximum. clear data.");
            return -1;
        }
        long start = System.currentTimeMillis();
        int rc = 0;
        SdkLog.debug("EventUploader", "Post: request data len:" + body.length);
        final String uploadUrl = sdk.getUploadUrl();
        HttpClient.HttpResponse response = HttpClientFactory.create(uploadUrl).post(uploadUrl, body);
        // Called for every attempt, retries included, before the response body is checked.
        notifyListener(start, response);
        final byte[] responeData = response.getBody();
        // A missing body, like an unrecognized reply text, leaves rc at 0 and so stops the run.
        if (responeData == null) {
            SdkLog.error("EventUploader", "Post: http response data is null. http-code:" + response.getCode());
        } else {
            final String result = new String(responeData);
            SdkLog.info("EventUploader", "Post: http response code:%s result:%s", response.getCode(), result);
            //  T: 接收成功
            //  P: 重试一次，若仍为P则返回-1，由调用者清除已发送的数据
            //  F/H: 重试一次，若上次也是F或H则返回0，停止本次上传
            if ("T".equals(result)) {
                rc = 1;
            } else if ("P".equals(result)) {
                // 如果上次也是P，返回-1，调用者会清除已发送的数据
                if (!"P".equals(lastResponse)) {
                    rc = postWithRetry(sdk, body, "P", --retry);
                } else {
                    rc = -1;
                }
            } else if ("F".equals(result) || "H".equals(result)) {
                // 上次状态码为F或H，则跳出重试
                if (!"F".equals(lastResponse)) {
                    if (!"H".equals(lastResponse)) {
                        rc = postWithRetry(sdk, body, result, --retry);
                    } else {
                        rc = 0;
                    }
                } else {
                    rc = 0;
                }
            }
        }
        return rc;
    }

    private void startUploadThread() {
        long startTime = System.currentTimeMillis();
        uploadThread = new UploadThread(startTime);
        uploadThread.start();
    }

    private void scheduleUpload(int eventType) {
        // Only one upload thread runs at a time; other triggers are dropped while it runs.
        if (uploadThread != null) {
            return;
        }
        // These two event types start an upload at once, skipping the interval and size checks.
        if (eventType == 101 || eventType == 102) {
            SdkLog.debug("EventUploader", "Start upload with type:" + eventType);
            startUploadThread();
            return;
        }
        AnalyticsSdk sdk = AnalyticsSdk.getInstance();
        ActivityTracker tracker = sdk.getActivityTracker();
        // 60000 ms (one minute) is passed to the tracker as the default interval.
        final int uploadInterval = tracker.getUploadInterval(60000);
        long current = System.currentTimeMillis();
        if (current - lastUploadTime > uploadInterval) {
            SdkLog.debug("EventUploader", "Start upload with time:[%s, %s]", current - lastUploadTime, uploadInterval);
            startUploadThread();
            return;
        }

        Context ctx = sdk.getAppContext();
        final int uploadSize = tracker.getUploadCount(20);
        // Counts only real events, leaving out session marker rows; e.g. with the default
        // threshold of 20, a 21st event starts an upload.
        long size = EventDatabase.count(
                ctx,
                "event_type NOT IN(?,?)",
                new String[]{String.valueOf(-101), String.valueOf(-102)}
        );
        if (size > uploadSize) {
            SdkLog.debug("EventUploader", "Start upload with size:[%s, %s]", size, uploadSize);
            startUploadThread();
        }
    }

    /**
     * One packet builder and one assembler serve the whole run; the assembler's deadline is this
     * thread's start time.
     */
    private void uploadEvents(long startTime) {
        AnalyticsSdk sdk = AnalyticsSdk.getInstance();
        RequestPacketBuilder requestPacketBuilder = new RequestPacketBuilder(sdk);
        DataAssembler dataAssembler = new EventDataAssembler(startTime, sdk);
        while (true) {
            // 构建明文数据包
            byte[] data = dataAssembler.buildOnceData();
            // Null means no rows remain, the build limit was reached, or building failed.
            if (data == null || data.length <= 0) {
                return;
            }
            SdkLog.info("EventUploader", "Teemo want upload data len:" + data.length);

            // 构建密文数据包
            byte[] requestData = requestPacketBuilder.buildRequestPacket(data);
            if (requestData == null) {
                return;
            } else if (requestData.length == 0) {
                return;
            }

            // 上传密文数据包
            int result = postData(sdk, requestData);
            // On 0 nothing is deleted; the next run's new assembler starts with maxEventId at 0,
            // so these rows are sent again later.
            if (result == 0) {
                return;
            } else if (result == -1) {
                dataAssembler.removeSentEvents();
            }
        }
    }

    private void notifyListener(long start, @NonNull HttpClient.HttpResponse response) {
        if (listener != null) {
            // Elapsed milliseconds since the attempt started.
            long end = System.currentTimeMillis() - start;
            listener.onUploadFinished(end, response);
        }
    }

    @Override
    public void onEventAdded(int eventType) {
        // A pending 101 or 102 is not overwritten by later types, so the immediate-upload trigger
        // lasts until the next idle callback.
        if (pendingEventType == 101) {
            return;
        } else if (pendingEventType == 102) {
            return;
        } else {
            pendingEventType = eventType;
        }
    }

    @Override
    public boolean queueIdle() {
        if (pendingEventType != -1) {
            AnalyticsSdk sdk = AnalyticsSdk.getInstance();
            if (!sdk.isDebug()) {
                if (UploadGuard.canUpload(sdk, "EventUploader")) {
                    scheduleUpload(pendingEventType);
                }
            }
        }
        // Cleared even when debug mode or the guard blocked the upload, so another event must be
        // added before the next check.
        pendingEventType = -1;
        // Returning true keeps this handler registered for later idle periods.
        return true;
    }

    private class UploadThread extends Thread {
        private long startTime;

        UploadThread(long startTime) {
            // Also set here so the field is non-null from construction.
            uploadThread = this;
            this.startTime = startTime;
            setName("Teemo-EventUploader");
        }

        @Override
        public void run() {
            try {
                uploadEvents(startTime);
            } finally {
                // In finally so a failed run still records its end time and frees the slot for the
                // next upload.
                lastUploadTime = System.currentTimeMillis();
                uploadThread = null;
            }
        }
    }
}
