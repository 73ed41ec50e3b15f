/*
 * Stand-in for the Tencent QQ open SDK (com.tencent.tauth; no registry serves it). Only the
 * members the project calls. The QQ client on the device answers requests (see Tencent).
 */
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
