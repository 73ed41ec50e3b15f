/*
 * Help and support web page with a feedback menu, using the inherited useAltFragment flag set in
 * its constructor.
 */
package com.renvozo.diy.app.web;

import android.view.Menu;
import android.view.MenuItem;

import com.renvozo.diy.R;
import com.renvozo.diy.util.FeedbackLauncher;
import com.renvozo.library.util.device.DeviceChecker;

public class MeiYinHelpSupportActivity extends MeiYinWebViewActivity {

    public MeiYinHelpSupportActivity() {
        useAltFragment = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.meiyin_feedback, menu);
        // Returning false stops the menu from being shown. It therefore appears only when
        // DeviceChecker allows it and no network error page is showing.
        return DeviceChecker.isAvailable(this) && !isNetworkErrorShown();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Always true and skips super, so nothing is adjusted before each display.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.meiyin_menu_feedback) {
            FeedbackLauncher.launch(this, 2, null);
            return true;
        }
        // Any item other than feedback returns false without calling super.
        return false;
    }
}
