package com.renvozo.meiyin.app.common.npe.info;

/**
 * Information of progress bar splash, kept by a
 * {@link com.renvozo.meiyin.app.common.npe.holder.ProgressBarHolder}
 */

public class ProgressBarSplashInfo {
    /**
     * -1 until a splash start time is recorded.
     */
    public long startTime = -1;    //splash time
    public Runnable delayShowRunnable;
    public boolean mtFamilyReady = false;
    public boolean postedShow = false;
    public boolean dismissed = false;
}
