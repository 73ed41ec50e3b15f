/*
 * Static device and vendor helpers. They read system properties by reflecting on
 * android.os.SystemProperties, resolve activity and service components through PackageManager
 * queries, test in four ways whether a package is running, check notification permission, and
 * write hidden vendor fields on a Notification. Most helpers catch their failures and return a
 * fallback: 0, null or false, or true in the notification check. The reflected Field objects are
 * cached in static fields after their first lookup, and each call reuses them.
 */
package com.renvozo.pushkit;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import okio.BufferedSource;
import okio.Okio;

public class PushDeviceUtils {
    /**
     * Lowercase forms meant for comparison with lowercased manufacturer strings.
     */
    public final static String manufacturerHuawei = "Huawei".toLowerCase();
    public final static String manufacturerHonor = "Honor".toLowerCase();

    /**
     * Filled on first use by setFlymeNotificationIcon and reused for later notifications.
     */
    private static Field flymeNotificationField;
    private static Field notificationBitmapIconField;
    private static Field internalAppField;

    /**
     * The one-argument get returns "" when the property is unset, and parseInt then throws, so 0
     * is returned. The same holds when the class is not found or the value is not a number.
     */
    public static int getEmuiApiLevel(Context context) {
        int apiLevel = 0;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method method = systemProperties.getDeclaredMethod("get", String.class);
            String value = (String) method.invoke(systemProperties, "ro.build.hw_emui_api_level");
            apiLevel = Integer.parseInt(value);
        } catch (Exception ignore) {
        }
        return apiLevel;
    }

    /**
     * getIdentifier returns 0 when no resource matches.
     */
    public static int getResourceId(Context context, String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    /**
     * Only a BitmapDrawable icon yields a bitmap, so other drawable types return null. An unknown
     * package throws inside the try and also returns null.
     */
    public static Bitmap getAppIcon(final Context context, String pkgName) {
        try {
            Drawable drawable = context.getPackageManager().getApplicationIcon(pkgName);
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        } catch (Throwable ignore) {
        }

        return null;
    }

    public static Pair<String, String> resolveActivityComponent(Context context, Intent intent) {
        // With MATCH_ALL the first result is taken, in the order PackageManager returns them. The
        // result is null when nothing resolves.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);
        if (resInfo == null || resInfo.size() == 0) {
            return null;
        }
        ResolveInfo info = resInfo.get(0);
        return new Pair<>(info.activityInfo.packageName, info.activityInfo.name);
    }

    /**
     * The two-argument get returns defaultValue for an unset key. null comes back only when the
     * reflection itself fails.
     */
    static String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", new Class<?>[]{String.class, String.class});
            return (String) getMethod.invoke(clazz, key, defaultValue);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            PushKitHelper.getLogger().info("getSysProperty", e);
        }
        return null;
    }

    public static void setFlymeNotificationIcon(Notification notification, Bitmap bitmap) {
        try {
            /**
             * android.app.Notification
             * |_mFlymeNotification(android.app.NotificationExt)
             *   |_internalApp
             *   |_notificationBitmapIcon
             */
            if (flymeNotificationField == null) {
                flymeNotificationField = Notification.class.getDeclaredField("mFlymeNotification");
            }
            // Both ext fields are looked up together, and internalAppField alone decides whether
            // that lookup still needs to run.
            if (internalAppField == null) {
                Class<?> extClz = Class.forName("android.app.NotificationExt");
                internalAppField = extClz.getDeclaredField("internalApp");
                internalAppField.setAccessible(true);
                notificationBitmapIconField = extClz.getDeclaredField("notificationBitmapIcon");
                notificationBitmapIconField.setAccessible(true);
            }
            Object mFlymeNotification = flymeNotificationField.get(notification);
            // Sets the ext object's internalApp field to 1. The bitmap field is written only when
            // a bitmap is given, and otherwise keeps its value.
            internalAppField.set(mFlymeNotification, 1);
            if (bitmap != null) {
                notificationBitmapIconField.set(mFlymeNotification, bitmap);
            }
        } catch (Exception e) {
            PushKitHelper.getLogger().info("flymeNotification", e);
        }
    }

    /**
     * The Flyme build string (ro.build.display.id), or "" on other systems.
     */
    public static String getFlymeVersion(Context context) {
        // Reads the same property as isFlyme, so the build string is read twice.
        return isFlyme() ? getSystemProperty("ro.build.display.id", "") : "";
    }

    public static boolean isFlyme() {
        String build = getSystemProperty("ro.build.display.id", "");

        if (TextUtils.isEmpty(build)) {
            return false;
        }

        // Matches case-insensitively anywhere in the display id.
        return build.toLowerCase().contains("flyme");
    }

    public static boolean isProcessRunning(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        final String cmd;
        boolean isAtLeast24 = false;
        // On API 24 and above, pidof is used, and any non-empty output counts as running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cmd = "pidof " + packageName;
            isAtLeast24 = true;
        } else {
            // ps matches at most the last 15 characters of a process name
            cmd = "ps " + packageName.substring(Math.max(0, packageName.length() - 15), packageName.length());
        }
        boolean isRunning = false;
        BufferedSource bufferedSource = null;
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            bufferedSource = Okio.buffer(Okio.source(process.getInputStream()));
            // readUtf8 reads to end of stream, so this waits until the command closes its output.
            String result = bufferedSource.readUtf8();
            if (!TextUtils.isEmpty(result)) {
                if (!isAtLeast24) {
                    // The full package name must appear in the ps output, because the command only
                    // passes the trimmed tail. For example, "org.sample.pushservice" (22
                    // characters) is queried as "ple.pushservice" but matched in full, so the
                    // header line alone never counts.
                    isRunning = result.contains(packageName);
                } else { // android 7.0: pidof packageName
                    isRunning = true;
                }
            }
        } catch (Exception e) {
            PushKitHelper.getLogger().info("process running", e);
        } finally {
            // Only the output source is closed here.
            try {
                if (bufferedSource != null) {
                    bufferedSource.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isRunning;
    }

    /**
     * Returns the package's versionCode, or 0 when it is not installed or the lookup throws.
     */
    public static int getHuaweiIdVersionCode(Context context) {
        PackageManager m = context.getPackageManager();
        int result = 0;
        try {
            PackageInfo p = m.getPackageInfo("com.huawei.hwid", 0);
            if (p != null) {
                result = p.versionCode;
            }
        } catch (Throwable ignore) {
        }
        return result;
    }

    public static Pair<String, String> resolveServiceComponent(Context context, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentServices(intent, PackageManager.MATCH_ALL);
        if (resInfo == null || resInfo.size() == 0) {
            return null;
        }
        ResolveInfo info = resInfo.get(0);
        return new Pair<>(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    public static Pair<String, String> resolveViewComponent(Context context, String packageName, String scheme) {
        Uri uri = Uri.parse(scheme);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage(packageName);
        intent.setData(uri);
        return resolveActivityComponent(context, intent);
    }

    public static boolean isPushAppRunning(Context context, String packgeName) {
        // Tries running services, app processes, task base activities and finally a shell command,
        // stopping at the first hit. The first, second and fourth checks match substrings; the
        // task check compares package names exactly.
        boolean isRunning = isServiceRunning(context, packgeName);
        if (!isRunning) {
            isRunning = isAppProcessRunning(context, packgeName);
        }
        if (!isRunning) {
            isRunning = isTaskRunning(context, packgeName);
        }
        if (!isRunning) {
            isRunning = isProcessRunning(packgeName);
        }
        return isRunning;
    }

    public static int getXiaomiServiceVersionCode(Context context) {
        PackageManager m = context.getPackageManager();
        int result = 0;
        try {
            PackageInfo p = m.getPackageInfo("com.xiaomi.xmsf", 0);
            if (p != null) {
                result = p.versionCode;
            }
        } catch (Throwable ignore) {
        }
        return result;
    }

    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Reads up to 200 services and tests whether each process name contains the given string.
        // For example, "a.b" matches both "a.b:push" and "a.bc".
        List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(200);
        if (!(serviceList.size() > 0)) {
            return false;
        }

        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).process != null && serviceList.get(i).process.contains(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isNotificationEnabled(Context context) {
        // On API 24 and above, areNotificationsEnabled decides the result; an error counts as
        // enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                return manager.areNotificationsEnabled();
            } catch (Throwable ignore) {
            }
            return true;
        }

        // On API 19 to 23, this calls the hidden checkOpNoThrow with the OP_POST_NOTIFICATION
        // constant read from a static field, which ignores the getInt argument. Only MODE_ALLOWED
        // counts as enabled. Reflection failures, and API levels below 19, fall through to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            try {
                Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                int value = opPostNotificationValue.getInt(Integer.class);
                return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, new Object[]{Integer.valueOf(value), Integer.valueOf(uid), pkg})) == AppOpsManager.MODE_ALLOWED;
            } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException ignore) {
            }
        }
        return true;
    }

    public static boolean isTaskRunning(Context mContext, String packgeName) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks up to 100 tasks and compares each base activity's package to the name exactly.
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(100);
        if (!(taskList.size() > 0)) {
            return false;
        }

        for (ActivityManager.RunningTaskInfo task : taskList) {
            ComponentName componentName = task.baseActivity;
            if (componentName.getPackageName().equals(packgeName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAppProcessRunning(Context mContext, String packgeName) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches when a process name contains the given string, so processes with a ":suffix"
        // also match.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName != null && appProcess.processName.contains(packgeName)) {
                return true;
            }
        }
        return false;
    }

    public static Pair<String, String> resolveLightPushComponent(Context context, String packageName) {
        // Resolves an activity for this action string in the default category, limited to the
        // given package.
        Intent intent = new Intent("action.send.light.push");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(packageName);
        return resolveActivityComponent(context, intent);
    }

    public static boolean isColorOsPushSupported(Context context) {
        try {
            // Returns false when the class is absent. Otherwise the static isSupportPush result is
            // unboxed, and any exception also gives false.
            Class PushManager = PushChannelProxy.loadClass("com.coloros.mcssdk.PushManager");
            if (PushManager == null) {
                return false;
            }
            Method isSupportPush = PushManager.getMethod("isSupportPush", Context.class);
            return (Boolean) isSupportPush.invoke(null, context);
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isVivoPushEnabled(Context context) {
        // The provider returns name/value rows. Only the "pushPkgName" and "pushEnable" names are
        // read, compared case-insensitively, and a later row overwrites an earlier one.
        Uri uri = Uri.parse("content://com.vivo.push.sdk.service.SystemPushConfig/config");
        Cursor query = context.getContentResolver().query(uri, null, null, null, null);

        if (query == null) {
            return false;
        }

        boolean pushEnable = false;
        String pushPkgName = null;

        try {
            while (query.moveToNext()) {
                if("pushPkgName".equalsIgnoreCase(query.getString(query.getColumnIndex("name")))){
                    pushPkgName = query.getString(query.getColumnIndex("value"));
                } else if("pushEnable".equalsIgnoreCase(query.getString(query.getColumnIndex("name")))){
                    pushEnable = Boolean.parseBoolean(query.getString(query.getColumnIndex("value")));
                }
            }
        } finally {
            // The cursor is closed even when reading a row throws; that exception still reaches
            // the caller.
            query.close();
        }

        // Needs both an enabled flag and a package name before metadata is checked.
        if (!pushEnable) {
            return false;
        }

        if (TextUtils.isEmpty(pushPkgName)) {
            return false;
        }

        long sdkVersionCode = 0;
        try {
            // Reads "com.vivo.push.sdk_version" and falls back to "sdk_version" when that is
            // empty. An empty value or an unknown package throws inside the try and leaves the
            // code at 0.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(pushPkgName, PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                Object o = applicationInfo.metaData.get("com.vivo.push.sdk_version");
                String sdkVersion = o == null ? "" : o.toString();
                if (TextUtils.isEmpty(sdkVersion)) {
                    o = applicationInfo.metaData.get("sdk_version");
                    sdkVersion = o == null ? "" : o.toString();
                }
                sdkVersionCode = Long.parseLong(sdkVersion);
            }
        } catch (Exception ignore) {
        }

        // Compares against the fixed threshold 1200. For example, metadata "1300" gives true,
        // while "1199", or no metadata, gives false.
        return sdkVersionCode >= 1200;
    }
}
