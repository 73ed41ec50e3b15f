/*
 * Stand-in for the Meizu push SDK class com.meizu.cloud.pushsdk.platform.message.SubAliasStatus (not
 * served by any registry): a status with code and message.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class SubAliasStatus extends BasicPushStatus {
}
