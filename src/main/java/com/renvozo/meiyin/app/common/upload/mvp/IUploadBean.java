/*
 * Describes one image queued for upload: its source and crop paths, processing flag, MD5, upload
 * type, and the upload URL that marks it uploaded once non-empty.
 */
package com.renvozo.meiyin.app.common.upload.mvp;

public interface IUploadBean {

    boolean isCroppedByUser();

    String getImagePath();

    void setImagePath(String imagePath);

    boolean isNeedProcess();

    void setNeedProcess(boolean needProcess);

    String getCropPath();

    void setCropPath(String cropPath);

    int getUploadType();

    String getUploadUrl();

    void setUploadUrl(String uploadUrl);

    String getMd5();

    void setMd5(String md5);
}
