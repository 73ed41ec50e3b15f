/*
 * Base for the camera screens: raises window brightness and keeps the screen on while shown, and
 * offers a lazily built loading dialog that onDestroy dismisses.
 */
package com.renvozo.library.account.camera.activity;

import android.os.Bundle;
import android.view.WindowManager;

import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.widget.AccountSdkAlertDialog;

public class AccountSdkBaseCameraActivity extends BaseAccountSdkActivity {

    private AccountSdkAlertDialog loadingDialog;

    /**
     * The dialog is created on the first call and reused afterwards.
     */
    protected void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new AccountSdkAlertDialog.Builder(this).create();
        }
        loadingDialog.show();
    }

    protected void dismissLoading() {
        // Does nothing when the dialog was never created or is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0.75 is three quarters of full brightness. A failure here is printed and does
        // not stop onCreate.
        try {
            final WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = 0.75f;
            getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keeps the display awake for as long as this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoading();
    }
}
