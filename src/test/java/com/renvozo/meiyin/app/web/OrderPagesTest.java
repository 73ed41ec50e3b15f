package com.renvozo.meiyin.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.bean.CustomGoodsOrder;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Order pages (and the closed pay sheet): on the confirm page the user closes the pay sheet of a new
 * trade with the back key: the page is told and the app opens that trade's order detail, whose
 * "buy again" of an item no longer sold shows the shop's message and ends its loading; back
 * from there goes to the order list; the order success page of a trade goes home on back.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderPagesTest {

    @Test
    public void closedPaySheetLeadsToDetailThenListAndSuccessLeadsHome() throws Exception {
        String token = OrderFlow.login();
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MeiYinOrderConfirmActivity.launch(main, new CustomGoodsOrder.Builder().skuId("100102").num("1").goodsId("1001").build());
        FragmentActivity confirm = Robolectric.buildActivity(MeiYinOrderConfirmActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        StandIns.settle(500);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the confirm screen handing its intent to itself
        }

        String tradeId = OrderFlow.createTrade(token, "100102");
        assertTrue(OrderFlow.navigate(confirm, "meiyin://paymentPayShow?tradeId=" + tradeId + "&show=true"));
        confirm.onBackPressed();
        assertEquals("javascript:WebviewJsBridge.dispatchEvent('_canClosePay_')",
                shadowOf((WebView) OrderFlow.webView(confirm).getView()).getLastLoadedUrl());
        Intent detailIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(MeiYinOrderDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        assertEquals("http://pres.shop.example/app5/dist/order-detail.html?trade_id=" + tradeId,
                detailIntent.getStringExtra("LINK_URL"));

        FragmentActivity detail = Robolectric.buildActivity(MeiYinOrderDetailActivity.class, detailIntent).setup().get();
        StandIns.settle(500);
        // "buy again" of an item the shop no longer has: the shop's message, and the loading ends
        assertTrue(OrderFlow.navigate(detail, "meiyin://direct?page=design&reorder_id=" + tradeId + "&goods_id=9999"));
        assertTrue(OrderFlow.fragment(detail).isProgressBarVisible());
        assertTrue(Screens.waitFor(() -> "This item does not exist".equals(ShadowToast.getTextOfLatestToast()), 10000));
        StandIns.settle(300);
        assertFalse(OrderFlow.fragment(detail).isProgressBarVisible());
        detail.onBackPressed();
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(MeiYinOrderListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("http://pres.shop.example/app5/dist/order-list.html", list.getStringExtra("LINK_URL"));

        MeiYinOrderSuccessActivity.launch(main, tradeId);
        Intent successIntent = shadowOf(main).getNextStartedActivity();
        assertEquals("http://pres.shop.example/app5/dist/order-success.html?trade_id=" + tradeId,
                successIntent.getStringExtra("LINK_URL"));
        FragmentActivity success = Robolectric.buildActivity(MeiYinOrderSuccessActivity.class, successIntent).setup().get();
        StandIns.settle(500);
        success.onBackPressed();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(success.isFinishing());
    }
}
