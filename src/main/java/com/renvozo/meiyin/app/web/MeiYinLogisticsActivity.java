/*
 * Web activity for the logistics page that adds a menu item opening the home page. A red-dot hint
 * is shown 300 ms after each successful page load until the item is clicked once. That click is
 * saved in SpUtils, so the dot stays hidden on later launches. In the mode where
 * onPrepareOptionsMenu returns false, the menu is hidden and the dot is not shown.
 */
package com.renvozo.meiyin.app.web;

import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.renvozo.library.util.io.SpUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.flavor.Launcher;

/**
 * 物流信息
 */
public class MeiYinLogisticsActivity extends MeiYinWebViewActivity {

    /**
     * SpUtils table and key holding whether the menu item has ever been clicked.
     */
    private static final String PREF_TABLE = "page_config_logistics";
    private static final String PREF_KEY_CLICKED_RED_DOT = "clicked_red_dot";

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.meiyin_logistics, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.meiyin_menu_more_custom) {
            Launcher.launchHome(MeiYinLogisticsActivity.this, false);

            // Hides the dot at once; the saved flag keeps onPageSuccess from showing it again.
            mRedDot.setAlpha(0);
            SpUtils.putBoolean(PREF_TABLE, PREF_KEY_CLICKED_RED_DOT, true);

            if (TextUtils.equals("sdk", "app")) {
                MeiYin.logEvent("meiyin_express_home");
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageSuccess(String url) {
        super.onPageSuccess(url);

        // Runs 300 ms after each page load and shows the dot only if the item was never clicked.
        postDelayed(() -> {
            if (!SpUtils.getBoolean(PREF_TABLE, PREF_KEY_CLICKED_RED_DOT, false) && !MeiYin.isMeituDIY()) {
                mRedDot.setAlpha(1f);
            }
        }, 300);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being displayed in this mode.
        if (MeiYin.isMeituDIY()) {
            return false;
        }
        return true;
    }

}
