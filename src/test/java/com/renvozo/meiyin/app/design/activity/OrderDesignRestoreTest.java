/*
 * Builds a design in the editor, saves it to the product page and buys it. It then hands the order
 * confirmation's data to DesignEditorScreen.buyAgain and compares the restored layers with the
 * saved ones. The product page's buy button is used twice: first to open the design prompt, then
 * to buy after the save. The login token flows from the start into buyAgain, which uses it to
 * create the trade.
 */
package com.renvozo.meiyin.app.design.activity;

import static com.renvozo.meiyin.app.design.activity.DesignEditorScreen.buyAgain;
import static com.renvozo.meiyin.app.design.activity.DesignEditorScreen.layers;
import static com.renvozo.meiyin.app.design.activity.DesignEditorScreen.page;
import static com.renvozo.meiyin.app.design.activity.DesignEditorScreen.parcelled;
import static com.renvozo.meiyin.app.design.activity.DesignEditorScreen.tab;
import static com.renvozo.testing.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.detail.MeiYinCustomDetailActivity;
import com.renvozo.meiyin.util.SchemeUtil;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.testing.DemoLogin;
import com.renvozo.testing.DeviceMediaStore;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/**
 * A design (photo, combination, text) made in the editor and bought (rendered and
 * uploaded with its design zip); the order detail page's "buy again" link with the uploaded zip opens the
 * product, which opens the editor; the editor downloads the zip, checks its md5, unzips it and shows the layers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderDesignRestoreTest {

    @Test
    public void buyAgainRestoresTheOrderedDesign() throws Exception {
        // Storage permissions are granted on the application before any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DeviceMediaStore.install();
        File photo = DeviceMediaStore.photo("Camera", "me.jpg", 1200, 1600);
        String token = DemoLogin.logInNewUser();
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(1000);
        SchemeUtil.handleUri(main, Uri.parse("meiyin://link?url="
                + Uri.encode("http://pres.shop.example/app5/dist/goods-detail.html?goods_id=1001")));
        FragmentActivity detail = Robolectric.buildActivity(MeiYinCustomDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The button is kept because it is clicked a second time to buy.
        View buy = detail.findViewById(R.id.meiyin_custom_detail_buy_tv);
        assertTrue(Screens.waitFor(buy::isShown, 60000));
        buy.performClick();
        StandIns.settle(1000);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                detail.getString(R.string.meiyin_custom_detail_to_design)).performClick();
        StandIns.settle(1000);
        MeiYinDesignActivity editor = Robolectric.buildActivity(MeiYinDesignActivity.class,
                parcelled(shadowOf(detail).getNextStartedActivity())).setup().get();
        assertTrue(Screens.waitFor(() -> find(editor.getWindow().getDecorView(), "Templates") != null, 60000));
        DragLayout drag = editor.findViewById(R.id.meiyin_custom_photo_diy_drag_lyt);

        // the design: a photo from the album, a combination (its template and two stickers), a text; saved back
        tab(editor, "Photo");
        Intent album = shadowOf(editor).getNextStartedActivity();
        shadowOf(editor).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("image_path", photo.getPath()));
        assertTrue(Screens.waitFor(() -> layers(drag).size() == 1, 60000));
        tab(editor, "Sets");
        ViewPager pager = editor.findViewById(R.id.meiyin_design_edit_material_vp);
        assertTrue(Screens.waitFor(() -> page(pager) != null && page(pager).getChildCount() > 0, 60000));
        page(pager).getChildAt(0).performClick();
        // The four layers are the photo plus the combination's template and two stickers.
        assertTrue(Screens.waitFor(() -> layers(drag).size() == 4, 60000));
        tab(editor, "Text");
        ((EditText) editor.findViewById(R.id.meiyin_custom_goods_text_edit_et)).setText("Hello print");
        StandIns.settle(600);
        editor.findViewById(R.id.meiyin_custom_text_save_tv).performClick();
        // The text makes five layers.
        assertTrue(Screens.waitFor(() -> layers(drag).size() == 5, 60000));
        List<String> saved = layers(drag);
        // A layer is described by category and material id, plus text only for text layers, so the
        // combination sticker appears exactly as "Combination_Sticker 301".
        assertTrue(saved.toString(), saved.contains("Combination_Sticker 301"));
        StandIns.settle(600);
        shadowOf(editor).clickMenuItem(R.id.meiyin_custom_save_tv);
        assertTrue(Screens.waitFor(editor::isFinishing, 60000));
        StandIns.settle(1000);

        // bought: the order confirmation gets the uploaded design zip
        buy.performClick();
        Intent confirm = null;
        // The confirmation starts only after the upload. The loop polls for it for up to 60 s of
        // wall-clock time, settling 200 ms per round.
        for (long end = System.currentTimeMillis() + 60000; confirm == null && System.currentTimeMillis() < end; ) {
            StandIns.settle(200);
            confirm = shadowOf(detail).getNextStartedActivity();
        }
        assertNotNull("order confirmation after the upload", confirm);
        // The EXTRA_DATA JSON holds the sku, the goods id and the uploaded zip's URL and md5,
        // which buyAgain reads.
        JSONObject order = new JSONObject(confirm.getStringExtra("EXTRA_DATA"));
        // List equality also requires the restored layers to come back in the saved order.
        assertEquals(saved, layers(buyAgain(main, order, token)));
    }
}
