package com.renvozo.meiyin.app.photocustom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;
import com.renvozo.library.account.util.AccountSdk;
import com.renvozo.library.account.util.LoginConnectStore;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.meiyin.app.calendar.MeiyinCalendarSortActivity;
import com.renvozo.meiyin.app.photocustom.widget.DragGridView;
import com.renvozo.meiyin.app.web.MeiYinOrderConfirmActivity;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.WebSkuBean;
import com.renvozo.testing.DeviceMediaStore;
import com.renvozo.testing.StandIns;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * J26: calendar goods (one photo a page): the album in photo-custom mode (numbered picks, the page
 * count as limit) opens MeiYinPhotoPreviewActivity; a page is edited in MeiYinPhotoEditActivity
 * (product image and mask from the file host), the months reordered by dragging in
 * MeiyinCalendarSortActivity, and "upload" (signed in) uploads photos and previews and opens the
 * order confirmation with the SKU. The album's photo-custom form is started as its launch(goods, sku)
 * makes it, with the calendar goods and the SKU the goods' SKU page hands over.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoCustomTest {

    private static final String GOODS = "{\"goods_id\":\"1005\",\"goods_type\":1,\"goods_key\":\"calendar\","
            + "\"new_goods_key\":\"calendar\",\"main_heading\":\"Photo calendar\",\"status\":\"onshelf\","
            + "\"photo_check_percent\":60,\"pic_max_amount\":3,\"pic_min_amount\":3,\"edge_rule\":\"short,>=,900\","
            + "\"prop_detail_list\":[{\"id\":\"1\",\"sku_id\":\"100501\",\"pix\":\"1240,1754\","
            + "\"sku_info\":{\"sku_id\":\"100501\",\"price\":\"88.00\"}}]}";

    private static String page(String month) {
        return "{\"id\":\"" + month + "\",\"title\":\"" + month + "\","
                + "\"base_url\":\"http://images.example/img/calendar_page_600x848_FFFFFF.png\","
                + "\"mask_url\":\"http://images.example/img/calendar_mask_400x300_000000.png\","
                + "\"base_ratio\":1.4133,\"mask_scale\":1.0,\"mask_cord\":\"16,10\",\"pix\":\"1200,900\"}";
    }

    private static final String SKU = "{\"sku_id\":\"100501\",\"num\":1,\"goods_id\":\"1005\",\"price\":\"88.00\","
            + "\"goods_name\":\"Photo calendar\",\"custom_detail_data\":{\"pix\":\"1240,1754\"},"
            + "\"page_custom_detail_list\":{\"id\":\"1\",\"title\":\"2027\",\"page_list\":["
            + page("January") + "," + page("February") + "," + page("March") + "]}}";

    @Test
    public void calendar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DeviceMediaStore media = DeviceMediaStore.install();
        for (int i = 0; i < 4; i++) {
            media.scan(DeviceMediaStore.photo("Camera", "p" + i + ".jpg", 1600, 1200));
        }
        GoodsBean goods = new Gson().fromJson(GOODS, GoodsBean.class);
        goods.initPhotoDataIfNeed();
        WebSkuBean sku = new Gson().fromJson(SKU, WebSkuBean.class);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MeiYinAlbumActivity.launch(home, goods, sku);
        Activity album = Robolectric.buildActivity(MeiYinAlbumActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        StandIns.settle(1500);
        GridView grid = album.findViewById(R.id.meiyin_album_image_gv);
        TextView remain = album.findViewById(R.id.meiyin_album_remain_tv);
        assertEquals("Choose 3 more photos", remain.getText().toString());

        // one photo a page: picks are numbered, a fourth is refused, "done" needs all three
        for (int i = 0; i < 2; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
        }
        assertEquals("2", ((TextView) grid.getChildAt(1).findViewById(R.id.meiyin_album_grid_item_checked_num_tv)).getText().toString());
        album.findViewById(R.id.meiyin_ll_complete_btn).performClick();
        StandIns.settle(100);
        assertEquals("Please choose 1 more photos", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(album).getNextStartedActivity());
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        StandIns.settle(100);
        assertEquals("You can choose up to 3 photos", ShadowToast.getTextOfLatestToast());
        assertEquals("3 photos chosen", remain.getText().toString());
        album.findViewById(R.id.meiyin_ll_complete_btn).performClick();
        Intent previewIntent = shadowOf(album).getNextStartedActivity();
        assertEquals(MeiYinPhotoPreviewActivity.class.getName(), previewIntent.getComponent().getClassName());

        Activity preview = Robolectric.buildActivity(MeiYinPhotoPreviewActivity.class, previewIntent).setup().get();
        StandIns.settle(3000);
        RecyclerView list = preview.findViewById(R.id.meiyin_lv_photo_show);
        assertEquals(3, list.getAdapter().getItemCount());

        // edit January, go on to February, done: both crops saved, the preview told where editing stopped
        list.getChildAt(0).findViewById(R.id.meiyin_preview_photo_content_iv).performClick();
        ShadowActivity.IntentForResult editFor = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(MeiYinPhotoEditActivity.class.getName(), editFor.intent.getComponent().getClassName());
        Activity edit = Robolectric.buildActivity(MeiYinPhotoEditActivity.class, editFor.intent).setup().get();
        StandIns.settle(3000);
        assertEquals("Edit 2027January", ((TextView) edit.findViewById(R.id.meiyin_photo_edit_title_tv)).getText().toString());
        assertNotNull("product image with its window", ((android.widget.ImageView) edit.findViewById(R.id.meiyin_photo_mask_iv)).getDrawable());
        edit.findViewById(R.id.meiyin_photo_btn_edit_next).performClick();
        StandIns.settle(2000);
        assertEquals("Edit 2027February", ((TextView) edit.findViewById(R.id.meiyin_photo_edit_title_tv)).getText().toString());
        edit.findViewById(R.id.meiyin_photo_btn_complete).performClick();
        for (int i = 0; i < 30 && !edit.isFinishing(); i++) {
            StandIns.settle(100);
        }
        assertTrue(edit.isFinishing());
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
        float fx = from.getLeft() + from.getWidth() / 2f, fy = from.getTop() + from.getHeight() / 2f;
        float tx = to.getLeft() + to.getWidth() / 2f, ty = to.getTop() + to.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        months.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fx, fy, 0));
        StandIns.settle(1200);
        for (int k = 1; k <= 5; k++) {
            months.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200 + k * 20, MotionEvent.ACTION_MOVE,
                    fx + (tx - fx) * k / 5, fy + (ty - fy) * k / 5, 0));
            StandIns.settle(100);
        }
        months.dispatchTouchEvent(MotionEvent.obtain(t, t + 1400, MotionEvent.ACTION_UP, tx, ty, 0));
        StandIns.settle(1500);
        sort.findViewById(R.id.meiyin_calendar_sort_complete_tv).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(sort).getResultCode());
        assertEquals(march, MeiYin.getImageConfig().getImageByIndex(0).getImagePath());
        assertEquals(january, MeiYin.getImageConfig().getImageByIndex(2).getImagePath());
        shadowOf(preview).receiveResult(sortFor.intent, Activity.RESULT_OK, shadowOf(sort).getResultIntent());

        // signed in, upload: photos and page previews go to the upload host, then the order confirmation
        AccountSdkLoginConnectBean login = new AccountSdkLoginConnectBean();
        login.setAccess_token("t0k3n");
        LoginConnectStore.saveLoginConnect(login, AccountSdk.getClientId());
        StandIns.settle(2000);
        while (shadowOf(preview).getNextStartedActivity() != null) {
            // the editor and sorter started above
        }
        preview.findViewById(R.id.meiyin_tv_btn_upload).performClick();
        Intent confirm = null;
        for (int i = 0; i < 150 && confirm == null; i++) {
            StandIns.settle(100);
            confirm = shadowOf(preview).getNextStartedActivity();
        }
        assertNotNull("order confirmation after the upload", confirm);
        assertEquals(MeiYinOrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        JSONObject order = new JSONObject(confirm.getStringExtra("EXTRA_DATA"));
        assertEquals(6, order.getInt("type"));
        assertEquals("1005", order.getString("goods_id"));
        assertEquals(3, order.getInt("photosCount"));
        assertEquals("2027January;2027February;2027March", order.getString("photos_title"));
        assertEquals(3, order.getString("pic_url").split(";").length);
    }
}
