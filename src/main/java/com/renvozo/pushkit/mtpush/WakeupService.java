/*
 * Forms a repeating wakeup loop: each start of the service, while push is enabled, schedules an
 * alarm broadcast to WakeupReceiver, which starts the service again. Each start also asks the push
 * manager to check the connection, but only while the device is interactive; when push is disabled
 * the service stops and is not restarted by the system.
 */
package com.renvozo.pushkit.mtpush;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renvozo.pushkit.PushKitHelper;
import com.renvozo.pushkit.mtpush.sdk.MTPushManager;

public class WakeupService extends Service {

    /**
     * Built once per process and reused, so each scheduleWakeup call reschedules the same
     * broadcast.
     */
    private static PendingIntent wakeupIntent;

    public WakeupService() {

    }

    /**
     * Start failures are logged rather than thrown to the caller.
     */
    public static void startWakeupService(Context context) {
        Intent intent = new Intent(context, WakeupService.class);
        try {
            context.startService(intent);
        } catch (Throwable e) {
            PushKitHelper.getLogger().info("start WakeupService crash.", e);
        }
    }

    public static void scheduleWakeup(Context context, long workSchedule) {
        if (wakeupIntent == null) {
            // Explicit broadcast: the class name and package target WakeupReceiver in this app,
            // and the action string carries the package name.
            Intent intent = new Intent(context.getPackageName() + ".mkeepalive.action.WAKE_UP");
            intent.setClassName(context, WakeupReceiver.class.getName());
            intent.setPackage(context.getPackageName());
            // Request code 0 with FLAG_UPDATE_CURRENT returns the matching pending intent with its
            // extras updated instead of a new one.
            wakeupIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        PushKitHelper.scheduleAlarm(context,wakeupIntent, workSchedule);
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initializes the manager and logger before onStartCommand uses them.
        MTPushManager.getInstance().initContext(getApplicationContext());
        PushKitHelper.initLogger(getApplicationContext());
        Log.d("MLog", "W...Service onCreate()");
    }

    @Override
    public void onDestroy() {
        PushKitHelper.getLogger().info("onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final boolean isTurnOn = PushKitHelper.isTurnEnabled(this, 5);
        PushKitHelper.getLogger().info("mtpush.service startId=" + startId
                + " isTurnOn=" + isTurnOn);

        if (isTurnOn) {
            // Reschedules the next wakeup, passing 120000, before the screen check, so the loop
            // continues even while the device is not interactive.
            scheduleWakeup(getApplicationContext(), 120000);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            boolean isIntractive;
            // isInteractive exists from API 20; older releases use isScreenOn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                isIntractive = pm.isInteractive();
            } else {
                isIntractive = pm.isScreenOn();
            }
            if (!isIntractive) {
                PushKitHelper.getLogger().warn("powerMgr.isInteractive=false, stop try connect");
            } else {
                MTPushManager.getInstance().initContext(getApplicationContext());
                MTPushManager.getInstance().notifyCheckConnect(false);
            }
        } else {
            // With push disabled no alarm is scheduled, so the loop ends here.
            stopSelf();
        }

        // START_STICKY asks the system to recreate the service after it is killed, only while push
        // is on.
        return isTurnOn ? START_STICKY : START_NOT_STICKY;
    }
}
