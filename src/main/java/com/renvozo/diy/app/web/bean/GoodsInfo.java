/*
 * Holds one product's data as parsed by Gson from server JSON, adding photo count limits, product
 * images, promotion text and a print-fill rule to the fields inherited from GoodsBean. The rule
 * string in edgeRule is not used directly: parseEdgeRule turns it into the integer shortSide and
 * longSide values, which the setters can also set. getType maps the inherited goodsKey onto the
 * Type enum. For parceling, the superclass writes its part first and the fields here follow in a
 * fixed order that the Parcel constructor reads back in the same order.
 */
package com.renvozo.diy.app.web.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.renvozo.diy.bean.GoodsBean;
import com.renvozo.diy.util.IntParser;

import java.util.List;

//商品信息
public class GoodsInfo extends GoodsBean {
    @SerializedName("edge_rule")
    private String edgeRule;//打印模板填充规则

    @SerializedName("pic_max_amount")
    private int maxPicAmount;//最大允许的照片添加数量

    @SerializedName("pic_min_amount")
    private int minPicAmount;//最小允许的照片添加数量

    @SerializedName("imgs")
    public List<ImgsBean> imgList; //商品图片

    private int shortSide;//短边
    private int longSide;//长边
    private float unitPrice;//商品单价
    private long skuId;//商品sku id

    @SerializedName("promotion_text")
    private String promotionText; //活动文案

    @SerializedName("service_qq")
    private String serviceQq; //客服qq

    /**
     * Returns this so calls can be chained, as setGoodsKey also allows.
     */
    public GoodsInfo setSkuId(long skuId) {
        this.skuId = skuId;
        return this;
    }

    public float getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(float unitPrice) {
        this.unitPrice = unitPrice;
    }

    public long getSkuId() {
        return skuId;
    }

    /**
     * A null goodsKey is checked first because switching on a null String throws
     * NullPointerException; any unlisted key, including one with different casing, also yields
     * null. Each case string equals the matching Type's getValue(), e.g. "lomo_5" gives LOMO_5.
     */
    public Type getType() {
        if (goodsKey == null)
            return null;
        switch (goodsKey) {
            case "photo":
                return Type.PHOTO_6;
            case "lomo":
                return Type.LOMO_4;
            case "photo_5":
                return Type.PHOTO_5;
            case "lomo_5":
                return Type.LOMO_5;
            case "calendar":
                return Type.CALENDAR;
            default:
                return null;
        }
    }

    /**
     * Writes the inherited goodsKey, so it decides what getType returns next; returns this for
     * chaining.
     */
    public GoodsInfo setGoodsKey(String goodsKey) {
        this.goodsKey = goodsKey;
        return this;
    }

    public int getMaxPicAmount() {
        return maxPicAmount;
    }


    public int getShortSide() {
        return shortSide;
    }

    public void setShortSide(int shortSide) {
        this.shortSide = shortSide;
    }


    public int getLongSide() {
        return longSide;
    }

    public void setLongSide(int longSide) {
        this.longSide = longSide;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public String getMainHeading() {
        return mainHeading;
    }

    public int getMinPicAmount() {
        return minPicAmount;
    }

    //商品填图规则解析
    public void parseEdgeRule() {
        // A null or empty rule leaves both sides untouched. Each segment is read as
        // comma-separated items: item 0 names the side ("short", or anything else taken as long)
        // and item 2 holds the size, while item 1 is skipped. E.g. "short,a,600;long,b,900" sets
        // shortSide 600 and longSide 900.
        if (!TextUtils.isEmpty(edgeRule)) {
            if (edgeRule.contains(";")) {
                // Only the first two segments are read, and the second is assumed to be the
                // opposite side of the first; a segment with fewer than three items throws
                // ArrayIndexOutOfBoundsException.
                String[] subStrings = edgeRule.split(";");
                String[] subStrings0 = subStrings[0].split(",");
                if ("short".equals(subStrings0[0])) {
                    setShortSide(IntParser.parseInt(subStrings0[2]));
                    String[] subStrings1 = subStrings[1].split(",");
                    setLongSide(IntParser.parseInt(subStrings1[2]));
                } else {
                    // The first segment does not start with "short", so it sets longSide and the
                    // second segment sets shortSide, whatever the second segment's own label says.
                    setLongSide(IntParser.parseInt(subStrings0[2]));
                    String[] subStrings1 = subStrings[1].split(",");
                    setShortSide(IntParser.parseInt(subStrings1[2]));
                }
            } else {
                // Without ";" only one side is set, and the other keeps its earlier value.
                String[] subStrings = edgeRule.split(",");
                if ("short".equals(subStrings[0]))
                    setShortSide(IntParser.parseInt(subStrings[2]));
                else
                    setLongSide(IntParser.parseInt(subStrings[2]));
            }
        }
    }

    /**
     * Each constant's value is the goodsKey string that getType maps to it.
     */
    public enum Type {
        PHOTO_6("photo"), LOMO_4("lomo"),
        PHOTO_5("photo_5"), LOMO_5("lomo_5"),
        CALENDAR("calendar");

        private final String value;

        public String getValue() {
            return value;
        }

        Type(String value) {
            this.value = value;
        }
    }

    /**
     * Labels use m-prefixed names that differ from the fields (e.g. mMaxPrintNum for maxPicAmount,
     * mPromoteSlogan for promotionText); coupons and activities come from GoodsBean.
     */
    @Override
    public String toString() {
        return "GoodsInfo{" +
                "mShort=" + shortSide +
                ", mLong=" + longSide +
                ", mSkuId=" + skuId +
                ", mType=" + getType() +
                ", mGoodsId=" + goodsId +
                ", mGoodsKey=" + goodsKey +
                ", mUnitPrice=" + unitPrice +
                ", mPromoteSlogan='" + promotionText + '\'' +
                ", mMaxPrintNum=" + maxPicAmount +
                ", mEdgeRule='" + edgeRule + '\'' +
                ", mMainHeading='" + mainHeading + '\'' +
                ", mServiceQQ='" + serviceQq + '\'' +
                ", mMinPrintNum=" + minPicAmount +
                ", mCouponList=" + coupons +
                ", mActivityList=" + activities +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds through the protected Parcel constructor, which first restores the GoodsBean part.
     */
    public static final Creator<GoodsInfo> CREATOR = new Creator<GoodsInfo>() {
        @Override
        public GoodsInfo createFromParcel(Parcel source) {
            return new GoodsInfo(source);
        }

        @Override
        public GoodsInfo[] newArray(int size) {
            return new GoodsInfo[size];
        }
    };

    /**
     * Image entry whose only parcelled state is picUrl.
     */
    public static class ImgsBean implements Parcelable {
        @SerializedName("pic_url")
        public String picUrl;

        protected ImgsBean(Parcel in) {
            picUrl = in.readString();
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

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(picUrl);
        }
    }

    /**
     * Must call super first and then read fields in exactly the order writeToParcel writes them; a
     * new field has to be added at the same position in both methods. imgList is rebuilt with
     * ImgsBean.CREATOR to pair with writeTypedList.
     */
    protected GoodsInfo(Parcel in) {
        super(in);
        shortSide = in.readInt();
        longSide = in.readInt();
        skuId = in.readLong();
        unitPrice = in.readFloat();
        imgList = in.createTypedArrayList(ImgsBean.CREATOR);
        promotionText = in.readString();
        maxPicAmount = in.readInt();
        minPicAmount = in.readInt();
        edgeRule = in.readString();
        serviceQq = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass state goes first so that super(in) in the constructor finds it at the start
        // of the parcel.
        super.writeToParcel(dest, flags);
        dest.writeInt(shortSide);
        dest.writeInt(longSide);
        dest.writeLong(skuId);
        dest.writeFloat(unitPrice);
        dest.writeTypedList(imgList);
        dest.writeString(promotionText);
        dest.writeInt(maxPicAmount);
        dest.writeInt(minPicAmount);
        dest.writeString(edgeRule);
        dest.writeString(serviceQq);
    }
}
