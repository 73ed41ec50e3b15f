/*
 * Opens the me tab without a login and checks where three entries lead: help goes to the support
 * web page, orders goes to the account screen, and five taps on the hidden icon open the
 * configuration screen.
 */
package com.renvozo.diy.app.main.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renvozo.diy.app.account.AccountActivity;
import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.config.ConfigActivity;
import com.renvozo.meiyin.app.web.MeiYinHelpSupportActivity;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The me tab's entries: help without login, orders behind the login, the hidden test configuration. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    @Test
    public void entriesOpenTheirPages() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_name", "me");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        StandIns.settle(1500);
        ShadowActivity shadow = shadowOf(main);
        // Empties the queue of recorded intents, so each getNextStartedActivity below sees only
        // the click it follows.
        while (shadow.getNextStartedActivity() != null) {
            // drop what the start opened
        }

        main.findViewById(R.id.about_helper_center_layout).performClick();
        Intent help = shadow.getNextStartedActivity();
        assertEquals(MeiYinHelpSupportActivity.class.getName(), help.getComponent().getClassName());
        // Only the path suffix of LINK_URL is checked, so the host may vary.
        assertTrue(help.getStringExtra("LINK_URL").endsWith("/app5/dist/help-support.html"));
        main.findViewById(R.id.about_more_order).performClick();
        StandIns.settle(300);
        // With no login, the orders entry leads to AccountActivity.
        Intent orders = shadow.getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), orders.getComponent().getClassName());
        // Exactly five taps on main_test_config_iv come before the configuration screen is
        // expected.
        for (int i = 0; i < 5; i++) {
            main.findViewById(R.id.main_test_config_iv).performClick();
        }
        Intent config = shadow.getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), config.getComponent().getClassName());
    }
}
