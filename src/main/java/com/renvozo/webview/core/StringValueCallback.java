/*
 * Receives the string value produced by JavaScript run in the page.
 */
package com.renvozo.webview.core;

/**
 * 用于获取Javascript在webpage中执行后的返回值
 */
public interface StringValueCallback {
    void onReceiveValue(String value);
}
