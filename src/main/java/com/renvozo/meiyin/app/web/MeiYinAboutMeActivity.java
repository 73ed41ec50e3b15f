/*
 * Shows the about-me web page under a toolbar that starts transparent with white title and back
 * icon, then fades to an opaque bar with dark text as the page scrolls. initToolBar builds the
 * transparent state and a hidden dark back icon over the toolbar, and onScroll, registered in
 * onCreate, turns the vertical offset into a 0..1 fraction that drives the background alpha, dark
 * icon alpha, title colour and elevation. A stored preference flag, set when the custom menu item
 * is tapped, decides whether the red dot appears after the page loads.
 */
package com.renvozo.meiyin.app.web;

import android.animation.IntEvaluator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageButton;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.library.util.io.SpUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.constant.ConstantWeb;
import com.renvozo.meiyin.flavor.Launcher;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.widget.ObservableWebView;

/** @noinspection JavaDoc*/
@SuppressWarnings("PackageAccessibility")
public class MeiYinAboutMeActivity extends MeiYinWebViewActivity
    implements ObservableWebView.OnScrollChangedCallback {
  /**
   * Preference table and key that record whether the custom menu item has been tapped; once true,
   * the red dot is never shown again.
   */
  private static final String PREF_TABLE = "page_config_about_me";
  private static final String PREF_KEY_CLICKED_RED_DOT = "clicked_red_dot";

  /**
   * Builds the launch intent for the about-me URL; with backToHome, an extra is set to true whose
   * key depends on whether the entrance id starts with "mtxx_save".
   */
  public static void launch(Activity activity, boolean backToHome) {
    Intent intent = WebLaunchUtils.getActivityLaunchIntent(activity,
        MeiYinAboutMeActivity.class, ConstantWeb
        .getAboutMeUrl(), false, true, null);
    if (backToHome) {
      intent.putExtra(MeiYin.getEntranceId().startsWith("mtxx_save") ?
          "back_to_clear" : "back_to_home", true);
    }
    activity.startActivity(intent);
  }

  private static final boolean DEBUG = MeiYin.isDebug();
  private static final String TAG = "MeiYinAboutMeActivity";
  private float mToolBarElevation;
  private ImageView mToolBarBlackBackIcon;
  private TextView mToolBarActionMenuText;

  /**
   * Scroll distance over which the fade runs, a third of the screen width, fixed when the class
   * loads; at 1080 px width the bar is fully opaque after 360 px of scroll.
   */
  private static final int GRADIENT_SCROLL_THRESHOLD = DimenUtil.SCREEN_WIDTH / 3;
  private Drawable mToolBarDrawable;
  /**
   * Interpolates each colour channel between the white start colour and the navigation-title end
   * colour below.
   */
  private IntEvaluator mIntEvaluator = new IntEvaluator();
  private int mToolBarTitleStartColor = MeiYin.getApplication()
      .getResources()
      .getColor(R.color.meiyin_white);
  private int mToolBarTitleEndColor = MeiYin.getApplication()
      .getResources()
      .getColor(R.color.meiyin_navigation_title);

  @Override
  protected void initToolBar() {
    super.initToolBar();
    //--> Reset style
    mToolBar.setTitleTextColor(getResources().getColor(R.color.meiyin_white));
    mToolBar.setNavigationIcon(R.drawable.meiyin_material_action_back_white_ic);
    // The dark back icon goes into the toolbar's container rather than the toolbar itself, so its
    // alpha can be faded on its own.
    ViewGroup decorView = findViewById(R.id.meiyin_webview_tool_bar_container);
    mToolBarBlackBackIcon = new AppCompatImageButton(this);
    mToolBarBlackBackIcon.setBackgroundColor(Color.TRANSPARENT);
    mToolBarBlackBackIcon.setImageResource(R.drawable.meiyin_material_action_back_ic);
    mToolBarBlackBackIcon.setAlpha(0);
    //  设置容器
    int toolbarSize = DimenUtil.getPixel(R.dimen.meiyin_top_bar_height);
    // Inserted at index 1 as a square of the top-bar height, so it draws after the container's
    // first child.
    decorView.addView(
        mToolBarBlackBackIcon,
        1,
        new FrameLayout.LayoutParams(toolbarSize, toolbarSize));
    //  禁用点击
    mToolBarBlackBackIcon.setEnabled(false);
    mToolBarBlackBackIcon.setClickable(false);
    //  ToolBar 透明化
    mToolBar.setBackgroundResource(R.drawable.meiyin_tool_bar_bottom_line_bg);
    // Keeps the background drawable so onScroll can raise its alpha from 0 up to 255.
    mToolBarDrawable = mToolBar.getBackground();
    mToolBarDrawable.setAlpha(0);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Saves the original elevation for onScroll to scale, drops the toolbar to 0, and gives the
      // icon the full elevation so it sits above the toolbar.
      mToolBarElevation = mToolBar.getElevation();
      mToolBar.setElevation(0);
      mToolBarBlackBackIcon.setElevation(mToolBarElevation);
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Lets the web content extend under the status bar, which the translucent-status handling in
    // onScroll relies on.
    findViewById(R.id.meiyin_webview_root_view).setFitsSystemWindows(false);

    setOnScrollChangedListener(this);
  }

  @SuppressWarnings("Unchecked")
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.meiyin_about_me, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Tapping the custom item goes home, hides the red dot and stores the flag so onPageSuccess
    // will not show it again.
    if (item.getItemId() == R.id.meiyin_menu_more_custom) {
      Launcher.launchHome(this, false);
      mRedDot.setAlpha(0f);
      SpUtils.putBoolean(PREF_TABLE, PREF_KEY_CLICKED_RED_DOT, true);
      if (TextUtils.equals("sdk", "app")) {
        MeiYin.logEvent("meiyin_grzx_home");
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPageSuccess(String url) {
    super.onPageSuccess(url);
    // 300 ms after a successful load the dot is shown, but only if the flag was never stored and
    // isMeituDIY is false.
    postDelayed(() -> {
      if (!SpUtils.getBoolean(PREF_TABLE, PREF_KEY_CLICKED_RED_DOT, false)
          && !MeiYin.isMeituDIY()) {
        mRedDot.setAlpha(1f);
      }
    }, 300);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The menu item view may not exist yet, so the lookup is retried on each prepare until it is
    // found; onScroll reuses it.
    if (mToolBarActionMenuText == null) {
      mToolBarActionMenuText = findViewById(R.id.meiyin_menu_more_custom);
    }
    if (mToolBarActionMenuText != null) {
      mToolBarActionMenuText.setTextColor(
          getResources().getColor(isNetworkErrorLayoutVisible() ?
              R.color.meiyin_navigation_title :
              R.color.meiyin_white));
    }
    // Returning false when isMeituDIY is true keeps the menu from being shown.
    return !MeiYin.isMeituDIY();
  }

  @Override
  public void onScroll(int stopX, int stopY, int oldX, int oldY) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      // At the very top the status bar is translucent over the transparent toolbar; any scroll
      // clears the flag.
      if (stopY == 0) {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      }
    }

    // Clamps the offset to the threshold: with a threshold of 360, stopY 180 gives 0.5 and alpha
    // 127, and stopY 500 gives 1.0 and alpha 255.
    float fraction = Math.min(stopY, GRADIENT_SCROLL_THRESHOLD)
        * 1f / GRADIENT_SCROLL_THRESHOLD;
    int alpha = (int) (0xFF * fraction);
    mToolBarDrawable.setAlpha(alpha);
    mToolBarBlackBackIcon.setAlpha(alpha);
    //  颜色渐变
    int startR = Color.red(mToolBarTitleStartColor);
    int startG = Color.green(mToolBarTitleStartColor);
    int startB = Color.blue(mToolBarTitleStartColor);
    int endR = Color.red(mToolBarTitleEndColor);
    int endG = Color.green(mToolBarTitleEndColor);
    int endB = Color.blue(mToolBarTitleEndColor);
    // Each RGB channel moves linearly from start to end with full opacity, so a fraction of 0.5
    // lands on the midpoint of every channel.
    int color = Color.argb(
        255,
        mIntEvaluator.evaluate(fraction, startR, endR),
        mIntEvaluator.evaluate(fraction, startG, endG),
        mIntEvaluator.evaluate(fraction, startB, endB));
    mToolBar.setTitleTextColor(color);
    if (mToolBarActionMenuText != null) {
      mToolBarActionMenuText.setTextColor(color);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Elevation grows back to its saved value as the bar becomes opaque.
      mToolBar.setElevation(mToolBarElevation * fraction);
    }
  }

  @Override
  public void setNetworkErrorVisible(boolean visible) {
    super.setNetworkErrorVisible(visible);
    // With the error layout shown, the title and back icon switch to the dark versions; hiding it
    // restores white.
    if (visible) {
      mToolBar.setTitleTextColor(getResources()
          .getColor(R.color.meiyin_navigation_title));
      mToolBar.setNavigationIcon(R.drawable.meiyin_material_action_back_ic);
    } else {
      mToolBar.setTitleTextColor(getResources().getColor(R.color.meiyin_white));
      mToolBar.setNavigationIcon(R.drawable.meiyin_material_action_back_white_ic);
    }
  }
}
