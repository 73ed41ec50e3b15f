/*
 * Entry screen that either shows the first-launch guide or waits briefly before opening the main
 * screen. On a first install it places GuideFragment. Otherwise it sets delayedLaunch, so onStart
 * posts launchTask after splashDelay milliseconds. When the guide reports dismissal,
 * RefuseFragment replaces it and the launch is posted after 750 ms. onStop cancels the pending
 * task and onStart posts it again, and both values survive recreation through onSaveInstanceState.
 */
package com.renvozo.diy.app.splash;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.diy.app.splash.guide.GuideFragment;
import com.renvozo.diy.app.splash.guide.RefuseFragment;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.util.AppPreferenceUtils;
import com.renvozo.meiyin.util.TraceLog;

public class SplashActivity extends MeiYinBaseActivity implements GuideFragment.GuideListener {
    private static final boolean debug = MeiYin.isDebug();

    private Handler handler = new Handler();
    private Runnable launchTask;
    private boolean delayedLaunch;
    /**
     * Default wait of 1500 ms before leaving; onGuideDismissed lowers it to 750.
     */
    private long splashDelay = 1500;

    @Override
    protected String getPageName() {
        return "splash";
    }

    @Override
    public void onBackPressed() {
        // While the first-launch guide applies, back closes the splash and logs the access-denied
        // event instead of using the default back handling.
        if (AppPreferenceUtils.getInstance().isFirstInstallAndLauncher()) {
            MeiYin.logEvent("mtdz_dialog_first_launch_access_denied");
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When the splash is not at the root of its task, it finishes immediately without showing
        // or launching anything.
        if (!isTaskRoot()) {
            if (debug) {
                TraceLog.d("SplashActivity", "!isTaskRoot()");
            }
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);
        // On recreation the fragments come back on their own; `delayedLaunch` and `splashDelay`
        // are restored from the saved state.
        if (savedInstanceState == null) {
            if (AppPreferenceUtils.getInstance().isFirstInstallAndLauncher()) {
                getSupportFragmentManager().beginTransaction().replace(R.id.main_container, GuideFragment.newInstance()).commitAllowingStateLoss();
            } else {
                delayedLaunch = true;
            }
        } else {
            delayedLaunch = savedInstanceState.getBoolean("delayedLaunch", false);
            splashDelay = savedInstanceState.getLong("splashDelay", splashDelay);
        }

        // Opens the main screen with the task cleared and closes the splash. On one manufacturer's
        // devices finish runs before the launch instead of after it.
        launchTask = () -> {
            if (Build.MANUFACTURER.equals("Xiaomi")) {
                finish();
                MainActivity.launchClearingTask(this, false);
            } else {
                MainActivity.launchClearingTask(this, false);
                finish();
            }
            overridePendingTransition(R.anim.splash_fade_in, R.anim.splash_fade_out);
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("delayedLaunch", delayedLaunch);
        outState.putLong("splashDelay", splashDelay);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Posted again on every start, so the full delay restarts after a return from the
        // background: 1500 ms again, not the time that was left.
        if (delayedLaunch) {
            handler.postDelayed(launchTask, splashDelay);
        }
    }


    @Override
    public void onGuideDismissed() {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, RefuseFragment.newInstance()).commitAllowingStateLoss();
        splashDelay = 750;
        delayedLaunch = true;
        // Posted here directly because onStart has already run. If the activity stops, onStop
        // cancels it and the saved flag reposts it on the next start.
        handler.postDelayed(launchTask, splashDelay);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the task while stopped keeps the main screen from launching while the splash is
        // in the background.
        handler.removeCallbacks(launchTask);
    }
}
