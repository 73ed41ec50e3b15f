/*
 * A Parcelable goods record that extends GoodsBean with photo print settings: edge sizes, SKU id,
 * unit price, an image list, promotion text, print count bounds, an edge rule and a service
 * contact. Gson fills the annotated fields from JSON. handleWidthOrHeightCondition then derives
 * the short and long edge values from the edge rule string, and getType maps the inherited goods
 * key onto the Type enum. The parcel constructor and writeToParcel must use the same field order,
 * with GoodsBean's part first.
 */
package com.renvozo.meiyin.app.web.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.util.NumberFormatUtil;

import java.util.List;

public class GoodsInfo extends GoodsBean {

    /**
     * Parcel uses this creator to rebuild GoodsInfo objects through the protected parcel
     * constructor.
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
     * 照片尺寸
     */
    private int mShort;
    private int mLong;
    /**
     * skuId
     */
    private long mSkuId;
    /**
     * 商品单价
     */
    @SerializedName(value = "price")
    private float mUnitPrice;
    /**
     * Parcelled as a typed list, so each element is rebuilt through ImgsBean.CREATOR.
     */
    @SerializedName(value = "imgs")
    public List<ImgsBean> imgs;
    /**
     * 促销文字。
     */
    @SerializedName(value = "promotion_text")
    private String mPromoteSlogan;
    /**
     * 照片总张数的最大值。
     */
    @SerializedName(value = "pic_max_amount")
    private int mMaxPrintNum;
    /**
     * 照片总张数的最小值。
     */
    @SerializedName(value = "pic_min_amount")
    private int mMinPrintNum;
    /**
     * 照片出厂边框说明。
     */
    @SerializedName(value = "edge_rule")
    private String mEdgeRule;
    /**
     * QQ客服Id
     */
    @SerializedName(value = "service_qq")
    private String mServiceQQ;



    /**
     * Reads fields in exactly the order writeToParcel writes them, after GoodsBean reads its own.
     * If one order changes without the other, values land in the wrong fields.
     */
    protected GoodsInfo(Parcel in) {
        super(in);
        mShort = in.readInt();
        mLong = in.readInt();
        mSkuId = in.readLong();
        mUnitPrice = in.readFloat();
        imgs = in.createTypedArrayList(ImgsBean.CREATOR);
        mPromoteSlogan = in.readString();
        mMaxPrintNum = in.readInt();
        mMinPrintNum = in.readInt();
        mEdgeRule = in.readString();
        mServiceQQ = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getEdgeRule() {
        return mEdgeRule;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public int getLong() {
        return mLong;
    }

    public String getMainHeading() {
        return mainHeading;
    }

    public int getMaxPrintNum() {
        return mMaxPrintNum;
    }

    public int getMinPrintNum() {
        return mMinPrintNum;
    }

    public String getPromoteSlogan() {
        return mPromoteSlogan;
    }

    public String getServiceQQ() {
        return mServiceQQ;
    }

    public int getShort() {
        return mShort;
    }

    public long getSkuId() {
        return mSkuId;
    }

    /**
     * Maps goodsKey by the same strings that Type stores as values. A null key or any unlisted
     * string returns null, so callers get null for unknown goods; for example, "lomo" gives LOMO_4
     * but "lomo_4" gives null.
     */
    public Type getType() {
        if (goodsKey == null) {
            return null;
        }

        switch (goodsKey) {
            case "photo": {
                return Type.PHOTO_6;
            }
            case "lomo": {
                return Type.LOMO_4;
            }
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

    public float getUnitPrice() {
        return mUnitPrice;
    }

    /**
     * 处理short和long
     */
    public void handleWidthOrHeightCondition() {
        // short,beside_edge_width,5.0;long,beside_edge_width,5.0
        String edgeRule = mEdgeRule;

        // A null or empty rule leaves mShort and mLong unchanged.
        if (!TextUtils.isEmpty(edgeRule)) {

            String[] arr = null;

            // With a ';' only split[0] and split[1] are used, and each rule is read as
            // side,name,value. For "short,beside_edge_width,5.0;long,beside_edge_width,5.0", the
            // first rule splits into "short", "beside_edge_width" and "5.0", so "5.0" goes through
            // NumberFormatUtil.parseInt into setShort. The second rule's third field goes into
            // setLong.
            if (edgeRule.contains(";")) {

                String[] split = edgeRule.split(";");
                // Each rule needs at least three comma-separated fields, and a string with ';'
                // needs a non-empty second rule; otherwise array indexing throws
                // ArrayIndexOutOfBoundsException.
                String firstRule = split[0];
                arr = firstRule.split(",");

                String orientation = arr[0];

                // Any first side other than the exact "short" is treated as long. The second rule
                // is then taken as the opposite side without its own first field being checked.
                if ("short".equals(orientation)) { // 先0号位短边，再1号位长边
                    setShort(NumberFormatUtil.parseInt(arr[2]));

                    String secondRule = split[1];
                    arr = secondRule.split(",");
                    setLong(NumberFormatUtil.parseInt(arr[2]));
                } else { // 先0号位长边，再1号位短边

                    setLong(NumberFormatUtil.parseInt(arr[2]));

                    String secondRule = split[1];
                    arr = secondRule.split(",");
                    setShort(NumberFormatUtil.parseInt(arr[2]));
                }
            } else { // 只处理一条edge rule
                // A single rule sets only one edge; the other keeps whatever value it already had.
                arr = edgeRule.split(",");

                if ("short".equals(arr[0])) { // 短边
                    setShort(NumberFormatUtil.parseInt(arr[2]));
                } else { // 长边
                    setLong(NumberFormatUtil.parseInt(arr[2]));
                }
            }
        }
    }

    public void setEdgeRule(String edgeRule) {
        mEdgeRule = edgeRule;
    }

    public void setGoodsId(String goodId) {
        this.goodsId = goodId;
    }

    /**
     * Returns this so it can be chained with setSkuId.
     */
    public GoodsInfo setGoodsKey(String key) {
        goodsKey = key;
        return this;
    }

    public void setLong(int aLong) {
        mLong = aLong;
    }

    public void setMainHeading(String mainHeading) {
        this.mainHeading = mainHeading;
    }

    public void setMaxPrintNum(int maxPrintNum) {
        mMaxPrintNum = maxPrintNum;
    }

    public void setMinPrintNum(int minPrintNum) {
        mMinPrintNum = minPrintNum;
    }

    public void setPromoteSlogan(String promoteSlogan) {
        mPromoteSlogan = promoteSlogan;
    }

    public void setServiceQQ(String serviceQQ) {
        mServiceQQ = serviceQQ;
    }

    public void setShort(int aShort) {
        mShort = aShort;
    }

    public GoodsInfo setSkuId(long skuId) {
        mSkuId = skuId;
        return this;
    }

    public void setUnitPrice(float unitPrice) {
        mUnitPrice = unitPrice;
    }

    @Override
    public String toString() {
        // Includes the derived getType() value, which prints as null for keys it does not know.
        return "GoodsInfo{" +
                "mShort=" + mShort +
                ", mLong=" + mLong +
                ", mSkuId=" + mSkuId +
                ", mType=" + getType() +
                ", mGoodsId=" + goodsId +
                ", mGoodsKey=" + goodsKey +
                ", mUnitPrice=" + mUnitPrice +
                ", mPromoteSlogan='" + mPromoteSlogan + '\'' +
                ", mMaxPrintNum=" + mMaxPrintNum +
                ", mEdgeRule='" + mEdgeRule + '\'' +
                ", mMainHeading='" + mainHeading + '\'' +
                ", mServiceQQ='" + mServiceQQ + '\'' +
                ", mMinPrintNum=" + mMinPrintNum +
                ", mCouponList=" + couponList +
                ", mActivityList=" + activityList +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass part is written first to match the parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(mShort);
        dest.writeInt(mLong);
        dest.writeLong(mSkuId);
        dest.writeFloat(mUnitPrice);
        dest.writeTypedList(imgs);
        dest.writeString(mPromoteSlogan);
        dest.writeInt(mMaxPrintNum);
        dest.writeInt(mMinPrintNum);
        dest.writeString(mEdgeRule);
        dest.writeString(mServiceQQ);
    }

    /**
     * 商品信息所属的商品类型。
     */
    public enum Type {
        /**
         * 照片6寸线上商品
         */
        PHOTO_6("photo"),
        /**
         * 照片LOMO图商品
         */
        LOMO_4("lomo"),
        /**
         * 5寸照片
         */
        PHOTO_5("photo_5"),
        /**
         * LOMO 5寸
         */
        LOMO_5("lomo_5"),

        /**
         * 日历
         */
        CALENDAR("calendar");


        /**
         * The string getType compares goodsKey against.
         */
        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * An image entry holding only the picture URL, parcelled as that single string.
     */
    public static class ImgsBean implements Parcelable {

        public static final Creator<ImgsBean> CREATOR = new Creator<ImgsBean>() {
            @Override
            public ImgsBean createFromParcel(Parcel source) {
                return new ImgsBean(source);
            }

            @Override
            public ImgsBean[] newArray(int size) {
                return new ImgsBean[size];
            }
        };

        @SerializedName(value = "pic_url")
        public String picUrl;

        protected ImgsBean(Parcel in) {
            this.picUrl = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.picUrl);
        }

    }
}
