/*
 * Follows the update prompt on the home tab. Storage permissions are granted and the public
 * directory points into external storage, then MainActivity starts, the showing AlertDialog is
 * found and its message checked, and its positive button is pressed. The test then waits for
 * diy-3.7.0.apk in Downloads and checks the VIEW intent that offers it through the FileProvider
 * authority with the package-archive type. Last it checks that an AdDialog shows and that its
 * image click starts an activity whose LINK_URL ends in coupon.html.
 */
package com.renvozo.diy.app.main.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.app.AlertDialog;
import android.widget.TextView;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.widget.dialog.AdDialog;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The start learnt of version 3.7.0 (android_update config); the home screen asks to update,
 * "update now" downloads the APK and opens the installer; closing the dialog brings the home screen's floating ad.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Test
    public void offersTheNewVersionThenTheFloatingAd() throws Exception {
        StandIns.settle(1500);
        // as on a device, the public Download folder lies inside the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Granted before the activity is built, so any permission check made when the download
        // starts already passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_name", "home")).setup().get();
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null, 15000);
        AlertDialog update = null;
        // Several dialogs may have been shown. The loop keeps the last AlertDialog that is still
        // showing, so dismissed ones are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                update = (AlertDialog) dialog;
            }
        }
        assertTrue(update != null);
        assertEquals("New templates and faster uploads.", ((TextView) update.findViewById(android.R.id.message)).getText().toString());

        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This wait's result is asserted, so a download that never lands fails here rather than at
        // the installer check.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "diy-3.7.0.apk");
        assertTrue(Screens.waitFor(apk::isFile, 15000));
        // the downloaded APK goes to the installer
        Screens.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 15000);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The expected URI is built from the same authority and file, so the two match only if the
        // app shares the APK through that authority.
        assertEquals(FileProvider.getUriForFile(main, "com.renvozo.diy.fileProvider", apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Only the newest dialog is checked, so an AdDialog shown earlier and then covered would
        // not pass.
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AdDialog, 15000);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest instanceof AdDialog && latest.isShowing());
        // the ad's link (meiyin://link?url=coupon.html) opens the coupon page
        latest.findViewById(R.id.meiyin_floating_ad_iv).performClick();
        StandIns.settle(500);
        Intent link = shadowOf(main).getNextStartedActivity();
        // The message argument prints the whole intent, so a wrong LINK_URL shows what was
        // started.
        assertTrue(String.valueOf(link), link.getStringExtra("LINK_URL").endsWith("coupon.html"));
    }
}
