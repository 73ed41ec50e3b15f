package com.renvozo.download.callback;

import com.renvozo.http.core.DownloadResponse;
import com.renvozo.http.core.DownloadTask;
import com.renvozo.download.base.BaseCallback;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class StringDownloadCallback extends BaseCallback {

    public abstract void onSuccess(int statusCode, Map<String, List<String>> headers, String data);

    public abstract void onError(DownloadTask call, Exception e);

    @Override
    public final void onFailure2(DownloadTask call, Exception e) {
        onError(getCall(), e);
    }

    @Override
    public final void onResponse2(DownloadResponse downloadResponse) {
        try {
            StringBuffer body = new StringBuffer();
            body.append(downloadResponse.response().body().string());
            onSuccess(downloadResponse.response().code(), downloadResponse.headers(), body.toString());
        } catch (IOException e) {
            onError(getCall(), e);
        }
    }
}
