/*
 * Stand-in for the Meizu push SDK class
 * com.meizu.cloud.pushsdk.notification.PushNotificationBuilder (not served by any registry): holds
 * the status bar icon of Meizu push notifications.
 */
package com.meizu.cloud.pushsdk.notification;

public class PushNotificationBuilder {

    private int statusbarIcon;

    public void setmStatusbarIcon(int icon) {
        this.statusbarIcon = icon;
    }

    public int getmStatusbarIcon() {
        return statusbarIcon;
    }
}
