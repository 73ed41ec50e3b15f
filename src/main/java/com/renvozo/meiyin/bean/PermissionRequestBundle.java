/*
 * Bundles a permission request code and its permission names with optional callbacks for the
 * granted and rejected outcomes.
 */
package com.renvozo.meiyin.bean;

import android.support.annotation.Nullable;

//权限控制包装类
public class PermissionRequestBundle {
    public final int requestCode;
    public final String[] requestPermissions;
    /**
     * Either callback may be null, so callers must check before running it.
     */
    @Nullable public final Runnable grantedRunnable;
    @Nullable public final Runnable rejectedRunnable;

    public PermissionRequestBundle(int requestCode, String[] requestPermissions,
                                   Runnable grantedRunnable, Runnable rejectedRunnable) {
        this.requestCode = requestCode;
        this.requestPermissions = requestPermissions;
        this.grantedRunnable = grantedRunnable;
        this.rejectedRunnable = rejectedRunnable;
    }
}
