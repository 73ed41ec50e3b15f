/*
 * Stand-in for the Meizu push SDK class com.meizu.cloud.pushsdk.platform.message.RegisterStatus
 * (not served by any registry): the answer to a registration, with the push id and its expiry.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus extends BasicPushStatus {

    private final String pushId;
    private final int expireTime;

    public RegisterStatus(String pushId, int expireTime) {
        this.pushId = pushId;
        this.expireTime = expireTime;
    }

    public String getPushId() {
        return pushId;
    }

    public int getExpireTime() {
        return expireTime;
    }
}
