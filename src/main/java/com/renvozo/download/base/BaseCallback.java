package com.renvozo.download.base;

import com.renvozo.http.core.DownloadResponse;
import com.renvozo.http.core.DownloadTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

public abstract class BaseCallback {
    public void setCall(DownloadTask call) {
        this.call = call;
    }

    private DownloadTask call;
    private Callback callback = new Callback() {
        @Override
        public void onFailure(Call innerCall, IOException e) {
            onFailure2(call, e);
        }

        @Override
        public void onResponse(Call innerCall, Response response) throws IOException {
            onResponse2(new DownloadResponse(getCall(), response));
        }
    };

    public abstract void onFailure2(DownloadTask call, Exception e);

    public abstract void onResponse2(DownloadResponse downloadResponse);

    public DownloadTask getCall() {
        return call;
    }

    public Callback getCallback() {
        return callback;
    }
}
