package com.renvozo.library.analytics;

/**
 * Receives the result of each upload request: HTTP code, answer text, time the request took,
 * whether an answer arrived, and the client status (0 answered, 2 failed).
 */
interface UploadResultCallback {
    void onUploadResult(int code, String body, long costTime, boolean successful, int status);
}
