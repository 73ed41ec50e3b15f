/*
 * Hosts an alert dialog built from a push message's pop-up info. startPushDialog launches the
 * activity in a new task with the PushInfo as an extra, onCreate builds the dialog and posts a
 * DialogShowTask to show it, and any dismissal of the dialog finishes the activity. Buttons that
 * open content go through PushNotifier.openUri, and onDestroy dismisses a dialog that is still
 * showing.
 */
package com.renvozo.diy.app.push;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.pushkit.sdk.info.PushInfo;

public class PushDialogActivity extends MeiYinBaseActivity {
    /**
     * Kept so onDestroy can dismiss it; stays null when the push has no pop-up info or the
     * activity was relaunched from history.
     */
    private AlertDialog dialog;

    public static void startPushDialog(Context context, PushInfo pushInfo) {
        Intent intent = new Intent(context, PushDialogActivity.class);
        intent.setAction("com.renvozo.diy.flavor.push.PushClickReceiver");
        intent.putExtra(PushClickReceiver.EXTRA_PUSH_INFO, pushInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_dialog);
        // Relaunched from recents: the old push is not shown again, and the activity just backs
        // out.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            onBackPressed();
            return;
        }
        final PushInfo pushInfo = (PushInfo) getIntent().getSerializableExtra(PushClickReceiver.EXTRA_PUSH_INFO);
        if (pushInfo.popInfo != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(pushInfo.popInfo.title)
                    .setMessage(pushInfo.popInfo.desc);
            if (pushInfo.popInfo.buttons != null && pushInfo.popInfo.buttons.length != 0) {
                // With two or more texts, the first becomes a negative button that only dismisses
                // and the second opens the uri; texts after the second are ignored. A single text
                // becomes a positive button that opens the uri.
                if (pushInfo.popInfo.buttons.length > 1) {
                    builder.setNegativeButton(pushInfo.popInfo.buttons[0], null)
                            .setPositiveButton(pushInfo.popInfo.buttons[1], (dialog, which) -> {
                                if (!TextUtils.isEmpty(pushInfo.uri)) {
                                    PushNotifier.openUri(PushDialogActivity.this, pushInfo.uri);
                                }
                            });
                } else if (pushInfo.popInfo.buttons.length > 0) {
                    builder.setPositiveButton(pushInfo.popInfo.buttons[0], (dialog, which) -> {
                        if (!TextUtils.isEmpty(pushInfo.uri)) {
                            PushNotifier.openUri(PushDialogActivity.this, pushInfo.uri);
                        }
                    });
                }
            } else {
                // No button texts: a single OK button that only dismisses.
                builder.setPositiveButton(R.string.meiyin_ok, null);
            }
            dialog = builder.create();
            // Dismissal by any button or by back ends the activity, and the 0, 0 arguments
            // suppress the exit animation.
            dialog.setOnDismissListener(dialog1 -> {
                PushDialogActivity.this.finish();
                PushDialogActivity.this.overridePendingTransition(0, 0);
            });
            dialog.setCanceledOnTouchOutside(false);
            post(DialogShowTask.create(dialog));
        } else {
            // No pop-up info: there is nothing to show, so the activity backs out at once.
            onBackPressed();
        }
        // The full-screen flag hides the status bar on API levels above ICE_CREAM_SANDWICH_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
