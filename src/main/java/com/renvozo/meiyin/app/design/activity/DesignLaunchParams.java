/*
 * Carries the launch arguments for the design screen: goods id, SKUs and config, plus optional
 * photo, layout, animation, side, material, sticker and custom-zip settings. Callers create it
 * through Builder, which takes the three required values in its constructor and offers chainable
 * setters for the rest. build hands the builder to the private constructor, which copies every
 * field. The object crosses process and Activity boundaries as a Parcelable: writeToParcel writes
 * the fields one by one, and the Parcel constructor reads them back in the same order through
 * CREATOR. All fields stay public and mutable after building.
 */
package com.renvozo.meiyin.app.design.activity;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.bean.WebSkuBean;
import com.renvozo.meiyin.widget.drag.DragLayout;

import java.util.ArrayList;

public class DesignLaunchParams implements Parcelable {

    public String goodsId; // 款式 ID
    public ArrayList<GoodsBean.SkuModel> skuModels; // SKU
    public GoodsBean.Config config; // 其他配置信息
    public boolean isFirstReedit = true; // 再次编辑时标志：true——美拍首次添加新封面后，点击再次编辑，跳转到内页；false——直接跳到外页，表示外页的照片选择为空
    public String photoPath; // 锁定的一张照片路径
    public DragLayout.ItemState[] itemStates;
    public int photoCheckPercent = 50; // 抠图校验的成功阈值
    public Rect dragLayoutRect; // 外页动画起始资源
    public Rect skuRect;
    public boolean animateEnter;
    public boolean animateExit;
    public int sidePosition;
    public ArrayList<String> sideList;

    public CustomBean customBean;          // 自定义 保存夹页的锁定状态
    public boolean fromEffect = false;

    public int materialId = -1;
    public String materialType;
    public int[] suitableMaterialIds;

    public StickerOrTemplateBean autoApplySticker;
    public int designType = 3;

    public WebSkuBean webSkuBean;

    public boolean customBitmapFitCenterByDefault; // 自定义添加的图片, 初始布局是否使用 fitCenter

    public String customZipUrl;
    public String customZipMd5;

    // 是否镭射款式
    public boolean isLaserGoods;

    /**
     * Every field is assigned from the builder, so the initial values declared on the fields above
     * are always replaced. The defaults that actually take effect are the Builder's: isFirstReedit
     * true, photoCheckPercent 50, materialId -1, designType 3. Lists, arrays and rects are stored
     * by reference, so changing the list passed to the builder later also changes this object.
     */
    private DesignLaunchParams(Builder builder) {
        this.goodsId = builder.goodsId;
        this.skuModels = builder.skuModels;
        this.config = builder.config;
        this.isFirstReedit = builder.isFirstReedit;
        this.photoPath = builder.photoPath;
        this.itemStates = builder.itemStates;
        this.photoCheckPercent = builder.photoCheckPercent;
        this.dragLayoutRect = builder.dragLayoutRect;
        this.skuRect = builder.skuRect;
        this.animateEnter = builder.animateEnter;
        this.animateExit = builder.animateExit;
        this.sidePosition = builder.sidePosition;
        this.sideList = builder.sideList;
        this.customBean = builder.customBean;
        this.fromEffect = builder.fromEffect;

        this.materialId = builder.materialId;
        this.materialType = builder.materialType;
        this.suitableMaterialIds = builder.suitableMaterialIds;

        this.autoApplySticker = builder.autoApplySticker;
        this.designType = builder.designType;

        this.webSkuBean = builder.webSkuBean;
        this.customBitmapFitCenterByDefault = builder.customBitmapFitCenterByDefault;

        this.customZipUrl = builder.customZipUrl;
        this.customZipMd5 = builder.customZipMd5;
        this.isLaserGoods = builder.isLaserGoods;
    }

    /**
     * Required by the Parcelable contract. createFromParcel delegates to the Parcel constructor,
     * and newArray only allocates an array filled with nulls.
     */
    public static final Creator<DesignLaunchParams> CREATOR = new Creator<DesignLaunchParams>() {
        @Override
        public DesignLaunchParams createFromParcel(Parcel source) {
            return new DesignLaunchParams(source);
        }

        @Override
        public DesignLaunchParams[] newArray(int size) {
            return new DesignLaunchParams[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0, so no file descriptors are flagged in the written contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.goodsId);
        // A null list is written as a length of -1 and read back as null, so null survives the
        // round trip. The typed array, string list and int array below behave the same way.
        dest.writeTypedList(this.skuModels);
        dest.writeParcelable(this.config, flags);
        dest.writeByte(this.isFirstReedit ? (byte) 1 : (byte) 0);
        dest.writeString(this.photoPath);
        dest.writeTypedArray(this.itemStates, flags);
        dest.writeInt(this.photoCheckPercent);
        dest.writeParcelable(this.dragLayoutRect, flags);
        dest.writeParcelable(this.skuRect, flags);
        dest.writeByte(this.animateEnter ? (byte) 1 : (byte) 0);
        dest.writeByte(this.animateExit ? (byte) 1 : (byte) 0);
        dest.writeInt(this.sidePosition);
        dest.writeStringList(this.sideList);
        dest.writeParcelable(this.customBean, flags);
        dest.writeByte(this.fromEffect ? (byte) 1 : (byte) 0);

        dest.writeInt(this.materialId);
        dest.writeString(this.materialType);
        dest.writeIntArray(this.suitableMaterialIds);

        dest.writeParcelable(this.autoApplySticker, flags);
        dest.writeInt(this.designType);

        dest.writeParcelable(this.webSkuBean, flags);
        dest.writeByte(this.customBitmapFitCenterByDefault ? (byte) 1 : (byte) 0);

        dest.writeString(this.customZipUrl);
        dest.writeString(this.customZipMd5);
        dest.writeByte(this.isLaserGoods ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the values in the exact order that writeToParcel wrote them. A mismatch in order or
     * type shifts every later value and corrupts the object, or makes a read throw.
     */
    protected DesignLaunchParams(Parcel in) {
        this.goodsId = in.readString();
        this.skuModels = in.createTypedArrayList(GoodsBean.SkuModel.CREATOR);
        // readParcelable needs a class loader that can see the concrete class, so each nested
        // object is read with its own class's loader.
        this.config = in.readParcelable(GoodsBean.Config.class.getClassLoader());
        // Any nonzero byte reads as true, matching the 1 and 0 written above.
        this.isFirstReedit = in.readByte() != 0;
        this.photoPath = in.readString();
        this.itemStates = in.createTypedArray(DragLayout.ItemState.CREATOR);
        this.photoCheckPercent = in.readInt();
        this.dragLayoutRect = in.readParcelable(Rect.class.getClassLoader());
        this.skuRect = in.readParcelable(Rect.class.getClassLoader());
        this.animateEnter = in.readByte() != 0;
        this.animateExit = in.readByte() != 0;
        this.sidePosition = in.readInt();
        this.sideList = in.createStringArrayList();
        this.customBean = in.readParcelable(CustomBean.class.getClassLoader());
        this.fromEffect = in.readByte() != 0;

        this.materialId = in.readInt();
        this.materialType = in.readString();
        this.suitableMaterialIds = in.createIntArray();

        this.autoApplySticker = in.readParcelable(StickerOrTemplateBean.class.getClassLoader());
        this.designType = in.readInt();

        this.webSkuBean = in.readParcelable(WebSkuBean.class.getClassLoader());
        this.customBitmapFitCenterByDefault = in.readByte() != 0;

        this.customZipUrl = in.readString();
        this.customZipMd5 = in.readString();
        this.isLaserGoods = in.readByte() != 0;
    }

    /**
     * The constructor sets only goodsId, skuModels and config. Every other value keeps the default
     * below unless its setter is called. Each setter returns this, so calls can be chained. build
     * can be called more than once; each call returns a new instance, but all instances share the
     * same list, array and rect references.
     */
    public static final class Builder {

        private String goodsId;
        private ArrayList<GoodsBean.SkuModel> skuModels;
        private GoodsBean.Config config;
        private boolean isFirstReedit = true;
        private String photoPath;
        private DragLayout.ItemState[] itemStates;
        private int photoCheckPercent = 50;
        private Rect dragLayoutRect;
        private Rect skuRect;
        private boolean animateEnter;
        private boolean animateExit;
        private int sidePosition;
        private ArrayList<String> sideList;

        private CustomBean customBean;
        private boolean fromEffect;

        private int materialId = -1;
        private String materialType;
        private int[] suitableMaterialIds;

        private StickerOrTemplateBean autoApplySticker;
        private int designType = 3;

        private WebSkuBean webSkuBean;

        private boolean customBitmapFitCenterByDefault;

        private String customZipUrl;
        private String customZipMd5;
        private boolean isLaserGoods;

        /**
         * Nothing is checked here, so null values pass straight through to the built object and
         * into the parcel.
         */
        public Builder(String goodsId, ArrayList<GoodsBean.SkuModel> skuModels, GoodsBean.Config config) {
            this.goodsId = goodsId;
            this.skuModels = skuModels;
            this.config = config;
        }

        public Builder animateEnter(boolean animateEnter) {
            this.animateEnter = animateEnter;
            return this;
        }

        public Builder animateExit(boolean animateExit) {
            this.animateExit = animateExit;
            return this;
        }

        /**
         * Sets both animation rects together. Passing null for one of them clears that rect.
         */
        public Builder animateRect(Rect dragLayoutRect, Rect skuRect) {
            this.dragLayoutRect = dragLayoutRect;
            this.skuRect = skuRect;
            return this;
        }

        /**
         * Sets the material id and type together. If this setter is never called, materialId stays
         * -1 and materialType stays null.
         */
        public Builder applyMaterial(int materialId, String materialType) {
            this.materialId = materialId;
            this.materialType = materialType;
            return this;
        }

        public Builder autoApplySticker(StickerOrTemplateBean sticker) {
            this.autoApplySticker = sticker;
            return this;
        }

        public DesignLaunchParams build() {
            return new DesignLaunchParams(this);
        }

        public Builder customBean(CustomBean customBean) {
            this.customBean = customBean;
            return this;
        }

        public Builder customBitmapFitCenterByDefault(boolean customBitmapFitCenterByDefault) {
            this.customBitmapFitCenterByDefault = customBitmapFitCenterByDefault;
            return this;
        }

        public Builder customZipMd5(String customZipMd5) {
            this.customZipMd5 = customZipMd5;
            return this;
        }

        public Builder customZipUrl(String customZipUrl) {
            this.customZipUrl = customZipUrl;
            return this;
        }

        public Builder designType(int designType) {
            this.designType = designType;
            return this;
        }

        public Builder fromEffect(boolean fromEffect) {
            this.fromEffect = fromEffect;
            return this;
        }

        public Builder isFirstReedit(boolean isFirstReedit) {
            this.isFirstReedit = isFirstReedit;
            return this;
        }

        public Builder itemStates(DragLayout.ItemState[] itemStates) {
            this.itemStates = itemStates;
            return this;
        }

        public Builder photoCheckPercent(int photoCheckPercent) {
            this.photoCheckPercent = photoCheckPercent;
            return this;
        }

        public Builder setPhotoPath(String photoPath) {
            this.photoPath = photoPath;
            return this;
        }

        /**
         * The position is stored as given and is not checked against the size of sideList.
         */
        public Builder side(int position, ArrayList<String> sideList) {
            this.sidePosition = position;
            this.sideList = sideList;
            return this;
        }

        public Builder suitableMaterialIds(int[] suitableMaterialIds) {
            this.suitableMaterialIds = suitableMaterialIds;
            return this;
        }

        public Builder webSkuBean(WebSkuBean webSkuBean) {
            this.webSkuBean = webSkuBean;
            return this;
        }

        public Builder isLaserGoods(boolean isLaserGoods) {
            this.isLaserGoods = isLaserGoods;
            return this;
        }
    }

}
