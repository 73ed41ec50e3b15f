// Stand-in for Fabric (not served by any registry): with() installs the given kits once per
// process.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static Fabric instance;
    private final List<Kit> kits = new ArrayList<>();

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
            for (Kit kit : kits) {
                kit.onInstall(context.getApplicationContext());
                instance.kits.add(kit);
            }
        }
        return instance;
    }
}
