package com.renvozo.download.callback;

import android.text.TextUtils;

import com.renvozo.http.core.DownloadResponse;
import com.renvozo.http.core.DownloadTask;
import com.renvozo.download.base.BaseCallback;
import com.renvozo.download.util.DownloadDatabase;
import com.renvozo.download.util.FileUtils;
import com.renvozo.download.util.LogHelper;

import okhttp3.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONObject;

public abstract class FileDownloadCallback extends BaseCallback {
    private static final String LOG_TAG = "";

    private String filePath = "";

    private int bufferSize = 1024 * 256;

    public FileDownloadCallback(String fileSavePath) {
        filePath = fileSavePath;
        LogHelper.LOGGER.debug(LOG_TAG, "fileSavePath: " + fileSavePath);
    }

    private long parseContentLength(Response response) {
        long contentLength;
        String lengthHeader;
        // without a "Range" header the size comes from Content-Length, otherwise from the total in Content-Range
        // (an unknown total, "*", counts as no size)
        if (response.request().header("Range") == null) {
            lengthHeader = response.header("Content-Length");
            if (lengthHeader == null) return -1L;
            contentLength = Long.valueOf(lengthHeader);
        } else {
            lengthHeader = response.header("Content-Range");
            if (lengthHeader != null && lengthHeader.contains("/") && !lengthHeader.endsWith("/*")) {
                lengthHeader = lengthHeader.substring(lengthHeader.indexOf("/") + 1, lengthHeader.length());
                contentLength = Long.valueOf(lengthHeader);
            } else {
                return -1L;
            }
        }
        return contentLength;
    }

    private void closeResponse(Response response) {
        try {
            if (response != null) {
                response.close();
            }
        } catch (Exception e) {
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public abstract void onProgress(long fileSize, long downloadSize);

    public abstract void onWrite(long fileSize, long downloadSize, long writeSize);

    public abstract void onError(DownloadTask call, int statusCode, Exception e);

    public abstract void onFinish(long fileSize, long downloadSize, long writeSize);

    @Override
    public final void onFailure2(DownloadTask call, Exception e) {
        onError(getCall(), -1, e);
    }

    @Override
    public final void onResponse2(DownloadResponse downloadResponse) {
        Response response = downloadResponse.response();
        if (!response.isSuccessful()) {
            closeResponse(response);
            onError(getCall(), response.code(), new Exception("statusCode is : " + response.code()));
            return;
        }

        long httpFileSize = parseContentLength(response);
        long httpContentLength = response.body().contentLength();
        LogHelper.LOGGER.debug(LOG_TAG, "[httpFileSize/httpContentLength][" + httpFileSize + "/" + httpContentLength + "]");
        DownloadDatabase downloadDatabase = new DownloadDatabase(getCall().getContext());
        long recordOfWrite = 0;
        if (downloadDatabase != null) {
            JSONObject record = downloadDatabase.query(downloadResponse.getUrl());
            if (record != null) {
                long recordOfFileSize = record.optLong("filesize", 0);
                recordOfWrite = record.optLong("write", 0);
                LogHelper.LOGGER.debug(LOG_TAG, "[recordOfFileSize/recordOfWrite][" + recordOfFileSize + "/" + recordOfWrite + "]");
                String errorMessage = null;
                if (recordOfWrite > recordOfFileSize) {
                    errorMessage = "record write > record file size";
                } else if (recordOfFileSize != httpFileSize) {
                    errorMessage = "record file size != http file size";
                } else if (recordOfFileSize < 0) {
                    errorMessage = "record file size < 0";
                } else if (httpFileSize < 0) {
                    errorMessage = "http file size < 0";
                }

                if (!TextUtils.isEmpty(errorMessage)) {
                    downloadDatabase.delete(downloadResponse.getUrl());
                    downloadDatabase.release();
                    closeResponse(response);
                    onError(getCall(), response.code(), new Exception("FileCallBackException[" + errorMessage + "]" + "[httpFileSize/httpContentLength/recordOfFileSize/recordOfWrite][" + httpFileSize + "/" + httpContentLength +
                            "/" + recordOfFileSize + "/" + recordOfWrite + "]"));
                    return;
                }
            } else {
                downloadDatabase.replace(downloadResponse.getUrl(), httpFileSize, 0);
                recordOfWrite = 0;
            }
        }
        RandomAccessFile wr = null;
        boolean success = true;
        long writeSize = 0;
        byte[] buffer = new byte[getBufferSize()];
        try {
            int tmpread;
            if (!FileUtils.exists(getFilePath())) {
                FileUtils.ensureFile(getFilePath());
            }
            wr = new RandomAccessFile(new File(getFilePath()), "rw");
            wr.seek(recordOfWrite);//直接seek
            LogHelper.LOGGER.debug(LOG_TAG, "RandomAccessFile Seek to :" + recordOfWrite);
            onProgress(httpFileSize, httpContentLength);
            while ((tmpread = response.body().source().read(buffer)) > 0) {
                wr.write(buffer, 0, tmpread);
                writeSize = writeSize + tmpread;
                if (downloadDatabase != null) {
                    downloadDatabase.update(downloadResponse.getUrl(), httpFileSize, writeSize + recordOfWrite);
                }
                onWrite(httpFileSize, httpContentLength, writeSize);
            }
        } catch (FileNotFoundException e) {
            success = false;
            onError(getCall(), response.code(), e);
        } catch (IOException e) {
            success = false;
            onError(getCall(), response.code(), e);
        } finally {
            closeResponse(response);
            if (wr != null) {
                try {
                    wr.close();
                } catch (IOException e) {
                    success = false;
                    onError(getCall(), response.code(), e);
                }
            }
            if (downloadDatabase != null) {
                JSONObject record = downloadDatabase.query(downloadResponse.getUrl());
                if (record != null) {
                    long recordOfFileSize = record.optLong("filesize", -1);
                    long writeTotal = record.optLong("write", -2);
                    if (recordOfFileSize == writeTotal) {
                        LogHelper.LOGGER.debug(LOG_TAG, "File Download Finish : " + downloadResponse.getUrl());
                        downloadDatabase.delete(downloadResponse.getUrl());
                    }
                }
                downloadDatabase.release();
            }
            if (success) {
                onFinish(httpFileSize, httpContentLength, writeSize);
            }
        }
    }

    public int getBufferSize() {
        return bufferSize;
    }
}
