/*
 * Settings screen with three text rows: one opens the system app-details page for this package,
 * one asks for confirmation and then logs the account out, and one shows the version name.
 * onCreate registers this activity as the click listener for the two clickable rows, and onClick
 * tells them apart by comparing view identity.
 */
package com.renvozo.diy.app.setting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.renvozo.library.account.open.MTAccount;
import com.renvozo.library.util.app.AppUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;

public class SettingsActivity extends MeiYinBaseActivity implements View.OnClickListener {
    private TextView clearCacheView;
    private TextView logoutView;
    private TextView versionView;

    public static void start(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // This row clears nothing itself. It hands off to the system application-details page,
        // addressed by a package: URI built from this app's package name.
        if (view == clearCacheView) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        } else if (view == logoutView && MTAccount.isLogin()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.meiyin_prompt)
                    .setMessage(R.string.account_confirm_logout)
                    .setPositiveButton(R.string.meiyin_ok, (dialog, which) -> {
                        MeiYin.logout();
                        finish();
                    })
                    .setNegativeButton(R.string.meiyin_cancel, null)
                    .create()
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initToolBar(R.id.meiyin_settings_toolbar);
        setTitle(R.string.settings_title);

        clearCacheView = (TextView) findViewById(R.id.settings_clear_cache);
        logoutView = (TextView) findViewById(R.id.settings_logout);
        versionView = (TextView) findViewById(R.id.settings_version_name);
        // The version text is set once at creation from AppUtils.getVersionName(), after a fixed
        // label and a "v".
        versionView.setText("版本号 v" + AppUtils.getVersionName());
        // versionView gets no listener, so onClick only ever receives the two rows registered
        // here.
        clearCacheView.setOnClickListener(this);
        logoutView.setOnClickListener(this);
    }
}
