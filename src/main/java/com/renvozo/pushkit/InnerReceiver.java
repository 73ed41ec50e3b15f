/*
 * Routes three kinds of broadcast to the push kit after making sure PushKitManager is initialised:
 * connectivity changes, package additions and removals, and actions starting with the token
 * timeout prefix. Anything thrown while handling is logged and not rethrown.
 */
package com.renvozo.pushkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

/**
 * Connectivity changes, package installs/removals and the token timeout alarm
 * ("action.token.timeout.&lt;PUSH_KIT_APP_ID&gt;") of the push kit.
 */
public class InnerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        // Initialised from the application context first, so the getInstance calls below work even
        // when this receiver runs before anything else has set the manager up.
        if (PushKitManager.getAppContext() == null) {
            PushKitManager.init(context.getApplicationContext());
        }
        String action = intent.getAction();
        try {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (PushKitHelper.isNetworkConnected(context)) {
                    PushKitHelper.getLogger().info("network connected, check token and strategy");
                    PushKitManager manager = PushKitManager.getInstance();
                    // A token upload is signalled only when requestStrategy returns false.
                    if (!manager.requestStrategy()) {
                        manager.notifyNeedUploadToken();
                    }
                }
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                Uri data = intent.getData();
                // For package broadcasts the data URI is "package:<name>", so the scheme-specific
                // part is the package name; missing data gives null, which onPackageChanged
                // ignores.
                String pkg = data == null ? null : data.getSchemeSpecificPart();
                PushKitManager.getInstance().getAppMonitor()
                        .onPackageChanged(pkg, Intent.ACTION_PACKAGE_ADDED.equals(action));
            } else if (action.startsWith("action.token.timeout.")) {
                PushKitHelper.getLogger().info("token timeout alarm");
                PushKitManager.getInstance().checkTokenTimeout();
            }
        } catch (Throwable e) {
            // Catching Throwable keeps a failure in any branch from escaping onReceive.
            PushKitHelper.getLogger().error("InnerReceiver", e);
        }
    }
}
