/*
 * Describes one image moving through the upload flow: its source path or Uri, crop path, upload
 * URL, MD5, face-detection results and perspective matrix. The upload side reads and writes these
 * through the IUploadBean getters and setters. The flags for clipped face, extreme image and not
 * distinct feed updatePhotoOrder. compareTo then uses that order to sort beans from highest order
 * to lowest. Call updatePhotoOrder after changing those flags, because the stored order stays -1
 * until the first call and does not refresh by itself.
 */
package com.renvozo.meiyin.bean;

import android.graphics.Matrix;
import android.media.FaceDetector;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.renvozo.meiyin.app.common.upload.mvp.IUploadBean;
import com.renvozo.meiyin.app.photocustom.model.PhotoCustomOutputModel;

/**
 * 用于保存上传图片信息
 */
public class ImageBean implements IUploadBean, Comparable<ImageBean> {
    private String mCropPath;
    private String mUploadUrl;
    private String mImagePath;
    private Uri mImageUri;
    /**
     * Stays -1 until updatePhotoOrder sets it to a value from 0 to 3.
     */
    private int mOrder = -1;
    private Matrix mMatrix;
    private float mScale;
    private FaceDetector.Face[] mFace;
    private int mFaceCount;
    private String mPreviewUploadUrl;
    private int mNumber;
    private boolean mNeedProcess;
    private boolean mCroppedByUser;
    /**
     * Possible values for imageType. Only the two-argument constructor sets that field; every
     * other constructor leaves it 0.
     */
    public static final int IMAGE_TYPE_CUSTOM=1;
    public static final int IMAGE_TYPE_PREVIEW=2;
    private String mMd5;
    public PhotoCustomOutputModel mOutputConfig;
    private boolean mExtreme;
    private boolean mClicked;
    private boolean mClipFace;
    private boolean mNotDistinct;
    private int imageType;

    /**
     * Starts with no path and no Uri, but with the same defaults as every other constructor:
     * number 1 and needing processing.
     */
    public ImageBean() {
        this(null, null, false);
    }

    /**
     * 根据IUploadBean生成
     */
    public ImageBean(IUploadBean uploadBean) {
        // A null source still goes through the full constructor chain, so it yields a bean with
        // default values and no path or upload URL.
        this(uploadBean == null ? null : uploadBean.getImagePath());
        if (uploadBean != null) {
            this.mUploadUrl = uploadBean.getUploadUrl();
        }
    }

    public ImageBean(String imagePath) {
        this(imagePath, null, false);
    }

    public ImageBean(String imagePath, int imageType) {
        this(imagePath);
        this.imageType = imageType;
    }

    /**
     * All other constructors end here, so each bean starts with mNumber 1 and mNeedProcess true.
     */
    public ImageBean(String imagePath, Uri imageUri, boolean extreme) {
        this.mImagePath = imagePath;
        this.mImageUri = imageUri;
        mNumber = 1;
        mNeedProcess = true;
        this.mExtreme = extreme;
    }

    /**
     * 上传类型
     *
     * @return 2
     */
    @Override
    public int getUploadType() {
        // Upload type 2 for image beans; UploadFileBean overrides this with 4.
        return 2;
    }

    @Override
    public int compareTo(@NonNull ImageBean imageBean) {
        // The argument is compared against this bean, reversing the natural order, so a sorted
        // list puts higher orders first. For example, orders 0, 3 and 2 sort as 3, 2, 0.
        return imageBean.getOrder().compareTo(getOrder());
    }

    /**
     * 裁剪图路径
     */
    @Override
    public String getCropPath() {
        return mCropPath;
    }


    public int getImageType() {
        return imageType;
    }

    /**
     * 检测人脸数据
     */
    public FaceDetector.Face[] getFace() {
        return mFace;
    }

    /**
     * 人脸数量
     */
    public int getFaceCount() {
        return mFaceCount;
    }

    /**
     * 原图地址
     */
    @Override
    public String getImagePath() {
        return mImagePath;
    }

    public Uri getImageUri() {
        return mImageUri;
    }

    /**
     * 透视纠正矩阵
     */
    public Matrix getMatrix() {
        return mMatrix;
    }

    /**
     * 上传md5
     */
    @Override
    public String getMd5() {
        return mMd5;
    }

    public int getNumber() {
        return mNumber;
    }

    public Integer getOrder() {
        return mOrder;
    }

    /**
     * 预览图上传地址
     */
    public String getPreviewUploadUrl() {
        return mPreviewUploadUrl;
    }


    /**
     * 人脸缩放率
     */
    public float getScale() {
        return mScale;
    }


    @Override
    public String getUploadUrl() {
        return mUploadUrl;
    }

    /**
     * 是否为极端图
     */
    public boolean isExtreme() {
        return mExtreme;
    }

    @Override
    public boolean isNeedProcess() {
        return mNeedProcess;
    }

    /**
     * 是否由用户手动裁剪
     */
    @Override
    public boolean isCroppedByUser() {
        return mCroppedByUser;
    }

    @Override
    public void setCropPath(String cropPath) {
        this.mCropPath = cropPath;
    }


    /**
     * Stores the given array itself, so later changes to the caller's array show through getFace.
     */
    public void setFace(FaceDetector.Face[] face) {
        this.mFace = face;
    }

    public void setFaceCount(int faceCount) {
        this.mFaceCount = faceCount;
    }

    @Override
    public void setImagePath(String imagePath) {
        this.mImagePath = imagePath;
    }

    /**
     * Returns this so it can be chained with setNumber, setExtreme and setClicked.
     */
    public ImageBean setImageUri(Uri imageUri) {
        this.mImageUri = imageUri;
        return this;

    }

    /**
     * Copies the values into a Matrix this bean owns, created on first use, so later changes to
     * the caller's matrix do not affect the stored one.
     */
    public void setMatrix(Matrix matrix) {
        if (mMatrix == null) {
            mMatrix = new Matrix();
        }
        mMatrix.set(matrix);
    }

    @Override
    public void setMd5(String md5) {
        this.mMd5 = md5;
    }

    @Override
    public void setNeedProcess(boolean needProcess) {
        this.mNeedProcess = needProcess;
    }

    public ImageBean setNumber(int number) {
        this.mNumber = number;
        return this;
    }

    /**
     * 更新图片排序
     */
    public void updatePhotoOrder() {
        // Not distinct together with clipped face or extreme gives 3; clipped face or extreme
        // alone gives 2; not distinct alone gives 1; otherwise 0. For example, extreme true, clip
        // false and notDistinct true gives 3.
        mOrder = isNotDistinct() && (isClipFace() || isExtreme()) ? 3 :
                (isClipFace() || isExtreme() ? 2 : (isNotDistinct() ? 1 : 0));
    }

    public void setPreviewUploadUrl(String previewUploadUrl) {
        this.mPreviewUploadUrl = previewUploadUrl;
    }

    public void setScale(float scale) {
        this.mScale = scale;
    }

    /**
     * 设置上传地址
     */
    @Override
    public void setUploadUrl(String uploadUrl) {
        this.mUploadUrl = uploadUrl;
    }

    /**
     * Only sets the flag to true; nothing here clears it again.
     */
    public void setCroppedByUser() {
        this.mCroppedByUser = true;
    }

    public ImageBean setExtreme(boolean mExtreme) {
        this.mExtreme = mExtreme;
        return this;
    }

    public boolean isClicked() {
        return mClicked;
    }

    public ImageBean setClicked(boolean clicked) {
        this.mClicked = clicked;
        return this;
    }

    public boolean isClipFace() {
        return mClipFace;
    }

    public void setClipFace(boolean clipFace) {
        this.mClipFace = clipFace;
    }

    public boolean isNotDistinct() {
        return mNotDistinct;
    }

    public void setNotDistinct(boolean notDistinct) {
        this.mNotDistinct = notDistinct;
    }

    @Override
    public String toString() {
        // Shows only the upload URL and image path.
        return "ImageBean{" +
                "mUploadUrl='" + mUploadUrl +'\'' +
                ", mImagePath='" + mImagePath + '\'' +
                '}';
    }
}
