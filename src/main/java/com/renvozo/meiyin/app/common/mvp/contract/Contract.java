/*
 * Callbacks a screen offers: progress bar and network-error visibility, plus posting work to its
 * thread.
 */
package com.renvozo.meiyin.app.common.mvp.contract;

public interface Contract {

    /**
     * 通用的View接口
     */
    interface View {
        void setProgressBarVisible(boolean visible);

        void setProgressBarVisible(boolean visible, boolean mtFamily);

        boolean isProgressBarVisible();

        void setNetworkErrorVisible(boolean visible);

        void postDelayed(Runnable runnable, long delay);

        void post(Runnable runnable);
    }


}
