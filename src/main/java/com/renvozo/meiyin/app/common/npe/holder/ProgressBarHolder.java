/*
 * Keeps a progress bar view alongside its ProgressBarSplashInfo, so splash timing state stays with
 * the view it controls.
 */
package com.renvozo.meiyin.app.common.npe.holder;

import android.view.View;

import com.renvozo.meiyin.app.common.npe.info.ProgressBarSplashInfo;

/**
 * <p>Progress Bar Holder</p>
 */

public interface ProgressBarHolder {
    void setSplashInfo(ProgressBarSplashInfo info);

    ProgressBarSplashInfo getSplashInfo();

    void setProgressBarLayout(View progressBarLayout);

    View getProgressBarLayout();
}
