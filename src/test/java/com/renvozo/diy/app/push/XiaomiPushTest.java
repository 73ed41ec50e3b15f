/*
 * Runs the shared VendorPushJob test as on a phone with the vendor's manufacturer string and the
 * com.xiaomi.xmsf package installed. It also gives the channel and the two intents, both on one
 * action and told apart by the method extra, that carry a pass-through message and a notification
 * click.
 */
package com.renvozo.diy.app.push;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.renvozo.pushkit.sdk.info.PushChannel;
import com.renvozo.testing.StandInSettingsApp;
import com.renvozo.testing.VendorPushJob;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/** The push job through MiPush (channel 2, PushChannel2, XiaoMiMessageReceiver): see VendorPushJob. */
@RunWith(RobolectricTestRunner.class)
@Config(application = XiaomiPushTest.XiaomiPhone.class)
public class XiaomiPushTest extends VendorPushJob {

    /** The program on a Xiaomi phone, which has MiPush's system service (com.xiaomi.xmsf). */
    public static class XiaomiPhone extends StandInSettingsApp {
        @Override
        public void onCreate() {
            ShadowBuild.setManufacturer("Xiaomi");
            // A PackageInfo holding only a name and a version code is registered with the shadow
            // package manager before super.onCreate, so package lookups made during the start find
            // it.
            PackageInfo xmsf = new PackageInfo();
            xmsf.packageName = "com.xiaomi.xmsf";
            xmsf.versionCode = 40;
            shadowOf(getPackageManager()).installPackage(xmsf);
            super.onCreate();
        }
    }

    @Override
    protected PushChannel channel() {
        return PushChannel.XIAO_MI;
    }

    @Override
    protected Intent passThrough(String content) {
        return toApp("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("method", "passThrough").putExtra("content", content);
    }

    @Override
    protected Intent notificationClicked(String title, String content) {
        // The title argument is not put into the intent; the click carries only the method and the
        // content.
        return toApp("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("method", "notificationClicked").putExtra("content", content);
    }
}
