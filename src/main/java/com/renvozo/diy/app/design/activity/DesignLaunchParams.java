/*
 * Carries every launch setting for the design screen as one Parcelable value, built through the
 * nested LaunchParamsBuilder and rebuilt from a Parcel on the receiving side. The builder holds
 * the defaults and optional settings, each with-method sets one value or group and returns the
 * same builder for chaining, and build copies the values into a new instance. writeToParcel and
 * the Parcel constructor must keep the same field order and encoding, because a Parcel stores
 * values by position, not by name. Fields stay public and mutable after construction.
 */
package com.renvozo.diy.app.design.activity;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.renvozo.diy.bean.CustomBean;
import com.renvozo.diy.bean.CustomGoodsBean;
import com.renvozo.diy.bean.GoodsBean;
import com.renvozo.diy.bean.StickerOrTemplateBean;
import com.renvozo.diy.bean.WebSkuBean;
import com.renvozo.diy.widget.drag.DragLayout;

import java.util.ArrayList;

/**
 * Readers take the fields directly; a value never set on the builder arrives as null, false, 0 or
 * the builder's own default.
 */
public class DesignLaunchParams implements Parcelable {
    public String designId; //设计ID
    public ArrayList<GoodsBean.SkuModel> skuModels; //商品sku
    public CustomGoodsBean.Config config; //商品配置

    public boolean autoSave; //是否自动保存
    public String imagePath; //合图路径
    public DragLayout.ItemState[] dragItemStates; //定制区域状态
    public int quality; //合图质量
    public Rect cropRect; //裁剪区域
    public Rect previewRect; //预览区域
    public boolean showBorder; //是否显示边框
    public boolean showGrid; //是否显示九宫格

    public int maxCount; //最大可选择的图片
    public ArrayList<String> imagePaths; //已选择的图片
    public CustomBean customBean; //定制数据
    public boolean useTemplate; //是否使用模板设计，默认为false；
    public boolean publishable; //是否可发布，默认为false
    public int requestCode; //requestCode，默认为-1
    public String requestTag; //与requestCode一起设置的标记
    public int[] selectedIndexes; //已选中的图片position
    public StickerOrTemplateBean stickerOrTemplate; //贴纸或模板信息
    public int columnCount; //栅格化定制区域的数量
    public WebSkuBean webSku;//网页sku数据
    public boolean allowEdit;//是否允许编辑,默认false
    public String shareUrl;//分享的链接
    public String shareTitle;//分享标题

    /**
     * The constructor should be called by {@link LaunchParamsBuilder}#build()
     */
    private DesignLaunchParams(LaunchParamsBuilder builder) {
        // Assigns references, not copies: the lists, arrays and Rects are the same objects the
        // builder and its caller hold, so changing them later also changes this instance and any
        // other built from the same builder.
        designId = builder.designId;
        skuModels = builder.skuModels;
        config = builder.config;
        autoSave = builder.autoSave;
        imagePath = builder.imagePath;
        dragItemStates = builder.dragItemStates;
        quality = builder.quality;
        cropRect = builder.cropRect;
        previewRect = builder.previewRect;
        showBorder = builder.showBorder;
        showGrid = builder.showGrid;
        maxCount = builder.maxCount;
        imagePaths = builder.imagePaths;
        customBean = builder.customBean;
        useTemplate = builder.useTemplate;
        publishable = builder.publishable;
        requestCode = builder.requestCode;
        requestTag = builder.requestTag;
        selectedIndexes = builder.selectedIndexes;
        stickerOrTemplate = builder.stickerOrTemplate;
        columnCount = builder.columnCount;
        webSku = builder.webSku;
        allowEdit = builder.allowEdit;
        shareUrl = builder.shareUrl;
        shareTitle = builder.shareTitle;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added, removed or moved
     * in one method must be matched in the other, or every later value is read from the wrong
     * position.
     */
    protected DesignLaunchParams(Parcel in) {
        designId = in.readString();
        // Pairs with writeTypedList, which writes element contents without class names, so each
        // element is rebuilt as a plain SkuModel through its CREATOR.
        skuModels = in.createTypedArrayList(GoodsBean.SkuModel.CREATOR);
        // readParcelable needs a class loader to resolve the class name stored by writeParcelable;
        // a config written as null reads back as null.
        config = in.readParcelable(CustomGoodsBean.Config.class.getClassLoader());

        // Booleans travel as one byte each, and any non-zero byte reads back as true.
        autoSave = in.readByte() != 0;
        imagePath = in.readString();
        dragItemStates = in.createTypedArray(DragLayout.ItemState.CREATOR);
        quality = in.readInt();
        cropRect = in.readParcelable(Rect.class.getClassLoader());
        previewRect = in.readParcelable(Rect.class.getClassLoader());
        showBorder = in.readByte() != 0;
        showGrid = in.readByte() != 0;

        maxCount = in.readInt();
        imagePaths = in.createStringArrayList();
        customBean = in.readParcelable(CustomBean.class.getClassLoader());

        useTemplate = in.readByte() != 0;
        publishable = in.readByte() != 0;
        requestCode = in.readInt();
        requestTag = in.readString();
        // Pairs with writeIntArray at the same position; a null selectedIndexes array reads back
        // as null.
        selectedIndexes = in.createIntArray();
        stickerOrTemplate = in.readParcelable(StickerOrTemplateBean.class.getClassLoader());
        columnCount = in.readInt();
        webSku = in.readParcelable(WebSkuBean.class.getClassLoader());

        allowEdit = in.readByte() != 0;
        shareUrl = in.readString();
        shareTitle = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(designId);
        dest.writeTypedList(skuModels);
        dest.writeParcelable(config, flags);

        // Writes 1 for true and 0 for false, matching the non-zero check on read.
        dest.writeByte((byte) (autoSave ? 1 : 0));
        dest.writeString(imagePath);
        // A typed array, so elements are written without class names and must be read with
        // ItemState.CREATOR at the same position.
        dest.writeTypedArray(dragItemStates, flags);
        dest.writeInt(quality);
        dest.writeParcelable(cropRect, flags);
        dest.writeParcelable(previewRect, flags);
        dest.writeByte((byte) (showBorder ? 1 : 0));
        dest.writeByte((byte) (showGrid ? 1 : 0));

        dest.writeInt(maxCount);
        dest.writeStringList(imagePaths);
        dest.writeParcelable(customBean, flags);

        dest.writeByte((byte) (useTemplate ? 1 : 0));
        dest.writeByte((byte) (publishable ? 1 : 0));
        dest.writeInt(requestCode);
        dest.writeString(requestTag);
        dest.writeIntArray(selectedIndexes);
        dest.writeParcelable(stickerOrTemplate, flags);
        dest.writeInt(columnCount);
        dest.writeParcelable(webSku, flags);

        dest.writeByte((byte) (allowEdit ? 1 : 0));
        dest.writeString(shareUrl);
        dest.writeString(shareTitle);
    }

    @Override
    public int describeContents() {
        // Returns 0, so the contents are flagged as holding no special objects such as file
        // descriptors.
        return 0;
    }

    /**
     * Android unmarshalling looks this field up by name, so it must stay public static and keep
     * the name CREATOR; newArray builds arrays of these params.
     */
    public static final Parcelable.Creator<DesignLaunchParams> CREATOR = new Parcelable.Creator<DesignLaunchParams>() {
        @Override
        public DesignLaunchParams createFromParcel(Parcel in) {
            return new DesignLaunchParams(in);
        }

        @Override
        public DesignLaunchParams[] newArray(int size) {
            return new DesignLaunchParams[size];
        }
    };

    /**
     * Build LaunchParams
     */
    public static final class LaunchParamsBuilder {
        /**
         * Only the three constructor values are passed in directly; every other field keeps its
         * initializer or the Java default until a with-method changes it.
         */
        private String designId;
        private ArrayList<GoodsBean.SkuModel> skuModels;
        private CustomGoodsBean.Config config;

        /**
         * Enabled by default, so a caller must pass false to withAutoSave to turn automatic saving
         * off.
         */
        private boolean autoSave = true;
        private String imagePath;
        private DragLayout.ItemState[] dragItemStates;
        /**
         * Quality stays 50 when withQuality is never called.
         */
        private int quality = 50;
        private Rect cropRect;
        private Rect previewRect;
        private boolean showBorder;
        private boolean showGrid;

        private int maxCount;
        private ArrayList<String> imagePaths;
        private CustomBean customBean;

        private boolean useTemplate;
        private boolean publishable;
        /**
         * Stays -1 until withRequest sets the code and tag together.
         */
        private int requestCode = -1;
        private String requestTag;
        private int[] selectedIndexes;
        private StickerOrTemplateBean stickerOrTemplate;
        /**
         * Three columns unless withColumnCount sets another count.
         */
        private int columnCount = 3;
        private WebSkuBean webSku;
        private boolean allowEdit;
        private String shareUrl;
        private String shareTitle;

        /**
         * The arguments are stored as given, null included; neither this constructor nor build
         * checks them.
         */
        public LaunchParamsBuilder(String designId, ArrayList<GoodsBean.SkuModel> skuModels, CustomGoodsBean.Config config) {
            this.designId = designId;
            this.skuModels = skuModels;
            this.config = config;
        }

        public LaunchParamsBuilder withWebSku(WebSkuBean webSku) {
            this.webSku = webSku;
            return this;
        }

        public LaunchParamsBuilder withAutoSave(boolean autoSave) {
            this.autoSave = autoSave;
            return this;
        }

        public LaunchParamsBuilder withImagePath(String imagePath) {
            this.imagePath = imagePath;
            return this;
        }

        public LaunchParamsBuilder withDragItemStates(DragLayout.ItemState[] dragItemStates) {
            this.dragItemStates = dragItemStates;
            return this;
        }

        public LaunchParamsBuilder withQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public LaunchParamsBuilder withShowBorder(boolean showBorder) {
            this.showBorder = showBorder;
            return this;
        }

        public LaunchParamsBuilder withShowGrid(boolean showGrid) {
            this.showGrid = showGrid;
            return this;
        }

        /**
         * Sets both rectangles in one call, replacing any earlier pair; either may be null.
         */
        public LaunchParamsBuilder withCropRects(Rect cropRect, Rect previewRect) {
            this.cropRect = cropRect;
            this.previewRect = previewRect;
            return this;
        }

        /**
         * The count and the already chosen paths are set together, and the list is kept by
         * reference, not copied.
         */
        public LaunchParamsBuilder withMaxCountAndImages(int maxCount, ArrayList<String> imagePaths) {
            this.maxCount = maxCount;
            this.imagePaths = imagePaths;
            return this;
        }

        public LaunchParamsBuilder withCustomBean(CustomBean customBean) {
            this.customBean = customBean;
            return this;
        }

        public LaunchParamsBuilder withUseTemplate(boolean useTemplate) {
            this.useTemplate = useTemplate;
            return this;
        }

        public LaunchParamsBuilder withPublishable(boolean publishable) {
            this.publishable = publishable;
            return this;
        }

        public LaunchParamsBuilder withRequest(int requestCode, String requestTag) {
            this.requestCode = requestCode;
            this.requestTag = requestTag;
            return this;
        }

        public LaunchParamsBuilder withSelectedIndexes(int[] selectedIndexes) {
            this.selectedIndexes = selectedIndexes;
            return this;
        }

        public LaunchParamsBuilder withStickerOrTemplate(StickerOrTemplateBean stickerOrTemplate) {
            this.stickerOrTemplate = stickerOrTemplate;
            return this;
        }

        public LaunchParamsBuilder withColumnCount(int columnCount) {
            this.columnCount = columnCount;
            return this;
        }

        public LaunchParamsBuilder withAllowEdit(boolean allowEdit) {
            this.allowEdit = allowEdit;
            return this;
        }

        public LaunchParamsBuilder withShareUrl(String shareUrl) {
            this.shareUrl = shareUrl;
            return this;
        }

        public LaunchParamsBuilder withShareTitle(String shareTitle) {
            this.shareTitle = shareTitle;
            return this;
        }

        /**
         * Each call creates a new instance from the current builder values, so the builder can be
         * reused, but all instances built from it share the same list and array objects.
         */
        public DesignLaunchParams build() {
            return new DesignLaunchParams(this);
        }
    }

}
