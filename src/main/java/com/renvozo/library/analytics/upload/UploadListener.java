/*
 * Callback given the response of each upload HTTP attempt and its duration in milliseconds.
 */
package com.renvozo.library.analytics.upload;

import android.support.annotation.NonNull;

import com.renvozo.library.analytics.sdk.http.HttpClient;

public interface UploadListener {

    void onUploadFinished(long costTime, @NonNull HttpClient.HttpResponse response);
}
