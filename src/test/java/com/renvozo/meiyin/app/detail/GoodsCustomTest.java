/*
 * Walks the photo-first customising flow through real activities under Robolectric with native
 * graphics. It sets up a media store holding one photo and a newly logged-in user, then feeds the
 * album pick back to MainActivity, opens the template list and opens the product page, whose
 * preview must show the design. Buying must start the order confirmation, whose extra carries the
 * order JSON. The test downloads the design zip that JSON points to, checks its MD5, and finds
 * config.json and the preview file it names. It finally rebuilds the design through
 * DesignEditorScreen.buyAgain with the login token. Intents are taken from the shadow queues in
 * order, so each getNextStartedActivity call consumes the next start.
 */
package com.renvozo.meiyin.app.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.meiyin.app.design.activity.DesignEditorScreen;
import com.renvozo.meiyin.app.template.MeiyinTemplateGoodsActivity;
import com.renvozo.meiyin.app.web.MeiYinOrderConfirmActivity;
import com.renvozo.meiyin.util.SchemeUtil;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The template list's "with my photo" link asks for a photo; the one picked in the album goes on to the
 * template list and from there to the product, which shows the photo on the product; "buy" renders the design
 * and its design zip, uploads them and opens the order confirmation with the uploaded design, whose "buy again"
 * restores it in the editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoodsCustomTest {

    @Test
    public void customiseWithPhotoAndBuy() throws Exception {
        // Granted before any screen opens, so code that checks these storage permissions finds
        // them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The 1200 x 1600 photo is scanned into the installed media store, and that store is what
        // the album lists.
        DeviceMediaStore media = DeviceMediaStore.install();
        File photo = DeviceMediaStore.photo("Camera", "case.jpg", 1200, 1600);
        media.scan(photo);
        // The token is kept for buyAgain at the end.
        String token = DemoLogin.logInNewUser();

        // the link asks camera or album; the album's pick opens the template list with the photo
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SchemeUtil.handleUri(main, Uri.parse("meiyin://direct?page=templateList&category_id=1&needPhoto=true"));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1, the dialog's second entry, is the one the following assertions expect to
        // start the album for a result.
        choice.getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MeiYinAlbumActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The start is recorded both as a start-for-result and as a plain start. Taking it from
        // the plain queue too means the later getNextStartedActivity returns the template list
        // rather than the album.
        assertEquals(pick.intent, shadowOf(main).getNextStartedActivity());
        Activity album = Robolectric.buildActivity(MeiYinAlbumActivity.class, pick.intent).setup().get();
        GridView grid = album.findViewById(R.id.meiyin_album_image_gv);
        // The grid fills asynchronously, so the test waits up to 30 seconds for exactly one child,
        // the scanned photo.
        assertTrue("album lists the photo", Screens.waitFor(() -> grid.getChildCount() == 1, 30000));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Hands the album's result intent to MainActivity as the answer to the pick, which is what
        // starts the template list.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        Intent templates = shadowOf(main).getNextStartedActivity();
        assertEquals(MeiyinTemplateGoodsActivity.class.getName(), templates.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), templates.getStringExtra(MeiyinTemplateGoodsActivity.EXTRA_CUSTOM_PHOTO_PATH));

        FragmentActivity list = Robolectric.buildActivity(MeiyinTemplateGoodsActivity.class, templates).setup().get();
        RecyclerView rv = Screens.recycler(list.getWindow().getDecorView());
        // buyButton returns null until a row containing the buy view is laid out, and the wait
        // polls for that.
        assertTrue("template list", Screens.waitFor(() -> buyButton(rv) != null, 30000));
        buyButton(rv).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(MeiYinCustomDetailActivity.class.getName(), open.getComponent().getClassName());

        // the product opened with the photo
        FragmentActivity detail = Robolectric.buildActivity(MeiYinCustomDetailActivity.class, open).setup().get();
        // Both the fragment and its view must exist before the preview can be looked up.
        assertTrue("custom preview", Screens.waitFor(() -> fragment(detail) != null && fragment(detail).getView() != null, 30000));
        MeiYinGoodsCustomFragment custom = fragment(detail);
        ImageView preview = custom.getView().findViewById(R.id.meiyin_custom_detail_preview_iv);
        // the product picture with the design on it (the goods' default template over the photo)
        assertTrue("design on the product", Screens.waitFor(() -> preview.getDrawable() instanceof BitmapDrawable
                && Screens.shows(((BitmapDrawable) preview.getDrawable()).getBitmap(), 0xF06292)
                && Screens.shows(((BitmapDrawable) preview.getDrawable()).getBitmap(), 0x4FC3F7), 60000));
        assertTrue(custom.hasDesign());

        // buy (signed in): design rendered, uploaded with its zip, order confirmation
        detail.findViewById(R.id.meiyin_custom_detail_buy_tv).performClick();
        Intent confirm = null;
        // Settles 200 ms at a time and checks for a started activity, giving up after 60 seconds.
        // The render and the upload happen during these rounds.
        for (long end = System.currentTimeMillis() + 60000; confirm == null && System.currentTimeMillis() < end; ) {
            StandIns.settle(200);
            confirm = shadowOf(detail).getNextStartedActivity();
        }
        assertNotNull("order confirmation after the upload", confirm);
        assertEquals(MeiYinOrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        JSONObject order = new JSONObject(confirm.getStringExtra("EXTRA_DATA"));
        assertEquals("1001", order.getString("goods_id"));
        assertEquals("100101", order.getString("sku_id"));
        assertEquals(4, order.getInt("type"));
        assertEquals("Back", order.getString("photos_title"));
        // split takes a regex, so the pipe is escaped. The first entry must be an uploaded image
        // URL.
        String[] custom0 = order.getString("photos").split("\\|");
        assertTrue(custom0[0], custom0[0].startsWith("http://images.example/"));
        assertTrue(order.getString("pic_url").startsWith("http://images.example/"));
        byte[] zip = read(order.getString("design_zip_url"));
        // The zip is downloaded from its URL, and its lowercase hex MD5 must match the one in the
        // order.
        assertEquals(order.getString("design_zip_md5"), md5(zip));
        JSONObject config = null;
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Entries are read in order. names collects every entry so that the preview named in
            // config.json can be checked afterwards.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
                if (e.getName().equals("config.json")) {
                    // With the \A delimiter, next() returns the rest of the stream as one token.
                    // ZipInputStream ends that stream at the end of the current entry, so only
                    // config.json is read. The Scanner is left open because closing it would close
                    // the zip stream.
                    config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                }
            }
        }
        assertNotNull("config.json in the design zip", config);
        JSONObject photoSide = config.getJSONArray("side_list").getJSONObject(0);
        assertEquals("Back", photoSide.getString("side_name"));
        // The preview file named under user_image must be one of the zip's entries; the failure
        // message lists all the names.
        assertTrue(names.toString(), names.contains(photoSide.getJSONObject("user_image").getString("preview")));
        // "buy again" from the order restores the design as bought: the photo in the goods' default template,
        // centred in its window as the product showed it (the template's window sits in the middle of the mask)
        // and as large: it filled the window's height (1080 of the template mask's 1200)
        DragLayout restored = DesignEditorScreen.buyAgain(main, order, token);
        // The restored editor must hold exactly these two layers, in this order.
        assertEquals(Arrays.asList("Photo 0", "Template 101"), DesignEditorScreen.layers(restored));
        DragViewState photoState = restored.getState().mItemStates.get(0);
        // Centres are fractions of the mask, so 0.5 means the middle, within 0.02.
        assertEquals("photo's centre x in the mask", 0.5f, photoState.centerX, 0.02f);
        assertEquals("photo's centre y in the mask", 0.5f, photoState.centerY, 0.02f);
        DragLayout.MaskParams mask = restored.getState().mMaskParams;
        // Drawn height is height times scale, taken as a fraction of mask.height. The range 0.9 ±
        // 0.02 accepts 1056 to 1104 of a 1200-high mask.
        assertEquals("photo's drawn height in the mask", 0.9f, photoState.height * photoState.scale / mask.height, 0.02f);
    }

    /** The first template's buy button in the list. */
    private static View buyButton(RecyclerView rv) {
        // Scans the laid-out rows in order and returns the first buy view, or null while no row
        // has one.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View buy = rv.getChildAt(i).findViewById(R.id.meiyin_template_list_item_buy_tv);
            if (buy != null) {
                return buy;
            }
        }
        return null;
    }

    private static byte[] read(String url) throws Exception {
        // Reads the whole response body; try-with-resources closes the stream on return.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits. A negative byte such as -1 formats as
        // ff, because %x treats a Byte as 8 unsigned bits.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Returns the first MeiYinGoodsCustomFragment among the activity's fragments, or null while
     * none is attached.
     */
    private static MeiYinGoodsCustomFragment fragment(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeiYinGoodsCustomFragment) {
                return (MeiYinGoodsCustomFragment) f;
            }
        }
        return null;
    }
}
