/*
 * Callback that receives each fully formatted log line in place of Android's Log output.
 */
package com.renvozo.fastdns.log;

/**
 * 日志输出监听
 */
public interface LogListener {

    void onLog(int level, String tag, String msg);
}
