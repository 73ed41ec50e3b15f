/*
 * Web page activity with mMtFamilyLoading on and a feedback menu item that opens the customer
 * service URL.
 */
package com.renvozo.meiyin.app.web;

import android.view.Menu;
import android.view.MenuItem;

import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.constant.ConstantWeb;

/** @noinspection JavaDoc*/
@SuppressWarnings("PackageAccessibility")
public class MeiYinHelpSupportActivity extends MeiYinWebViewActivity {
  {
    mMtFamilyLoading = true;
  }
  @SuppressWarnings("Unchecked")
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.meiyin_feedback, menu);
    // The menu is shown only when the network is available and the error layout is hidden.
    return NetworkUtils.isNetworkAvailable(this) && !isNetworkErrorLayoutVisible();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.meiyin_menu_feedback) {
      WebLaunchUtils.launch(this, ConstantWeb.getCustomerServiceUrl(""), false, false, false, null,false);
      return true;
    }
    // Other items return false here and are not passed to the superclass.
    return false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return true;
  }
}
