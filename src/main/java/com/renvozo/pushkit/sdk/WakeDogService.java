/*
 * Records a wake source from "source", falling back to "from", then stops itself on every path,
 * under the same smallIcon and manager-init guards as the activity.
 */
package com.renvozo.pushkit.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renvozo.pushkit.PushKitHelper;
import com.renvozo.pushkit.PushKitManager;

public class WakeDogService extends Service {

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only handles start commands.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The logger is set up here because onStartCommand calls getLogger before any manager
		// init.
		PushKitHelper.initLogger(this.getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (MeituPush.smallIcon == 0) {
			PushKitHelper.getLogger().warn("WakeDogService return, smallIcon=0");
		} else {
			if (PushKitManager.getAppContext() == null) {
				PushKitManager.init(this.getApplicationContext());
			}

			if (PushKitManager.getAppContext() == null) {
				PushKitHelper.getLogger().warn("WakeDogService return, initContext failed.");
			} else {
				// A null intent skips recording but still reaches stopSelf.
				if (intent != null) {
					String src = intent.getStringExtra("source");
					if (TextUtils.isEmpty(src)) {
						src = intent.getStringExtra("from");
					}

					if (!TextUtils.isEmpty(src)) {
						PushKitManager.getInstance().getPushTaskManager().recordWakeSource(src);
					}

					PushKitHelper.getLogger().info(
							"WakeDogService onStartCommand then stop. startId=" + startId + " src=" + src);
				}
			}
		}

		stopSelf();
		// START_NOT_STICKY keeps the system from recreating the service after it is killed.
		return START_NOT_STICKY;
	}

}
