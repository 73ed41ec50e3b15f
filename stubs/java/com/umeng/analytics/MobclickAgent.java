// Stand-in for the UMeng analytics SDK's MobclickAgent (no registry serves it): only the members
// this app calls. It measures sessions (activity resume to pause) and pages (start to end) and
// writes them, the events and the profile sign-in/off to the log instead of a UMeng server.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps start times in two maps, keyed by activity class name and by page name; each pause or page
 * end removes its entry and logs the elapsed milliseconds, so an end without a matching start logs
 * nothing. Events carry the signed-in profile id while one is set.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static final Map<String, Long> pageStarts = new HashMap<>();
    private static final Map<String, Long> resumeTimes = new HashMap<>();
    private static EScenarioType scenarioType;
    private static String profileId;
    private static Thread.UncaughtExceptionHandler crashHandler;

    public enum EScenarioType {
        E_UM_NORMAL
    }

    public static void setScenarioType(Context context, EScenarioType type) {
        scenarioType = type;
        Log.d(TAG, "scenario " + type);
    }

    /**
     * When on, uncaught exceptions are logged before the previous handler gets them.
     */
    public static synchronized void setCatchUncaughtExceptions(boolean enabled) {
        if (enabled && crashHandler == null) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            crashHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    Log.e(TAG, "crash in " + thread.getName() + " (" + scenarioType + ")", e);
                    if (previous != null) {
                        previous.uncaughtException(thread, e);
                    }
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
    }

    public static synchronized void onResume(Context context) {
        resumeTimes.put(context.getClass().getName(), System.currentTimeMillis());
    }

    public static synchronized void onPause(Context context) {
        Long start = resumeTimes.remove(context.getClass().getName());
        if (start != null) {
            Log.d(TAG, "session " + context.getClass().getName() + " " + (System.currentTimeMillis() - start) + "ms");
        }
    }

    public static synchronized void onPageStart(String pageName) {
        pageStarts.put(pageName, System.currentTimeMillis());
    }

    public static synchronized void onPageEnd(String pageName) {
        Long start = pageStarts.remove(pageName);
        if (start != null) {
            Log.d(TAG, "page " + pageName + " " + (System.currentTimeMillis() - start) + "ms");
        }
    }

    public static void onProfileSignIn(String id) {
        profileId = id;
        Log.d(TAG, "profile sign in " + id);
    }

    public static void onProfileSignOff() {
        Log.d(TAG, "profile sign off " + profileId);
        profileId = null;
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "event " + eventId + (profileId == null ? "" : " uid " + profileId));
    }

    public static void onEvent(Context context, String eventId, Map<String, String> values) {
        Log.d(TAG, "event " + eventId + " " + new HashMap<>(values) + (profileId == null ? "" : " uid " + profileId));
    }
}
