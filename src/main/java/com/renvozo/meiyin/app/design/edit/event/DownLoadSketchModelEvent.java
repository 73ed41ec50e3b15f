/*
 * Immutable holder for a single url string set at construction.
 */
package com.renvozo.meiyin.app.design.edit.event;

/**
 * 下载模型
 */

public class DownLoadSketchModelEvent {

    public final String url;

    public DownLoadSketchModelEvent(String url) {
        this.url = url;
    }
}
