/*
 * Holds the state of one file upload: file path, access token, upload key, file type, fail count,
 * the callback told about progress, the upload policy entry (TokenInfo) and the Uploader that
 * handles it. Identity rests only on upload key and file path, so two tasks with the same key and
 * path are equal and hash alike even when their tokens, fail counts or callbacks differ, which
 * lets hash-based collections treat them as one task.
 */
package com.renvozo.mtuploader.model;

import com.renvozo.mtuploader.MtUploadCallback;
import com.renvozo.mtuploader.Uploader;

/**
 * One file to upload. Two tasks are equal when upload key and file path are.
 */
public class UploadTask {

    private String uploadKey;
    private String filePath;
    private String accessToken;
    private String fileType;
    private int failCount;
    private MtUploadCallback callback;
    private TokenInfo tokenInfo;
    private Uploader uploader;

    public UploadTask() {
    }

    /**
     * Leaves uploadKey null, so until setUploadKey is called such tasks compare by file path
     * alone.
     */
    public UploadTask(String accessToken, String filePath, int failCount) {
        this.accessToken = accessToken;
        this.filePath = filePath;
        this.failCount = failCount;
    }

    public String getUploadKey() {
        return uploadKey;
    }

    /**
     * Key and path feed equals and hashCode; changing either while the task sits in a HashSet or
     * HashMap leaves it under its old hash, where lookups no longer find it.
     */
    public void setUploadKey(String uploadKey) {
        this.uploadKey = uploadKey;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public MtUploadCallback getCallback() {
        return callback;
    }

    public void setCallback(MtUploadCallback callback) {
        this.callback = callback;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public void setTokenInfo(TokenInfo tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    public Uploader getUploader() {
        return uploader;
    }

    public void setUploader(Uploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UploadTask that = (UploadTask) o;
        // Null-safe comparison: a null key matches only another null key, and the same holds for
        // the path below.
        if (uploadKey != null ? !uploadKey.equals(that.uploadKey) : that.uploadKey != null) return false;
        return filePath != null ? filePath.equals(that.filePath) : that.filePath == null;
    }

    @Override
    public int hashCode() {
        // Null fields hash as 0; for example, a null key and path "a" give 31 * 0 +
        // "a".hashCode(), which equals the path's own hash.
        int result = uploadKey != null ? uploadKey.hashCode() : 0;
        result = 31 * result + (filePath != null ? filePath.hashCode() : 0);
        return result;
    }
}
