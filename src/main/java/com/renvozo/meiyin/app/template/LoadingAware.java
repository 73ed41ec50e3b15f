/*
 * Abstraction for showing a progress dialog with a string-resource message and cancel handling,
 * and for hiding it again.
 */
package com.renvozo.meiyin.app.template;

import android.content.DialogInterface;
import android.support.annotation.StringRes;

public interface LoadingAware {
    void showMessageProgressDialog(@StringRes int message, boolean cancelable, DialogInterface.OnCancelListener onCancelListener);

    void dismissMessageProgressDialog();
}
