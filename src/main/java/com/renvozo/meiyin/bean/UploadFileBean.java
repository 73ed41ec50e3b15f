/*
 * Carries a file upload with upload type 4. It keeps its own image path, upload URL and MD5 in
 * fields that shadow the private ones of ImageBean. Its crop and processing methods are fixed or
 * no-ops, so a file never needs processing and has no crop.
 */
package com.renvozo.meiyin.bean;

public class UploadFileBean extends ImageBean {
    private String mImagePath;
    private String mUploadUrl;
    private String mMd5;

    /**
     * Calls the no-argument ImageBean constructor, so the parent's own path fields stay null and
     * only this class's mImagePath holds the path.
     */
    public UploadFileBean(String imagePath) {
        mImagePath = imagePath;
    }

    /**
     * 上传类型
     *
     * @return 4
     */
    @Override
    public int getUploadType() {
        return 4;
    }

    @Override
    public String getMd5() {
        return mMd5;
    }

    @Override
    public void setMd5(String md5) {
        mMd5 = md5;
    }

    @Override
    public boolean isNeedProcess() {
        return false;
    }

    /**
     * Ignores the value so that isNeedProcess keeps returning false.
     */
    @Override
    public void setNeedProcess(boolean needProcess) {

    }

    @Override
    public boolean isCroppedByUser() {
        return false;
    }

    @Override
    public String getCropPath() {
        return null;
    }

    /**
     * Ignores the value so that getCropPath keeps returning null.
     */
    @Override
    public void setCropPath(String cropPath) {

    }

    @Override
    public String getImagePath() {
        // Reads the field of this class, not the one in ImageBean.
        return mImagePath;
    }

    @Override
    public void setImagePath(String imagePath) {
        this.mImagePath = imagePath;
    }

    @Override
    public String getUploadUrl() {
        return mUploadUrl;
    }

    @Override
    public void setUploadUrl(String uploadUrl) {
        mUploadUrl = uploadUrl;
    }


}
