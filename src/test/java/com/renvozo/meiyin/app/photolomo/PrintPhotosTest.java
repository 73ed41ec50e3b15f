/*
 * Drives a print-photo order under Robolectric, starting from a deep link sent to
 * MeiYinNullActivity. The link opens the album, whose picks open the print preview, and from there
 * the editor crops one photo. Removing a photo from the preview shows up in the album's grid when
 * the album is resumed. The shared image list in MeiYin.getImageConfig() carries picks, crops and
 * removals between these screens. The test ends after a login is saved and "upload" opens the
 * order confirmation with the order data in the intent.
 */
package com.renvozo.meiyin.app.photolomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;
import com.renvozo.library.account.util.AccountSdk;
import com.renvozo.library.account.util.LoginConnectStore;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.meiyin.app.photolomo.widget.CropImageView;
import com.renvozo.meiyin.app.web.MeiYinNullActivity;
import com.renvozo.meiyin.app.web.MeiYinOrderConfirmActivity;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.testing.DeviceMediaStore;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The "photoSelect" link of the print goods opens the album in goods mode (several photos, price);
 * "done" checks the picks and opens the print preview; a photo is cropped in the editor, another removed
 * (the album learns of it), and "upload" (signed in) uploads the prints and opens the order confirmation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintPhotosTest {

    @Test
    public void printPhotos() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DeviceMediaStore media = DeviceMediaStore.install();
        // One wide and one tall photo, both large enough to print. The 300x200 one is too small
        // and gets marked in the grid.
        File a = DeviceMediaStore.photo("Camera", "a.jpg", 1800, 1200);
        File b = DeviceMediaStore.photo("Camera", "b.jpg", 1200, 1800);
        media.scan(a);
        media.scan(b);
        media.scan(DeviceMediaStore.photo("Camera", "small.jpg", 300, 200));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("meiyin://direct?page=photoSelect&goods_id=1002"));
        link.setClassName(RuntimeEnvironment.getApplication(), MeiYinNullActivity.class.getName());
        Robolectric.buildActivity(MeiYinNullActivity.class, link).setup();
        Intent albumIntent = null;
        // Up to 50 rounds of 100 ms. Each round drains the intents the application started and
        // keeps only the album's; any other started activity is dropped.
        for (int i = 0; i < 50 && albumIntent == null; i++) {
            StandIns.settle(100);
            for (Intent next; albumIntent == null
                    && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent().getClassName().equals(MeiYinAlbumActivity.class.getName())) {
                    albumIntent = next;
                }
            }
        }
        assertNotNull("album started by the link", albumIntent);
        ActivityController<MeiYinAlbumActivity> albumController = Robolectric.buildActivity(MeiYinAlbumActivity.class, albumIntent).setup();
        Activity album = albumController.get();
        StandIns.settle(1500);
        GridView grid = album.findViewById(R.id.meiyin_album_image_gv);
        // All three seeded photos are listed, including the one too small to print.
        assertEquals(3, grid.getAdapter().getCount());
        // too small to print: marked in the grid
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.meiyin_album_grid_item_conform_fail_iv).getVisibility());
        // "done" with nothing chosen only says so
        album.findViewById(R.id.meiyin_ll_complete_btn).performClick();
        StandIns.settle(100);
        assertEquals("Please choose a photo", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(album).getNextStartedActivity());
        // Picks the two printable photos; the album shows their total price and count.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals("Total: ¥3", ((TextView) album.findViewById(R.id.meiyin_tv_all_money)).getText().toString());
        assertEquals("2", ((TextView) album.findViewById(R.id.meiyin_tv_all_number)).getText().toString());
        album.findViewById(R.id.meiyin_ll_complete_btn).performClick();
        StandIns.settle(2000);
        Intent previewIntent = shadowOf(album).getNextStartedActivity();
        assertEquals(MeiYinPreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        // The album is paused and stopped, not destroyed, so it can be resumed later to check that
        // it shows the removal.
        albumController.pause().stop();

        Activity preview = Robolectric.buildActivity(MeiYinPreviewActivity.class, previewIntent).setup().get();
        StandIns.settle(1000);
        RecyclerView list = preview.findViewById(R.id.meiyin_lv_photo_show);
        // Three rows for two photos. Rows 1 and 2 are the photos, which is why the loop starts at
        // 1 and reads image index row - 1.
        assertEquals(3, list.getAdapter().getItemCount());

        // each row shows my photo, in the print's shape turned as the photo is (a wide, b tall: 3:2)
        for (int row = 1; row < 3; row++) {
            assertNotNull("my photo in row " + row, Screens.drawnRow(list, row, 0x3080c0));
            View photo = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.meiyin_iv_photo);
            boolean wide = MeiYin.getImageConfig().getImageByIndex(row - 1).getImagePath().equals(a.getAbsolutePath());
            // The view's width over its height must be 1.5 for the wide photo and 1/1.5 for the
            // tall one, within 0.01; for example, 300 by 200 gives 1.5.
            assertEquals("row " + row, wide ? 1.5f : 1 / 1.5f, photo.getWidth() / (float) photo.getHeight(), 0.01f);
        }
        list.scrollToPosition(0);
        StandIns.settle(300);

        // crop the first photo: drag it in the editor, done
        list.getChildAt(1).findViewById(R.id.meiyin_iv_photo).performClick();
        Intent editIntent = shadowOf(preview).getNextStartedActivity();
        assertEquals(MeiYinEditViewActivity.class.getName(), editIntent.getComponent().getClassName());
        Activity edit = Robolectric.buildActivity(MeiYinEditViewActivity.class, editIntent).setup().get();
        CropImageView crop = edit.findViewById(R.id.meiyin_civ_photo);
        assertNotNull(crop.getDrawable());
        long t = SystemClock.uptimeMillis();
        // a tap without moving leaves "done" usable
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue(edit.findViewById(R.id.meiyin_btn_complete).isEnabled());
        // A drag of 40 px to the right moves the photo in the crop view before "done".
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 140, 100, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 140, 100, 0));
        StandIns.settle(500);
        edit.findViewById(R.id.meiyin_btn_complete).performClick();
        // Waits up to 30 × 100 ms for the editor to finish after saving the crop.
        for (int i = 0; i < 30 && !edit.isFinishing(); i++) {
            StandIns.settle(100);
        }
        assertTrue(edit.isFinishing());
        ImageBean cropped = MeiYin.getImageConfig().getImageByIndex(0);
        // The cropped image is flagged and its crop file is not empty.
        assertTrue(cropped.isClicked());
        assertTrue(new File(cropped.getCropPath()).length() > 0);

        // remove the second photo: "-" at one copy asks, "delete" removes it
        list.scrollToPosition(2);
        StandIns.settle(300);
        // The left button on a row with one copy asks for confirmation instead of lowering the
        // count; the dialog's positive button deletes it.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.meiyin_iv_left).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.settle(300);
        // One photo is left selected, and the list drops from three rows to two.
        assertEquals(1, MeiYin.getImageConfig().getSelectedImageCount());
        assertEquals(2, list.getAdapter().getItemCount());
        // Resuming the album lets it pick up the removal. Counting the visible check marks over
        // all cells should give one.
        albumController.start().resume();
        StandIns.settle(300);
        int checked = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            checked += grid.getChildAt(i).findViewById(R.id.meiyin_album_grid_item_checked_iv).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals("the album shows the removal", 1, checked);

        // signed in, upload: the photo goes to the upload host, then the order confirmation
        AccountSdkLoginConnectBean login = new AccountSdkLoginConnectBean();
        login.setAccess_token("t0k3n");
        // The saved login lets "upload" go ahead without a sign-in screen.
        LoginConnectStore.saveLoginConnect(login, AccountSdk.getClientId());
        preview.findViewById(R.id.meiyin_tv_btn_upload).performClick();
        Intent confirm = null;
        // Waits up to 100 × 100 ms for the upload to finish and the confirmation to start.
        for (int i = 0; i < 100 && confirm == null; i++) {
            StandIns.settle(100);
            confirm = shadowOf(preview).getNextStartedActivity();
        }
        assertNotNull("order confirmation after the upload", confirm);
        assertEquals(MeiYinOrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        // With one photo, the order data fits in the intent's EXTRA_DATA.
        JSONObject order = new JSONObject(confirm.getStringExtra("EXTRA_DATA"));
        assertEquals("1002", order.getString("goods_id"));
        assertEquals(2, order.getInt("type"));
        assertEquals(1, order.getInt("photosCount"));
        // The photos string is split on '|'. The first field is the uploaded image's address on
        // the upload host, the second is "1" and the third must be 32 characters long.
        String[] photo = order.getString("photos").split("\\|");
        assertTrue(photo[0], photo[0].startsWith("http://images.example/"));
        assertEquals("1", photo[1]);
        assertEquals(32, photo[2].length());
    }
}
