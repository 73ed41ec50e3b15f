/*
 * Immutable event carrying one download URL, copied into a public final field at construction.
 */
package com.renvozo.meiyin.app.design.ui.edit.event;

/**
 * 下载美绘模板事件.
 */

public class DownLoadSketchModelEvent {
    /** 美绘模板文件包下载地址 */
    public final String url;


    /**
     * @param downloadUrl 美绘模板文件包下载地址
     */
    public DownLoadSketchModelEvent(String downloadUrl) {
        url = downloadUrl;
    }
}
