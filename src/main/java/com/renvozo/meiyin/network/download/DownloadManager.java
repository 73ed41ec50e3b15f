/*
 * Process-wide singleton that downloads a URL to a file, resuming from a ".downloading" temp file
 * with a Range header, and publishes progress through one DownloadLiveData per URL.
 * mDownloadLiveDataMap holds state only while a download is tracked. Callbacks compare the stored
 * instance with their own so they ignore work whose state was cancelled or replaced. When a
 * download completes, the temp file is renamed, optionally checked against an MD5, unzipped, and
 * its config.json stored through EffectRepository on another thread. One DownloadStatus object is
 * changed and posted again at each step.
 */
package com.renvozo.meiyin.network.download;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.database.EffectRepository;
import com.renvozo.meiyin.bean.EffectMaterialType;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.StorageUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {
    /**
     * A 16 KB read buffer for each response.
     */
    private static final int BUFFER_SIZE = 16384;
    private static final boolean DEG = MeiYin.isDebug();
    private static final String DOWNLOADING_SUFFIX = ".downloading";
    private static final String TAG = "MaterialDownloadManager";
    /**
     * Calls keyed by URL. An entry is removed when its download finishes or is cancelled, or when
     * the failure callback passes its checks.
     */
    private final ConcurrentHashMap<String, Call> mCallMap = new ConcurrentHashMap();
    /**
     * Per-URL state for tracked downloads. While an entry exists, download returns it instead of
     * starting again.
     */
    private final ConcurrentHashMap<String, DownloadLiveData> mDownloadLiveDataMap = new ConcurrentHashMap();

    /**
     * Holder class, so the instance is created on first use under the JVM's class-initialization
     * locking.
     */
    private static class InstanceHelper {
        private static final DownloadManager sInstance = new DownloadManager();

        private InstanceHelper() {
        }
    }

    /**
     * Returns the existing state for the URL, or creates one and registers it in the map.
     */
    private DownloadLiveData getDownloadState(String url) {
        DownloadLiveData d = this.mDownloadLiveDataMap.get(url);
        if (d != null) {
            return d;
        }
        d = new DownloadLiveData();
        this.mDownloadLiveDataMap.put(url, d);
        return d;
    }

    public static DownloadManager getInstance() {
        return InstanceHelper.sInstance;
    }

    /**
     * Acts only when unZipPath holds a non-empty config.json. A material type matching none of the
     * three branches inserts nothing, yet INSERT_DATABASE_SUCCESS is still posted.
     */
    private void insertDatabase(final DownloadParams params, final DownloadStatus status, final DownloadLiveData downloadState) {
        new Thread("DownloadManager-insertDatabase") {
            public void run() {
                String json = StorageUtil.readString(new File(params.unZipPath, "config.json"));
                if (!TextUtils.isEmpty(json)) {
                    if (params.materialType == EffectMaterialType.STICKER.getTypeId()) {
                        EffectRepository.getInstance(MeiYin.getApplication()).insertSticker(params.materialId, json);
                    } else if (params.materialType == EffectMaterialType.TEMPLATE.getTypeId()) {
                        EffectRepository.getInstance(MeiYin.getApplication()).insertTemplate(params.materialId, json);
                    } else if (params.materialType == EffectMaterialType.COMBINATION.getTypeId()) {
                        EffectRepository.getInstance(MeiYin.getApplication()).insertCombination(params.materialId, json);
                    }
                    status.setStatus(DownloadStatus.INSERT_DATABASE_SUCCESS);
                    downloadState.postValue(status);
                    if (DownloadManager.DEG) {
                        TraceLog.d(DownloadManager.TAG, "database insert done");
                    }
                }
            }
        }.start();
    }

    private void unZip(DownloadParams params, DownloadStatus status, DownloadLiveData downloadState) {
        // Runs on the caller's thread: the OkHttp callback thread after a download, or a new
        // thread when the file already existed. UNZIP_SUCCESS is posted once unzipFile returns.
        SDCardUtil.unzipFile(new File(params.downloadPath), params.unZipPath);
        status.setStatus(DownloadStatus.UNZIP_SUCCESS);
        downloadState.postValue(status);
        if (params.needInsertDatabase) {
            insertDatabase(params, status, downloadState);
        }
    }

    public void cancel() {
        // Iterating a ConcurrentHashMap key set while cancel(url) removes entries is allowed,
        // because its iterators are weakly consistent.
        for (String url : ((AbstractMap<String, DownloadLiveData>) this.mDownloadLiveDataMap).keySet()) {
            cancel(url);
        }
    }

    /**
     * mCallMap only gets a call in onResponse, so cancelling before a response arrives only drops
     * the state, and the response is discarded when it arrives.
     */
    public void cancel(String url) {
        Call call = this.mCallMap.remove(url);
        if (call != null) {
            // A cancelled call makes the body read throw, and onFailure then skips its work
            // because call.isCanceled() is true.
            call.cancel();
        }
        DownloadLiveData downloadState = this.mDownloadLiveDataMap.get(url);
        if (downloadState != null) {
            // Posts DOWNLOAD_CANCEL with progress 0, then drops the entry, so later callbacks no
            // longer find their own state in the map.
            downloadState.setCurrentProgress(0);
            downloadState.postValue(new DownloadStatus(url, 0, DownloadStatus.DOWNLOAD_CANCEL));
            this.mDownloadLiveDataMap.remove(url);
        }
    }

    /**
     * Calling this again for a URL already tracked returns the same LiveData and does not start a
     * second request.
     */
    public DownloadLiveData download(final DownloadParams params) {
        DownloadLiveData existing = this.mDownloadLiveDataMap.get(params.downloadUrl);
        if (existing != null) {
            return existing;
        }
        // The lookup above returned null, so this creates and registers a new entry. Its value is
        // still null, so a new DownloadStatus is made.
        DownloadLiveData downloadState = getDownloadState(params.downloadUrl);
        final DownloadStatus status = downloadState.getValue() != null ? downloadState.getValue() : new DownloadStatus(params.downloadUrl);
        if (status.getStatus() == DownloadStatus.DOWNLOAD_DOWNLOADING) {
            return downloadState;
        }
        File file = new File(params.downloadPath);
        // If the final file already exists, needReplace deletes it and downloads again. Otherwise
        // the file counts as done: progress 100 is posted with no network call, and it is unzipped
        // on a new thread if asked.
        if (file.exists()) {
            if (params.needReplace) {
                SDCardUtil.deleteDir(file);
            } else {
                // Removed before posting, so a later download call for this URL starts fresh with
                // a new LiveData.
                this.mDownloadLiveDataMap.remove(params.downloadUrl);
                status.setStatus(DownloadStatus.DOWNLOAD_SUCCESS);
                status.setProgress(100);
                downloadState.postValue(status);
                if (params.needUnZip) {
                    new Thread("DownloadManager-unZip") {
                        public void run() {
                            DownloadManager.this.unZip(params, status, downloadState);
                        }
                    }.start();
                }
                return downloadState;
            }
        }
        status.setStatus(DownloadStatus.DOWNLOAD_DOWNLOADING);
        downloadState.postValue(status);
        // The temp file sits next to the final path. The failure paths never delete it, so a later
        // attempt resumes from its bytes.
        final String tmpFilePath = params.downloadPath + ".downloading";
        final File tmpFile = new File(tmpFilePath);
        File parent = tmpFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        // resume from the bytes already written to the temporary file
        final long localFileLen = tmpFile.exists() ? tmpFile.length() : 0;
        final DownloadStatus downloadStatus = status;
        final DownloadParams downloadParams = params;
        final DownloadLiveData downloadLiveData = downloadState;
        // With 4000 bytes already on disk, the header RANGE is sent with the value "bytes=4000-".
        // A fresh file sends "bytes=0-", which asks for the whole file.
        HttpClientUtil.getInstance().requestGetASync(params.downloadUrl, null, "RANGE", "bytes=" + localFileLen + "-", new Callback() {
            public void onFailure(Call call, IOException e) {
                if (DownloadManager.DEG) {
                    TraceLog.d(DownloadManager.TAG, "onFailure() network error");
                }
                // The cleanup, failure status and toast are skipped when call.isCanceled() is true
                // or the state for this URL was dropped.
                if ((call == null || !call.isCanceled()) && DownloadManager.this.mDownloadLiveDataMap.get(params.downloadUrl) == downloadLiveData) {
                    DownloadManager.this.mCallMap.remove(params.downloadUrl);
                    DownloadManager.this.mDownloadLiveDataMap.remove(params.downloadUrl);
                    downloadStatus.setStatus(DownloadStatus.DOWNLOAD_ERROR);
                    downloadStatus.setProgress(0);
                    downloadLiveData.postValue(downloadStatus);
                    // Also reached from onResponse for non-2xx statuses, a null body and write
                    // errors, so the toast covers those too.
                    CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                }
            }

            public void onResponse(Call call, Response response) {
                // A stale response, whose state was cancelled or replaced, is closed without
                // writing anything.
                if (DownloadManager.this.mDownloadLiveDataMap.get(params.downloadUrl) != downloadLiveData) {
                    response.close();
                    return;
                }
                // A call already recorded for this URL is cancelled before this one takes its
                // place.
                Call oldCall = DownloadManager.this.mCallMap.get(params.downloadUrl);
                if (oldCall != null) {
                    oldCall.cancel();
                }
                DownloadManager.this.mCallMap.put(params.downloadUrl, call);
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        // A 206 means the server honoured the range, so writing continues at
                        // localFileLen. Any other 2xx, such as 200, restarts at 0. For example,
                        // 4000 bytes on disk gives offset 4000 with 206 and offset 0 with 200.
                        final long offset = response.code() == 206 ? localFileLen : 0;
                        // This is -1 when the server sends no length.
                        long contentLength = body.contentLength();
                        long totalLength = contentLength + offset;
                        byte[] buf = new byte[DownloadManager.BUFFER_SIZE];
                        try (RandomAccessFile writer = new RandomAccessFile(tmpFile, "rw")) {
                            long writeBytes = 0;
                            // Cuts the file to the resume point, dropping any bytes past it. An
                            // offset of 0 empties the file.
                            writer.setLength(offset);
                            if (offset > 0) {
                                writer.seek(offset);
                            }
                            while (true) {
                                int len = body.source().read(buf);
                                // At the end of the stream, a known length stops the loop. With an
                                // unknown length, the first end sets totalLength to the bytes
                                // actually written and makes one pass with len 0, which gives
                                // progress 100 and finishes the file. The next end then matches
                                // totalLength and breaks.
                                if (len <= 0) {
                                    if (contentLength >= 0 || totalLength == offset + writeBytes) {
                                        break;
                                    }
                                    totalLength = offset + writeBytes;
                                    len = 0;
                                }
                                writer.write(buf, 0, len);
                                writeBytes += (long) len;
                                // With 4000 bytes on disk and body.contentLength() of 6000, writing 3000 gives
                                // 7000 / 10000 * 100 = 70. The int cast truncates, so 9999 of
                                // 10000 gives 99.
                                int totalProgress = contentLength < 0 ? (len > 0 ? 0 : 100) : (int) ((offset + writeBytes) * 1.0f / totalLength * 100.0f);
                                downloadStatus.setProgress(totalProgress);
                                // Completion runs inside the loop as soon as the last chunk is
                                // written, before the stream's end is read.
                                if (totalProgress == 100) {
                                    DownloadManager.this.mCallMap.remove(params.downloadUrl);
                                    int suffixIndex = tmpFilePath.indexOf(DownloadManager.DOWNLOADING_SUFFIX);
                                    if (suffixIndex != -1) {
                                        // Cuts the path at the suffix, for example
                                        // "a.zip.downloading" becomes "a.zip".
                                        tmpFile.renameTo(new File(tmpFilePath.substring(0, suffixIndex)));
                                    }
                                    if (params.needMd5Check
                                            && !params.downloadMd5.equals(BitmapUtil.getFileMD5(new File(params.downloadPath)))) {
                                        downloadStatus.setStatus(DownloadStatus.DOWNLOAD_ERROR);
                                        downloadStatus.setProgress(0);
                                        downloadLiveData.postValue(downloadStatus);
                                        DownloadManager.this.mDownloadLiveDataMap.remove(params.downloadUrl);
                                        // Leaves onResponse early. The finally block still closes
                                        // the response.
                                        return;
                                    }
                                    downloadStatus.setStatus(DownloadStatus.DOWNLOAD_SUCCESS);
                                    downloadLiveData.postValue(downloadStatus);
                                    DownloadManager.this.mDownloadLiveDataMap.remove(params.downloadUrl);
                                    if (params.needUnZip) {
                                        // Unzips on this callback thread before the loop reads
                                        // again.
                                        DownloadManager.this.unZip(params, downloadStatus, downloadLiveData);
                                    }
                                } else if (downloadParams.needPostProgress) {
                                    downloadLiveData.postValue(downloadStatus);
                                }
                            }
                        } catch (IOException e) {
                            // This includes the exception thrown when the call was cancelled.
                            // onFailure ignores that case.
                            onFailure(call, e);
                            e.printStackTrace();
                        } catch (ArrayIndexOutOfBoundsException e) {
                            onFailure(call, null);
                        } finally {
                            try {
                                response.close();
                            } catch (Exception e) {
                            }
                        }
                        // Skips the shared failure path below.
                        return;
                    }
                }
                // This is reached when response.isSuccessful() is false or the body is null.
                response.close();
                onFailure(call, new IOException("status code is : " + response.code()));
            }
        });
        // Returns at once. The download continues in the callbacks.
        return downloadState;
    }

    @Nullable
    public DownloadLiveData getDownloadStateIfExist(String url) {
        // Returns null when no download is tracked, which includes after completion or failure,
        // since the entry is removed then.
        return this.mDownloadLiveDataMap.get(url);
    }
}
