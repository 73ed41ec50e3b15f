/*
 * Bundles every input the design screen needs into one Parcelable, so it can travel in an Intent
 * extra and be rebuilt on the other side. Callers fill it through the nested Builder: the
 * constructor takes the goods id, SKU list and config, and chained setters add the rest. The
 * builder's private fields are then copied into the public fields. The Parcel constructor and
 * writeToParcel must handle the same fields in the same order, or every value after the first
 * mismatch is read from the wrong bytes.
 */
package com.renvozo.diy.app.design.ui.activity;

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
 * Public fields are read directly by the activity and its fragments. Several take their value from
 * builder fields with different names: autoFill from autoLoadPhoto, startRect/endRect from
 * cropRect/previewRect, materialEdited from locked, sourceIndex/sourceTag from
 * sourceType/sourceId, designMode from gridCount and hasPreview from clearHistory.
 */
public class DesignLaunchParams implements Parcelable {
    public int designMode;
    public String goodsId;
    public ArrayList<GoodsBean.SkuModel> skuModels;
    public CustomGoodsBean.Config config;
    public boolean autoFill;
    public String imagePath;
    public DragLayout.ItemState[] itemStates;
    /**
     * Percentage of the product size that a chosen photo must reach in each dimension; it is 50
     * unless the builder overrides it.
     */
    public int minScalePercent;
    public Rect startRect;
    public Rect endRect;
    /**
     * Index into skuModels and imagePaths; the activity calls skuModels.get(skuPosition) without a
     * range check, so it must stay below skuModels.size().
     */
    public int skuPosition;
    public DragLayout.TemplateInfo templateInfo;
    public ArrayList<String> imagePaths;
    public CustomBean customBean;
    public boolean hasPreview;
    public boolean contentChanged;
    public boolean materialEdited;
    public int sourceIndex;
    public String sourceTag;
    public int[] imageSize;
    public StickerOrTemplateBean stickerOrTemplate;
    public WebSkuBean webSku;

    /**
     * Copies the builder's references as they are, so the lists, arrays and Rects are shared with
     * whatever the caller passed to the builder.
     */
    private DesignLaunchParams(Builder builder) {
        goodsId = builder.goodsId;
        skuModels = builder.skuModels;
        config = builder.config;
        autoFill = builder.autoLoadPhoto;
        imagePath = builder.imagePathValue;
        itemStates = builder.itemStates;
        minScalePercent = builder.scalePercent;
        startRect = builder.cropRect;
        endRect = builder.previewRect;
        skuPosition = builder.skuIndex;
        templateInfo = builder.templateInfo;
        imagePaths = builder.photoPaths;
        customBean = builder.customBean;
        contentChanged = builder.contentChanged;
        materialEdited = builder.locked;
        sourceIndex = builder.sourceType;
        sourceTag = builder.sourceId;
        imageSize = builder.sizes;
        stickerOrTemplate = builder.stickerOrTemplate;
        designMode = builder.gridCount;
        webSku = builder.webSku;
        hasPreview = builder.clearHistory;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field must go at the same
     * position in both methods.
     */
    protected DesignLaunchParams(Parcel in) {
        goodsId = in.readString();
        skuModels = in.createTypedArrayList(GoodsBean.SkuModel.CREATOR);
        config = in.readParcelable(CustomGoodsBean.Config.class.getClassLoader());
        // Booleans travel as one byte each: 1 for true and 0 for false, and any non-zero byte
        // reads back as true.
        autoFill = in.readByte() != 0;
        imagePath = in.readString();
        itemStates = in.createTypedArray(DragLayout.ItemState.CREATOR);
        minScalePercent = in.readInt();
        startRect = in.readParcelable(Rect.class.getClassLoader());
        endRect = in.readParcelable(Rect.class.getClassLoader());
        skuPosition = in.readInt();
        templateInfo = in.readParcelable(DragLayout.TemplateInfo.class.getClassLoader());
        imagePaths = in.createStringArrayList();
        customBean = in.readParcelable(CustomBean.class.getClassLoader());
        contentChanged = in.readByte() != 0;
        materialEdited = in.readByte() != 0;
        sourceIndex = in.readInt();
        sourceTag = in.readString();
        imageSize = in.createIntArray();
        stickerOrTemplate = in.readParcelable(StickerOrTemplateBean.class.getClassLoader());
        designMode = in.readInt();
        webSku = in.readParcelable(WebSkuBean.class.getClassLoader());
        hasPreview = in.readByte() != 0;
    }

    /**
     * The typed list and array writes here pair with createTypedArrayList and createTypedArray in
     * the Parcel constructor, and writeStringList and writeIntArray pair with
     * createStringArrayList and createIntArray.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(goodsId);
        dest.writeTypedList(skuModels);
        dest.writeParcelable(config, flags);
        dest.writeByte((byte) (autoFill ? 1 : 0));
        dest.writeString(imagePath);
        dest.writeTypedArray(itemStates, flags);
        dest.writeInt(minScalePercent);
        dest.writeParcelable(startRect, flags);
        dest.writeParcelable(endRect, flags);
        dest.writeInt(skuPosition);
        dest.writeParcelable(templateInfo, flags);
        dest.writeStringList(imagePaths);
        dest.writeParcelable(customBean, flags);
        dest.writeByte((byte) (contentChanged ? 1 : 0));
        dest.writeByte((byte) (materialEdited ? 1 : 0));
        dest.writeInt(sourceIndex);
        dest.writeString(sourceTag);
        dest.writeIntArray(imageSize);
        dest.writeParcelable(stickerOrTemplate, flags);
        dest.writeInt(designMode);
        dest.writeParcelable(webSku, flags);
        dest.writeByte((byte) (hasPreview ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is written as a file descriptor.
        return 0;
    }

    /**
     * Required by Parcelable; getParcelableExtra uses it to rebuild the object through the Parcel
     * constructor.
     */
    public static final Creator<DesignLaunchParams> CREATOR = new Creator<DesignLaunchParams>() {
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
     * Only the three constructor arguments are required. Every setter is optional, returns the
     * builder for chaining and does no validation; the checks happen later in
     * MeiYinDesignActivity.launch.
     */
    public static final class Builder {
        private ArrayList<GoodsBean.SkuModel> skuModels;
        private boolean clearHistory;
        private DragLayout.TemplateInfo templateInfo;
        private String imagePathValue;

        public Builder(String goodsId, ArrayList<GoodsBean.SkuModel> skuModels, CustomGoodsBean.Config config) {
            this.goodsId = goodsId;
            this.skuModels = skuModels;
            this.config = config;
        }

        public Builder setAutoFill(boolean autoLoadPhoto) {
            this.autoLoadPhoto = autoLoadPhoto;
            return this;
        }

        public Builder setImagePath(String imagePath) {
            this.imagePathValue = imagePath;
            return this;
        }

        /**
         * 编辑状态的恢复
         */
        public Builder setItemStates(DragLayout.ItemState[] itemStates) {
            this.itemStates = itemStates;
            return this;
        }

        /**
         * 相册图片最小宽高占制品尺寸的百分比
         */
        public Builder setMinScalePercent(int minScalePercent) {
            this.scalePercent = minScalePercent;
            return this;
        }

        /**
         * Stores the two rects as cropRect and previewRect; they become startRect and endRect.
         */
        public Builder setRects(Rect startRect, Rect endRect) {
            this.cropRect = startRect;
            this.previewRect = endRect;
            return this;
        }

        /**
         * Position and image list are set together because in design mode 3 the activity finishes
         * unless skuModels.size() equals the image count, or equals 1 when the list is null or
         * empty.
         */
        public Builder setSkuPositionAndImages(int skuPosition, ArrayList<String> images) {
            this.skuIndex = skuPosition;
            this.photoPaths = images;
            return this;
        }

        /**
         * 支持直接使用Template
         */
        public Builder setTemplateInfo(DragLayout.TemplateInfo info) {
            this.templateInfo = info;
            return this;
        }

        public Builder setWebSku(WebSkuBean webSku) {
            this.webSku = webSku;
            return this;
        }

        public Builder setCustomBean(CustomBean customBean) {
            this.customBean = customBean;
            return this;
        }

        public Builder setContentChanged(boolean changed) {
            this.contentChanged = changed;
            return this;
        }

        public Builder setMaterialEdited(boolean edited) {
            this.locked = edited;
            return this;
        }

        /**
         * The flag is stored as clearHistory and becomes hasPreview.
         */
        public Builder setPreview(boolean hasPreview) {
            this.clearHistory = hasPreview;
            return this;
        }

        /**
         * A type left unset stays -1.
         */
        public Builder setSource(int type, String sourceId) {
            this.sourceType = type;
            this.sourceId = sourceId;
            return this;
        }

        public Builder setImageSize(int[] sizes) {
            this.sizes = sizes;
            return this;
        }

        public Builder setStickerOrTemplate(StickerOrTemplateBean sticker) {
            this.stickerOrTemplate = sticker;
            return this;
        }

        /**
         * The activity treats 3 and 4 specially; 3 is also the default when this setter is not
         * called.
         */
        public Builder setDesignMode(int gridCount) {
            this.gridCount = gridCount;
            return this;
        }

        public DesignLaunchParams build() {
            return new DesignLaunchParams(this);
        }

        private String goodsId;
        private CustomGoodsBean.Config config;
        private DragLayout.ItemState[] itemStates;
        private Rect cropRect;
        private Rect previewRect;
        private int skuIndex;
        private ArrayList<String> photoPaths;
        private int[] sizes;
        /**
         * Defaults for an unconfigured builder: photo auto-fill on, 50 percent minimum scale,
         * source type -1 and design mode 3.
         */
        private boolean autoLoadPhoto = true;
        private int scalePercent = 50;
        private int sourceType = -1;
        private String sourceId;
        private int gridCount = 3;
        private boolean contentChanged;
        private boolean locked;
        private CustomBean customBean;

        private StickerOrTemplateBean stickerOrTemplate;
        private WebSkuBean webSku;
    }
}
