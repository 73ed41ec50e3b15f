/*
 * Declares what a screen must offer its presenter: posting runnables, optionally delayed, and
 * toggling network-error and progress indicators.
 */
package com.renvozo.meiyin.app.common.contract;

public interface BaseContract {

    interface View {

        void post(Runnable runnable);

        void postDelayed(Runnable runnable, long millis);

        void setNetworkErrorVisible(boolean visible);

        void setProgressBarVisible(boolean visible);

        void setProgressBarVisible(boolean visible, boolean cancelable);

        boolean isProgressBarVisible();
    }

}
