package com.renvozo.meiyin.app.design.activity;

import static com.renvozo.meiyin.app.design.activity.DesignEditorScreen.find;
import static com.renvozo.meiyin.app.design.activity.DesignEditorScreen.page;
import static com.renvozo.meiyin.app.design.activity.DesignEditorScreen.parcelled;
import static com.renvozo.meiyin.app.design.activity.DesignEditorScreen.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.ViewGroup;
import android.widget.EditText;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.detail.MeiYinCustomDetailActivity;
import com.renvozo.meiyin.app.web.MeiYinOrderDetailActivity;
import com.renvozo.meiyin.app.web.OrderFlow;
import com.renvozo.meiyin.util.LoadingUtil;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * J22 restore / J30 buy again: a design (photo, template, text) made in the editor and bought (rendered and
 * uploaded with its design zip); the order detail page's "buy again" link with the uploaded zip opens the
 * product, which opens the editor; the editor downloads the zip, checks its md5, unzips it and shows the layers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderDesignRestoreTest {

    @Test
    public void buyAgainRestoresTheOrderedDesign() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DeviceMediaStore.install();
        File photo = DeviceMediaStore.photo("Camera", "me.jpg", 1200, 1600);
        String token = DemoLogin.logInNewUser();
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(1000);
        SchemeUtil.handleUri(main, Uri.parse("meiyin://link?url="
                + Uri.encode("http://pres.app.example/app5/dist/goods-detail.html?goods_id=1001")));
        FragmentActivity detail = Robolectric.buildActivity(MeiYinCustomDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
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

        // the design: a photo from the album, a template, a text; saved back to the product
        tab(editor, "Photo");
        Intent album = shadowOf(editor).getNextStartedActivity();
        shadowOf(editor).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("image_path", photo.getPath()));
        assertTrue(Screens.waitFor(() -> layers(drag).size() == 1, 60000));
        tab(editor, "Templates");
        ViewPager pager = editor.findViewById(R.id.meiyin_design_edit_material_vp);
        assertTrue(Screens.waitFor(() -> page(pager) != null && page(pager).getChildCount() > 1, 60000));
        page(pager).getChildAt(1).performClick();
        assertTrue(Screens.waitFor(() -> layers(drag).size() == 2, 60000));
        tab(editor, "Text");
        ((EditText) editor.findViewById(R.id.meiyin_custom_goods_text_edit_et)).setText("Hello print");
        StandIns.settle(600);
        editor.findViewById(R.id.meiyin_custom_text_save_tv).performClick();
        assertTrue(Screens.waitFor(() -> layers(drag).size() == 3, 60000));
        List<String> saved = layers(drag);
        StandIns.settle(600);
        shadowOf(editor).clickMenuItem(R.id.meiyin_custom_save_tv);
        assertTrue(Screens.waitFor(editor::isFinishing, 60000));
        StandIns.settle(1000);

        // bought: the order confirmation gets the uploaded design zip
        buy.performClick();
        Intent confirm = null;
        for (long end = System.currentTimeMillis() + 60000; confirm == null && System.currentTimeMillis() < end; ) {
            StandIns.settle(200);
            confirm = shadowOf(detail).getNextStartedActivity();
        }
        assertNotNull("order confirmation after the upload", confirm);
        JSONObject order = new JSONObject(confirm.getStringExtra("EXTRA_DATA"));
        String tradeId = OrderFlow.createTrade(token, order.getString("sku_id"));

        // the order's detail page hands the app its "buy again" link with the order's design (as the shop page does)
        MeiYinOrderDetailActivity.launch(main, tradeId, null, null);
        FragmentActivity orderDetail = Robolectric.buildActivity(MeiYinOrderDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        StandIns.settle(500);
        assertTrue(OrderFlow.navigate(orderDetail, "meiyin://direct?page=design&reorder_id=" + tradeId
                + "&design_zip_url=" + Uri.encode(order.getString("design_zip_url"))
                + "&design_zip_md5=" + order.getString("design_zip_md5")
                + "&goods_id=" + order.getString("goods_id")));
        assertTrue(Screens.waitFor(() -> shadowOf(orderDetail).peekNextStartedActivity() != null, 60000));
        Intent product = shadowOf(orderDetail).getNextStartedActivity();
        assertEquals(MeiYinCustomDetailActivity.class.getName(), product.getComponent().getClassName());
        FragmentActivity again = Robolectric.buildActivity(MeiYinCustomDetailActivity.class, parcelled(product))
                .setup().get();
        Intent design = shadowOf(again).getNextStartedActivity();
        assertEquals(MeiYinDesignActivity.class.getName(), design.getComponent().getClassName());
        // the restore's loading overlay slides its brush with no end: frames come only as the test's clock moves
        ShadowChoreographer.setPaused(true);
        MeiYinDesignActivity restored = Robolectric.buildActivity(MeiYinDesignActivity.class, parcelled(design))
                .setup().get();
        DragLayout drag2 = restored.findViewById(R.id.meiyin_custom_photo_diy_drag_lyt);
        // restored: the layers as saved, the loading gone and the page's result turned to OK
        Screens.waitFor(() -> shadowOf(restored).getResultCode() == Activity.RESULT_OK, 60000);
        assertEquals(saved, layers(drag2));
        assertEquals(Activity.RESULT_OK, shadowOf(restored).getResultCode());
        assertFalse(LoadingUtil.isShowing((ViewGroup) restored.getWindow().getDecorView()));
    }

    /** Each layer: its kind, material and text (pictures are stored under new names by the restore). */
    private static List<String> layers(DragLayout drag) {
        List<String> layers = new ArrayList<>();
        for (DragViewState s : drag.getState().mItemStates) {
            layers.add(s.category + " " + s.materialId + (s.text != null ? " " + s.text : ""));
        }
        return layers;
    }
}
