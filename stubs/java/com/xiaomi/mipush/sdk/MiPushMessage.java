/*
 * Stand-in for the Xiaomi MiPush SDK class com.xiaomi.mipush.sdk.MiPushMessage (not served by any
 * registry): a received push message and its content.
 */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {

    private final String content;

    public MiPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
