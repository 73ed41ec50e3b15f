/*
 * Pair of callbacks reporting whether loading a given URL succeeded or failed.
 */
package com.renvozo.webview.callback;

public interface LoadStateListener {
    void onLoadSuccess(String url);

    void onLoadFailure(String url);
}
