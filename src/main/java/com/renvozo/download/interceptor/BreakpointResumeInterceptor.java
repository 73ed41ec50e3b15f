/*
 * Rewrites outgoing OkHttp requests so that an interrupted download resumes from where its local
 * file stopped. Callers register a task with putTask and pair it with a string that is later used
 * as the local file path. When a request arrives whose URL equals the task's URL, carrying the
 * RFBP marker header and no Range header, modifyRangeHeader checks the saved database record
 * against that file. If they agree, intercept swaps the marker for a Range header. The matched
 * task is removed from the map on every branch, so one registration affects at most one request.
 */
package com.renvozo.download.interceptor;

import android.text.TextUtils;

import com.renvozo.http.core.DownloadTask;
import com.renvozo.download.util.DownloadDatabase;
import com.renvozo.download.util.FileUtils;
import com.renvozo.download.util.LogHelper;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class BreakpointResumeInterceptor implements Interceptor {
    
    private static final String TAG = "b";
    
    /* 自定义的请求头 */
    private static final String REWRITE_FOR_BREAKPOINT_RESUME_HEADER = "RFBP";
    
    /**
     * Keyed by task; each value is the local file path of that task's partial download, read back
     * by getRecordedRange. Insertion order decides which task findTask returns when several share
     * a URL. The synchronized methods guard it with the interceptor's own lock.
     */
    private LinkedHashMap<DownloadTask, String> taskHeaders = new LinkedHashMap<>();
    
    /**
     * Scans the map in order, comparing the full request URL string with each task's URL, and
     * returns the first match. It returns null when nothing matches, in which case intercept
     * passes the request through unchanged.
     */
    private synchronized DownloadTask findTask(Request request) {
        for (Map.Entry<DownloadTask, String> entry : taskHeaders.entrySet()) {
           final DownloadTask task = entry.getKey();
            if (request.url().toString().equals(task.getUrl())) {
                return task;
            }
        }
        return null;
    }
    
    /**
     * 移除task,无论是否需要断点续传
     */
    private synchronized void removeTask(DownloadTask task) {
        taskHeaders.remove(task);
    }
    
    /**
     * 准备需要断点续传的task
     */
    public synchronized void putTask(DownloadTask task, String header) {
        taskHeaders.put(task, header);
    }
    
    private synchronized String getRecordedRange(DownloadTask task) {
        return taskHeaders.get(task);
    }
    
    /**
     * Returns "bytes=<write>-" only when three things hold: a database record exists for the URL,
     * its filesize is above zero and greater than write, and the file at recordedRange is exactly
     * write bytes long. For example, filesize 1000, write 400 and a 400-byte file give
     * "bytes=400-". Every other outcome returns the empty string; where a record or file path is
     * involved, it deletes the partial file, and a record that does not match, so the download
     * starts over.
     */
    private String modifyRangeHeader(DownloadTask task, String recordedRange) {
        //如果更新则返回新的Range "bytes=xxx-"
        if (task != null
                && !TextUtils.isEmpty(task.getUrl())
                && !TextUtils.isEmpty(recordedRange)) {
            // A fresh helper on each call; each query opens and closes the database under that
            // class's shared lock.
            final DownloadDatabase database = new DownloadDatabase(task.getContext());
            if (database != null) {
                JSONObject jsonObject = database.query(task.getUrl());
                //断点续传时根据url获取存储在database中的下载文件大小
                if (jsonObject != null
                        && jsonObject.has("filesize")
                        && jsonObject.has("write")) {
                    
                    long fileSize = jsonObject.optLong("filesize", 0);
                    long write = jsonObject.optLong("write", 0);
                    LogHelper.LOGGER.debug(TAG, LogHelper.threadTag()
                            + "tryModifyRequestRangeHeader query in record [FileSize/Write]"
                            + "[" + fileSize + "/" + write + "]");
                    
                    // FileUtils.length gives -1 for a missing file or a directory, so that case
                    // never equals the stored write value and falls into the delete branch.
                    if (fileSize > write && fileSize > 0 && FileUtils.length(recordedRange) == write) {
                        String header = "bytes=" + String.valueOf(write) + "-";
                        LogHelper.LOGGER.debug(TAG, LogHelper.threadTag()
                                + "tryModifyRequestRangeHeader url : " + task.getUrl() + " the header is : " + header);
                        return header;
                    } else {
                        //若数据库中保存不对，清空数据库中该url记录和记录的上次断点下载位置，同时删除本地文件
                        database.delete(task.getUrl());
                        FileUtils.delete(recordedRange);
                        LogHelper.LOGGER.error(TAG, LogHelper.threadTag()
                                + "tryModifyRequestRangeHeader find the record error or file error, delete it : " + task.getUrl());
                        return "";
                    }
                } else {
                    //数据库中无该url记录，将本地文件删掉，重新下载。
                    FileUtils.delete(recordedRange);
                    LogHelper.LOGGER.debug(TAG, LogHelper.threadTag()
                            + "tryModifyRequestRangeHeader no record request is not breakpoint resume");
                    return "";
                }
            } else {
                //数据库找不到，将本地文件删掉，重新下载
                FileUtils.delete(recordedRange);
                LogHelper.LOGGER.debug(TAG, LogHelper.threadTag()
                        + "tryModifyRequestRangeHeader no helper request is not breakpoint resume");
                return "";
            }
            
        } else {
            LogHelper.LOGGER.debug(TAG, LogHelper.threadTag()
                    + "tryModifyRequestRangeHeader no helper request is not breakpoint resume");
            return "";
        }
    }
    
    
    /**
     * 拦截：是否断点续传：：：如果断点续传，修改range的值“Range: bytes=" + write + "-”
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        DownloadTask task = findTask(request);
        if (task == null) {
            LogHelper.LOGGER.debug(TAG, LogHelper.threadTag() + "Chain no task in map: " + request.url());
        } else {
            //确认request是否需要重写range
            String confirmHeader = request.header(REWRITE_FOR_BREAKPOINT_RESUME_HEADER);
            // Without the marker the request did not ask to resume, so the registration is dropped
            // without touching the database or the file.
            if (TextUtils.isEmpty(confirmHeader)) {
                LogHelper.LOGGER.debug(TAG, LogHelper.threadTag() + "Chain arrive a NO-RFBP request : " + request.url());
                removeTask(task);
            } else if (!TextUtils.isEmpty(request.header("Range"))) {
                LogHelper.LOGGER.debug(TAG, LogHelper.threadTag()
                        + "Chain arrive a RFBP request but Range has value :"
                        + request.url()
                        + "  Range:" + request.header("Range"));
                removeTask(task);
            } else {
                //仅需要重写Range
                //若task信息匹配到数据库，数据库写错，则该方法删数据库中为该url对应的记录，同时删掉本地文件。
                String modifyHeader = modifyRangeHeader(task, getRecordedRange(task));
                if (!TextUtils.isEmpty(modifyHeader)) {
                    Request.Builder builder = request.newBuilder();
                    builder.removeHeader(REWRITE_FOR_BREAKPOINT_RESUME_HEADER);
                    // The marker header is removed so that the server sees only the standard Range
                    // header.
                    builder.addHeader("Range", modifyHeader);
                    removeTask(task);
                    LogHelper.LOGGER.debug(TAG, LogHelper.threadTag()
                            + "Chain a RFBP request success : " + request.url());
                    request = builder.build();
                } else {
                    LogHelper.LOGGER.debug(TAG, LogHelper.threadTag()
                            + "Chain arrive a RFBP request but Range modify nothing :"
                            + request.url());
                    removeTask(task);
                }
            }
        }
        // Proceeds with either the rewritten request or the original one.
        return chain.proceed(request);
    }
}
