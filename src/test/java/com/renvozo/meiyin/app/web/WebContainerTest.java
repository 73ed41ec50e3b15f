package com.renvozo.meiyin.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.web.base.fragments.MeiYinWebViewFragment;
import com.renvozo.testing.StandIns;
import com.renvozo.webview.WebPage;
import com.renvozo.webview.core.CommonWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The web container with the help and customer-service pages, as a person reaches
 * them: Me tab, "Help center", the help page from the stand-in web host with the _init_ event
 * carrying the app's headers, its "feedback" menu to the customer-service page, a page that
 * cannot be reached and its retry, back through the page history, and the "me" page that gets the
 * access token each time it comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.Recorder.class)
public class WebContainerTest {

    @Test
    public void helpAndCustomerServicePages() throws Exception {
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(1500);
        main.findViewById(R.id.main_bottom_menu_about_me).performClick();
        StandIns.settle(1500);
        main.findViewById(R.id.about_helper_center_layout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MeiYinHelpSupportActivity.class.getName(), next.getComponent().getClassName());

        MeiYinWebViewActivity help = WebPage.start(next);
        StandIns.settle(500);
        MeiYinWebViewFragment fragment = fragment(help);
        WebPage page = new WebPage((CommonWebView) help.findViewById(R.id.meiyin_webview_wv));
        assertEquals("http://pres.shop.example/app5/dist/help-support.html", page.url());

        page.load();
        assertEquals(200, page.status);
        // the bridge goes in once the page says it has none, then _init_ with the app's request headers
        assertEquals("window.MTJs === undefined", page.pendingPrompt());
        page.answer("true");
        StandIns.settle(300);
        String init = page.lastScript();
        assertTrue(init, init.startsWith("javascript:MTJs.dispatchEvent('_init_', {"));
        assertTrue(init, init.contains("\"Meiyin-Client-Id\":\"1000000001\"") && init.contains("\"Meiyin-X5-Core\":\"false\"")
                && init.contains("softid:52") && init.contains("istest:1") && init.contains("isdev:0"));
        assertEquals("Help and support", help.getSupportActionBar().getTitle());
        assertFalse(fragment.isProgressBarVisible());

        // "feedback" opens the customer-service page (debug: istest=1)
        shadowOf(help).clickMenuItem(R.id.meiyin_menu_feedback);
        next = shadowOf(help).getNextStartedActivity();
        assertEquals(MeiYinCustomerServiceActivity.class.getName(), next.getComponent().getClassName());
        MeiYinWebViewActivity service = WebPage.start(next);
        StandIns.settle(500);
        MeiYinWebViewFragment serviceFragment = fragment(service);
        WebPage servicePage = new WebPage((CommonWebView) service.findViewById(R.id.meiyin_webview_wv));
        assertEquals("http://pres.shop.example/app5/dist/person-server.html?istest=1", servicePage.url());

        // the host does not answer: the error view replaces the page; retry loads the page again
        servicePage.fail(-6, "net::ERR_CONNECTION_REFUSED");
        StandIns.settle(300);
        assertTrue(serviceFragment.isNetworkErrorLayoutVisible());
        assertEquals("about:blank", servicePage.url());
        service.findViewById(R.id.meiyin_error_tips_btn).performClick();
        StandIns.settle(300);
        assertEquals("http://pres.shop.example/app5/dist/person-server.html?istest=1", servicePage.url());
        servicePage.load();
        StandIns.settle(300);
        assertFalse(serviceFragment.isNetworkErrorLayoutVisible());
        assertTrue(servicePage.html.contains("Customer service"));
        assertEquals("Customer service", service.getSupportActionBar().getTitle());

        // back walks the page history first, then closes the screen
        shadowOf(page.system).pushEntryToHistory("http://pres.shop.example/app5/dist/help-support.html");
        shadowOf(page.system).pushEntryToHistory("http://pres.shop.example/app5/dist/help-support.html#faq");
        help.onBackPressed();
        assertEquals(1, shadowOf(page.system).getGoBackInvocations());
        assertFalse(help.isFinishing());
        service.onBackPressed();
        assertTrue(service.isFinishing());

        // the "me" page (template list menu): on each return the page gets the current access token
        MeiYinAboutMeActivity.launch(main, false);
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(MeiYinAboutMeActivity.class.getName(), next.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<MeiYinAboutMeActivity> meScreen =
                Robolectric.buildActivity(MeiYinAboutMeActivity.class, next).setup();
        MeiYinAboutMeActivity me = meScreen.get();
        StandIns.settle(500);
        WebPage mePage = new WebPage((CommonWebView) me.findViewById(R.id.meiyin_webview_wv));
        assertEquals("http://pres.shop.example/app5/dist/aboutme-page.html", mePage.url());
        mePage.load();
        mePage.answer("true");
        StandIns.settle(300);
        mePage.takeScripts();
        meScreen.pause().resume();
        StandIns.settle(300);
        String scripts = String.join("\n", mePage.takeScripts());
        assertTrue(scripts, scripts.contains("_onBlur_") && scripts.contains("_setAccessToken_"));
    }

    private static MeiYinWebViewFragment fragment(FragmentActivity activity) {
        return (MeiYinWebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.meiyin_webview_container);
    }
}
