package com.renvozo.download.base;

import java.net.InetAddress;

public interface DownloadEventListener {
    void onConnect(String host, InetAddress inetAddress, int port);

    void onProgress(String url, float percent);

    void onError(String url, Exception e);
}
