/*
 * Writes a solid-colour JPEG as the user's photo, opens the home tab with its path, and waits
 * until the template list draws the photo inside the first goods' template. Native graphics mode
 * produces real bitmaps, so the preview's pixels can be searched for the photo's colour. The first
 * row's buy button opens the product detail with the goods id and the photo path, and its share
 * button opens the share dialog.
 */
package com.renvozo.diy.app.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import android.app.Dialog;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.detail.DetailLaunchParams;
import com.renvozo.meiyin.app.detail.MeiYinCustomDetailActivity;
import com.renvozo.meiyin.app.share.ShareAndSaveDialog;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * With the photo picked in the guide, the home tab lists the product templates rendered with that photo; a
 * template opens its product.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTemplateTest {

    @Test
    public void listsTemplatesForMyPhotoAndOpensOne() throws Exception {
        // The photo is written to the app's external files directory and is passed to the app by
        // absolute path.
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "my-photo.jpg");
        // The 1200x1600 bitmap is filled with rgb(200, 120, 60); JPEG at quality 90 is lossy, so
        // decoded pixels may differ slightly from that colour.
        Bitmap bitmap = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 60));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // custom_photo_path carries the photo to MainActivity together with tab_name.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("tab_name", "home").putExtra("custom_photo_path", photo.getAbsolutePath())).setup().get();
        StandIns.settle(4000);
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("home");
        RecyclerView list = Screens.recycler(home.getView());
        // Waits until the first row is the Photo phone case goods.
        Screens.waitFor(() -> list.getChildCount() > 0 && Screens.texts(list.getChildAt(0)).contains("Photo phone case"), 15000);
        // the stand-in's template goods (with the banner and divider rows)
        assertTrue(list.getAdapter().getItemCount() > 1);
        assertTrue(Screens.texts(list.getChildAt(0)).contains("Photo phone case"));
        // the goods' template over my photo: the photo shows through the template's window
        ImageView preview = list.getChildAt(0).findViewById(R.id.meiyin_template_list_item_goods_iv);
        // waitFor returns whether the condition held within 30 s, which lets the assertion carry a
        // message. The drawable must be a BitmapDrawable before its pixels can be read.
        assertTrue("my photo in the template preview", Screens.waitFor(() -> preview.getDrawable() instanceof BitmapDrawable
                && Screens.shows(((BitmapDrawable) preview.getDrawable()).getBitmap(), Color.rgb(200, 120, 60)), 30000));

        list.getChildAt(0).findViewById(R.id.meiyin_template_list_item_buy_tv).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(MeiYinCustomDetailActivity.class.getName(), detail.getComponent().getClassName());
        DetailLaunchParams params = detail.getParcelableExtra("detail_params");
        assertEquals("1001", params.goodsId);
        // The detail receives the same absolute path that was passed in the launch intent.
        assertEquals(photo.getAbsolutePath(), params.customPhotoPath);

        // Waits 600 ms of real time before the second click on the same row.
        Thread.sleep(600);
        list.getChildAt(0).findViewById(R.id.meiyin_template_list_item_share_tv).performClick();
        StandIns.settle(500);
        Dialog share = ShadowDialog.getLatestDialog();
        // The message prints whatever dialog was found, which may be null or a different dialog.
        assertTrue(String.valueOf(share), share instanceof ShareAndSaveDialog && share.isShowing());
    }
}
