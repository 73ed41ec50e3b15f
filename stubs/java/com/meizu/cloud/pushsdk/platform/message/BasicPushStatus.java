/*
 * Stand-in for the Meizu push SDK status base class (not served by any registry): code and
 * message of a push platform answer.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class BasicPushStatus {

    public String code;
    public String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
