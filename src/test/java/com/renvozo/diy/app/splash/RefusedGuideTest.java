/*
 * Drives the guide's photo button on a first launch and answers the permission request with every
 * permission denied, calling onRequestPermissionsResult directly. It then checks that
 * RefuseFragment replaces the guide and that MainActivity starts only after a further wait.
 */
package com.renvozo.diy.app.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.diy.app.splash.guide.RefuseFragment;
import com.renvozo.meiyin.R;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The guide's refusal branch: "pick a photo" with the storage permission refused shows RefuseFragment, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class RefusedGuideTest {

    @Test
    public void refusedStoragePermissionShowsRefuseThenMain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StandIns.settle(300);
        splash.findViewById(R.id.btn_splash_guide).performClick();
        StandIns.settle(100);
        shadowOf(splash).getNextStartedActivity(); // the permission dialog
        // The request may ask for several permissions; only the last is checked to be the storage
        // write permission.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[asked.length - 1]);
        // The results array matches the request in length and is all DENIED. Passing back the
        // recorded request code lets the activity tie the callback to its own request.
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked, denied);
        StandIns.settle(100);
        assertTrue(splash.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof RefuseFragment);
        // Nothing is started just after the refusal but MainActivity is after 900 more, so the
        // refuse screen stays for a while before moving on.
        assertNull(shadowOf(splash).getNextStartedActivity());
        StandIns.settle(900);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
