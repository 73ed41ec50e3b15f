/*
 * Stand-in for the Tencent QQ open SDK (com.tencent.tauth; no registry serves it). Only the
 * members the project calls. No QQ client can be reached from this build: sign-in and sharing
 * report an error when QQ is not installed and end as cancelled otherwise.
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
