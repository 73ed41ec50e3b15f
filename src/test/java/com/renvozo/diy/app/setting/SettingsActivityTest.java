/*
 * Logs a new user in through DemoLogin, opens MainActivity on the me tab and follows the settings
 * entry. SettingsActivity is built here from the started intent, since Robolectric only records
 * starts. There, clearing the cache must start the system application-details screen for the app's
 * package. Logging out, confirmed with the dialog's positive button, must end the login and finish
 * the activity.
 */
package com.renvozo.diy.app.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.library.account.open.MTAccount;
import com.renvozo.meiyin.R;
import com.renvozo.testing.DemoLogin;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings from the me tab (logged in): "clear cache" opens the app's system details, "log out" logs out after the confirmation. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void clearsCacheAndLogsOut() throws Exception {
        DemoLogin.logInNewUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_name", "me")).setup().get();
        StandIns.settle(1500);
        main.findViewById(R.id.about_more_settings).performClick();
        StandIns.settle(300);
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), start.getComponent().getClassName());
        // The activity is built from the recorded intent, so any extras the me tab put on it reach
        // SettingsActivity as in a real start.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, start).setup().get();

        settings.findViewById(R.id.settings_clear_cache).performClick();
        Intent details = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.renvozo.diy", details.getDataString());

        // Checked first, so the later assertFalse shows a change made by the logout and not a
        // login that never happened.
        assertTrue(MTAccount.isLogin());
        settings.findViewById(R.id.settings_logout).performClick();
        // The confirmation is the newest dialog, and the logout takes effect only after its
        // positive button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.settle(1000);
        assertFalse(MTAccount.isLogin());
        assertTrue(settings.isFinishing());
    }
}
