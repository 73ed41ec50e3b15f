/*
 * Parcelable description of one media folder (bucket): its id, name, path, item counts and
 * last-modified stamp, plus the URI, path and type of the picture used as its cover. The media
 * query code fills the fields through setters, and the model can be passed between Android
 * components as a Parcel. The read constructor and writeToParcel must keep the same field order.
 * The selection flag is not part of the parcel, so a recreated copy always starts unselected.
 */
package com.renvozo.meiyin.app.album.provider;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 媒体文件分桶Model
 */
public class BucketModel implements Parcelable {

    private String mDirName;              //分桶名称
    private String mDirPath;                //分桶根路径
    private String mBucketId;            //桶ID
    private String mFirstPicPath;       //首图片路径
    private Uri mFirstPicUri;
    private int mFirstPicType;          //首图片类型
    private int mCount;                 //分桶数量
    /**
     * Image and video counts are kept apart from the total; the provider sets the image count
     * equal to the total.
     */
    private int mCountImage;
    private int mCountVideo;
    private long mLastModified;         //分桶修改相关时间戳
    private boolean mIsSelected;        //桶是否被选

    public BucketModel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: three counts, cover URI, cover
     * type, cover path, name, id, directory path, timestamp. Reordering one side alone shifts
     * every later value.
     */
    protected BucketModel(Parcel in) {
        mCount = in.readInt();
        mCountImage = in.readInt();
        mCountVideo = in.readInt();
        mFirstPicUri = in.readParcelable(Uri.class.getClassLoader());
        mFirstPicType = in.readInt();
        mFirstPicPath = in.readString();
        mDirName = in.readString();
        mBucketId = in.readString();
        mDirPath = in.readString();
        mLastModified = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCount);
        dest.writeInt(mCountImage);
        dest.writeInt(mCountVideo);
        // The URI is written as a nested Parcelable and read back with Uri's class loader.
        dest.writeParcelable(mFirstPicUri, 0);
        dest.writeInt(mFirstPicType);
        dest.writeString(mFirstPicPath);
        dest.writeString(mDirName);
        dest.writeString(mBucketId);
        dest.writeString(mDirPath);
        dest.writeLong(mLastModified);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the platform to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<BucketModel> CREATOR = new Parcelable.Creator<BucketModel>() {
        @Override
        public BucketModel createFromParcel(Parcel in) {
            return new BucketModel(in);
        }

        @Override
        public BucketModel[] newArray(int size) {
            return new BucketModel[size];
        }
    };

    public String getBucketId() {
        return mBucketId;
    }

    public int getCount() {
        return mCount;
    }

    public int getCountImage() {
        return mCountImage;
    }

    public int getCountVideo() {
        return mCountVideo;
    }

    public String getDirName() {
        return mDirName;
    }

    public String getDirPath() {
        return mDirPath;
    }

    public String getFirstPicPath() {
        return mFirstPicPath;
    }

    public int getFirstPicType() {
        return mFirstPicType;
    }

    public Uri getFirstPicUri() {
        return mFirstPicUri;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setBucketId(String bucketId) {
        mBucketId = bucketId;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public void setCountImage(int countImage) {
        mCountImage = countImage;
    }

    public void setCountVideo(int countVideo) {
        mCountVideo = countVideo;
    }

    public void setDirName(String dirName) {
        mDirName = dirName;
    }

    public void setDirPath(String dirPath) {
        mDirPath = dirPath;
    }

    /**
     * Returns this so the call can be chained, unlike the other setters.
     */
    public BucketModel setFirstPicPath(String firstPicPath) {
        mFirstPicPath = firstPicPath;
        return this;
    }

    public void setFirstPicType(int firstPicType) {
        mFirstPicType = firstPicType;
    }

    public void setFirstPicUri(Uri firstPicUri) {
        mFirstPicUri = firstPicUri;
    }

    public void setLastModified(long lastModified) {
        mLastModified = lastModified;
    }

    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }
}
