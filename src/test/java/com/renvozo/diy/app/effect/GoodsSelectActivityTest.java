/*
 * Launches the goods choice for sticker 201, expects a single fitting product, and clicks its buy
 * button, which starts the SKU web page for a result. The WebPage.Recorder shadow lets the test
 * build that page, follow the link for SKU 100101 and hand the result code and intent back to the
 * goods activity by hand. The goods activity then starts the customisation detail, whose parcelled
 * launch params must carry goods 1001, the chosen property ids and the sticker.
 */
package com.renvozo.diy.app.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.detail.DetailLaunchParams;
import com.renvozo.meiyin.app.detail.MeiYinCustomDetailActivity;
import com.renvozo.meiyin.app.web.MeiYinFloatWebViewActivity;
import com.renvozo.meiyin.app.web.MeiYinWebViewActivity;
import com.renvozo.meiyin.bean.EffectMaterialType;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;
import com.renvozo.webview.WebPage;
import com.renvozo.webview.core.CommonWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/** The goods a downloaded sticker pack fits; "customise" loads the product and opens its next step. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.Recorder.class)
public class GoodsSelectActivityTest {

    @Test
    public void listsTheGoodsAndOpensTheChosenOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_name", "shop")).setup().get();
        // launch records an intent on main, which is then built into the goods activity.
        GoodsSelectActivity.launch(main, 201, EffectMaterialType.STICKER.getTypeId());
        GoodsSelectActivity select = Robolectric.buildActivity(GoodsSelectActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Screens.recycler finds the list in the decor view; the wait covers the goods request.
        RecyclerView list = Screens.recycler(select.getWindow().getDecorView());
        Screens.waitFor(() -> list.getChildCount() > 0, 15000);
        // sticker 201 fits the stand-in's goods 1001
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Photo phone case", ((TextView) list.getChildAt(0).findViewById(R.id.meiyin_recommend_goods_title_tv)).getText().toString());
        list.getChildAt(0).findViewById(R.id.meiyin_recommend_goods_buy_tv).performClick();
        StandIns.settle(2000);
        // the case has two SKUs: the SKU page is asked first, and its choice leads to the customisation
        Intent sku = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(MeiYinFloatWebViewActivity.class.getName(), sku.getComponent().getClassName());
        assertTrue(sku.getStringExtra("LINK_URL").contains("goods-sku.html?goods_id=1001"));
        // the page's own choice of SKU 100101 (Model A)
        MeiYinWebViewActivity skuScreen = WebPage.start(sku);
        // The SKU page is loaded into that activity's CommonWebView, and following the SKU 100101
        // link must succeed.
        WebPage skuPage = new WebPage((CommonWebView) skuScreen.findViewById(R.id.meiyin_webview_wv)).load();
        assertTrue(skuPage.follow("SKU 100101"));
        // Results do not pass between these activities by themselves, so the SKU screen's result
        // code and intent are handed to the goods activity explicitly.
        shadowOf(select).receiveResult(sku, shadowOf(skuScreen).getResultCode(), shadowOf(skuScreen).getResultIntent());
        Intent detail = shadowOf(select).getNextStartedActivity();
        assertEquals(MeiYinCustomDetailActivity.class.getName(), detail.getComponent().getClassName());
        // DetailLaunchParams is read back as a Parcelable from the detail_params extra.
        DetailLaunchParams params = detail.getParcelableExtra("detail_params");
        assertEquals("1001", params.goodsId);
        assertEquals("11;1", params.propDetailId);
        assertEquals(201, params.materialId);
        assertEquals("sticker", params.materialType);
    }
}
