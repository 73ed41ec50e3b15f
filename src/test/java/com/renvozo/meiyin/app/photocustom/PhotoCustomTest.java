/*
 * Drives a calendar order through the real screens under Robolectric. It seeds thirteen photos in
 * a device media store and opens the product page for goods 1005. Each started intent is passed by
 * hand to the next activity built from it: the SKU web page, then the album, preview, editor and
 * sorter. Results go back through receiveResult. The steps read and change the shared image list
 * in MeiYin.getImageConfig(), so they must run in the order written, with StandIns.settle giving
 * background work time between them. Pixel checks on a drawn preview row use box, and the upload
 * runs only after a login is saved.
 */
package com.renvozo.meiyin.app.photocustom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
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
import com.renvozo.meiyin.app.calendar.MeiyinCalendarSortActivity;
import com.renvozo.meiyin.app.detail.DetailLaunchParams;
import com.renvozo.meiyin.app.detail.MeiYinCustomDetailActivity;
import com.renvozo.meiyin.app.photocustom.widget.DragGridView;
import com.renvozo.meiyin.app.web.MeiYinOrderConfirmActivity;
import com.renvozo.meiyin.app.web.MeiYinWebViewActivity;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.testing.DeviceMediaStore;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;
import com.renvozo.webview.WebPage;
import com.renvozo.webview.core.CommonWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


/**
 * Calendar goods (one photo a page, print-size pages): on the product page, "buy" opens the SKU
 * page, whose choice (the SKU with its pages, page_custom_detail_list) opens the album in photo-custom
 * mode (numbered picks, the page count as limit), which opens MeiYinPhotoPreviewActivity; a page is
 * edited in MeiYinPhotoEditActivity (product image and mask from the file host), the months reordered
 * by dragging in MeiyinCalendarSortActivity, and "upload" (signed in) uploads photos and previews and
 * opens the order confirmation with the SKU.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.Recorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCustomTest {

    /**
     * The expected photos_title puts the same prefix before each name and joins them with ';'. The
     * order here must therefore match the page order the preview ends up with.
     */
    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};

    /**
     * These are the RGB values the pixel checks look for. PAGE is the page drawn around the window
     * and PHOTO is the seeded photo; drawnRow is also given PHOTO to find a row that shows the
     * photo.
     */
    private static final int PAGE = 0x9575CD, PHOTO = 0x3080C0;

    /** The box (left, top, right, bottom) of the pixels of the colour; with within, of the other pixels inside that box. */
    private static int[] box(Bitmap b, int rgb, int[] within) {
        // Without within, the whole bitmap is scanned. With within, the box is shrunk by 2 px on
        // each side so its own edge pixels are not counted: {10, 20, 110, 220} is scanned as {12,
        // 22, 108, 218}.
        int[] r = within == null ? new int[]{0, 0, b.getWidth() - 1, b.getHeight() - 1}
                : new int[]{within[0] + 2, within[1] + 2, within[2] - 2, within[3] - 2};
        // Starts inverted (min at MAX_VALUE, max at -1), so a region with no matching pixel comes
        // back unchanged, with left greater than right.
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int y = r[1]; y <= r[3]; y++) {
            for (int x = r[0]; x <= r[2]; x++) {
                // Each pixel is cut out as a 1x1 bitmap for Screens.shows. Comparing with (within
                // == null) flips the test: alone it gathers pixels of the colour, and inside a box
                // it gathers pixels that are not the colour, which is the window cut into the
                // page.
                if (Screens.shows(Bitmap.createBitmap(b, x, y, 1, 1), rgb) == (within == null)) {
                    box = new int[]{Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
                }
            }
        }
        return box;
    }

    /** Taps the view until it starts an activity (a faded replace button first shows itself); what was started before is skipped. */
    private static Intent started(Activity from, View view) throws Exception {
        // Each call removes one recorded start, so this drains earlier ones; the intent returned
        // below then comes from these taps.
        while (shadowOf(from).getNextStartedActivityForResult() != null) {
            // started before
        }
        ShadowActivity.IntentForResult next = null;
        // Up to five taps, 600 ms apart. If none starts anything, next stays null and the return
        // throws a NullPointerException, failing the test.
        for (int i = 0; i < 5 && next == null; i++) {
            view.performClick();
            StandIns.settle(600);
            next = shadowOf(from).getNextStartedActivityForResult();
        }
        return next.intent;
    }

    /** Replaces the edited photo with the album's photo at the position. */
    private static void replace(Activity edit, int position) throws Exception {
        // The album is built from the intent the editor's replace button started for result.
        Intent albumFor = started(edit, edit.findViewById(R.id.meiyin_photo_edit_replace_iv));
        ActivityController<MeiYinAlbumActivity> album = Robolectric.buildActivity(MeiYinAlbumActivity.class, albumFor).setup();
        StandIns.settle(1500);
        GridView grid = album.get().findViewById(R.id.meiyin_album_image_gv);
        grid.performItemClick(grid.getChildAt(position), position, position);
        // The album is taken down before its recorded result code and intent are delivered to the
        // editor against the same request intent, as on a real return.
        album.pause().stop().destroy();
        shadowOf(edit).receiveResult(albumFor, shadowOf(album.get()).getResultCode(), shadowOf(album.get()).getResultIntent());
        // Gives the editor time to handle the album's result before the caller checks the image
        // list.
        StandIns.settle(2000);
    }

    @Test
    public void calendar() throws Exception {
        // Granted up front so the album can read the seeded media store.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DeviceMediaStore media = DeviceMediaStore.install();
        // Thirteen photos of 1600x1200, one more than the twelve pages, so a thirteenth pick can
        // be tried and refused.
        for (int i = 0; i < 13; i++) {
            media.scan(DeviceMediaStore.photo("Camera", "p" + i + ".jpg", 1600, 1200));
        }
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MeiYinCustomDetailActivity.class)
                .putExtra("detail_params", new DetailLaunchParams.Builder("1005").build());
        FragmentActivity detail = Robolectric.buildActivity(MeiYinCustomDetailActivity.class, open).setup().get();
        assertTrue("calendar goods", Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("Photo calendar"), 30000));

        // buy: the SKU page; its choice of the calendar (with its twelve pages) opens the album
        detail.findViewById(R.id.meiyin_custom_detail_buy_tv).performClick();
        ShadowActivity.IntentForResult skuFor = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(1007, skuFor.requestCode);
        // The SKU screen is a web page; WebPage (its Recorder shadow is set in @Config) loads it
        // and follows the "SKU 100501" link, which sets the screen's result.
        MeiYinWebViewActivity skuScreen = WebPage.start(skuFor.intent);
        WebPage skuPage = new WebPage((CommonWebView) skuScreen.findViewById(R.id.meiyin_webview_wv)).load();
        assertTrue(skuPage.follow("SKU 100501"));
        shadowOf(detail).receiveResult(skuFor.intent, shadowOf(skuScreen).getResultCode(), shadowOf(skuScreen).getResultIntent());
        // Started intents come back newest first. The album intent comes first, then the SKU
        // page's, which was recorded when it was started for result.
        Intent albumIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(skuFor.intent, shadowOf(detail).getNextStartedActivity());
        assertEquals(MeiYinAlbumActivity.class.getName(), albumIntent.getComponent().getClassName());
        Activity album = Robolectric.buildActivity(MeiYinAlbumActivity.class, albumIntent).setup().get();
        StandIns.settle(1500);
        GridView grid = album.findViewById(R.id.meiyin_album_image_gv);
        TextView remain = album.findViewById(R.id.meiyin_album_remain_tv);
        // The remaining count starts at the SKU's page count, twelve.
        assertEquals("Choose 12 more photos", remain.getText().toString());

        // one photo a page: picks are numbered, a thirteenth is refused, "done" needs all twelve
        for (int i = 0; i < 11; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
        }
        // Picks are numbered in order, so the second cell shows "2".
        assertEquals("2", ((TextView) grid.getChildAt(1).findViewById(R.id.meiyin_album_grid_item_checked_num_tv)).getText().toString());
        // With eleven of twelve picked, "done" only shows a toast asking for one more and starts
        // nothing.
        album.findViewById(R.id.meiyin_ll_complete_btn).performClick();
        StandIns.settle(100);
        assertEquals("Please choose 1 more photos", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(album).getNextStartedActivity());
        // The twelfth pick reaches the limit. The thirteenth is refused with a toast, and the
        // counter stays at twelve chosen.
        grid.performItemClick(grid.getChildAt(11), 11, 11);
        grid.performItemClick(grid.getChildAt(12), 12, 12);
        StandIns.settle(100);
        assertEquals("You can choose up to 12 photos", ShadowToast.getTextOfLatestToast());
        assertEquals("12 photos chosen", remain.getText().toString());
        album.findViewById(R.id.meiyin_ll_complete_btn).performClick();
        // With all twelve picked, "done" opens the preview.
        Intent previewIntent = shadowOf(album).getNextStartedActivity();
        assertEquals(MeiYinPhotoPreviewActivity.class.getName(), previewIntent.getComponent().getClassName());

        Activity preview = Robolectric.buildActivity(MeiYinPhotoPreviewActivity.class, previewIntent).setup().get();
        StandIns.settle(3000);
        RecyclerView list = preview.findViewById(R.id.meiyin_lv_photo_show);
        assertEquals(12, list.getAdapter().getItemCount());

        // February's row, by its pixels: my photo fills the page's window, and the window lies inside the page
        Bitmap shot = Screens.drawnRow(list, 1, PHOTO);
        assertNotNull("my photo in the row", shot);
        // page is the box of PAGE pixels and photo the box of PHOTO pixels. window is the box of
        // the non-PAGE pixels inside page, shrunk by 2 px, which is the hole in the page.
        int[] page = box(shot, PAGE, null), photo = box(shot, PHOTO, null), window = box(shot, PAGE, page);
        // Strict comparisons: the photo must sit fully inside the page on all four sides.
        assertTrue("window inside the page", page[0] < photo[0] && page[1] < photo[1] && photo[2] < page[2] && photo[3] < page[3]);
        // Each side of the hole may exceed the photo's box by at most 2 px. For a photo box of
        // {40, 30, 160, 130}, the hole may reach {38, 28, 162, 132}, so no uncovered part of the
        // hole shows.
        assertTrue("photo fills the window", window[0] >= photo[0] - 2 && window[1] >= photo[1] - 2
                && window[2] <= photo[2] + 2 && window[3] <= photo[3] + 2);
        // Scrolls back so child 0 is January's row before tapping it.
        list.scrollToPosition(0);
        StandIns.settle(500);

        // edit January, go on to February, done: both crops saved, the preview told where editing stopped
        list.getChildAt(0).findViewById(R.id.meiyin_preview_photo_content_iv).performClick();
        ShadowActivity.IntentForResult editFor = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(MeiYinPhotoEditActivity.class.getName(), editFor.intent.getComponent().getClassName());
        Activity edit = Robolectric.buildActivity(MeiYinPhotoEditActivity.class, editFor.intent).setup().get();
        StandIns.settle(3000);
        assertEquals("Edit 2027 January", ((TextView) edit.findViewById(R.id.meiyin_photo_edit_title_tv)).getText().toString());
        assertNotNull("product image with its window", ((android.widget.ImageView) edit.findViewById(R.id.meiyin_photo_mask_iv)).getDrawable());
        // "next" moves the same editor on to the second page without leaving it.
        edit.findViewById(R.id.meiyin_photo_btn_edit_next).performClick();
        StandIns.settle(2000);
        assertEquals("Edit 2027 February", ((TextView) edit.findViewById(R.id.meiyin_photo_edit_title_tv)).getText().toString());
        edit.findViewById(R.id.meiyin_photo_btn_complete).performClick();
        // Finishing can come after background work, so this waits up to 30 × 100 ms.
        for (int i = 0; i < 30 && !edit.isFinishing(); i++) {
            StandIns.settle(100);
        }
        assertTrue(edit.isFinishing());
        // The result tells the preview that editing stopped at index 1, the second page.
        assertEquals(1, shadowOf(edit).getResultIntent().getIntExtra(MeiYinPhotoEditActivity.EXTRA_INDEX_AT_PREVIEW, -1));
        assertNotNull(MeiYin.getImageConfig().getImageByIndex(0).getCropPath());
        assertNotNull(MeiYin.getImageConfig().getImageByIndex(1).getCropPath());
        shadowOf(preview).receiveResult(editFor.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        // sort: drag January onto March
        String january = MeiYin.getImageConfig().getImageByIndex(0).getImagePath();
        String march = MeiYin.getImageConfig().getImageByIndex(2).getImagePath();
        StandIns.settle(600);
        assertTrue(shadowOf(preview).clickMenuItem(R.id.meiyin_menu_sort));
        ShadowActivity.IntentForResult sortFor = shadowOf(preview).getNextStartedActivityForResult();
        Activity sort = Robolectric.buildActivity(MeiyinCalendarSortActivity.class, sortFor.intent).setup().get();
        StandIns.settle(1000);
        DragGridView months = sort.findViewById(R.id.meiyin_calendar_sort_rv);
        View from = months.getChildAt(3);   // the title row takes the first three places
        View to = months.getChildAt(5);
        // Centre points of the January cell (child 3) and the March cell (child 5).
        float fx = from.getLeft() + from.getWidth() / 2f, fy = from.getTop() + from.getHeight() / 2f;
        float tx = to.getLeft() + to.getWidth() / 2f, ty = to.getTop() + to.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The press is held for 1200 ms of settled time before any move. The move events' times
        // start after t + 1200 to follow that hold.
        months.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fx, fy, 0));
        StandIns.settle(1200);
        // Five steps along the line from January to March. With fx = 100 and tx = 300, x goes 140,
        // 180, 220, 260, 300, ending exactly on the target.
        for (int k = 1; k <= 5; k++) {
            months.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200 + k * 20, MotionEvent.ACTION_MOVE,
                    fx + (tx - fx) * k / 5, fy + (ty - fy) * k / 5, 0));
            StandIns.settle(100);
        }
        months.dispatchTouchEvent(MotionEvent.obtain(t, t + 1400, MotionEvent.ACTION_UP, tx, ty, 0));
        StandIns.settle(1500);
        sort.findViewById(R.id.meiyin_calendar_sort_complete_tv).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(sort).getResultCode());
        // January and March trade places, and February stays at index 1.
        assertEquals(march, MeiYin.getImageConfig().getImageByIndex(0).getImagePath());
        assertEquals(january, MeiYin.getImageConfig().getImageByIndex(2).getImagePath());
        shadowOf(preview).receiveResult(sortFor.intent, Activity.RESULT_OK, shadowOf(sort).getResultIntent());

        // signed in, upload: photos and page previews go to the upload host, then the order confirmation
        AccountSdkLoginConnectBean login = new AccountSdkLoginConnectBean();
        // Saving a login with an access token for the SDK's client id makes the preview treat the
        // user as signed in; settle lets that take effect.
        login.setAccess_token("t0k3n");
        LoginConnectStore.saveLoginConnect(login, AccountSdk.getClientId());
        StandIns.settle(2000);
        while (shadowOf(preview).getNextStartedActivity() != null) {
            // the editor and sorter started above
        }
        preview.findViewById(R.id.meiyin_tv_btn_upload).performClick();
        // A one-element array lets the lambda keep the intent once found, so it is not read again.
        // The wait is up to 120000 ms, since twelve photos and previews are uploaded first.
        Intent[] confirmed = new Intent[1];
        Screens.waitFor(() -> confirmed[0] != null || (confirmed[0] = shadowOf(preview).getNextStartedActivity()) != null, 120000);
        Intent confirm = confirmed[0];
        assertNotNull("order confirmation after the upload", confirm);
        assertEquals(MeiYinOrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        // twelve pages make the order data too long for the intent: the launch keeps it aside
        assertEquals(null, confirm.getStringExtra("EXTRA_DATA"));
        // The order data is read from the static field the launch sets aside instead.
        JSONObject order = new JSONObject(WebLaunchUtils.sLargeExtra);
        assertEquals(6, order.getInt("type"));
        assertEquals("1005", order.getString("goods_id"));
        assertEquals("100501", order.getString("sku_id"));
        assertEquals(12, order.getInt("photosCount"));
        assertEquals("2027 " + String.join(";2027 ", MONTHS), order.getString("photos_title"));
        // pic_url holds one address per page, separated by ';'.
        assertEquals(12, order.getString("pic_url").split(";").length);

        // the first page's photo replaced from the album, then the album again with that same photo (no change): back undoes the replacement
        String original = MeiYin.getImageConfig().getImageByIndex(0).getImagePath();
        list.scrollToPosition(0);
        StandIns.settle(500);
        // The editor is opened by tapping January's row; started skips the intents already
        // recorded by the upload flow.
        Activity replacing = Robolectric.buildActivity(MeiYinPhotoEditActivity.class,
                started(preview, list.getChildAt(0).findViewById(R.id.meiyin_preview_photo_content_iv))).setup().get();
        StandIns.settle(3000);
        // Position 12 is the thirteenth photo, which was refused above and is not on any page, so
        // the first page's path must change.
        replace(replacing, 12);
        assertNotEquals(original, MeiYin.getImageConfig().getImageByIndex(0).getImagePath());
        // Picking the same photo again leaves the page unchanged, and back then restores the path
        // from before the first replacement.
        replace(replacing, 12);
        replacing.onBackPressed();
        assertEquals(original, MeiYin.getImageConfig().getImageByIndex(0).getImagePath());
    }
}
