/*
 * Holds one media item and passes it between Android components as a Parcelable. Its fields are
 * id, type, Uri, path, display name, size, MIME type, dates, location, dimensions, orientation,
 * title, thumbnail path and duration. Identity rests on id alone: equals and hashCode both use it,
 * so two objects with the same id match in sets and maps whatever their other fields hold. Two
 * in-memory flags, behind the conform-pixel and corrupted-image accessors, are not parceled.
 */
package com.renvozo.meiyin.app.album.provider;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaModel implements Parcelable, Cloneable {
    private long id;
    private int mediaType;
    private Uri uri;
    private String path;
    private String displayName;
    private long size;
    private String mimeType;
    private long dateAdded;
    private long dateModified;
    private String bucketId;
    private double latitude;
    private double longitude;
    private int width;
    private int height;
    private int orientation;
    private String title;

    private String thumbnailPath;

    private long duration;

    /**
     * Backs isConformPixel and setConformPixel; it is not written to the parcel, so an unparceled
     * copy reads false.
     */
    private boolean selected = false;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setType(int type) {
        this.mediaType = type;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Reads and writes dateModified under the modified-time name.
     */
    public long getModifiedTime() {
        return dateModified;
    }

    public void setModifiedTime(long dateModified) {
        this.dateModified = dateModified;
    }

    public boolean isConformPixel(){
        return selected;
    }

    public void setConformPixel(boolean selected){
        this.selected = selected;
    }

    /**
     * Backs isCorruptedImage and setCorruptedImage; also left out of the parcel, so it resets to
     * false after unparceling.
     */
    private boolean checked;
    public boolean isCorruptedImage(){
        return checked;
    }

    public void setCorruptedImage(boolean checked){
        this.checked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor mirrors this order field for field, including duration before
        // thumbnailPath; changing one side without the other would shift every later value.
        dest.writeLong(this.id);
        dest.writeInt(this.mediaType);
        dest.writeParcelable(this.uri, 0);
        dest.writeString(this.path);
        dest.writeString(this.displayName);
        dest.writeLong(this.size);
        dest.writeString(this.mimeType);
        dest.writeLong(this.dateAdded);
        dest.writeLong(this.dateModified);
        dest.writeString(this.bucketId);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.orientation);
        dest.writeString(this.title);
        dest.writeLong(this.duration);
        dest.writeString(this.thumbnailPath);
    }

    public MediaModel() {
    }

    protected MediaModel(Parcel in) {
        this.id = in.readLong();
        this.mediaType = in.readInt();
        // Uri's class loader lets readParcelable locate the Uri creator; a null uri written above
        // comes back as null.
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.path = in.readString();
        this.displayName = in.readString();
        this.size = in.readLong();
        this.mimeType = in.readString();
        this.dateAdded = in.readLong();
        this.dateModified = in.readLong();
        this.bucketId = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.width = in.readInt();
        this.height = in.readInt();
        this.orientation = in.readInt();
        this.title = in.readString();
        this.duration = in.readLong();
        this.thumbnailPath = in.readString();
    }

    /**
     * Android calls this creator to rebuild single instances and arrays when unparceling.
     */
    public static final Parcelable.Creator<MediaModel> CREATOR = new Parcelable.Creator<MediaModel>() {
        @Override
        public MediaModel createFromParcel(Parcel source) {
            return new MediaModel(source);
        }

        @Override
        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj){
            return true;
        }

        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a MediaModel, even with the same id.
        if (obj == null || getClass() != obj.getClass()){
            return false;
        }

        MediaModel other = (MediaModel)obj;
        // Only id decides equality; path, Uri and every other field are ignored.
        if(this.id != other.id){
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits as Long.hashCode does. For example, id 1 hashes to 1,
        // and so does id 2^32, because 2^32 ^ 1 truncates to 1. That is allowed, since equals
        // still compares the full id.
        return (int) (id ^ (id >>> 32));
    }
}
