/*
 * Finishes in onCreate after a single piece of work, applying the same smallIcon and manager-init
 * guards as the receiver. An intent with the light-push action has its payload and channel id
 * passed to the device manager. Any other intent records a wake source taken from "source", or
 * from "from" when that is empty.
 */
package com.renvozo.pushkit.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.renvozo.pushkit.PushKitHelper;
import com.renvozo.pushkit.PushKitManager;
import com.renvozo.pushkit.sdk.info.PushChannel;

public class WakeDogActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MeituPush.smallIcon == 0) {
			PushKitHelper.getLogger().warn("WakeDogActivity return, smallIcon=0");
			finish();
		} else {
			if (PushKitManager.getAppContext() == null) {
				PushKitManager.init(this.getApplicationContext());
			}

			if (PushKitManager.getAppContext() == null) {
				PushKitHelper.getLogger().warn("WakeDogActivity return, initContext failed.");
				finish();
			} else {
				Intent mIntent = getIntent();
				if (mIntent == null) {
					finish();
					return;
				}
				// The action match ignores case. A missing channelId defaults to 0, which isValid
				// rejects, so the payload is dropped.
				if ("action.send.light.push".equalsIgnoreCase(mIntent.getAction())) {
					String payload = mIntent.getStringExtra("payload");
					int channelId = mIntent.getIntExtra("channelId", 0);

					PushKitHelper.getLogger().info("WakeDogActivity finish. channelId=" + channelId
							+ " payload=" + payload);
					if (!TextUtils.isEmpty(payload) && PushChannel.isValid(channelId)) {
						PushKitManager.getInstance().getDeviceManager().handleLightPushPayload(payload, channelId);
					}

				} else {
					// 其他唤醒或打开等操作，wake的统计
					String src = mIntent.getStringExtra("source");
					if (TextUtils.isEmpty(src)) {
						src = mIntent.getStringExtra("from");
					}

					if (!TextUtils.isEmpty(src)) {
						PushKitManager.getInstance().getPushTaskManager().recordWakeSource(src);
					}

					PushKitHelper.getLogger().info("WakeDogActivity finish. src=" + src);
				}

				// Every path ends in finish(), so the activity never stays on screen.
				finish();
			}
		}
	}
}
