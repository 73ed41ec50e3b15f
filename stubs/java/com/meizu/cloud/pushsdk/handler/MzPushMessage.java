/*
 * Stand-in for the Meizu push SDK class com.meizu.cloud.pushsdk.handler.MzPushMessage (not served
 * by any registry): the notification message handed to MzPushMessageReceiver.
 */
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {

    private final String title;
    private final String content;
    private final String selfDefineContentString;
    private final int pushType;

    public MzPushMessage(String title, String content, String selfDefineContentString, int pushType) {
        this.title = title;
        this.content = content;
        this.selfDefineContentString = selfDefineContentString;
        this.pushType = pushType;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getSelfDefineContentString() {
        return selfDefineContentString;
    }

    public int getPushType() {
        return pushType;
    }
}
