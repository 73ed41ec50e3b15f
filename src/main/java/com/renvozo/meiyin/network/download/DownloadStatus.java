/*
 * Carries one download's URL together with an integer progress and status, where the status is
 * meant to hold one of the constants below. The URL is fixed once the object is built, while
 * progress and status change through their setters.
 */
package com.renvozo.meiyin.network.download;

public class DownloadStatus {

    public static final int DOWNLOAD_CANCEL = 2;

    public static final int DOWNLOAD_DOWNLOADING = 3;

    public static final int DOWNLOAD_ERROR = -1;

    public static final int DOWNLOAD_SUCCESS = 1;


    public static final int INSERT_DATABASE_SUCCESS = 5;

    public static final int UNZIP_SUCCESS = 4;
    /**
     * 下载进度
     */
    private int progress;

    /**
     * 下载状态
     */
    private int status;


    /**
     * 下载地址
     */
    private String url;


    /**
     * Leaves progress and status at 0, which matches none of the status constants until setStatus
     * is called.
     */
    public DownloadStatus(String url) {
        this.url = url;
    }

    public DownloadStatus(String url, int progress, int status) {
        this.url = url;
        this.progress = progress;
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public int getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "DownloadStatus{" +
                "url='" + url + '\'' +
                ", progress=" + progress +
                ", status=" + status +
                '}';
    }
}
