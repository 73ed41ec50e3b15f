/*
 * Holds the customization editor's configuration: a list of material categories, each with its
 * child materials, plus the index of the selected category. All three classes are filled by Gson.
 * The outer bean parcels only materialEntryList, so selectedCategoryIndex comes back as 0 after
 * parceling. MaterialEntry parcels all of its fields. Material parcels all of its fields except
 * downloadConfig and vertical, and its Parcel order differs from its declaration order, so only
 * writeToParcel shows the real sequence.
 */
package com.renvozo.meiyin.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.app.design.edit.model.EditTabAppearanceBean;
import com.renvozo.meiyin.bean.base.Unique;

import java.util.ArrayList;
import java.util.List;

/**
 * 佩件定制配置json bean
 */
public class CustomBean implements Parcelable {
    @SerializedName("material_category_list")
    public List<MaterialEntry> materialEntryList;

    @SerializedName("selected_category_index")
    public int selectedCategoryIndex;

    public CustomBean() {
    }

    protected CustomBean(Parcel in) {
        // readList fills an existing list, so the list is created first.
        this.materialEntryList = new ArrayList<MaterialEntry>();
        // Passes the MaterialEntry class loader so the Parcelable elements can be rebuilt.
        in.readList(this.materialEntryList, MaterialEntry.class.getClassLoader());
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the list. selectedCategoryIndex is not parceled.
        dest.writeList(this.materialEntryList);
    }

    /**
     * One tab or category of the editor. The type field holds one of the TYPE_ strings below.
     */
    public static class MaterialEntry implements Parcelable {
        public static final String TYPE_COMBINATION = "combination";//组合包
        public static final String TYPE_TEMPLATE = "template";//风格
        public static final String TYPE_STICKER = "sticker";//配件
        public static final String TYPE_TEXT = "text";//文字
        public static final String TYPE_ALBUM = "album";//相册
        public static final String TYPE_SKETCH = "freehand";//涂鸦
        public static final String TYPE_ART = "art";

        @SerializedName("type")
        public String type;//类型

        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;

        @SerializedName("pic_url")
        public String picUrl;

        /**
         * Filled from child_list and parceled as a typed list with Material.CREATOR.
         */
        @SerializedName("child_list")
        public List<Material> childList;

        @SerializedName("model_url")
        public String modelUrl;

        @SerializedName("model_md5")
        public String modelMd5;

        /**
         * Mapped from "appearance" and parceled through its own class loader.
         */
        @SerializedName("appearance")
        public EditTabAppearanceBean tabAppearance;//定制tab入口

        public MaterialEntry() {
        }

        /**
         * Reads the fields in the writeToParcel order, with childList rebuilt through
         * Material.CREATOR.
         */
        protected MaterialEntry(Parcel in) {
            this.type = in.readString();
            this.id = in.readInt();
            this.name = in.readString();
            this.picUrl = in.readString();
            this.childList = in.createTypedArrayList(Material.CREATOR);
            this.modelUrl = in.readString();
            this.modelMd5 = in.readString();
            this.tabAppearance = in.readParcelable(EditTabAppearanceBean.class.getClassLoader());
        }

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
            dest.writeTypedList(this.childList);
            dest.writeString(this.modelUrl);
            dest.writeString(this.modelMd5);
            dest.writeParcelable(this.tabAppearance, flags);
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
     * One selectable item in a category. getId returns id to satisfy Unique.
     */
    public static class Material implements Parcelable, Unique {

        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;
        @SerializedName("pic_url")
        public String picUrl;
        @SerializedName("update_time")
        public long updateTime;

        @SerializedName("package_url")
        public String packageUrl;

        /**
         * Has no SerializedName and is not parceled, so a parceled copy loses it.
         */
        public String downloadConfig;

        /**
         * Mapped from "vertical" but not parceled.
         */
        @SerializedName("vertical")
        public int vertical;

        /**
         * The font fields come from selected_pic_url, bold_name and size.
         */
        @SerializedName("selected_pic_url")
        public String fontSelectedPicUrl;

        @SerializedName("bold_name")
        public String fontBoldName;

        @SerializedName("size")
        public int fontSize;

        public Material() {
        }

        /**
         * Builds an item with only the given id and the name "None"; all other fields stay at
         * their defaults.
         */
        public Material(int id) {
            this.id = id;
            this.name = "None";
        }

        /**
         * Reads packageUrl before picUrl, matching writeToParcel rather than the order the fields
         * are declared in.
         */
        protected Material(Parcel in) {
            this.id = in.readInt();
            this.name = in.readString();
            this.updateTime = in.readLong();
            this.packageUrl = in.readString();
            this.picUrl = in.readString();
            this.fontSelectedPicUrl = in.readString();
            this.fontBoldName = in.readString();
            this.fontSize = in.readInt();
        }

        @Override
        public int getId() {
            return this.id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeString(this.name);
            dest.writeLong(this.updateTime);
            dest.writeString(this.packageUrl);
            dest.writeString(this.picUrl);
            dest.writeString(this.fontSelectedPicUrl);
            dest.writeString(this.fontBoldName);
            dest.writeInt(this.fontSize);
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
