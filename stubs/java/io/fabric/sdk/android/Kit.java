// Stand-in for Fabric's Kit (Fabric is not served by any registry): the base of the kits that
// Fabric.with installs.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected abstract void onInstall(Context context);
}
