/*
 * Fills the media store with two camera photos, one trip photo, a photo in a dot-prefixed folder
 * and an empty .gif, then walks the guide's pick flow. The album must list two folders with Camera
 * selected, and its grid must hold both camera photos. Switching to Trips must show one picture.
 * Switching back and tapping the first cell must return the newest camera photo. That result goes
 * to the splash screen, which must start MainActivity with the same path.
 */
package com.renvozo.meiyin.app.album.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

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

import java.io.File;

/**
 * The first-launch guide's "pick a photo" opens the album on the device's media store (folders,
 * camera folder first, hidden folders and non-pictures left out); a picked photo goes on to the main
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumPickTest {

    @Test
    public void pickFromGuide() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Trips is scanned after both camera photos, so it holds newer pictures than Camera; the
        // folder order checked below must still put Camera first.
        DeviceMediaStore media = DeviceMediaStore.install();
        media.scan(DeviceMediaStore.photo("Camera", "a.jpg", 800, 600));
        File newest = DeviceMediaStore.photo("Camera", "b.jpg", 600, 800);
        media.scan(newest);
        File trip = DeviceMediaStore.photo("Trips", "c.jpg", 400, 300);
        media.scan(trip);
        // The .thumbnails folder name starts with a dot, so it counts as hidden and must not
        // appear; that is why only two folders are expected.
        media.scan(DeviceMediaStore.photo(".thumbnails", "t.jpg", 100, 100));
        // An empty .gif beside the trip photo is scanned too but must be left out, which keeps the
        // Trips grid at one picture.
        File gif = new File(trip.getParentFile(), "d.gif");
        gif.createNewFile();
        media.scan(gif);

        FragmentActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StandIns.settle(1000);
        splash.findViewById(R.id.btn_splash_guide).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(splash).getNextStartedActivityForResult();
        Activity album = Robolectric.buildActivity(MeiYinAlbumActivity.class, pick.intent).setup().get();
        StandIns.settle(1500);

        ListView buckets = album.findViewById(R.id.meiyin_album_bucket_lv);
        GridView grid = album.findViewById(R.id.meiyin_album_image_gv);
        TextView title = album.findViewById(R.id.meiyin_album_title_tv);
        // Two folders, Camera and Trips, with Camera opened first and both of its photos in the
        // grid.
        assertEquals(2, buckets.getAdapter().getCount());
        assertEquals("Camera", title.getText().toString());
        assertEquals(2, grid.getAdapter().getCount());

        // the other folder: its one picture (the gif is no picture the shop prints)
        album.findViewById(R.id.meiyin_album_tool_bar).performClick();
        // Each folder switch clicks the toolbar, then the list item by position: 1 is Trips and 0
        // is Camera, following the order asserted above.
        buckets.performItemClick(buckets.getChildAt(1), 1, 1);
        StandIns.settle(1000);
        assertEquals("Trips", title.getText().toString());
        assertEquals(1, grid.getAdapter().getCount());
        album.findViewById(R.id.meiyin_album_tool_bar).performClick();
        // Going back to Camera makes grid cell 0 the newest camera photo, b.jpg.
        buckets.performItemClick(buckets.getChildAt(0), 0, 0);
        StandIns.settle(1000);

        // newest first (the camera folder comes first though another folder has newer pictures)
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // A picked cell finishes the album with RESULT_OK, and getImagePath reads the chosen path
        // back out of the result intent.
        assertTrue(album.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        String path = MeiYinAlbumActivity.getImagePath(shadowOf(album).getResultIntent());
        assertEquals(newest.getAbsolutePath(), path);

        // The album's result is delivered to the splash screen under the original request, which
        // must lead on to MainActivity.
        shadowOf(splash).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(path, main.getStringExtra("custom_photo_path"));
    }
}
