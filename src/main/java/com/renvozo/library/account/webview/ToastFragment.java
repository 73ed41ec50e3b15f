/*
 * Fragment base that shows toasts from any thread: showShortToast and showToast resolve a string
 * resource through the application. showToastMessage shows the toast directly on the main thread,
 * posts it to the UI thread otherwise, and drops it when the fragment has no activity. A
 * class-wide timestamp backs the isRapidRepeat throttling check.
 */
package com.renvozo.library.account.webview;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.renvozo.library.application.BaseApplication;

public class ToastFragment extends Fragment {
    private static long lastToastTime;

    /**
     * Returns true if fewer than customRepeatTime ms passed since the previous call, and records
     * every call, including rapid ones; e.g. calls at 1000 and 1500 ms with 1000 give true.
     */
    public static synchronized boolean isRapidRepeat(long customRepeatTime) {
        long currentTime = System.currentTimeMillis();
        boolean isRapidRepeat = currentTime - lastToastTime < customRepeatTime;
        lastToastTime = System.currentTimeMillis();
        return isRapidRepeat;
    }

    public void showToast(int strID, final int duration) {
        showToastMessage(BaseApplication.getInstance().getString(strID), duration);
    }

    public void showToastMessage(final String message, final int duration) {
        final Activity activity = getActivity();
        if (null == activity) {
            return;
        }
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Toast.makeText(getActivity().getApplicationContext(), message, duration).show();
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity.getApplication(), message, duration).show();
                }
            });
        }
    }

    public void showShortToast(int strID) {
        showToast(strID, Toast.LENGTH_SHORT);
    }
}
