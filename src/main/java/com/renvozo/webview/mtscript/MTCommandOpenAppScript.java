/*
 * On the main thread, tries the page's link first and launches by package only if the link did not
 * open; without an activity neither is tried. The page always gets exactly one answer, 0 or 110.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.library.util.app.AppUtils;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * openapp {scheme, packageName}: opens another app by its link, else by its package; answers
 * code 0, or 110 when nothing could be opened.
 */
public class MTCommandOpenAppScript extends ScriptCommand {

    public MTCommandOpenAppScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean execute() {
        requestParams(new ModelCallback<Model>(Model.class) {
            @Override
            protected void onModelParsed(final Model model) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        boolean opened = false;
                        if (activity != null) {
                            if (!TextUtils.isEmpty(model.scheme)) {
                                // A false return lets the package launch below be tried.
                                opened = ExternalAppLauncher.openViewUri(activity, model.scheme);
                            }
                            // With neither field set, opened stays false and the answer is 110.
                            if (!opened && !TextUtils.isEmpty(model.packageName)) {
                                opened = AppUtils.launchApp(activity, model.packageName);
                            }
                        }
                        // A null activity also ends here with 110, since opened never changed.
                        doJsPostMessage(JavaScriptFactory.buildPostCodeScript(getHandlerCode(), opened ? 0 : 110));
                    }
                });
            }
        });
        return true;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }

    /**
     * Both fields are optional, but at least one has to lead to an open for code 0.
     */
    public static class Model implements UnProguard {
        public String scheme;
        public String packageName;
    }
}
