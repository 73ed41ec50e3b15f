package com.renvozo.meiyin.app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.library.account.open.MTAccount;
import com.renvozo.meiyin.R;
import com.renvozo.testing.DemoLogin;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The test configuration (five quick taps in the me tab): a host prefix sets the matching web host,
 * a web host without http(s) is refused, an empty prefix means the release hosts, a web host sets its prefix; leaving with changes logs out.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    @Test
    public void changesTheHostsAndLogsOutOnLeaving() throws Exception {
        DemoLogin.logInNewUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_name", "me")).setup().get();
        StandIns.settle(1000);
        for (int i = 0; i < 5; i++) {
            main.findViewById(R.id.main_test_config_iv).performClick();
        }
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // the intervals the start read are numbers (an empty setting counts as 0)
        assertEquals(0, ConfigActivity.getAlertUpdateInternal());
        assertEquals(0, ConfigActivity.getPullConfigInterval());

        EditTextPreference prefix = (EditTextPreference) config.findPreference("debug_host_prefix");
        EditTextPreference host = (EditTextPreference) config.findPreference("debug_host");
        edit(prefix, "beta");
        assertEquals("http://betas.shop.example", ConfigActivity.getDebugHost());
        assertFalse(edit(host, "betas.shop.example"));
        assertEquals("http://betas.shop.example", ConfigActivity.getDebugHost());
        edit(prefix, "");
        assertEquals("http://s.shop.example", ConfigActivity.getDebugHost());
        edit(prefix, "pre");
        // a web host of another environment sets that environment's prefix
        edit(host, "http://betas.shop.example");
        assertEquals("beta", ConfigActivity.getDebugHostPrefix());
        assertEquals("beta环境（http）", prefix.getSummary().toString());
        edit((EditTextPreference) config.findPreference("alert_update_interval"), "45");
        assertEquals(45, ConfigActivity.getAlertUpdateInternal());

        assertTrue(MTAccount.isLogin());
        config.onBackPressed();
        assertFalse(MTAccount.isLogin());
    }

    /** What the preference's dialog does on OK. */
    private static boolean edit(EditTextPreference preference, String value) {
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.setText(value);
            return true;
        }
        return false;
    }
}
