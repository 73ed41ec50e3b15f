/*
 * Holds a two-level material catalogue parsed by Gson: categories (MaterialEntry), each with a
 * name, picture, model URL and a list of Material items. Each level is Parcelable, so the whole
 * tree can travel as one parcel. CustomBean writes its category list generically, each category
 * writes its items as a typed list, and each Material writes its own fields.
 */
package com.renvozo.diy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.renvozo.diy.bean.base.Identifiable;

import java.util.ArrayList;
import java.util.List;

public class CustomBean implements Parcelable {

    @SerializedName("material_category_list")
    public List<MaterialEntry> materialCategoryList;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList stores each element along with its class name, which is why readList in the
        // constructor needs MaterialEntry's class loader.
        dest.writeList(this.materialCategoryList);
    }

    public CustomBean() {
    }

    protected CustomBean(Parcel in) {
        // A fresh list is created first because readList appends into an existing list; after
        // unparceling the list is empty rather than null, even if null was written.
        this.materialCategoryList = new ArrayList<MaterialEntry>();
        in.readList(this.materialCategoryList, MaterialEntry.class.getClassLoader());
    }

    public static final Creator<CustomBean> CREATOR = new Creator<CustomBean>() {
        @Override
        public CustomBean createFromParcel(Parcel source) {
            return new CustomBean(source);
        }

        @Override
        public CustomBean[] newArray(int size) {
            return new CustomBean[size];
        }
    };

    /**
     * Category node; its items are in childList.
     */
    public static class MaterialEntry implements Parcelable {

        @SerializedName("type")
        public String type;
        @SerializedName("id")
        public int id;
        @SerializedName("name")
        public String name;
        @SerializedName("pic_url")
        public String picUrl;
        @SerializedName("child_list")
        public List<Material> childList;
        @SerializedName("model_url")
        public String modelUrl;
        @SerializedName("model_md5")
        public String modelMd5;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.type);
            dest.writeInt(this.id);
            dest.writeString(this.name);
            dest.writeString(this.picUrl);
            // The typed list pairs with createTypedArrayList(Material.CREATOR) in the Parcel
            // constructor, so no class names are written for the items.
            dest.writeTypedList(this.childList);
            dest.writeString(this.modelUrl);
            dest.writeString(this.modelMd5);
        }

        public MaterialEntry() {
        }

        /**
         * Reads the seven values in writeToParcel's order.
         */
        protected MaterialEntry(Parcel in) {
            this.type = in.readString();
            this.id = in.readInt();
            this.name = in.readString();
            this.picUrl = in.readString();
            this.childList = in.createTypedArrayList(Material.CREATOR);
            this.modelUrl = in.readString();
            this.modelMd5 = in.readString();
        }

        public static final Creator<MaterialEntry> CREATOR = new Creator<MaterialEntry>() {
            @Override
            public MaterialEntry createFromParcel(Parcel source) {
                return new MaterialEntry(source);
            }

            @Override
            public MaterialEntry[] newArray(int size) {
                return new MaterialEntry[size];
            }
        };
    }

    /**
     * Leaf item; getId returns id for Identifiable.
     */
    public static class Material implements Parcelable, Identifiable {

        @SerializedName("id")
        public int id;
        @SerializedName("name")
        public String name;
        @SerializedName("update_time")
        public long updateTime;
        @SerializedName("package_url")
        public String packageUrl;
        @SerializedName("pic_url")
        public String picUrl;
        @SerializedName("selected_pic_url")
        public String selectedPicUrl;
        @SerializedName("bold_name")
        public String boldName;
        @SerializedName("size")
        public int size;
        @SerializedName("vertical")
        public int vertical;
        public String localName;
        public boolean checked;

        public Material() {
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * vertical and localName are not written, so after a parcel round trip vertical is 0 and
         * localName is null. Carrying them means adding them at the same position here and in the
         * Parcel constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeString(this.name);
            dest.writeLong(this.updateTime);
            dest.writeString(this.packageUrl);
            dest.writeString(this.picUrl);
            dest.writeString(this.selectedPicUrl);
            dest.writeString(this.boldName);
            dest.writeInt(this.size);
            // checked travels as one byte, and any non-zero byte reads back as true.
            dest.writeByte(this.checked ? (byte) 1 : (byte) 0);
        }

        /**
         * Reads the same nine values in the same order as writeToParcel.
         */
        protected Material(Parcel in) {
            this.id = in.readInt();
            this.name = in.readString();
            this.updateTime = in.readLong();
            this.packageUrl = in.readString();
            this.picUrl = in.readString();
            this.selectedPicUrl = in.readString();
            this.boldName = in.readString();
            this.size = in.readInt();
            this.checked = in.readByte() != 0;
        }

        public static final Creator<Material> CREATOR = new Creator<Material>() {
            @Override
            public Material createFromParcel(Parcel source) {
                return new Material(source);
            }

            @Override
            public Material[] newArray(int size) {
                return new Material[size];
            }
        };
    }
}
