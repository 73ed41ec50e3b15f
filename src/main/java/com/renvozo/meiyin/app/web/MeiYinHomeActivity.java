/*
 * Home web page activity. The static sExisted is true from onCreate to onDestroy, and launchHome
 * reads it to decide whether to clear the task first. The home intent carries an empty URL and
 * EXTRA_IS_HOME set to true, and onCreate passes MeiYin.onHomeCreate a callback that shows the
 * dialog it is given.
 */
package com.renvozo.meiyin.app.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;

/**
 * @noinspection JavaDoc
 */
@SuppressWarnings("PackageAccessibility")
public class MeiYinHomeActivity extends MeiYinWebViewActivity {
  public static boolean sExisted;
  public static void launchHome(Activity activity, boolean addFlagNewTask){
    // The task is cleared only when no home instance is alive and the caller asked for a new task.
    if(!sExisted && addFlagNewTask){
      //直接拉起首页
      MeiYin.clearTask();
    }
    Intent intent = WebLaunchUtils.getActivityLaunchIntent(activity, MeiYinHomeActivity.class, "", false, false,null);
    intent.putExtra("EXTRA_IS_HOME", true);
    activity.startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sExisted = true;
    MeiYin.onHomeCreate(this, dialog -> dialog.show());
  }

  @SuppressWarnings("Unchecked")
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.meiyin_home, menu);
    // The menu is shown only when the network is available and the error layout is hidden.
    return NetworkUtils.isNetworkAvailable(this) && !isNetworkErrorLayoutVisible();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    sExisted = false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The me item opens the about-me page without the back-to-home extra.
    if (item.getItemId() == R.id.meiyin_menu_me) {
      MeiYinAboutMeActivity.launch(this,false);
      if (TextUtils.equals("sdk", "app")) {
        MeiYin.logEvent("meiyin_homepage_wode");
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return true;
  }
}
