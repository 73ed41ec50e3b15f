package com.renvozo.library.analytics.sdk.module;

import android.text.TextUtils;

import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.storage.PropertyKeys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets cloud control turn SDK modules off: a module is off when its name is listed in the
 * "disabled_modules" array of the merged control config.
 */
public final class ModuleSwitch {
    private ModuleSwitch() {
    }

    public static boolean isEnabled(AnalyticsSdk sdk, String module) {
        String config = sdk.getPropertyStore().get(PropertyKeys.CONTROL_CONFIG);
        if (TextUtils.isEmpty(config)) {
            return true;
        }
        try {
            JSONArray disabled = new JSONObject(config).optJSONArray("disabled_modules");
            if (disabled == null) {
                return true;
            }
            for (int i = 0; i < disabled.length(); i++) {
                if (module.equals(disabled.optString(i))) {
                    return false;
                }
            }
        } catch (JSONException ignored) {
        }
        return true;
    }
}
