/*
 * Contract QiniuUploadManager implements: start one task's upload using a bucket and token.
 */
package com.renvozo.mtuploader;

import com.renvozo.mtuploader.model.UploadTask;

public interface Uploader {
    //do uploading
    void upload(UploadTask uploadTask, String bucket, String token);
}
