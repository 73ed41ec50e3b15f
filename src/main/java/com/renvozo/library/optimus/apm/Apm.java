/*
 * Sends performance reports to the APM server. Builder gathers the Application, an optional
 * ApmConfig and the Wi-Fi-only flag, and the constructor turns them into an ApmOptions and one
 * OkHttpClient. Each uploadAsync call checks the Wi-Fi rule, wraps the caller's JSON in an
 * envelope and sends it as a JSON body, or as a multipart form when files are attached, through
 * OkHttp's async queue. The outcome goes to UploadCallback: on the caller's thread when the upload
 * is skipped or the request cannot be built, and on an OkHttp thread otherwise.
 */
package com.renvozo.library.optimus.apm;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.renvozo.library.optimus.apm.util.ApmLog;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Performance reporter: posts a typed JSON report (with optional files) to the APM server, off the
 * calling thread.
 */
public class Apm {

    /**
     * Which of these two endpoints a request uses is decided per request by options.isTest().
     */
    private static final String UPLOAD_URL = "https://apm.example/apm/upload";
    private static final String UPLOAD_URL_TEST = "http://test.apm.example/apm/upload";

    private final Application application;
    private final ApmConfig config;
    private final ApmOptions options;
    private final OkHttpClient client;

    private Apm(Builder builder) {
        this.application = builder.application;
        // A missing config is replaced by an ApmConfig of three empty strings, so config is never
        // null when the report is built.
        this.config = builder.config == null ? new ApmConfig("", "", "") : builder.config;
        // Each instance gets new options; only the Wi-Fi-only flag comes from the builder. sid,
        // channel and the test flag are read from these options when a report is built.
        this.options = new ApmOptions();
        this.options.setUploadOnlyOnWifi(builder.uploadOnlyOnWifi);
        // One client serves every upload from this instance: 10 s to connect, 30 s to read and to
        // write.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Returns the live options object, so changes made through it apply to every later uploadAsync
     * call.
     */
    public ApmOptions getOptions() {
        return options;
    }

    /**
     * Result of an upload.
     */
    public interface UploadCallback {
        /**
         * success is false with a null response when the upload was skipped, the request could not
         * be built, or the network call failed. Otherwise success follows whether the HTTP status
         * is 2xx, and response carries the body text.
         */
        void onComplete(boolean success, String response);
    }

    /**
     * Counts as Wi-Fi only when the active network exists, is connected and has type WIFI. Any
     * Throwable, for example from a missing permission, counts as not on Wi-Fi, which under the
     * Wi-Fi-only option skips the upload.
     */
    private boolean isWifi() {
        try {
            ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Posts {@code data} as a report of {@code logType}, with {@code files} (may be null) as
     * attachments. Skipped, with a failed callback, when the options allow Wi-Fi only and the
     * device is not on Wi-Fi.
     */
    public void uploadAsync(String logType, JSONObject data, List<File> files, final UploadCallback callback) {
        // The network is checked when uploadAsync is called, not when the queued request runs.
        if (options.isUploadOnlyOnWifi() && !isWifi()) {
            ApmLog.d("upload skipped: not on wifi");
            if (callback != null) {
                callback.onComplete(false, null);
            }
            return;
        }
        final Request request;
        try {
            // Envelope fields are app key, sid, channel, report type, OS name and version, device
            // model, package name and send time in milliseconds, with the caller's JSON under
            // "data".
            JSONObject report = new JSONObject();
            report.put("app_key", config.getAppKey());
            report.put("sid", options.getSid());
            report.put("channel", options.getChannel());
            report.put("type", logType);
            report.put("os_type", "android");
            report.put("os_version", Build.VERSION.RELEASE);
            report.put("model", Build.MODEL);
            report.put("package", application.getPackageName());
            report.put("time", System.currentTimeMillis());
            // A null data object is sent as an empty JSON object.
            report.put("data", data == null ? new JSONObject() : data);

            RequestBody body;
            // Without usable attachments the body is the plain JSON envelope. With attachments,
            // the envelope goes in the "report" form field and each file in a "files" field.
            if (files == null || files.isEmpty()) {
                body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), report.toString());
            } else {
                MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("report", report.toString());
                for (File file : files) {
                    // Null entries and paths that are not regular files are skipped. If all are
                    // skipped, the body is still multipart with only the report field.
                    if (file != null && file.isFile()) {
                        multipart.addFormDataPart("files", file.getName(),
                                RequestBody.create(MediaType.parse("application/octet-stream"), file));
                    }
                }
                body = multipart.build();
            }
            request = new Request.Builder()
                    .url(options.isTest() ? UPLOAD_URL_TEST : UPLOAD_URL)
                    .post(body)
                    .build();
        } catch (Exception e) {
            ApmLog.e("build report failed", e);
            if (callback != null) {
                callback.onComplete(false, null);
            }
            return;
        }
        ApmLog.d("upload " + logType + " to " + request.url());
        // enqueue returns at once; onFailure or onResponse then runs on an OkHttp dispatcher
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ApmLog.e("upload failed", e);
                if (callback != null) {
                    callback.onComplete(false, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = null;
                try {
                    // The body is read fully into a string, and finally closes the response even
                    // if reading throws.
                    text = response.body() == null ? null : response.body().string();
                } finally {
                    response.close();
                }
                ApmLog.d("upload response " + response.code() + ": " + text);
                if (callback != null) {
                    // Non-2xx responses still pass their body text, with success false.
                    callback.onComplete(response.isSuccessful(), text);
                }
            }
        });
    }

    /**
     * Builds an {@link Apm}.
     */
    public static class Builder {
        private final Application application;
        private ApmConfig config;
        /**
         * Defaults to false, so uploads go out on any network unless the builder asks otherwise.
         */
        private boolean uploadOnlyOnWifi = false;

        public Builder(Application application) {
            this.application = application;
        }

        public Builder config(ApmConfig config) {
            this.config = config;
            return this;
        }

        public Builder uploadOnlyOnWifi(boolean onlyOnWifi) {
            this.uploadOnlyOnWifi = onlyOnWifi;
            return this;
        }

        public Apm build() {
            return new Apm(this);
        }
    }
}
