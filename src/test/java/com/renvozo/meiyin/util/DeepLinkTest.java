package com.renvozo.meiyin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.renvozo.diy.app.customerservice.ServiceLauncherActivity;
import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.diy.app.main.about.AboutMeFragment;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.web.MeiYinCouponClaimActivity;
import com.renvozo.meiyin.app.web.MeiYinCustomerServiceActivity;
import com.renvozo.meiyin.app.web.MeiYinNullActivity;
import com.renvozo.testing.StandIns;
import com.renvozo.webview.WebPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Deep links: a meiyin:// VIEW intent from outside reaches MeiYinNullActivity
 * (the manifest's filter), which hands it to SchemeUtil.handleUri and closes; each route opens the
 * screen it names, and the in-app-only routes do nothing from outside.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /** Opens uri as another app would; returns the screen it starts (null: none). */
    private static Intent open(String uri) {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MeiYinNullActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        view.setClassName(app, MeiYinNullActivity.class.getName());
        MeiYinNullActivity nul = Robolectric.buildActivity(MeiYinNullActivity.class, view).setup().get();
        assertTrue(uri, nul.isFinishing());
        return shadowOf(nul).getNextStartedActivity();
    }

    @Test
    public void routes() throws Exception {
        StandIns.settle(500);
        // a tab of the main screen
        Intent next = open("meiyin://direct?page=me&entranceId=push_7");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("push_7", MeiYin.getEntranceId());
        FragmentActivity main = WebPage.start(next);
        StandIns.settle(2000);
        boolean meShown = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            meShown |= f instanceof AboutMeFragment && f.isVisible();
        }
        assertTrue(meShown);

        // a relative web link: the web host's page in the screen its URL names, with its flags
        next = open("meiyin://link?url=" + Uri.encode("coupon.html?id=3") + "&show_shareButton=true");
        assertEquals(MeiYinCouponClaimActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://pres.shop.example/app5/dist/coupon.html?id=3", next.getStringExtra("LINK_URL"));
        assertTrue(next.getBooleanExtra("EXTRA_NEED_SHARE_ICON", false));

        // feedback: the customer-service page
        next = open("meiyin://direct?page=feedback");
        assertEquals(MeiYinCustomerServiceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://pres.shop.example/app5/dist/person-server.html?istest=1", next.getStringExtra("LINK_URL"));

        // goods detail, template list, material detail
        next = open("meiyin://direct?page=customDetail&goods_id=1001");
        assertEquals("com.renvozo.meiyin.app.detail.MeiYinCustomDetailActivity", next.getComponent().getClassName());
        next = open("meiyin://direct?page=templateList&category_id=2");
        assertEquals("com.renvozo.meiyin.app.template.MeiyinTemplateGoodsActivity", next.getComponent().getClassName());
        next = open("meiyin://direct?page=effectDetail&id=5&type=1");
        assertEquals("com.renvozo.diy.app.effect.EffectDetailActivity", next.getComponent().getClassName());

        // in-app-only routes do nothing from outside; a link without url neither
        assertNull(open("meiyin://callAddressPicker"));
        assertNull(open("meiyin://direct?page=login"));
        assertNull(open("meiyin://link"));

        // a customer-service notification: the customer-service page; any other launch only closes
        Intent notify = new Intent(RuntimeEnvironment.getApplication(), ServiceLauncherActivity.class)
                .putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN", "{}");
        ServiceLauncherActivity launcher = Robolectric.buildActivity(ServiceLauncherActivity.class, notify).setup().get();
        assertTrue(launcher.isFinishing());
        next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MeiYinCustomerServiceActivity.class.getName(), next.getComponent().getClassName());
        launcher = Robolectric.buildActivity(ServiceLauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // an absolute address opens in the plain web screen
        next = open("meiyin://link?url=" + Uri.encode("http://www.example.org/a.html"));
        assertEquals(com.renvozo.meiyin.app.web.MeiYinWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://www.example.org/a.html", next.getStringExtra("LINK_URL"));
    }
}
