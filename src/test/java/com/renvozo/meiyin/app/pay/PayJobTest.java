package com.renvozo.meiyin.app.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.diy.wxapi.WXPayEntryActivity;
import com.renvozo.meiyin.app.pay.event.PayResultEvent;
import com.renvozo.meiyin.app.web.MeiYinOrderConfirmActivity;
import com.renvozo.meiyin.app.web.MeiYinOrderDetailActivity;
import com.renvozo.meiyin.app.web.OrderFlow;
import com.renvozo.testing.StandIns;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The order confirm page gets the order as its init data; the page's pay command
 * asks the pay API for Alipay's order info and opens the order detail page, which hands it to the
 * real Alipay SDK; its answer (no Alipay app here: unpaid) comes back to the page as a failed
 * payment, no success page opens and the trade stays unpaid. WeChat Pay: the pay parameters
 * are asked for, and WeChat's answer reaches the page through WXPayEntryActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PayJobTest {

    public static class Results {
        final List<PayResultEvent> events = new ArrayList<>();

        @Subscribe(sticky = true)
        public void on(PayResultEvent event) {
            events.add(event);
        }
    }

    @Test
    public void confirmAndPayLeaveTheOrderUnpaid() throws Exception {
        String token = OrderFlow.login();
        Results results = new Results();
        EventBus.getDefault().register(results);
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The order goes to the confirm page as init data.
        MeiYinOrderConfirmActivity.launch(main, new com.renvozo.meiyin.bean.CustomGoodsOrder.Builder()
                .skuId("100101").num("1").goodsId("1001").build());
        Intent confirmIntent = shadowOf(main).getNextStartedActivity();
        assertEquals("http://pres.shop.example/app5/dist/order-confirm.html", confirmIntent.getStringExtra("LINK_URL"));
        JSONObject init = new JSONObject(confirmIntent.getStringExtra("EXTRA_DATA"));
        assertEquals("100101", init.getString("sku_id"));
        assertEquals(4, init.getInt("type"));
        FragmentActivity confirm = Robolectric.buildActivity(MeiYinOrderConfirmActivity.class, confirmIntent).setup().get();
        StandIns.settle(1000);
        assertEquals("http://pres.shop.example/app5/dist/order-confirm.html", OrderFlow.webView(confirm).getUrl());
        // Signed in, the screen hands its intent to itself again: single top, so no second screen.
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(MeiYinOrderConfirmActivity.class.getName(), again.getComponent().getClassName());
        ActivityInfo info = main.getPackageManager().getActivityInfo(again.getComponent(), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);

        // Alipay: the page submitted the order (a trade) and asks to pay it.
        String tradeId = OrderFlow.createTrade(token, "100101");
        assertTrue(OrderFlow.navigate(confirm, "meiyin://pay?orderId=" + tradeId + "&payMethod=alipay"));
        Intent detailIntent = null;
        for (int i = 0; i < 50 && detailIntent == null; i++) {
            StandIns.settle(100);
            detailIntent = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(MeiYinOrderDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        assertEquals(tradeId, detailIntent.getStringExtra("EXTRA_ORDER_ID"));
        assertEquals("alipay", detailIntent.getStringExtra("EXTRA_PAY_TYPE"));
        assertTrue(new JSONObject(detailIntent.getStringExtra("EXTRA_ORDER_CONTENT")).getJSONObject("data")
                .getString("order_info").contains("out_trade_no"));
        // A device that has been up a while: Alipay's SDK answers "repeated request" (5000) in its first seconds of uptime.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        FragmentActivity detail = Robolectric.buildActivity(MeiYinOrderDetailActivity.class, detailIntent).setup().get();
        for (int i = 0; i < 100 && results.events.isEmpty(); i++) {
            StandIns.settle(100);
        }
        assertEquals(PayResultEvent.TYPE_PAY_BY_ALI, results.events.get(0).mPayAppType);
        assertEquals(PayResultEvent.PAY_RESULT_PAY_FAIL, results.events.get(0).getPayResult());
        StandIns.settle(1000);
        assertNull("the page took the result", EventBus.getDefault().getStickyEvent(PayResultEvent.class));
        assertNull("no success page", shadowOf(main).getNextStartedActivity());

        // WeChat Pay from the order detail page: the pay parameters are asked for.
        assertTrue(OrderFlow.navigate(detail, "meiyin://pay?orderId=" + tradeId + "&payMethod=wxpay"));
        StandIns.settle(2000);
        JSONObject trade = OrderFlow.state().getJSONObject("trades").getJSONObject(tradeId);
        assertEquals("NOT_PAID", trade.getString("status"));
        JSONArray requests = trade.getJSONArray("pay_requests");
        assertEquals("alipay", requests.getJSONObject(0).getString("method"));
        assertEquals("wxpay", requests.getJSONObject(1).getString("method"));

        // WeChat answers the app's pay entry: the user cancelled.
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.prepayId = "wx1";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = bundle;
        args.content = "weixin://sendresp";
        args.token = "com.tencent.mm.openapi.token";
        MMessageActV2.send(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        Intent fromWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        fromWeChat.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat).setup().get();
        StandIns.settle(500);
        assertEquals(2, results.events.size());
        assertEquals(PayResultEvent.TYPE_PAY_BY_WX, results.events.get(1).mPayAppType);
        assertEquals(PayResultEvent.PAY_RESULT_PAY_CANCEL, results.events.get(1).getPayResult());
        assertTrue(entry.isFinishing());
        assertNull(EventBus.getDefault().getStickyEvent(PayResultEvent.class));
    }
}
