/*
 * A Parcelable model of a customisable goods item, filled by Gson from JSON and able to be written
 * to and rebuilt from a Parcel. On top of GoodsBean it adds sale properties, sides, material
 * categories, SKU details, a guide, a status, a default property id, a default template material
 * and the special tag that isLaserGoods checks. Nested classes model each part: most are
 * Parcelable, SkuDetail is Serializable, and Material implements Unique. The parcel constructor
 * and writeToParcel must keep the same order, with GoodsBean's fields first.
 */
package com.renvozo.meiyin.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.bean.base.Unique;

import java.util.ArrayList;
import java.util.List;

public class CustomGoodsBean extends GoodsBean implements Parcelable {

    /**
     * Parcel uses this creator to rebuild CustomGoodsBean objects through the protected parcel
     * constructor.
     */
    public static final Creator<CustomGoodsBean> CREATOR = new Creator<CustomGoodsBean>() {
        @Override
        public CustomGoodsBean createFromParcel(Parcel source) {
            return new CustomGoodsBean(source);
        }

        @Override
        public CustomGoodsBean[] newArray(int size) {
            return new CustomGoodsBean[size];
        }
    };

    /**
     * Property groups, each a name with its selectable values.
     */
    @SerializedName("sale_prop_list")
    public List<SaleProperty> salePropList;

    @SerializedName("side_list")
    public List<Side> sideList;

    @SerializedName("material_category_list")
    public List<MaterialEntry> materialEntryList;

    @SerializedName("sku_detail_list")
    public List<SkuDetail> skuDetailList;

    @SerializedName("guidence") // key spelled as the server sends it
    public Guide guideData;

    @SerializedName("goods_status")
    public String goodStatus;

    @SerializedName("default_prop_detail_id")
    public String defaultPropDetailId;

    /**
     * The template supplied as the default material, possibly null after unparcelling.
     */
    @SerializedName("default_material")
    public DefaultMaterial defaultMaterial;

    /*
        用于标识是否为镭雕工艺商品
     */
    @SerializedName("special_tag")
    public String specialTag;

    /**
     * The order must match writeToParcel. salePropList and sideList use typed lists with their
     * CREATORs, while materialEntryList and skuDetailList go through readList, which rebuilds each
     * element using the class loader passed in.
     */
    protected CustomGoodsBean(Parcel in) {
        super(in);
        this.salePropList = in.createTypedArrayList(SaleProperty.CREATOR);
        this.sideList = in.createTypedArrayList(Side.CREATOR);

        // readList fills the list it is given, so a fresh ArrayList is created first; a list
        // written as null comes back empty rather than null.
        this.materialEntryList = new ArrayList<MaterialEntry>();
        in.readList(this.materialEntryList, MaterialEntry.class.getClassLoader());

        this.skuDetailList = new ArrayList<SkuDetail>();
        // SkuDetail is Serializable, so its entries travel through the list as serialized objects.
        in.readList(this.skuDetailList, SkuDetail.class.getClassLoader());

        // readParcelable returns null when null was written, so guideData and defaultMaterial can
        // be null after unparcelling.
        this.guideData = in.readParcelable(Guide.class.getClassLoader());
        this.goodStatus = in.readString();
        this.defaultPropDetailId = in.readString();
        this.defaultMaterial = in.readParcelable(DefaultMaterial.class.getClassLoader());
        this.specialTag = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Calling equals on the literal makes a null specialTag give false; only the exact tag "laser"
     * counts.
     */
    public boolean isLaserGoods(){
        return "laser".equals(specialTag);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass part is written first to match the parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeTypedList(this.salePropList);
        dest.writeTypedList(this.sideList);
        dest.writeList(this.materialEntryList);
        dest.writeList(this.skuDetailList);
        dest.writeParcelable(this.guideData, flags);
        dest.writeString(this.goodStatus);
        dest.writeString(this.defaultPropDetailId);
        dest.writeParcelable(this.defaultMaterial, flags);
        dest.writeString(this.specialTag);
    }

    /**
     * One property dimension, with its name and the list of options that can be chosen.
     */
    public static class SaleProperty implements Parcelable {
        public static final Creator<SaleProperty> CREATOR = new Creator<SaleProperty>() {
            @Override
            public SaleProperty createFromParcel(Parcel source) {
                return new SaleProperty(source);
            }

            @Override
            public SaleProperty[] newArray(int size) {
                return new SaleProperty[size];
            }
        };

        @SerializedName("name")
        public String name;

        @SerializedName("values")
        public List<Value> values;

        protected SaleProperty(Parcel in) {
            this.name = in.readString();
            this.values = in.createTypedArrayList(Value.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeTypedList(this.values);
        }

        public static class Value implements Parcelable {
            public static final Creator<Value> CREATOR = new Creator<Value>() {
                @Override
                public Value createFromParcel(Parcel source) {
                    return new Value(source);
                }

                @Override
                public Value[] newArray(int size) {
                    return new Value[size];
                }
            };

            @SerializedName("id")
            public String id;

            @SerializedName("name")
            public String name;

            @SerializedName("colorref")
            public String color;

            public boolean enable;

            public String proName;

            public int index;

            public Value() {
            }

            protected Value(Parcel in) {
                this.id = in.readString();
                this.name = in.readString();
                this.color = in.readString();
                // The boolean is stored as one byte, 1 for true and 0 for false; any non-zero byte
                // reads back as true.
                this.enable = in.readByte() != 0;
                this.proName = in.readString();
                this.index = in.readInt();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.id);
                dest.writeString(this.name);
                dest.writeString(this.color);
                dest.writeByte(this.enable ? (byte) 1 : (byte) 0);
                dest.writeString(this.proName);
                dest.writeInt(this.index);
            }
        }
    }

    /**
     * An id and display name pair, parcelled as two strings.
     */
    public static class Side implements Parcelable {
        public static final Creator<Side> CREATOR = new Creator<Side>() {
            @Override
            public Side createFromParcel(Parcel source) {
                return new Side(source);
            }

            @Override
            public Side[] newArray(int size) {
                return new Side[size];
            }
        };

        @SerializedName("id")
        public String id;

        @SerializedName("name")
        public String name;

        public Side() {
        }

        protected Side(Parcel in) {
            this.id = in.readString();
            this.name = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.name);
        }
    }

    /**
     * A material category with its child materials.
     */
    public static class MaterialEntry implements Parcelable {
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

        public MaterialEntry() {
        }

        protected MaterialEntry(Parcel in) {
            this.type = in.readString();
            this.id = in.readInt();
            this.name = in.readString();
            this.picUrl = in.readString();

            // childList is read with Material's class loader, and a list written as null comes
            // back empty.
            this.childList = new ArrayList<Material>();
            in.readList(this.childList, Material.class.getClassLoader());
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
            dest.writeList(this.childList);
        }
    }

    /**
     * A single material item that exposes its id through Unique.getId; it has no parcel methods of
     * its own.
     */
    public static class Material implements Unique {

        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;

        @SerializedName("pic_url")
        public String picUrl;

        @SerializedName("package_url")
        public String packageUrl;

        @SerializedName("selected_pic_url")
        public String fontSelectedPicUrl;

        @SerializedName("bold_name")
        public String fontBoldName;

        @SerializedName("size")
        public int fontSize;

        @SerializedName("update_time")
        public long updateTime;

        public boolean isOriginPic;

        /**
         * Builds an entry that does not come from JSON: id 0, name "None" and isOriginPic as
         * given, with every other field left null or zero.
         */
        public Material(boolean isOriginPic){
            this.isOriginPic = isOriginPic;
            this.id = 0;
            this.name = "None";
        }

        @Override
        public int getId() {
            return id;
        }
    }

    /**
     * A SKU row. price and saleProps are kept as the strings the server sends, and stock is a
     * long.
     */
    public static class SkuDetail implements java.io.Serializable {
        @SerializedName("sku_id")
        public String skuId;

        @SerializedName("price")
        public String price;

        @SerializedName("sale_props")
        public String saleProps;

        @SerializedName("stock")
        public long stock;

        @SerializedName("sku_pic")
        public String skuPic;
    }

    /**
     * Guide images for the goods, parcelled as three strings in declaration order.
     */
    public static class Guide implements Parcelable {
        public static final Creator<Guide> CREATOR = new Creator<Guide>() {
            @Override
            public Guide createFromParcel(Parcel source) {
                return new Guide(source);
            }

            @Override
            public Guide[] newArray(int size) {
                return new Guide[size];
            }
        };

        @SerializedName("id")
        public String id;

        @SerializedName("thumbnail")
        public String btnIcon;

        @SerializedName("detail_pic")
        public String guidePic;

        public Guide(){

        }

        protected Guide(Parcel in) {
            this.id = in.readString();
            this.btnIcon = in.readString();
            this.guidePic = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * True only when both the button icon and the detail picture are non-empty. id is not
         * checked, so a guide with both images but no id still counts.
         */
        public boolean hasData(){
            return !TextUtils.isEmpty(this.btnIcon) && !TextUtils.isEmpty(this.guidePic);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.btnIcon);
            dest.writeString(this.guidePic);
        }
    }

    /**
     * Crop and transparency flags plus a material config. The parcel order, materialConfig first
     * and then the two booleans as bytes, differs from the field order but matches writeToParcel.
     */
    public static class Config implements Parcelable {

        public static final Creator<Config> CREATOR = new Creator<Config>() {
            @Override
            public Config createFromParcel(Parcel source) {
                return new Config(source);
            }

            @Override
            public Config[] newArray(int size) {
                return new Config[size];
            }
        };

        @SerializedName("crop_within_mask")
        public boolean cropWithinMask;

        @SerializedName("goods_lucid")
        public boolean goodsLucid;

        @SerializedName("material")
        public MaterialConfig materialConfig;

        protected Config(Parcel in) {
            this.materialConfig = in.readParcelable(MaterialConfig.class.getClassLoader());
            this.cropWithinMask = in.readByte() != 0;
            this.goodsLucid = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(this.materialConfig, flags);
            dest.writeByte(this.cropWithinMask ? (byte) 1 : (byte) 0);
            dest.writeByte(this.goodsLucid ? (byte) 1 : (byte) 0);
        }

        public static class MaterialConfig implements Parcelable {
            public static final Creator<MaterialConfig> CREATOR = new Creator<MaterialConfig>() {
                @Override
                public MaterialConfig createFromParcel(Parcel source) {
                    return new MaterialConfig(source);
                }

                @Override
                public MaterialConfig[] newArray(int size) {
                    return new MaterialConfig[size];
                }
            };

            @SerializedName("default_item")
            public Default defaultItem;

            @SerializedName("max_count")
            @Deprecated
            public int maxCount;

            /**
             * Only maxCount is parcelled; defaultItem is not written, so it is null on any copy
             * rebuilt from a parcel.
             */
            protected MaterialConfig(Parcel in) {
                this.maxCount = in.readInt();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.maxCount);
            }

            /**
             * Holds the default sticker; a plain class with no parcel support.
             */
            public static class Default {
                @SerializedName("sticker")
                public StickerOrTemplateBean sticker;
            }
        }
    }

    /**
     * Wraps the default template, parcelled as a nested Parcelable and read back with
     * StickerOrTemplateBean's class loader.
     */
    public static class DefaultMaterial implements Parcelable {
        public static final Creator<DefaultMaterial> CREATOR = new Creator<DefaultMaterial>() {
            @Override
            public DefaultMaterial createFromParcel(Parcel source) {
                return new DefaultMaterial(source);
            }

            @Override
            public DefaultMaterial[] newArray(int size) {
                return new DefaultMaterial[size];
            }
        };

        @SerializedName("template")
        public StickerOrTemplateBean templateInfo;

        protected DefaultMaterial(Parcel in) {
            this.templateInfo = in.readParcelable(StickerOrTemplateBean.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(this.templateInfo, flags);
        }
    }
}
