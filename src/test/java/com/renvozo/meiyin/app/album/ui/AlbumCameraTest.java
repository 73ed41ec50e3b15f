/*
 * Drives the camera path of the guide's album from start to finish. It registers an activity that
 * answers ACTION_IMAGE_CAPTURE, puts one older camera photo in the media store, and opens the
 * album from the splash guide. Choosing the camera menu item must start a capture intent aimed at
 * that package, with an EXTRA_OUTPUT content URI under the app's provider authority. The test then
 * plays the camera: it writes JPEG bytes through that URI and answers RESULT_OK. The album's
 * result goes back to the splash screen, which must hand the same path on to MainActivity.
 */
package com.renvozo.meiyin.app.album.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.diy.app.splash.SplashActivity;
import com.renvozo.meiyin.R;
import com.renvozo.testing.DeviceMediaStore;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Camera: the guide's album offers the system camera; the camera gets a FileProvider URI into
 * DCIM/Camera, writes the photo there, and the photo goes on to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumCameraTest {

    @Test
    public void takePhotoFromGuideAlbum() throws Exception {
        // All three permissions are granted before any screen starts, so no permission request
        // interrupts the flow; CAMERA is added to the two storage permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Implicit intents only match filters that carry CATEGORY_DEFAULT, so this component and
        // its filter make the capture intent resolvable; the package asserted below is this
        // component's package.
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, filter);
        DeviceMediaStore media = DeviceMediaStore.install();
        // One older photo is scanned so the Camera folder already exists before the shot is taken.
        media.scan(DeviceMediaStore.photo("Camera", "old.jpg", 800, 600));

        FragmentActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StandIns.settle(1000);
        splash.findViewById(R.id.btn_splash_guide).performClick();
        // The guide starts the album for a result; pick is kept so the album's answer can be
        // routed back to the splash screen at the end.
        ShadowActivity.IntentForResult pick = shadowOf(splash).getNextStartedActivityForResult();
        Activity album = Robolectric.buildActivity(MeiYinAlbumActivity.class, pick.intent).setup().get();
        StandIns.settle(1000);

        // The assert requires clickMenuItem to report the camera entry as handled.
        assertTrue(shadowOf(album).clickMenuItem(R.id.meiyin_menu_album_open_camera));
        ShadowActivity.IntentForResult shot = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertEquals("com.android.camera", shot.intent.getPackage());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is given a content URI under the app's provider authority, not a raw file
        // path.
        assertEquals("com.renvozo.diy.meiyin.provider", output.getAuthority());
        // the camera app writes its picture through the URI it was given
        File picture = DeviceMediaStore.photo("Trips", "shot.jpg", 1200, 900);
        // The test acts as the camera app here, copying the bytes of a 1200x900 JPEG from another
        // folder into wherever the provider maps the URI.
        try (OutputStream out = album.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(picture.toPath()));
        }
        // The data intent is null, so the album has to find the photo through the URI it handed
        // out.
        shadowOf(album).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertTrue(album.isFinishing());
        String path = MeiYinAlbumActivity.getImagePath(shadowOf(album).getResultIntent());
        // The stored name is JPEG_, eight digits, an underscore, six digits and .jpg, under
        // DCIM/Camera; the length check below shows it is the file that was written through the
        // URI.
        assertTrue(path, path.matches(".*/DCIM/Camera/JPEG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(picture.length(), new File(path).length());

        // The album's own result code and intent are passed on unchanged, so the splash screen
        // sees exactly what the album set.
        shadowOf(splash).receiveResult(pick.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The splash screen forwards the picked path under the custom_photo_path extra.
        assertEquals(path, main.getStringExtra("custom_photo_path"));
    }
}
