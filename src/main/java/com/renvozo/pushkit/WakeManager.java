/*
 * After a delay on the handler, walks a copy of a wake list and starts each listed package's
 * component with an explicit intent. It then uploads which packages were tried and which started.
 * An entry is skipped when it has no package or names this app, when its method is switched off in
 * PushConfig, when its interval since the last successful wake has not passed, or when the
 * installed version is below min_version. The last wake time is stored per package only on
 * success, so a failed wake is tried again on the next round.
 */
package com.renvozo.pushkit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.renvozo.pushkit.sdk.MeituPush;
import com.renvozo.pushkit.sdk.info.WakeBean;

import java.util.LinkedList;
import java.util.List;

/**
 * Starts the wake-up components (service or activity) of the apps the push strategy lists, at most
 * once per interval each, and reports which were tried and which started (stats/waking.json).
 */
public class WakeManager {

    private final Handler handler;

    public WakeManager(Handler handler) {
        this.handler = handler;
    }

    public void scheduleWake(long delayMs, final List<WakeBean> wakeList) {
        if (wakeList == null || wakeList.isEmpty()) {
            return;
        }
        // The list is copied, so changes the caller makes after scheduling do not affect the run.
        final List<WakeBean> tasks = new LinkedList<>(wakeList);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                wakeAll(tasks);
            }
        }, delayMs);
    }

    private void wakeAll(List<WakeBean> tasks) {
        Context context = MeituPush.getContext();
        // Without a context nothing is woken and nothing is reported.
        if (context == null) {
            return;
        }
        List<String> tried = new LinkedList<>();
        List<String> succeeded = new LinkedList<>();
        long now = System.currentTimeMillis();
        for (WakeBean bean : tasks) {
            if (bean == null || TextUtils.isEmpty(bean.pkg) || bean.pkg.equals(context.getPackageName())) {
                continue;
            }
            if (PushConfig.getInstance().isNoWake(bean.method)) {
                continue;
            }
            long last = PushConfig.getInstance().getLatestWakeTime(bean.pkg);
            // A stored time of 0 means the package has never been woken. For example, with an
            // interval of 3,600,000 ms and a last wake 1,000,000 ms ago, the entry is skipped.
            if (last > 0 && now - last < bean.interval) {
                continue;
            }
            if (!isVersionSupported(context, bean)) {
                continue;
            }
            // Added before the attempt, so failed wakes are reported as tried.
            tried.add(bean.pkg);
            if (wake(context, bean)) {
                succeeded.add(bean.pkg);
                PushConfig.getInstance().setLatestWakeTime(bean.pkg, now);
            }
        }
        // Uploads only when at least one package was attempted.
        if (!tried.isEmpty()) {
            PushRequests.uploadWakeCount(tried, succeeded);
        }
    }

    private boolean isVersionSupported(Context context, WakeBean bean) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(bean.pkg, 0);
            // Not installed, or any other lookup error, counts as unsupported.
            return info != null && info.versionCode >= bean.min_version;
        } catch (Throwable e) {
            return false;
        }
    }

    private boolean wake(Context context, WakeBean bean) {
        try {
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(bean.action)) {
                intent.setAction(bean.action);
            }
            intent.setPackage(bean.pkg);
            if (!TextUtils.isEmpty(bean.clazz)) {
                intent.setClassName(bean.pkg, bean.clazz);
            }
            // The extra "source" carries this app's package name to the woken component.
            intent.putExtra("source", context.getPackageName());
            // An activity start counts as success when no exception is thrown. A service start
            // counts as success when startService returns a component. Any other method falls
            // through to false.
            if (bean.method == WakeBean.ACTIVITY) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } else if (bean.method == WakeBean.SERVICE) {
                return context.startService(intent) != null;
            }
        } catch (Throwable e) {
            PushKitHelper.getLogger().warn("wake " + bean.pkg + " failed", e);
        }
        return false;
    }
}
