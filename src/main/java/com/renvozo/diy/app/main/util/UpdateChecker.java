/*
 * Shows the app-update dialog for a host fragment. start registers on EventBus and stop
 * unregisters, so the two must be paired. checkVersion runs on the main thread for each
 * CheckVersionDataEvent, and also runs directly from start and onVisibilityChanged. When
 * AppUtil.showUpdateDialog allows it, checkVersion builds a non-cancelable dialog from SpUtils
 * values and records when it was shown. The first dismissal requests a floating ad, whose dialog
 * reaches MainActivity.showOrDeferDialog through UpdateDialogConsumer. "Update now" asks for
 * storage permission, then downloads the APK or offers the settings page.
 */
package com.renvozo.diy.app.main.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.app.main.event.CheckVersionDataEvent;
import com.renvozo.meiyin.app.web.model.FloatingAdManager;
import com.renvozo.meiyin.util.AppUtil;
import com.renvozo.webview.download.DownloadHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 负责程序在主界面的自动更新
 */
public class UpdateChecker {
    private MeiYinBaseFragment fragment;
    private AlertDialog updateDialog;
    /**
     * Set once per checker on the first dismissal, so the ad is requested at most once.
     */
    private boolean adShown = false;

    public UpdateChecker(MeiYinBaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * 开始检查更新
     */
    public void start() {
        // EventBus throws if this object is already registered, so a second start without stop
        // fails.
        EventBus.getDefault().register(this);
        if (!fragment.isHidden()) {
            // 更新
            checkVersion(null);
        } else {
            // While the fragment is hidden no check runs, and any open update dialog is closed.
            if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
        }
    }

    /**
     * 弹框或加入队列吧
     */
    final void showDialog(Dialog dialog) {
        ((MainActivity) fragment.getActivity()).showOrDeferDialog(dialog);
    }

    public void onVisibilityChanged(boolean hidden) {
        // Only a shown and resumed fragment triggers a check; a visibility change while paused
        // does nothing.
        if (!hidden && fragment.isResumed()) {
            // 更新
            checkVersion(null);
        }
    }

    /**
     * 结束检查更新
     */
    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * 展示更新对话框
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkVersion(CheckVersionDataEvent event) {
        // Skips when there is no live activity, a dialog is already showing, or the network is
        // down.
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            return;
        }
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        boolean network = NetworkUtils.isNetworkAvailable(fragment.getContext());
        if (!network) {
            return;
        }
        if (AppUtil.showUpdateDialog()) {
            // Read once here and captured by the download callback, so later changes to the stored
            // URL don't affect this dialog.
            final String apkurl = SpUtils.getString("meiyin_table_name", "update_apk_url", null);

            // Back press cannot close the dialog; the "not now" button has a null listener and
            // only dismisses it.
            updateDialog = new AlertDialog.Builder(fragment.getActivity())
                    .setCancelable(false)
                    .setTitle(SpUtils.getString("meiyin_table_name", "update_title", "发现新版本"))
                    .setMessage(SpUtils.getString("meiyin_table_name", "update_message", null))
                    .setNegativeButton(R.string.update_dialog_not_now, null)
                    .setPositiveButton(R.string.update_dialog_update_now, (dialog, which) -> {
                        // The fragment runs the first callback when storage permission is granted
                        // and the second when it is refused.
                        fragment.requestStoragePermissionTo(
                                () -> DownloadHelper.download(apkurl),
                                () -> showPermissionSettingsDialog()
                        );
                        // Closes the update dialog right after the permission request is made; the
                        // callbacks run later.
                        dialog.cancel();
                    })
                    .create();
            updateDialog.show();
            // The show time is written both here and again on dismissal.
            SpUtils.putLong("meiyin_table_name", "show_update_time", System.currentTimeMillis());
            // Attached after show() but still fires on every later dismissal.
            updateDialog.setOnDismissListener(dialog -> {
                SpUtils.putLong("meiyin_table_name", "show_update_time", System.currentTimeMillis());
                //请求浮窗广告
                if (!adShown) {
                    // The request is made only when the host is a MainActivity, because showDialog
                    // casts to it. adShown is set either way.
                    if (fragment.getActivity() instanceof MainActivity) {
                        new FloatingAdManager(fragment.getActivity()).checkRequestAd(null, new UpdateDialogConsumer(this));
                    }
                    adShown = true;
                }
            });
        }
    }

    private void showPermissionSettingsDialog() {
        // Skips when the activity is gone or finishing.
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            return;
        }
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(R.string.meiyin_prompt)
                .setMessage(R.string.download_storage_rejected_response)
                .setNegativeButton(R.string.meiyin_cancel, null)
                .setPositiveButton(R.string.meiyin_preview_going_setting, (di, i) -> {
                    // Opens this app's details page in system settings, where the user can grant
                    // storage permission.
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    // NEW_TASK allows the settings screen to start in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri uri = Uri.fromParts("package", fragment.getActivity().getPackageName(), null);
                    intent.setData(uri);
                    fragment.startActivity(intent);
                })
                .setCancelable(false)
                .create()
                .show();
    }
}
