/*
 * Keeps two values in PushConfig: a monitor map from watched package to app id, and an install
 * list of watched packages seen installed. updatePackageMap and onPackageChanged add to the
 * install list, reportUninstalled checks each listed package against the package manager and sends
 * the missing ones through PushRequests.reportUninstall, and removeUninstalled drops packages once
 * they are reported. Every read and write of the two values in this class happens while holding
 * lock.
 */
package com.renvozo.pushkit;

import android.content.Context;
import android.content.pm.PackageManager;

import com.renvozo.pushkit.sdk.MeituPush;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Watches the packages the push strategy names (package name -> app id). A watched package that
 * was installed and is gone is reported as uninstalled (stats/uninstall.json) by its app id.
 */
public class AppMonitor {

    private final Object lock = new Object();

    /**
     * Stores the watched packages and records which of them are installed now.
     */
    public void updatePackageMap(Map<String, String> packageMap) {
        synchronized (lock) {
            // The new map is stored as given, even when null, before the install list is rebuilt
            // from it.
            PushConfig.getInstance().setMonitorMap(packageMap);
            List<String> installed = new LinkedList<>();
            if (packageMap != null) {
                for (String pkg : packageMap.keySet()) {
                    if (isInstalled(pkg)) {
                        installed.add(pkg);
                    }
                }
            }
            // Packages already known to be installed are kept even if they are gone or absent from
            // the new map, so they can still be reported; e.g. known [a], new map {b: id} with b
            // installed gives [b, a].
            List<String> known = PushConfig.getInstance().getInstallList();
            if (known != null) {
                for (String pkg : known) {
                    if (!installed.contains(pkg)) {
                        installed.add(pkg);
                    }
                }
            }
            PushConfig.getInstance().setInstallList(installed);
        }
    }

    public void onPackageChanged(String pkg, boolean added) {
        if (pkg == null) {
            return;
        }
        synchronized (lock) {
            Map<String, String> map = PushConfig.getInstance().getMonitorMap();
            // Packages outside the monitor map are ignored, whether added or removed.
            if (map == null || !map.containsKey(pkg)) {
                return;
            }
            if (added) {
                List<String> installed = PushConfig.getInstance().getInstallList();
                if (installed == null) {
                    installed = new LinkedList<>();
                }
                if (!installed.contains(pkg)) {
                    installed.add(pkg);
                    PushConfig.getInstance().setInstallList(installed);
                }
            }
        }
        // Runs after the lock is released; reportUninstalled takes the lock itself and checks
        // every listed package, not only pkg.
        if (!added) {
            reportUninstalled();
        }
    }

    /**
     * Reports the watched packages that were installed and are no longer. The packages go in the
     * try list, their app ids in the report.
     */
    public void reportUninstalled() {
        List<String> tryList = new LinkedList<>();
        List<String> appIds = new LinkedList<>();
        synchronized (lock) {
            Map<String, String> map = PushConfig.getInstance().getMonitorMap();
            List<String> installed = PushConfig.getInstance().getInstallList();
            // Without a map or an install list there is nothing to compare, so nothing is
            // reported.
            if (map == null || installed == null) {
                return;
            }
            for (String pkg : installed) {
                if (!isInstalled(pkg)) {
                    tryList.add(pkg);
                    String appId = map.get(pkg);
                    // The package name stands in for the app id when the map lacks it, as for a
                    // package kept from an earlier map.
                    appIds.add(appId == null ? pkg : appId);
                }
            }
        }
        if (!appIds.isEmpty()) {
            // The install list is not changed here: until removeUninstalled drops them, the same
            // packages are reported again on each call.
            PushRequests.reportUninstall(MeituPush.getContext(), tryList, appIds);
        }
    }

    /**
     * Forgets reported packages.
     */
    public void removeUninstalled(List<String> packages) {
        if (packages == null || packages.isEmpty()) {
            return;
        }
        synchronized (lock) {
            List<String> installed = PushConfig.getInstance().getInstallList();
            if (installed != null) {
                // removeAll drops every occurrence of each given package, and the trimmed list is
                // then stored back.
                installed.removeAll(packages);
                PushConfig.getInstance().setInstallList(installed);
            }
        }
    }

    private boolean isInstalled(String pkg) {
        Context context = MeituPush.getContext();
        // Without a context every package counts as not installed.
        if (context == null) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for an absent package; any other error
            // is also treated as not installed.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

}
