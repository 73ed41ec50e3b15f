package com.renvozo.webview.download;

/**
 * Told about a download that a page started in the web view.
 */
public interface DownloadApkListener {

    void onDownloadStart(String url);

    void onDownloadSuccess(String url, String filePath);

    void onDownloadFailed(String url);
}
