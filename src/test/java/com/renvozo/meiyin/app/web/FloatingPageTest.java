/*
 * Starts the special-topic web screen from a plain host activity, opens a mask link, then starts
 * the resulting floating screen from that intent twice. The web view's translationY shows where
 * the page is: above 0 while it sits below the screen, 0 when shown. The first run checks the
 * slide-in on loadFinish and the slide-out after transmit. The second run checks the slide-out
 * after closeWebview. In both runs the screen must not finish until the 1000 ms settle lets the
 * slide run.
 */
package com.renvozo.meiyin.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.constant.ConstantWeb;
import com.renvozo.testing.StandIns;
import com.renvozo.webview.WebPage;
import com.renvozo.webview.core.CommonWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The floating web page (a page's meiyin://direct?page=mask link): a translucent screen whose
 * page stays below the screen until it says it has loaded (meiyin://loadFinish?position=floating),
 * and slides away before the screen closes when the page hands back its choice (meiyin://transmit)
 * or asks to close (mtcommand://closeWebview).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.Recorder.class)
public class FloatingPageTest {

    @Test
    public void maskPageSlidesInAndOut() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MeiYinWebViewActivity topic = WebPage.start(WebLaunchUtils.getActivityLaunchIntent(host,
                MeiYinSpecialTopicActivity.class, ConstantWeb.getAbsoluteUrl("special_topic.html"), false, false, null));
        StandIns.settle(500);
        WebPage page = new WebPage((CommonWebView) topic.findViewById(R.id.meiyin_webview_wv));
        page.load();
        page.answer("true");
        StandIns.settle(300);

        String mask = "http://pres.shop.example/app5/dist/goods-sku.html?goods_id=1001";
        // The url parameter is encoded twice; the LINK_URL extra must still equal the plain URL,
        // so the app decodes it completely.
        assertTrue(page.open("meiyin://direct?page=mask&url=" + Uri.encode(Uri.encode(mask))));
        Intent next = shadowOf(topic).getNextStartedActivity();
        assertEquals(MeiYinFloatWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(mask, next.getStringExtra("LINK_URL"));

        MeiYinWebViewActivity floating = WebPage.start(next);
        StandIns.settle(500);
        assertTrue(floating.isFloating());
        CommonWebView view = floating.findViewById(R.id.meiyin_webview_wv);
        WebPage floatPage = new WebPage(view);
        // Right after start, before any load, the page is already placed below the screen.
        assertTrue(view.getTranslationY() > 0);
        floatPage.load();
        floatPage.answer("true");
        StandIns.settle(300);
        assertTrue("stays hidden until the page says it is ready", view.getTranslationY() > 0);
        assertTrue(floatPage.open("meiyin://loadFinish?position=floating"));
        StandIns.settle(1000);
        // After loadFinish and the 1000 ms settle, the slide-in ends at 0 (within 0.01).
        assertEquals(0f, view.getTranslationY(), 0.01f);

        // the SKU page hands its choice back (transmit) and slides away
        assertTrue(floatPage.open("meiyin://transmit?skuData=" + Uri.encode("{\"sku_id\":\"10011\",\"num\":2}")));
        // The result, with the skuData JSON as SKU_DATA, is set at once, while finishing waits for
        // the slide.
        assertEquals(Activity.RESULT_OK, shadowOf(floating).getResultCode());
        assertEquals("{\"sku_id\":\"10011\",\"num\":2}", shadowOf(floating).getResultIntent().getStringExtra("SKU_DATA"));
        assertFalse(floating.isFinishing());
        StandIns.settle(1000);
        assertTrue(view.getTranslationY() > 0);
        assertTrue(floating.isFinishing());

        // the page asks to close: the same slide, then the screen closes
        floating = WebPage.start(next);
        StandIns.settle(500);
        floatPage = new WebPage((CommonWebView) floating.findViewById(R.id.meiyin_webview_wv));
        floatPage.load();
        assertTrue(floatPage.open("mtcommand://closeWebview"));
        assertFalse(floating.isFinishing());
        StandIns.settle(1000);
        assertTrue(floating.isFinishing());
    }
}
