/*
 * Builds the FileProvider authority from the running package name, so each embedding app gets its
 * own, for example com.demo.app.accountsdk.fileprovider.
 */
package com.renvozo.library.account.provider;

import android.content.Context;

/**
 * 账号模块拍照文件所用 FileProvider 的 authority（清单中声明为 ${applicationId}.accountsdk.fileprovider）。
 */
public class AccountProviderAuthority {

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".accountsdk.fileprovider";
    }
}
