/*
 * Parses {enable} from the page's request, then on the main thread passes it to the host's script
 * listener, if one is set. It then sends the default reply to the page.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * setWebViewBouncesEnabled {enable}: passed on to the host.
 */
public class MTCommandBouncesEnabledScript extends ScriptCommand {

    public MTCommandBouncesEnabledScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean execute() {
        requestParams(new ModelCallback<Model>(Model.class) {
            @Override
            protected void onModelParsed(final Model model) {
                // The listener call and the reply run on the main thread. The reply is sent even
                // when no listener is set, so the page's callback still fires.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCommandScriptListener != null) {
                            mCommandScriptListener.onWebViewBouncesEnableChanged(getActivity(), model.enable);
                        }
                        doJsPostMessage(getDefaultCmdJsPost());
                    }
                });
            }
        });
        // Returns true at once; the work happens when the parameters arrive in the callback.
        return true;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    public static class Model implements UnProguard {
        public boolean enable;
    }
}
