/*
 * Opens a URI outside the WebView by trying two routes in order: an "intent:" URI parsed into an
 * Intent, then a "tel:" or "market:" URI sent as ACTION_VIEW. Each route returns false for a null
 * context, an empty URI or a prefix it does not handle, so the second route is tried only when the
 * first declines or throws.
 */
package com.renvozo.webview.mtscript;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;


public class ExternalAppLauncher {

    /**
     * 打开指定URI
     *
     * @param context Context
     * @param uri     URI
     * @return 是否成功打开
     */
    public static boolean openExternal(Context context, String uri) {
        // Short-circuit order matters: once an "intent:" URI parses, the first route returns true
        // and the scheme route is never tried.
        return openIntentUri(context, uri) || openSchemeUri(context, uri);
    }

    private static boolean isExternalScheme(String uri) {
        return !TextUtils.isEmpty(uri) && (
                uri.startsWith("tel:") || uri.startsWith("market:"));
    }

    /**
     * No scheme filter is applied here; any failure to start an activity, such as no handler for
     * the URI, is caught and yields false.
     */
    public static boolean openViewUri(Context context, String uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean openSchemeUri(Context context, String uri) {
        return context != null && isExternalScheme(uri) && openViewUri(context, uri);
    }

    private static boolean openIntentUri(Context context, String uri) {
        if (context != null && !TextUtils.isEmpty(uri)) {
            if (uri.startsWith("intent:")) {
                try {
                    Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                    // Adding BROWSABLE and clearing the component and selector keeps the parsed
                    // intent to activities that accept browsable links, instead of an explicit
                    // target named inside the URI.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // The activity starts only when the intent's package has a launch intent; true
                    // is returned either way once parsing succeeded.
                    if (context.getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
                        context.startActivity(intent);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
