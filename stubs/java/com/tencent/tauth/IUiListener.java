/*
 * Stand-in for the Tencent QQ open SDK (com.tencent.tauth; no registry serves it). Only the
 * members the project calls. The QQ client on the device answers requests (see Tencent).
 */
package com.tencent.tauth;

public interface IUiListener {
    /** @param response the JSON reply of the QQ client (an org.json.JSONObject) */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
