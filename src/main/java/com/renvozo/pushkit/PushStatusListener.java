/*
 * Callback that receives an integer push status code.
 */
package com.renvozo.pushkit;

public interface PushStatusListener {
    void onStatus(int status);
}
