package com.renvozo.download.base;

import com.renvozo.download.http.DownloadResponse;
import com.renvozo.download.http.DownloadTask;

import e.ad;
import e.e_2;
import e.f_2;

import java.io.IOException;

public abstract class BaseCallback {
    public void setCall(DownloadTask call) {
        this.call = call;
    }

    private DownloadTask call;
    private f_2 callback = new f_2() {
        @Override
        public void onFailure(e_2 innerCall, IOException e) {
            onFailure2(call, e);
        }

        @Override
        public void onResponse(e_2 innerCall, ad response) throws IOException {
            onResponse2(new DownloadResponse(getCall(), response));
        }
    };

    public abstract void onFailure2(DownloadTask call, Exception e);

    public abstract void onResponse2(DownloadResponse downloadResponse);

    public DownloadTask getCall() {
        return call;
    }

    public f_2 getCallback() {
        return callback;
    }
}
