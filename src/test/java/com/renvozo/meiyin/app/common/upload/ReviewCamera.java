/*
 * Setup shared by the upload tests. openOrderList signs in and grants CAMERA, makes a camera app
 * resolvable for ACTION_IMAGE_CAPTURE, and mounts external storage with free space. It then
 * launches MeiYinOrderListActivity from MainActivity and returns it. takeReviewPhoto has the order
 * page ask for a review photo, then plays the camera app: it writes a JPEG to the path the app
 * chose and answers RESULT_OK. Call openOrderList first; takeReviewPhoto works on the activity it
 * returns.
 */
package com.renvozo.meiyin.app.common.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.web.MeiYinOrderListActivity;
import com.renvozo.meiyin.app.web.OrderFlow;
import com.renvozo.testing.StandIns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Test support: a device with a camera app, camera permission and mounted storage with room; the
 * signed-in user's order list, whose page asks for a review photo (openCamera fromComment).
 */
final class ReviewCamera {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ReviewCamera() {
    }

    static FragmentActivity openOrderList() throws Exception {
        OrderFlow.login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The ResolveInfo is registered for a capture intent limited to the camera package, so a
        // query for that intent finds this one activity.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setPackage("com.android.camera"), camera);
        // One shared storage, mounted, with room, as on a device (Robolectric keeps the public folders apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // registerStats takes the path, then the total, free and available block counts: 1,000,000
        // blocks, half of them free and available, so a free-space check on the storage root finds
        // room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000);

        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // launchOrderList only starts an intent; the list activity is then built from that intent,
        // and setup runs on it.
        MeiYinOrderListActivity.launchOrderList(main);
        Intent list = shadowOf(main).getNextStartedActivity();
        FragmentActivity orders = Robolectric.buildActivity(MeiYinOrderListActivity.class, list).setup().get();
        StandIns.settle(1000);
        return orders;
    }

    /** The page asks for a review photo; the camera app answers OK, with a 1600x1200 photo or (withPhoto false) none. */
    static void takeReviewPhoto(FragmentActivity orders, boolean withPhoto) throws Exception {
        // The page's openCamera command with fromComment=true must be handled and must lead to a
        // capture intent started for a result.
        assertTrue(OrderFlow.navigate(orders, "mtcommand://openCamera?fromComment=true"));
        StandIns.settle(500);
        Intent capture = shadowOf(orders).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        if (withPhoto) {
            // sCameraPhotoPath is the static path the app set when it started the capture; the
            // photo has to be written there because the result carries no data. A null path would
            // make new File throw.
            String photo = MeiYinBaseActivity.sCameraPhotoPath;
            // A solid 1600x1200 bitmap saved as JPEG at quality 90; mkdirs runs first because the
            // target folder may not exist yet.
            Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF3366CC);
            new File(photo).getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // RESULT_OK with null data in both cases; with withPhoto false, nothing is written at the
        // expected path.
        shadowOf(orders).receiveResult(capture, Activity.RESULT_OK, null);
    }
}
