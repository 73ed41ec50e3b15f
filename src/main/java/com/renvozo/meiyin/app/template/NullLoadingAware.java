/*
 * A LoadingAware whose two methods do nothing, so code that needs a LoadingAware can run without
 * any dialog appearing.
 */
package com.renvozo.meiyin.app.template;

import android.content.DialogInterface;

public class NullLoadingAware implements LoadingAware {
    public static NullLoadingAware newInstance() {
        return new NullLoadingAware();
    }

    /**
     * The constructor is private, so instances come only from newInstance.
     */
    private NullLoadingAware() {
    }

    @Override
    public void showMessageProgressDialog(int message, boolean cancelable, DialogInterface.OnCancelListener onCancelListener) {

    }

    @Override
    public void dismissMessageProgressDialog() {

    }
}
