/*
 * Stand-in for the Tencent QQ open SDK (com.tencent.tauth; no registry serves it). Only the
 * members the project calls. No QQ client can be reached from this build: sign-in and sharing
 * report an error when QQ is not installed and end as cancelled otherwise.
 */
package com.tencent.tauth;

public interface IUiListener {
    /** @param response the JSON reply of the QQ client (an org.json.JSONObject) */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
