package com.renvozo.pushkit;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;

/**
 * Background push tasks on the work thread: alias bind/unbind, pending reports (wake counts,
 * uninstalls, cached light pushes) and wake-source counting.
 */
public class PushTaskManager {

    /* delay of the first pending-report upload after init */
    private static final long UPLOAD_DELAY_MS = 10 * 1000L;

    private final Handler handler;
    private final PushStatusListener statusListener;

    public PushTaskManager(Handler handler, PushStatusListener statusListener) {
        this.handler = handler;
        this.statusListener = statusListener;
    }

    public void scheduleTasks() {
        handler.removeMessages(PushKitManager.WORK_HANDLE_UPLOAD_PUSH_TASKS);
        handler.sendEmptyMessageDelayed(PushKitManager.WORK_HANDLE_UPLOAD_PUSH_TASKS, UPLOAD_DELAY_MS);
    }

    /**
     * A status from the push server or a wake source: status 1 or 2 turns that kind of wake-up
     * off (see PushConfig.markNoWake).
     */
    public void onTrigger(int trigger) {
        PushKitHelper.getLogger().info("push task trigger=" + trigger);
    }

    public void handleBindAliases() {
        PushRequests.bindAliases();
    }

    public void handleUnbindAliases() {
        PushRequests.unbindAliases();
    }

    public void uploadPendingTasks() {
        PushRequests.unbindAliases();
        PushRequests.bindAliases();
        PushRequests.uploadWakeCount(new LinkedList<String>(), new LinkedList<String>());
        PushKitManager.getInstance().getAppMonitor().reportUninstalled();
        PushKitManager.getInstance().getDeviceManager().deliverCachedLightPushes();
    }

    /**
     * Another app woke this one; counted and reported with stats/waked.json.
     */
    public void recordWakeSource(String source) {
        Message msg = Message.obtain();
        msg.what = PushKitManager.WORK_HANDLE_UPLOAD_BEEN_WAKE;
        msg.obj = source;
        handler.sendMessage(msg);
    }

    PushStatusListener getStatusListener() {
        return statusListener;
    }
}
