/*
 * Walks the splash screen through three launches in one run, with the first-launch flag cleared in
 * between. First, GuideFragment shows, and its skip starts MainActivity on the home tab, whose web
 * view then loads the goods-list page. Next, a fresh SplashActivity starts nothing at once and
 * MainActivity only after a wait. Last, a splash recreated while waiting still starts
 * MainActivity.
 */
package com.renvozo.diy.app.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.diy.app.splash.guide.GuideFragment;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.web.OrderFlow;
import com.renvozo.meiyin.util.AppPreferenceUtils;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;
import com.renvozo.webview.core.CommonWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The first launch shows the guide, skip goes to the home tab and its goods page; a later launch goes on by itself. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    @Test
    public void guideOnFirstLaunchThenSplashGoesOnToTheMainScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StandIns.settle(300);
        // setup() runs the activity through resume, so the guide is already in main_container; a
        // null there fails the instanceof check.
        assertTrue(splash.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof GuideFragment);

        splash.findViewById(R.id.btn_splash_skip).performClick();
        StandIns.settle(300);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("home", next.getStringExtra("tab_name"));
        // Skip clears this flag, and the later splash instances skip the guide because of it.
        assertFalse(AppPreferenceUtils.getInstance().isFirstInstallAndLauncher());
        // The home tab loads the goods-list page the config (entry_redirect) names
        CommonWebView home = OrderFlow.webView(Robolectric.buildActivity(MainActivity.class, next).setup().get());
        Screens.waitFor(() -> home.getUrl() != null, 15000);
        // Only the start of the URL is compared, because the timestamp parameter differs each
        // load; the URL is the failure message.
        assertTrue(home.getUrl(), home.getUrl().startsWith("http://pres.shop.example/app5/dist/goods-list.html?timestamp="));

        SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(later.getSupportFragmentManager().findFragmentById(R.id.main_container));
        // Nothing is started right after setup, so MainActivity must come from a delayed step,
        // checked after 1600.
        assertNull(shadowOf(later).getNextStartedActivity());
        StandIns.settle(1600);
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());

        // the device turned while the splash waits: the new splash still goes on
        ActivityController<SplashActivity> turned = Robolectric.buildActivity(SplashActivity.class).setup();
        // recreate() rebuilds the activity and get() then returns the new instance, so the start
        // checked below comes from the rebuilt splash.
        turned.recreate();
        StandIns.settle(1600);
        assertEquals(MainActivity.class.getName(), shadowOf(turned.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
