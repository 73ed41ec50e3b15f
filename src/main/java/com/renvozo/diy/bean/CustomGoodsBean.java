/*
 * Holds the custom-goods detail that Gson fills from JSON keys named in each SerializedName, and
 * carries it between Android components as a Parcelable. The outer bean adds sale properties,
 * sides, material categories, SKU details, a guide, status text and a default material on top of
 * the fields inherited from GoodsBean. writeToParcel and the Parcel constructor are mirror images.
 * The parent's fields go first, then this class's, and each nested type writes and reads its own
 * fields in one fixed order. Adding a field means adding it at the same position on both sides, or
 * every later read is shifted.
 */
package com.renvozo.diy.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.renvozo.diy.bean.base.Identifiable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 商品信息
 */
public class CustomGoodsBean extends GoodsBean implements Parcelable {
    /**
     * Sent through the parcel as a typed list, so each SaleProperty is written without a per-item
     * class tag and rebuilt by SaleProperty.CREATOR.
     */
    @SerializedName("sale_prop_list")
    public List<SaleProperty> saleProperties;
    @SerializedName("side_list")
    public List<Side> sideList;
    @SerializedName("material_category_list")
    public List<MaterialEntry> materialCategories;
    /**
     * SkuDetail is Serializable rather than Parcelable, which is why this list goes through
     * writeList/readList: each element is tagged and written by Java serialization.
     */
    @SerializedName("sku_detail_list")
    public List<SkuDetail> skuDetails;
    @SerializedName("guidence")
    public Guide guide;
    @SerializedName("goods_status")
    public String goodsStatus;
    @SerializedName("default_prop_detail_id")
    public String defaultPropDetailId;
    @SerializedName("default_material")
    public DefaultMaterial defaultMaterial;

    /**
     * Wraps a single template object; only that field is parceled, and writeParcelable stores its
     * class name, so a null template round-trips as null.
     */
    public static class DefaultMaterial implements Parcelable {
        @SerializedName("template")
        public StickerOrTemplateBean template;

        /**
         * The class loader lets readParcelable find StickerOrTemplateBean when it instantiates the
         * class named in the parcel.
         */
        protected DefaultMaterial(Parcel in) {
            template = in.readParcelable(StickerOrTemplateBean.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(template, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<DefaultMaterial> CREATOR = new Creator<DefaultMaterial>() {
            @Override
            public DefaultMaterial createFromParcel(Parcel in) {
                return new DefaultMaterial(in);
            }

            @Override
            public DefaultMaterial[] newArray(int size) {
                return new DefaultMaterial[size];
            }
        };
    }

    /**
     * Plain SKU row (id, picture, prop text, price as text, stock count); it has no parcel code of
     * its own and relies on Java serialization when its list is parceled.
     */
    public static class SkuDetail implements Serializable {
        @SerializedName("sku_id")
        public String skuId;
        @SerializedName("sku_pic")
        public String skuPicUrl;
        @SerializedName("sale_props")
        public String salePropsText;
        @SerializedName("price")
        public String price;
        @SerializedName("stock")
        public long stock;
    }

    /**
     * A named sale property, such as a colour or size group, with its selectable values.
     */
    public static class SaleProperty implements Parcelable {
        @SerializedName("name")
        public String propertyName;
        @SerializedName("values")
        public List<Value> values;

        /**
         * Reads back in the order writeToParcel uses below: name, then the typed list of values.
         */
        protected SaleProperty(Parcel in) {
            propertyName = in.readString();
            values = in.createTypedArrayList(Value.CREATOR);
        }

        public static final Creator<SaleProperty> CREATOR = new Creator<SaleProperty>() {
            @Override
            public SaleProperty createFromParcel(Parcel in) {
                return new SaleProperty(in);
            }

            @Override
            public SaleProperty[] newArray(int size) {
                return new SaleProperty[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(propertyName);
            dest.writeTypedList(values);
        }

        /**
         * One selectable option of a sale property, carrying the colour reference from the server
         * alongside client-side state.
         */
        public static class Value implements Parcelable {
            @SerializedName("id")
            public String valueId;
            @SerializedName("name")
            public String valueName;
            @SerializedName("colorref")
            public String colorRef;

            /**
             * These three fields have no SerializedName, so Gson maps them only from JSON keys
             * spelled exactly as the field names; they are still parceled with the rest.
             */
            public boolean selected;
            public String remark;
            public int sortOrder;

            public Value() {
            }

            protected Value(Parcel in) {
                valueId = in.readString();
                valueName = in.readString();
                colorRef = in.readString();
                // Booleans travel as one byte, 1 for true and 0 for false, so any non-zero byte
                // reads as selected.
                selected = in.readByte() != 0;
                remark = in.readString();
                sortOrder = in.readInt();
            }

            public static final Creator<Value> CREATOR = new Creator<Value>() {
                @Override
                public Value createFromParcel(Parcel in) {
                    return new Value(in);
                }

                @Override
                public Value[] newArray(int size) {
                    return new Value[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Field order here must stay identical to the Parcel constructor above: id, name,
             * colour, selected byte, remark, sort order.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(valueId);
                dest.writeString(valueName);
                dest.writeString(colorRef);
                dest.writeByte((byte) (selected ? 1 : 0));
                dest.writeString(remark);
                dest.writeInt(sortOrder);
            }
        }
    }

    /**
     * A side entry with an id and a display name, parceled as two strings.
     */
    public static class Side implements Parcelable {
        @SerializedName("id")
        public String sideId;
        @SerializedName("name")
        public String sideName;

        public Side() {
        }

        protected Side(Parcel in) {
            sideId = in.readString();
            sideName = in.readString();
        }

        public static final Creator<Side> CREATOR = new Creator<Side>() {
            @Override
            public Side createFromParcel(Parcel in) {
                return new Side(in);
            }

            @Override
            public Side[] newArray(int size) {
                return new Side[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(sideId);
            dest.writeString(sideName);
        }
    }

    /**
     * A material category with a numeric id, picture and child items; the child list is parceled
     * with writeList, so each element carries its own type tag.
     */
    public static class MaterialEntry implements Parcelable {
        @SerializedName("type")
        public String type;
        @SerializedName("id")
        public int entryId;
        @SerializedName("name")
        public String name;
        @SerializedName("pic_url")
        public String picUrl;
        @SerializedName("child_list")
        public List<ChildItem> childItems;

        public static final Creator<MaterialEntry> CREATOR = new Creator<MaterialEntry>() {
            @Override
            public MaterialEntry createFromParcel(Parcel in) {
                return new MaterialEntry(in);
            }

            @Override
            public MaterialEntry[] newArray(int size) {
                return new MaterialEntry[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeInt(entryId);
            dest.writeString(name);
            dest.writeString(picUrl);
            // A null childItems writes a -1 length marker.
            dest.writeList(childItems);
        }

        public MaterialEntry() {
        }

        protected MaterialEntry(Parcel in) {
            type = in.readString();
            entryId = in.readInt();
            name = in.readString();
            picUrl = in.readString();
            // readList appends into the list it is given, so a fresh list is created first; a -1
            // length marker leaves it empty, so a null list comes back as an empty list, not null.
            childItems = new ArrayList<>();
            in.readList(childItems, ChildItem.class.getClassLoader());
        }
    }

    /**
     * A child material reference whose only content is its numeric id, exposed through getId for
     * Identifiable users.
     */
    public static class ChildItem implements Identifiable {
        @SerializedName("id")
        public int itemId;

        @Override
        public int getId() {
            return itemId;
        }
    }

    /**
     * Guide entry with an id, a thumbnail URL and a detail picture URL, parceled as three strings
     * in that order.
     */
    public static class Guide implements Parcelable {
        @SerializedName("id")
        public String guideId;
        @SerializedName("thumbnail")
        public String thumbnailUrl;
        @SerializedName("detail_pic")
        public String detailPicUrl;

        public static final Creator<Guide> CREATOR = new Creator<Guide>() {
            @Override
            public Guide createFromParcel(Parcel in) {
                return new Guide(in);
            }

            @Override
            public Guide[] newArray(int size) {
                return new Guide[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(guideId);
            dest.writeString(thumbnailUrl);
            dest.writeString(detailPicUrl);
        }

        public Guide() {
        }

        protected Guide(Parcel in) {
            guideId = in.readString();
            thumbnailUrl = in.readString();
            detailPicUrl = in.readString();
        }
    }

    /**
     * Goods configuration: material settings plus two flags, parceled as a nested Parcelable
     * followed by two boolean bytes.
     */
    public static class Config implements Parcelable {
        /**
         * 素材参数配置
         */
        @SerializedName("material")
        public MaterialConfig materialConfig;
        /**
         * 限制在mask内部裁剪
         */
        @SerializedName("crop_within_mask")
        public boolean cropWithinMask;

        /**
         * Read and written as a single byte right after cropWithinMask; the two bytes must keep
         * that order.
         */
        @SerializedName("goods_lucid")
        public boolean goodsLucid;

        /**
         * Holds only maxCount, which is parceled as one int.
         */
        public static class MaterialConfig implements Parcelable {

            /**
             * 限制素材的最大添加个数
             */
            @Deprecated
            @SerializedName("max_count")
            public int maxCount;

            public static final Creator<MaterialConfig> CREATOR = new Creator<MaterialConfig>() {
                @Override
                public MaterialConfig createFromParcel(Parcel in) {
                    return new MaterialConfig(in);
                }

                @Override
                public MaterialConfig[] newArray(int size) {
                    return new MaterialConfig[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.maxCount);
            }

            protected MaterialConfig(Parcel in) {
                this.maxCount = in.readInt();
            }
        }

        public static final Creator<Config> CREATOR = new Creator<Config>() {
            @Override
            public Config createFromParcel(Parcel in) {
                return new Config(in);
            }

            @Override
            public Config[] newArray(int size) {
                return new Config[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeParcelable records the class name, so a null materialConfig is written as null
            // and read back as null.
            dest.writeParcelable(this.materialConfig, flags);
            dest.writeByte(this.cropWithinMask ? (byte) 1 : (byte) 0);
            dest.writeByte(this.goodsLucid ? (byte) 1 : (byte) 0);
        }

        /**
         * Reads the nested config with its own class loader, then the two flag bytes, in the order
         * written above.
         */
        protected Config(Parcel in) {
            this.materialConfig = in.readParcelable(MaterialConfig.class.getClassLoader());
            this.cropWithinMask = in.readByte() != 0;
            this.goodsLucid = in.readByte() != 0;
        }
    }

    /**
     * Parent fields first, then this class's fields; the Parcel constructor below reads them back
     * in this same sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent data must come first because super(in) consumes it before this class reads
        // anything.
        super.writeToParcel(dest, flags);
        dest.writeTypedList(this.saleProperties);
        dest.writeTypedList(this.sideList);
        dest.writeList(this.materialCategories);
        dest.writeList(this.skuDetails);
        dest.writeParcelable(this.guide, flags);
        dest.writeString(this.goodsStatus);
        dest.writeString(this.defaultPropDetailId);
        dest.writeParcelable(this.defaultMaterial, flags);
    }

    protected CustomGoodsBean(Parcel in) {
        super(in);
        // A typed list written as null, a -1 marker, comes back as null here, unlike the readList
        // fields below, which come back empty.
        this.saleProperties = in.createTypedArrayList(SaleProperty.CREATOR);
        this.sideList = in.createTypedArrayList(Side.CREATOR);
        // Empty lists are created before readList because readList only fills the list it is
        // given.
        this.materialCategories = new ArrayList<>();
        in.readList(this.materialCategories, MaterialEntry.class.getClassLoader());
        this.skuDetails = new ArrayList<>();
        in.readList(this.skuDetails, SkuDetail.class.getClassLoader());
        this.guide = in.readParcelable(Guide.class.getClassLoader());
        this.goodsStatus = in.readString();
        this.defaultPropDetailId = in.readString();
        this.defaultMaterial = in.readParcelable(DefaultMaterial.class.getClassLoader());
    }

    /**
     * Rebuilds the full subclass, so a parcel written by CustomGoodsBean has to be read with this
     * creator; GoodsBean.CREATOR would stop after the parent fields.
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
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
