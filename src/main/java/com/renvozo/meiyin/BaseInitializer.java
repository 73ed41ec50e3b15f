/*
 * Callbacks the host app implements to supply the SDK with debug settings, login state and flow,
 * user and client identifiers, screen and camera launching, and event logging.
 */
package com.renvozo.meiyin;

import android.app.Activity;

import java.util.Map;

public interface BaseInitializer {
    boolean isDebug();

    String getDebugEnvironment();

    boolean isLogin();

    void login(Activity activity, LoginFinishCallback callback);

    void logout();

    String getAppScheme();

    String getWebDebugHost();

    String getAccessToken();

    long getUserId();

    String getGid();

    String getClientId();

    String getChannel();

    void startMainActivity(Activity activity);

    boolean openCamera(Activity activity, int code);

    void logEvent(String countId);

    void logEvent(String eventId, Map<String, String> eventValueMap);

    int getSoftId();

    /**
     * Reports only a successful login; there is no failure or cancel method.
     */
    interface LoginFinishCallback {
        void onLoginSuccess();
    }
}
