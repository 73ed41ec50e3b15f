/*
 * Wraps one image bean for a single upload run. Paths, MD5, type and the resulting upload URL are
 * read and written straight through to the wrapped bean, while the upload key, path and token live
 * only in this wrapper. Because the setters write through, a URL set here is visible to whoever
 * holds the original image bean.
 */
package com.renvozo.meiyin.app.common.upload.mvp;

public class MeiYinUploadBean<IMAGE extends IUploadBean> {

    private IMAGE mImageBean;

    private String mUploadKey;

    private String mUploadPath;

    private String mUploadToken;

    public int index;

    public boolean isPreview;

    /**
     * The bean is not null-checked, and every delegating accessor dereferences it, so a null bean
     * fails on first use.
     */
    public MeiYinUploadBean(IMAGE imageBean) {
        this.mImageBean = imageBean;
    }

    public String getCropPath() {
        return mImageBean.getCropPath();
    }

    public IMAGE getImageBean() {
        return mImageBean;
    }

    public String getImagePath() {
        return mImageBean.getImagePath();
    }

    public String getMd5() {
        return mImageBean.getMd5();
    }

    public int getType() {
        return mImageBean.getUploadType();
    }

    public String getUploadKey() {
        return mUploadKey;
    }

    public String getUploadPath() {
        return mUploadPath;
    }

    public String getUploadToken() {
        return mUploadToken;
    }

    public String getUploadUrl() {
        return mImageBean.getUploadUrl();
    }

    public boolean isCroppedByUser() {
        return mImageBean.isCroppedByUser();
    }

    public boolean isNeedProcess() {
        return mImageBean.isNeedProcess();
    }

    public void setCropPath(String cropPath) {
        mImageBean.setCropPath(cropPath);
    }

    public void setMd5(String md5) {
        mImageBean.setMd5(md5);
    }

    public void setNeedProcess(boolean needProcess) {
        mImageBean.setNeedProcess(needProcess);
    }

    public void setUploadKey(String uploadKey) {
        this.mUploadKey = uploadKey;
    }

    public void setUploadPath(String uploadPath) {
        this.mUploadPath = uploadPath;
    }

    public void setUploadToken(String uploadToken) {
        this.mUploadToken = uploadToken;
    }

    public void setUploadUrl(String uploadUrl) {
        mImageBean.setUploadUrl(uploadUrl);
    }

    /**
     * Only the upload path is printed; key, token and the image bean are left out.
     */
    @Override
    public String toString() {
        return "MeiYinUploadBean{" +
                "mUploadPath='" + mUploadPath + '\'' +
                '}';
    }
}
