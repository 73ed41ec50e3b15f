/*
 * Holds one goods item that Gson fills from JSON keys, and carries it between Android components
 * as a Parcelable, along with nested Parcelable types for prices, sharing, SKUs, sale properties,
 * sides, default material and images. getType classifies the item from goodsKey, newGoodsKey and
 * goodsType. isCustom, isNonCustom, isPhotoCustom and isSeal defer to getType, while isPhotoLomo
 * and isLaserGoods compare strings directly. For photo, lomo, seal and photo-custom goods,
 * initPhotoDataIfNeed fills the edge limits from the edge rule, and the SKU id and unit price from
 * the first prop detail. Those derived values are written into the parcel, so a copy rebuilt from
 * a Parcel keeps them without another call.
 */
package com.renvozo.meiyin.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.util.NumberFormatUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GoodsBean implements Parcelable {
    /**
     * Categories returned by getType. The four PHOTO_ and LOMO_ values are chosen from goodsKey
     * alone, SEAL and PHOTO_CUSTOM from newGoodsKey, and CUSTOM versus NON_CUSTOM from goodsType.
     */
    public enum Type {
        PHOTO_6, LOMO_4, PHOTO_5, LOMO_5, PHOTO_CUSTOM, SEAL, CUSTOM, NON_CUSTOM
    }

    @SerializedName("goods_id")
    public String goodsId;
    /**
     * Read only by getType. Once neither key has matched, 2 yields NON_CUSTOM and any other value
     * yields CUSTOM.
     */
    @SerializedName("goods_type")
    private int goodsType;
    /**
     * Checked first by getType and joined with goodsId in getCouponKey. A null value makes getType
     * return null.
     */
    @SerializedName("goods_key")
    private String goodsKey;
    /**
     * Used by isPhotoLomo and by getType's fallback switch. If it is null, getType returns null
     * even when goodsKey alone would have matched.
     */
    @SerializedName("new_goods_key")
    private String newGoodsKey;
    @SerializedName("price_desc")
    public PriceDesc priceDesc;
    @SerializedName("description")
    public String description;
    @SerializedName("main_heading")
    public String mainHeading; //商品z主标题
    @SerializedName("sub_heading")
    public String subHeading; //商品副标题
    @SerializedName("desc_img_list")
    public ArrayList<DescImageBean> descImgList; //详情图
    @SerializedName("tag_pic")
    public String tagPic;   //顶部修片标，为空则不显示
    @SerializedName("sdk_update_text")
    public String sdkUpdateText;  //官网修图标下方文案
    @SerializedName("suit_sdk_version")
    public String suitSdkVersion; //适用sdk版本文案
    @SerializedName("share_info")
    public ShareConfig shareConfig;
    @SerializedName("status")
    public String status;
    @SerializedName("subscribed")
    public int subscribed;
    @SerializedName("evaluation_count")
    public int commentNum; //商品评论数量
    @SerializedName("evaluation_list")
    public List<CommentBean> comments; //评价信息列表
    @SerializedName("coupon_list")
    public ArrayList<Coupon> couponList;
    @SerializedName("user_coupon_list")
    public ArrayList<Coupon> userCouponList;
    @SerializedName("activity_list")
    public ArrayList<PromotionBean> activityList;
    @SerializedName("prop_detail_list")
    public List<SkuModel> propDetailList; //修片与非修片定制商品对应的规格列表，如光大壳子
    @SerializedName("photo_check_percent")
    public int photoCheckPercent;//照片审核百分比
    @SerializedName("config")
    public Config config;
    @SerializedName("effect_material_list")
    public int[] effectMaterialList;
    @SerializedName("sale_prop_list")
    public List<SaleProperty> salePropList; //商品的属性列表
    @SerializedName("side_list")
    public List<Side> sideList;
    @SerializedName("sku_detail_list")
    public List<SkuDetail> skuDetailList; //非修片定制商品对应的规格列表，如磨砂壳
    @SerializedName("default_prop_detail_id")
    public String defaultPropDetailId; //默认选中的商品信息
    @SerializedName("default_material")
    public DefaultMaterial defaultMaterial; //默认选中的商品信息

    @SerializedName("special_tag")
    private String specialTag; //特殊标记
    /**
     * Starts as the JSON price but is replaced by the first prop detail's SKU price when
     * initPhotoDataIfNeed runs for photo-type goods.
     */
    @SerializedName("price")
    private float mUnitPrice;
    @SerializedName("imgs")
    public List<ImgsBean> imgs;
    @SerializedName("promotion_text")
    private String mPromoteSlogan;
    @SerializedName("pic_max_amount")
    public int maxPrintNum; //图片数量最大，0、1表示无上限，>1表示小于此值
    @SerializedName("pic_min_amount")
    public int minPrintNum; //图片数量最小
    /**
     * Parsed by handleWidthOrHeightCondition into mShort and mLong. Each semicolon-separated
     * segment is a comma-separated list whose first part names the edge and whose third part holds
     * the number.
     */
    @SerializedName("edge_rule")
    private String mEdgeRule; //边长规则
    @SerializedName("service_qq")
    private String mServiceQQ; //在线客服QQ

    private int mShort;
    private int mLong;
    /**
     * Set only by initPhotoDataIfNeed, from the first prop detail's skuInfo, or by the Parcel
     * constructor.
     */
    private long mSkuId;

    /**
     * Parcels its four fields in declaration order: type, id, name, picUrl. The Parcel constructor
     * must read them back in that same order.
     */
    public static class MaterialEntry implements Parcelable {

        @SerializedName("type")
        public String type; //道具类型：texture滤镜、wartermark水印、template模板、paint涂鸦
        @SerializedName("id")
        public int id; //道具id
        @SerializedName("name")
        public String name; //道具名称
        @SerializedName("pic_url")
        public String picUrl; //道具封面地址

        protected MaterialEntry(Parcel in) {
            type = in.readString();
            id = in.readInt();
            name = in.readString();
            picUrl = in.readString();
        }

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
            dest.writeInt(id);
            dest.writeString(name);
            dest.writeString(picUrl);
        }
    }

    /**
     * Wraps a single picture URL from the imgs list. Its parcel form is just that one string.
     */
    public static class ImgsBean implements Parcelable {
        @SerializedName("pic_url")
        public String picUrl;

        ImgsBean(Parcel in) {
            picUrl = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(picUrl);
        }

        public static final Creator<ImgsBean> CREATOR = new Creator<ImgsBean>() {
            @Override
            public ImgsBean createFromParcel(Parcel in) {
                return new ImgsBean(in);
            }

            @Override
            public ImgsBean[] newArray(int size) {
                return new ImgsBean[size];
            }
        };
    }

    /**
     * Prices arrive as strings, so the min/max range, the market price and the unit are kept
     * exactly as sent. They are parceled as four strings in field order.
     */
    public static class PriceDesc implements Parcelable {
        @SerializedName("min_price")
        public String minPrice;
        @SerializedName("max_price")
        public String maxPrice;
        @SerializedName("max_market_price")
        public String maxMarketPrice;
        @SerializedName("goods_unit")
        public String goodsUnit;

        PriceDesc(Parcel in) {
            minPrice = in.readString();
            maxPrice = in.readString();
            maxMarketPrice = in.readString();
            goodsUnit = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(minPrice);
            dest.writeString(maxPrice);
            dest.writeString(maxMarketPrice);
            dest.writeString(goodsUnit);
        }

        public static final Creator<PriceDesc> CREATOR = new Creator<PriceDesc>() {
            @Override
            public PriceDesc createFromParcel(Parcel in) {
                return new PriceDesc(in);
            }

            @Override
            public PriceDesc[] newArray(int size) {
                return new PriceDesc[size];
            }
        };
    }

    /**
     * isShareOpen is parceled as an int ahead of the five strings. The field binds to the JSON key
     * spelled main_headinig, so changing that annotation string would bind it to a different key.
     */
    public static class ShareConfig implements Parcelable {
        @SerializedName("is_share_open")
        public int isShareOpen; //0：关闭 1 ：开启
        @SerializedName("main_headinig")
        public String mainHeadinig;
        @SerializedName("sub_heading")
        public String subHeading;
        @SerializedName("type")
        public String type;
        @SerializedName("pic_url")
        public String picUrl;
        @SerializedName("tip")
        public String tip;

        ShareConfig(Parcel in) {
            isShareOpen = in.readInt();
            mainHeadinig = in.readString();
            subHeading = in.readString();
            type = in.readString();
            picUrl = in.readString();
            tip = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(isShareOpen);
            dest.writeString(mainHeadinig);
            dest.writeString(subHeading);
            dest.writeString(type);
            dest.writeString(picUrl);
            dest.writeString(tip);
        }

        public static final Creator<ShareConfig> CREATOR = new Creator<ShareConfig>() {
            @Override
            public ShareConfig createFromParcel(Parcel in) {
                return new ShareConfig(in);
            }

            @Override
            public ShareConfig[] newArray(int size) {
                return new ShareConfig[size];
            }
        };
    }

    /**
     * One entry of propDetailList. initPhotoDataIfNeed reads only the skuInfo at index 0, and
     * getPercentX and getPercentY parse maskCord on every call.
     */
    public static class SkuModel implements Parcelable {
        @SerializedName("id")
        public String id; //效果图id
        @SerializedName("base_url")
        public String baseUrl; //效果图底图URL
        @SerializedName("mask_url")
        public String maskUrl; //效果图遮罩URL
        @SerializedName("base_ratio")
        public float baseRatio; //效果图底图宽高比
        @SerializedName("mask_scale")
        public float maskScale; //遮罩缩放快比例
        @SerializedName("stock")
        public long stock;  //该商品库存
        @SerializedName("mask_cord")
        public String maskCord; //遮罩坐标
        @SerializedName("pix")
        public String pix;  //该商品分辨率
        @SerializedName("text_rgb")
        public String textDefaultColor; //文字默认颜色
        @SerializedName("sku_info")
        public SkuInfo skuInfo;

        /**
         * Implements both Parcelable and Serializable. The fixed serialVersionUID keeps serialized
         * forms readable only while it stays unchanged. skuId and price are strings that
         * initPhotoDataIfNeed converts to long and float.
         */
        public static class SkuInfo implements Parcelable, Serializable {
            /** The serialVersion UID. */
            private static final long serialVersionUID = 567778608037645151L;

            @SerializedName("sku_id")
            public String skuId; //SKU ID
            @SerializedName("price")
            public String price; //商品单价

            SkuInfo(Parcel in) {
                skuId = in.readString();
                price = in.readString();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(skuId);
                dest.writeString(price);
            }

            public static final Creator<SkuInfo> CREATOR = new Creator<SkuInfo>() {
                @Override
                public SkuInfo createFromParcel(Parcel in) {
                    return new SkuInfo(in);
                }

                @Override
                public SkuInfo[] newArray(int size) {
                    return new SkuInfo[size];
                }
            };
        }

        /**
         * Lets instances be built outside the Parcel path, leaving every field at its Java
         * default.
         */
        public SkuModel() {
        }

        protected SkuModel(Parcel in) {
            id = in.readString();
            baseUrl = in.readString();
            maskUrl = in.readString();
            baseRatio = in.readFloat();
            maskScale = in.readFloat();
            stock = in.readLong();
            maskCord = in.readString();
            pix = in.readString();
            textDefaultColor = in.readString();
            // skuInfo comes last in both read and write. readParcelable returns null when
            // writeParcelable was given null.
            skuInfo = in.readParcelable(SkuInfo.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(baseUrl);
            dest.writeString(maskUrl);
            dest.writeFloat(baseRatio);
            dest.writeFloat(maskScale);
            dest.writeLong(stock);
            dest.writeString(maskCord);
            dest.writeString(pix);
            dest.writeString(textDefaultColor);
            dest.writeParcelable(skuInfo, flags);
        }

        public static final Creator<SkuModel> CREATOR = new Creator<SkuModel>() {
            @Override
            public SkuModel createFromParcel(Parcel in) {
                return new SkuModel(in);
            }

            @Override
            public SkuModel[] newArray(int size) {
                return new SkuModel[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Takes the first comma-separated part of maskCord as a double, so "0.25,0.40" gives 0.25.
         * A null maskCord throws NullPointerException, and a non-numeric part throws
         * NumberFormatException.
         */
        public double getPercentX() {
            return Double.parseDouble(maskCord.split(",")[0]);
        }

        /**
         * Same as getPercentX but uses the second part, so "0.25,0.40" gives 0.40. A maskCord
         * without a comma throws ArrayIndexOutOfBoundsException here.
         */
        public double getPercentY() {
            return Double.parseDouble(maskCord.split(",")[1]);
        }

        /**
         * skuInfo is printed through Object.toString, because SkuInfo does not override it.
         */
        @Override
        public String toString() {
            return "SkuModel{" +
                    "id='" + id + '\'' +
                    ", baseUrl='" + baseUrl + '\'' +
                    ", maskUrl='" + maskUrl + '\'' +
                    ", baseRatio=" + baseRatio +
                    ", maskScale=" + maskScale +
                    ", stock=" + stock +
                    ", maskCord='" + maskCord + '\'' +
                    ", pix='" + pix + '\'' +
                    ", textDefaultColor='" + textDefaultColor + '\'' +
                    ", skuInfo=" + skuInfo +
                    '}';
        }
    }

    /**
     * Each boolean is parceled as one byte, 1 for true and 0 for false. On reading, any nonzero
     * byte counts as true.
     */
    public static class Config implements Parcelable {
        @SerializedName("crop_within_mask") //相框模板裁切照片跟mask，默认一级跟此配置一致
        public boolean cropWithinMask;
        @SerializedName("goods_lucid")
        public boolean goodsLucid; //实物有透光效果

        protected Config(Parcel in) {
            cropWithinMask = in.readByte() != 0;
            goodsLucid = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (cropWithinMask ? 1 : 0));
            dest.writeByte((byte) (goodsLucid ? 1 : 0));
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
    }

    /**
     * One purchasable combination. saleProps ties it to the value ids inside salePropList, and
     * stock is parceled as a long after the four strings.
     */
    public static class SkuDetail implements Parcelable {
        @SerializedName("sku_id")
        public String skuId; //SKU ID
        @SerializedName("sale_props")
        public String saleProps; //商品属性组合，与sale_prop_list，name与values中的id对应
        @SerializedName("price")
        public String price; //商品单价
        @SerializedName("sku_pic")
        public String skuPic; //该SKU对应的图片
        @SerializedName("stock")
        public long stock; //当前SKU的库存，当库存为0时表示售罄

        SkuDetail(Parcel in) {
            skuId = in.readString();
            saleProps = in.readString();
            price = in.readString();
            skuPic = in.readString();
            stock = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(skuId);
            dest.writeString(saleProps);
            dest.writeString(price);
            dest.writeString(skuPic);
            dest.writeLong(stock);
        }

        public static final Creator<SkuDetail> CREATOR = new Creator<SkuDetail>() {
            @Override
            public SkuDetail createFromParcel(Parcel in) {
                return new SkuDetail(in);
            }

            @Override
            public SkuDetail[] newArray(int size) {
                return new SkuDetail[size];
            }
        };
    }


    /**
     * Parceled as id, then name. The Parcel constructor reads them in that order.
     */
    public static class Side implements Parcelable {
        @SerializedName("id")
        public String id; //侧向ID
        @SerializedName("name")
        public String name; //侧向名称，如：正侧面

        Side(Parcel in) {
            id = in.readString();
            name = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(name);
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
    }

    /**
     * Holds only the default template. A null template is written by writeParcelable and read back
     * as null.
     */
    public static class DefaultMaterial implements Parcelable {
        @SerializedName("template")
        public StickerOrTemplateBean templateInfo; //默认模板

        DefaultMaterial(Parcel in) {
            templateInfo = in.readParcelable(StickerOrTemplateBean.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(templateInfo, flags);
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
     * Parcels the name, then the value list via writeTypedList. createTypedArrayList reads the
     * list back with Value.CREATOR and returns null if a null list was written.
     */
    public static class SaleProperty implements Parcelable {
        @SerializedName("name")
        public String name; //属性名,如品牌 型号
        @SerializedName("values")
        public List<Value> values;

        SaleProperty(Parcel in) {
            name = in.readString();
            values = in.createTypedArrayList(Value.CREATOR);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeTypedList(values);
        }

        public static class Value implements Parcelable {
            @SerializedName("id")
            public String id; //属性id
            @SerializedName("name")
            public String name; //属性名,如:华为 荣耀
            @SerializedName("colorref")
            public String color;    //颜色选择器的颜色值
            public boolean enable; //是否可选
            public String proName; //属性名称,如:荣耀8 荣耀10
            public int index;   //index ：序号

            protected Value(Parcel in) {
                id = in.readString();
                name = in.readString();
                color = in.readString();
                enable = in.readByte() != 0;
                proName = in.readString();
                index = in.readInt();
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

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(id);
                dest.writeString(name);
                dest.writeString(color);
                dest.writeByte((byte) (enable ? 1 : 0));
                dest.writeString(proName);
                dest.writeInt(index);
            }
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
    }

    /**
     * Splits mEdgeRule into one or two segments and stores the third comma part of each as an int.
     * For "short,a,800;long,b,1200" the first segment starts with short, so mShort becomes 800 and
     * mLong 1200. "long,b,1200;short,a,800" takes the else branch and gives the same result. Only
     * the first segment's leading word is compared, so any word other than short there makes that
     * segment the long edge.
     */
    private void handleWidthOrHeightCondition() {
        // A null or empty rule leaves mShort and mLong unchanged.
        if (!TextUtils.isEmpty(mEdgeRule)) {
            if (mEdgeRule.contains(";")) {
                String[] subRule = mEdgeRule.split(";");
                // Each segment needs at least three comma parts, or indexing [2] throws
                // ArrayIndexOutOfBoundsException. When there are more than two segments, only the
                // first two are read.
                if ("short".equals(subRule[0].split(",")[0])) {
                    mShort = NumberFormatUtil.parseInt(subRule[0].split(",")[2]);
                    mLong = NumberFormatUtil.parseInt(subRule[1].split(",")[2]);
                } else {
                    mLong = NumberFormatUtil.parseInt(subRule[0].split(",")[2]);
                    mShort = NumberFormatUtil.parseInt(subRule[1].split(",")[2]);
                }
            } else {
                // A single segment sets only one edge. For example, "long,b,1200" sets mLong to
                // 1200 and leaves mShort as it was.
                String[] s = mEdgeRule.split(",");
                if ("short".equals(s[0])) {
                    mShort = NumberFormatUtil.parseInt(s[2]);
                } else {
                    mLong = NumberFormatUtil.parseInt(s[2]);
                }
            }
        }
    }

    /**
     * These private setters are reached only through initPhotoDataIfNeed.
     */
    private void setSkuId(long skuId) {
        mSkuId = skuId;
    }

    private void setUnitPrice(float unitPrice) {
        mUnitPrice = unitPrice;
    }

    /**
     * The edge limits stay at zero until handleWidthOrHeightCondition has run with a matching
     * segment, or a parcel has restored them.
     */
    public int getLong() {
        return mLong;
    }

    public int getShort() {
        return mShort;
    }

    public long getSkuId() {
        return mSkuId;
    }

    /**
     * Returns the JSON price unless initPhotoDataIfNeed has replaced it.
     */
    public float getUnitPrice() {
        return mUnitPrice;
    }

    /**
     * False whenever getType returns null, which happens when either key is null. The same holds
     * for isNonCustom, isPhotoCustom and isSeal.
     */
    public boolean isCustom() {
        return getType() == Type.CUSTOM;
    }

    public boolean isNonCustom() {
        return getType() == Type.NON_CUSTOM;
    }

    /**
     * Compares newGoodsKey, whereas getType checks goodsKey first. So this can be true while
     * getType returns CUSTOM or NON_CUSTOM, and false while getType returns PHOTO_6. Putting the
     * literal first keeps it from throwing on a null key.
     */
    public boolean isPhotoLomo() {
        return "photo".equals(newGoodsKey) || "lomo".equals(newGoodsKey);
    }

    public boolean isPhotoCustom() {
        return getType() == Type.PHOTO_CUSTOM;
    }

    /**
     * For goods that pass any of the three checks, it first derives the edge limits, then copies
     * the SKU id and unit price from propDetailList index 0. That list must be non-null and
     * non-empty, with a non-null skuInfo at index 0, or get(0) or the field access throws. Other
     * goods are left untouched. Calling it again repeats the same assignments from the same
     * inputs.
     */
    public void initPhotoDataIfNeed() {
        if (isPhotoLomo() || isSeal() || isPhotoCustom()) {
            //邊長限制
            handleWidthOrHeightCondition();
            setSkuId(NumberFormatUtil.parseLong(propDetailList.get(0).skuInfo.skuId));
            setUnitPrice(NumberFormatUtil.parseFloat(propDetailList.get(0).skuInfo.price));
        }
    }

    /**
     * A null specialTag yields false, because the literal is the receiver.
     */
    public boolean isLaserGoods() {
        return "laser".equals(specialTag);
    }

    /**
     * Joins goodsKey and goodsId with an underscore, so "photo" and "1024" give "photo_1024".
     * String concatenation turns a null part into the text null.
     */
    public String getCouponKey() {
        return goodsKey + "_" + goodsId;
    }

    /**
     * Needs both keys. goodsKey picks among the four photo and lomo types first. Only when it
     * matches none of them does newGoodsKey choose SEAL or PHOTO_CUSTOM, and goodsType settles
     * every other case. Example: goodsKey "x" with newGoodsKey "calendar" gives PHOTO_CUSTOM, and
     * goodsKey "x" with newGoodsKey "y" and goodsType 2 gives NON_CUSTOM.
     */
    public Type getType() {
        // The null checks must come before the switches, because switching on a null String throws
        // NullPointerException.
        if (goodsKey == null) {
            return null;
        }
        if (newGoodsKey == null) {
            return null;
        }

        switch (goodsKey) {
            case "photo": {
                //修片手机壳
                return Type.PHOTO_6;
            }
            case "lomo": {
                return Type.LOMO_4;
            }
            case "lomo_5": {
                return Type.LOMO_5;
            }
            case "photo_5": {
                return Type.PHOTO_5;
            }
            default: {
                // Reached only when goodsKey matched none of the four photo and lomo keys.
                switch (newGoodsKey) {
                    case "seal": {
                        return Type.SEAL;
                    }
                    // specified_number and calendar share the PHOTO_CUSTOM result by falling
                    // through.
                    case "specified_number":
                    case "calendar": {
                        return Type.PHOTO_CUSTOM;
                    }
                    default: {
                        // Any goodsType other than 2, including the default 0 when nothing
                        // assigned it, counts as CUSTOM.
                        if (goodsType == 2) {
                            return Type.NON_CUSTOM;
                        } else {
                            return Type.CUSTOM;
                        }
                    }
                }
            }
        }
    }

    public boolean isSeal() {
        return getType() == Type.SEAL;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added to one must be
     * added at the same position in the other, or every later read picks up the wrong data. Lists
     * and parcelables written as null come back as null.
     */
    protected GoodsBean(Parcel in) {
        goodsId = in.readString();
        goodsType = in.readInt();
        goodsKey = in.readString();
        newGoodsKey = in.readString();
        priceDesc = in.readParcelable(PriceDesc.class.getClassLoader());
        description = in.readString();
        mainHeading = in.readString();
        subHeading = in.readString();
        descImgList = in.createTypedArrayList(DescImageBean.CREATOR);
        tagPic = in.readString();
        sdkUpdateText = in.readString();
        suitSdkVersion = in.readString();
        shareConfig = in.readParcelable(ShareConfig.class.getClassLoader());
        status = in.readString();
        subscribed = in.readInt();
        commentNum = in.readInt();
        comments = in.createTypedArrayList(CommentBean.CREATOR);
        couponList = in.createTypedArrayList(Coupon.CREATOR);
        userCouponList = in.createTypedArrayList(Coupon.CREATOR);
        activityList = in.createTypedArrayList(PromotionBean.CREATOR);
        propDetailList = in.createTypedArrayList(SkuModel.CREATOR);
        photoCheckPercent = in.readInt();
        config = in.readParcelable(Config.class.getClassLoader());
        effectMaterialList = in.createIntArray();
        salePropList = in.createTypedArrayList(SaleProperty.CREATOR);
        sideList = in.createTypedArrayList(Side.CREATOR);
        skuDetailList = in.createTypedArrayList(SkuDetail.CREATOR);
        defaultPropDetailId = in.readString();
        defaultMaterial = in.readParcelable(DefaultMaterial.class.getClassLoader());
        specialTag = in.readString();
        mUnitPrice = in.readFloat();
        imgs = in.createTypedArrayList(ImgsBean.CREATOR);
        mPromoteSlogan = in.readString();
        maxPrintNum = in.readInt();
        minPrintNum = in.readInt();
        mEdgeRule = in.readString();
        mServiceQQ = in.readString();
        // The derived edge limits and SKU id are restored too, so the copy does not need
        // initPhotoDataIfNeed again.
        mShort = in.readInt();
        mLong = in.readInt();
        mSkuId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field, including the private and derived ones, in the order the Parcel
     * constructor reads them. flags are passed on to each nested writeParcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(goodsId);
        dest.writeInt(goodsType);
        dest.writeString(goodsKey);
        dest.writeString(newGoodsKey);
        dest.writeParcelable(priceDesc, flags);
        dest.writeString(description);
        dest.writeString(mainHeading);
        dest.writeString(subHeading);
        dest.writeTypedList(descImgList);
        dest.writeString(tagPic);
        dest.writeString(sdkUpdateText);
        dest.writeString(suitSdkVersion);
        dest.writeParcelable(shareConfig, flags);
        dest.writeString(status);
        dest.writeInt(subscribed);
        dest.writeInt(commentNum);
        dest.writeTypedList(comments);
        dest.writeTypedList(couponList);
        dest.writeTypedList(userCouponList);
        dest.writeTypedList(activityList);
        dest.writeTypedList(propDetailList);
        dest.writeInt(photoCheckPercent);
        dest.writeParcelable(config, flags);
        dest.writeIntArray(effectMaterialList);
        dest.writeTypedList(salePropList);
        dest.writeTypedList(sideList);
        dest.writeTypedList(skuDetailList);
        dest.writeString(defaultPropDetailId);
        dest.writeParcelable(defaultMaterial, flags);
        dest.writeString(specialTag);
        dest.writeFloat(mUnitPrice);
        dest.writeTypedList(imgs);
        dest.writeString(mPromoteSlogan);
        dest.writeInt(maxPrintNum);
        dest.writeInt(minPrintNum);
        dest.writeString(mEdgeRule);
        dest.writeString(mServiceQQ);
        dest.writeInt(mShort);
        dest.writeInt(mLong);
        dest.writeLong(mSkuId);
    }

    /**
     * Android uses this to rebuild a GoodsBean from a Parcel through the protected constructor,
     * and to allocate typed arrays of it.
     */
    public static final Creator<GoodsBean> CREATOR = new Creator<GoodsBean>() {
        @Override
        public GoodsBean createFromParcel(Parcel in) {
            return new GoodsBean(in);
        }

        @Override
        public GoodsBean[] newArray(int size) {
            return new GoodsBean[size];
        }
    };
}
