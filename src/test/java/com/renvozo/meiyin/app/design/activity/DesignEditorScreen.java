package com.renvozo.meiyin.app.design.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.design.edit.adapters.MaterialViewPagerAdapter;
import com.renvozo.meiyin.app.detail.MeiYinCustomDetailActivity;
import com.renvozo.meiyin.app.web.MeiYinOrderDetailActivity;
import com.renvozo.meiyin.app.web.OrderFlow;
import com.renvozo.meiyin.util.LoadingUtil;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

/**
 * What the design editor tests share: the launch intent as the editor gets it, its tabs and material pages, and an
 * order's "buy again" that restores its design in the editor.
 */
public final class DesignEditorScreen {
    private DesignEditorScreen() {
    }

    /** The intent as the started activity gets it from the system: written to a parcel and read back. */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(DesignLaunchParams.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** The list of the material pager's current page. */
    static RecyclerView page(ViewPager pager) {
        Object current = ((MaterialViewPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getTag() == current) {
                return (RecyclerView) pager.getChildAt(i);
            }
        }
        return null;
    }

    static void tab(MeiYinDesignActivity editor, String name) throws Exception {
        StandIns.settle(600);
        ((View) Screens.find(editor.getWindow().getDecorView(), name).getParent()).performClick();
        StandIns.settle(600);
    }

    /**
     * The order of a bought design (the order confirmation's data) as a trade; its detail page's "buy again" link
     * opens the product, which opens the editor: the editor's design, restored from the design zip.
     */
    public static DragLayout buyAgain(FragmentActivity main, JSONObject order, String token) throws Exception {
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
        // restored: the loading gone and the page's result turned to OK
        Screens.waitFor(() -> shadowOf(restored).getResultCode() == Activity.RESULT_OK, 60000);
        assertEquals(Activity.RESULT_OK, shadowOf(restored).getResultCode());
        assertFalse(LoadingUtil.isShowing((ViewGroup) restored.getWindow().getDecorView()));
        return drag2;
    }

    /** Each layer: its kind, material and text (pictures are stored under new names by the restore). */
    public static List<String> layers(DragLayout drag) {
        List<String> layers = new ArrayList<>();
        for (DragViewState s : drag.getState().mItemStates) {
            layers.add(s.category + " " + s.materialId + (s.text != null ? " " + s.text : ""));
        }
        return layers;
    }
}
