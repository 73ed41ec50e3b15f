/*
 * Runs the shared VendorPushJob test under an application whose onCreate sets the manufacturer and
 * the build display id before the app starts. It also supplies the channel constant and the two
 * broadcast intents, on one action and told apart by the method extra, that deliver a pass-through
 * message and a notification click.
 */
package com.renvozo.diy.app.push;

import android.content.Intent;

import com.renvozo.pushkit.sdk.info.PushChannel;
import com.renvozo.testing.StandInSettingsApp;
import com.renvozo.testing.VendorPushJob;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

/** The push job through Meizu push (channel 7, PushChannel7, MeizuPushReceiver): see VendorPushJob. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MeizuPushTest.MeizuPhone.class)
public class MeizuPushTest extends VendorPushJob {

    /** The program on a Meizu phone, whose system (Flyme) carries the push service. */
    public static class MeizuPhone extends StandInSettingsApp {
        @Override
        public void onCreate() {
            // Both device traits are set before super.onCreate, so any code it runs already sees
            // them.
            ShadowBuild.setManufacturer("Meizu");
            ShadowSystemProperties.override("ro.build.display.id", "Flyme 8.1.0A");
            super.onCreate();
        }
    }

    @Override
    protected PushChannel channel() {
        return PushChannel.MEI_ZU;
    }

    @Override
    protected Intent passThrough(String content) {
        return toApp("com.meizu.flyme.push.intent.MESSAGE").putExtra("method", "message").putExtra("content", content);
    }

    @Override
    protected Intent notificationClicked(String title, String content) {
        // Here the message content travels in selfDefineContent, while content holds a fixed text;
        // in passThrough, content is the message itself.
        return toApp("com.meizu.flyme.push.intent.MESSAGE").putExtra("method", "notificationClicked")
                .putExtra("title", title).putExtra("content", "via the vendor").putExtra("selfDefineContent", content);
    }
}
