/*
 * Holds the fields of one bucket: id, image and video counts, cover Uri, type, name, paths and
 * modification time. It passes these between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor must handle the same fields in the same order, because a Parcel carries
 * no field names. The checked flag lives only in memory.
 */
package com.renvozo.diy.app.album.provider;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class BucketModel implements Parcelable {

    private int bucketId;
    private int imageCount;
    private int videoCount;
    private Uri coverUri;
    private int type;
    private String name;

    private String path;

    private String thumbnailPath;
    private String firstPath;
    private long dateModified;

    public BucketModel() {
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getBucketId() {
        return bucketId;
    }

    public void setBucketId(int bucketId) {
        this.bucketId = bucketId;
    }

    public void setImageCount(int mImageCount) {
        this.imageCount = mImageCount;
    }

    public Uri getCoverUri() {
        return coverUri;
    }

    public void setCoverUri(Uri coverUri) {
        this.coverUri = coverUri;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns this so the name can be set in a chain right after construction.
     */
    public BucketModel setName(String name) {
        this.name = name;
        return this;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getFirstPath() {
        return firstPath;
    }

    public void setFirstPath(String firstPath) {
        this.firstPath = firstPath;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    /**
     * Not written to the parcel, so an instance rebuilt from a Parcel always starts unchecked.
     */
    private boolean checked;
    public boolean getChecked(){
        return checked;
    }

    public void setChecked(boolean checked){
        this.checked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout, and the Parcel constructor reads in exactly the same
        // sequence; a new field has to be added to both at the same position.
        dest.writeInt(this.bucketId);
        dest.writeInt(this.imageCount);
        dest.writeInt(this.videoCount);
        // writeParcelable records the class name with the value, so a null coverUri is written and
        // read back as null.
        dest.writeParcelable(this.coverUri, 0);
        dest.writeInt(this.type);
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeString(this.thumbnailPath);
        dest.writeString(this.firstPath);
        dest.writeLong(this.dateModified);
    }

    protected BucketModel(Parcel in) {
        this.bucketId = in.readInt();
        this.imageCount = in.readInt();
        this.videoCount = in.readInt();
        // Uri's class loader lets readParcelable locate the Uri creator.
        this.coverUri = in.readParcelable(Uri.class.getClassLoader());
        this.type = in.readInt();
        this.name = in.readString();
        this.path = in.readString();
        this.thumbnailPath = in.readString();
        this.firstPath = in.readString();
        this.dateModified = in.readLong();
    }

    /**
     * Android calls this creator to rebuild single instances and arrays when unparceling.
     */
    public static final Parcelable.Creator<BucketModel> CREATOR = new Parcelable.Creator<BucketModel>() {
        @Override
        public BucketModel createFromParcel(Parcel source) {
            return new BucketModel(source);
        }

        @Override
        public BucketModel[] newArray(int size) {
            return new BucketModel[size];
        }
    };
}
