/*
 * Stand-in for the Meizu push SDK class com.meizu.cloud.pushsdk.platform.message.SubTagsStatus (not
 * served by any registry): a status with code and message.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class SubTagsStatus extends BasicPushStatus {
}
