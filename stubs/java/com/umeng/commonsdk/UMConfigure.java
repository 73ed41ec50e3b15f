// Stand-in for the UMeng common SDK's UMConfigure (no registry serves it): only the members this
// app calls. It keeps the settings it is given and logs them.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    private static final String TAG = "UMConfigure";
    private static boolean logEnabled;
    private static String channel;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        UMConfigure.channel = channel;
        Log.i(TAG, "init " + context.getPackageName() + " channel " + channel + " device type " + deviceType);
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
        Log.i(TAG, "log " + (logEnabled ? "on" : "off") + " (channel " + channel + ")");
    }
}
