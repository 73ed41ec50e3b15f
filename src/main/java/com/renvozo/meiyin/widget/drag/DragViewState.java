/*
 * Holds the saved state of one item on a DragLayout as public mutable fields: material and image
 * sources, text styling, mask geometry and placement. The same object can travel three ways:
 * through an Android Parcel via writeToParcel and the Parcel constructor, through Gson using the
 * @SerializedName keys, and through Java serialization. The copy constructor goes through the
 * all-fields constructor and then fills the two flags that constructor lacks. equals, hashCode and
 * toString share one subset of the fields, so two states can be equal while differing elsewhere.
 */
package com.renvozo.meiyin.widget.drag;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The fields are public and nothing validates them, so callers write them directly and any value,
 * including null strings and null arrays, is accepted.
 */
public class DragViewState implements Parcelable, Serializable {
    /**
     * Rebuilds instances for Android's Parcelable machinery; createFromParcel delegates to the
     * protected Parcel constructor, which must read fields in the same order that writeToParcel
     * wrote them.
     */
    public static final Creator<DragViewState> CREATOR = new Creator<DragViewState>() {
        public DragViewState createFromParcel(Parcel source) {
            return new DragViewState(source);
        }

        public DragViewState[] newArray(int size) {
            return new DragViewState[size];
        }
    };
    /**
     * A fixed stream identifier for Java serialization: while it stays unchanged, objects
     * serialized earlier still load after compatible edits to the fields, and changing it makes
     * them fail with InvalidClassException.
     */
    private static final long serialVersionUID = -7636020437878059023L;
    @SerializedName("category")
    public DragLayout.Category category;
    @SerializedName("custom_element_data")
    public String customElementData;
    public boolean isFromDownload;
    public boolean isLastCombinationSticker;
    @SerializedName("is_valid_combination")
    public boolean isValidCombination;
    public boolean isOrderMaterial;
    @SerializedName("material_id")
    public long materialId;
    @SerializedName("text")
    public String text;
    @SerializedName("text_font_path")
    public String textFontPath;
    @SerializedName("text_color")
    public int textColor;
    @SerializedName("text_is_bold")
    public boolean textIsBold;
    @SerializedName("text_is_bold_enable")
    public boolean textIsBoldEnable;
    @SerializedName("text_gravity")
    public int textGravity;
    /**
     * The JSON key is border_mask_path although the field is named templateMaskUri; renaming
     * either side breaks matching with existing JSON.
     */
    @SerializedName("border_mask_path")
    public String templateMaskUri;
    /**
     * equals and hashCode compare and hash this array and the size array by content, not by
     * reference.
     */
    @SerializedName("border_mask_show_area_offset")
    public int[] templateMaskShowAreaOffset;
    @SerializedName("border_mask_show_area_size")
    public int[] templateMaskShowAreaSize;
    public String textFontName;
    public String textBoldFontName;
    public String textFontUrl;
    @SerializedName("left")
    public int left;
    @SerializedName("rotation")
    public float rotation;
    @SerializedName("scale")
    public float scale;
    @SerializedName("top")
    public int top;
    @SerializedName("image_path")
    public String imagePath;
    @SerializedName("image_url")
    public String imageUrl;

    @SerializedName("index")
    public int index;
    public String effectType;
    public String effectUrl;
    public String maskUrl;
    @SerializedName("view_id")
    public int viewId;
    @SerializedName("width")
    public int width;
    @SerializedName("height")
    public int height;
    public float centerX;
    public float centerY;

    /**
     * Leaves every field at its Java default: null references, zero numbers and false flags.
     */
    public DragViewState() {
    }


    /**
     * Assigns each argument to the field of the same name, except mask, which goes to maskUrl;
     * isValidCombination and isLastCombinationSticker have no parameter here and stay false.
     * Arrays and strings are stored as given, not copied.
     */
    public DragViewState(long materialId, String customElementData, String imagePath, String templateMaskUri, int[] templateMaskShowAreaOffset, int[] templateMaskShowAreaSize, String imageUrl, String text, String textFontPath, int textColor, boolean textIsBold, boolean textIsBoldEnable, int textGravity, DragLayout.Category category, int left, int top, float rotation, float scale, int index, int viewId, int width, int height, boolean isFromDownload, String effectType, String effectUrl, String mask, String textFontName, String textBoldFontName, String textFontUrl, float centerX, float centerY, boolean isOrderMaterial) {
        this.materialId = materialId;
        this.customElementData = customElementData;
        this.imagePath = imagePath;
        this.templateMaskUri = templateMaskUri;
        this.templateMaskShowAreaOffset = templateMaskShowAreaOffset;
        this.templateMaskShowAreaSize = templateMaskShowAreaSize;

        this.imageUrl = imageUrl;

        this.text = text;
        this.textFontPath = textFontPath;
        this.textColor = textColor;
        this.textIsBold = textIsBold;
        this.textIsBoldEnable = textIsBoldEnable;
        this.textGravity = textGravity;
        this.category = category;

        this.left = left;
        this.top = top;
        this.rotation = rotation;
        this.scale = scale;

        this.index = index;
        this.viewId = viewId;
        this.width = width;
        this.height = height;
        this.isFromDownload = isFromDownload;
        this.effectType = effectType;
        this.effectUrl = effectUrl;
        this.maskUrl = mask;
        this.textFontName = textFontName;
        this.textBoldFontName = textBoldFontName;
        this.textFontUrl = textFontUrl;
        this.centerX = centerX;
        this.centerY = centerY;
        this.isOrderMaterial = isOrderMaterial;
    }

    /**
     * Makes a shallow copy: the two int arrays are the same array objects as in the source, so
     * writing an element through one state changes the other.
     */
    public DragViewState(DragViewState dragViewState) {
        this(dragViewState.materialId,
                dragViewState.customElementData,
                dragViewState.imagePath,
                dragViewState.templateMaskUri,
                dragViewState.templateMaskShowAreaOffset,
                dragViewState.templateMaskShowAreaSize,
                dragViewState.imageUrl,
                dragViewState.text,
                dragViewState.textFontPath,
                dragViewState.textColor,
                dragViewState.textIsBold,
                dragViewState.textIsBoldEnable,
                dragViewState.textGravity,
                dragViewState.category,
                dragViewState.left,
                dragViewState.top,
                dragViewState.rotation,
                dragViewState.scale,
                dragViewState.index,
                dragViewState.viewId,
                dragViewState.width,
                dragViewState.height,
                dragViewState.isFromDownload,
                dragViewState.effectType,
                dragViewState.effectUrl,
                dragViewState.maskUrl,
                dragViewState.textFontName,
                dragViewState.textBoldFontName,
                dragViewState.textFontUrl,
                dragViewState.centerX,
                dragViewState.centerY,
                dragViewState.isOrderMaterial);
        // These two flags are set after the delegated call because the all-fields constructor
        // takes no parameter for them; without these lines the copy would have both set to false.
        this.isValidCombination = dragViewState.isValidCombination;
        this.isLastCombinationSticker = dragViewState.isLastCombinationSticker;
    }

    /**
     * Reads values in exactly the order and widths that writeToParcel writes them; adding,
     * removing or reordering a field on only one side shifts every later read onto the wrong data.
     */
    protected DragViewState(Parcel in) {
        this.materialId = in.readLong();
        this.customElementData = in.readString();
        this.imagePath = in.readString();
        this.templateMaskUri = in.readString();
        // A null array written by writeIntArray comes back here as null.
        this.templateMaskShowAreaOffset = in.createIntArray();
        this.templateMaskShowAreaSize = in.createIntArray();
        this.imageUrl = in.readString();
        this.text = in.readString();
        this.textFontPath = in.readString();
        this.textColor = in.readInt();
        // Booleans travel as one byte, 1 for true and 0 for false, and any non-zero byte reads as
        // true.
        this.textIsBold = in.readByte() != 0;
        this.textIsBoldEnable = in.readByte() != 0;
        this.textGravity = in.readInt();
        // -1 stands for a null category and any other value is an ordinal, so reordering the
        // DragLayout.Category constants changes which category an existing parcel decodes to, and
        // a value past the end throws ArrayIndexOutOfBoundsException.
        int tmpCategory = in.readInt();
        this.category = tmpCategory == -1 ? null : DragLayout.Category.values()[tmpCategory];
        this.left = in.readInt();
        this.top = in.readInt();
        this.rotation = in.readFloat();
        this.scale = in.readFloat();
        this.index = in.readInt();
        this.viewId = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
        // In the stream, isValidCombination sits between height and isFromDownload, not where it
        // is declared among the fields.
        this.isValidCombination = in.readByte() != 0;
        this.isFromDownload = in.readByte() != 0;
        this.effectType = in.readString();
        this.effectUrl = in.readString();
        this.maskUrl = in.readString();
        this.textFontName = in.readString();
        this.textBoldFontName = in.readString();
        this.textFontUrl = in.readString();
        this.centerX = in.readFloat();
        this.centerY = in.readFloat();
        this.isOrderMaterial = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * Writes the fields in the fixed sequence that the Parcel constructor reads back, and ignores
     * flags. isLastCombinationSticker is not written, so a parceled copy comes back with it false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.materialId);
        dest.writeString(this.customElementData);
        dest.writeString(this.imagePath);
        dest.writeString(this.templateMaskUri);
        dest.writeIntArray(this.templateMaskShowAreaOffset);
        dest.writeIntArray(this.templateMaskShowAreaSize);
        dest.writeString(this.imageUrl);
        dest.writeString(this.text);
        dest.writeString(this.textFontPath);
        dest.writeInt(this.textColor);
        dest.writeByte(this.textIsBold ? (byte) 1 : (byte) 0);
        dest.writeByte(this.textIsBoldEnable ? (byte) 1 : (byte) 0);
        dest.writeInt(this.textGravity);
        // For example, a category with ordinal 2 is written as 2 and read back as values()[2],
        // while null is written as -1.
        dest.writeInt(this.category == null ? -1 : this.category.ordinal());
        dest.writeInt(this.left);
        dest.writeInt(this.top);
        dest.writeFloat(this.rotation);
        dest.writeFloat(this.scale);
        dest.writeInt(this.index);
        dest.writeInt(this.viewId);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeByte(this.isValidCombination ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isFromDownload ? (byte) 1 : (byte) 0);
        dest.writeString(this.effectType);
        dest.writeString(this.effectUrl);
        dest.writeString(this.maskUrl);
        dest.writeString(this.textFontName);
        dest.writeString(this.textBoldFontName);
        dest.writeString(this.textFontUrl);
        dest.writeFloat(this.centerX);
        dest.writeFloat(this.centerY);
        dest.writeByte(this.isOrderMaterial ? (byte) 1 : (byte) 0);
    }


    /**
     * Equality needs the exact same runtime class, so a subclass instance never equals a plain
     * DragViewState. Only the fields checked below count: centerX, centerY, effectUrl, maskUrl,
     * textFontName, textBoldFontName, textFontUrl, isOrderMaterial and isLastCombinationSticker
     * are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DragViewState that = (DragViewState) o;

        // The cheap primitive comparisons run first, so most mismatches return before any string
        // or array work.
        if (materialId != that.materialId) return false;
        if (textColor != that.textColor) return false;
        if (textIsBold != that.textIsBold) return false;
        if (textIsBoldEnable != that.textIsBoldEnable) return false;
        if (textGravity != that.textGravity) return false;
        if (left != that.left) return false;
        if (top != that.top) return false;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike the ==
        // operator.
        if (Float.compare(that.rotation, rotation) != 0) return false;
        if (Float.compare(that.scale, scale) != 0) return false;
        if (index != that.index) return false;
        if (viewId != that.viewId) return false;
        if (width != that.width) return false;
        if (height != that.height) return false;
        if (isValidCombination != that.isValidCombination) return false;
        if (isFromDownload != that.isFromDownload) return false;
        // Each reference field is compared null-safely: two nulls match, and a null against a
        // non-null does not.
        if (customElementData != null ? !customElementData.equals(that.customElementData) : that.customElementData != null)
            return false;
        if (imagePath != null ? !imagePath.equals(that.imagePath) : that.imagePath != null)
            return false;
        if (templateMaskUri != null ? !templateMaskUri.equals(that.templateMaskUri) : that.templateMaskUri != null)
            return false;
        if (!Arrays.equals(templateMaskShowAreaOffset, that.templateMaskShowAreaOffset))
            return false;
        if (!Arrays.equals(templateMaskShowAreaSize, that.templateMaskShowAreaSize))
            return false;
        if (imageUrl != null ? !imageUrl.equals(that.imageUrl) : that.imageUrl != null)
            return false;
        if (text != null ? !text.equals(that.text) : that.text != null)
            return false;
        if (textFontPath != null ? !textFontPath.equals(that.textFontPath) : that.textFontPath != null)
            return false;
        // Enum constants are singletons, so comparing references is enough.
        if (category != that.category)
            return false;
        return effectType != null ? effectType.equals(that.effectType) : that.effectType == null;

    }

    /**
     * Combines exactly the fields that equals compares, folding each in as result = 31 * result +
     * part, so equal states always get the same hash.
     */
    @Override
    public int hashCode() {
        // Folds the long into an int by XORing it with its own high half; for materialId
        // 0x100000002 the high half is 1, and XORing it with the value leaves low bits 3, so the
        // start value is 3.
        int result = (int) (materialId ^ (materialId >>> 32));
        result = 31 * result + (customElementData != null ? customElementData.hashCode() : 0);
        result = 31 * result + (imagePath != null ? imagePath.hashCode() : 0);
        result = 31 * result + (templateMaskUri != null ? templateMaskUri.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(templateMaskShowAreaOffset);
        result = 31 * result + Arrays.hashCode(templateMaskShowAreaSize);
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (textFontPath != null ? textFontPath.hashCode() : 0);
        result = 31 * result + textColor;
        result = 31 * result + (textIsBold ? 1 : 0);
        result = 31 * result + (textIsBoldEnable ? 1 : 0);
        result = 31 * result + textGravity;
        result = 31 * result + (category != null ? category.hashCode() : 0);
        result = 31 * result + left;
        result = 31 * result + top;
        // Both +0.0f and -0.0f compare equal to +0.0f here and hash as 0, even though equals tells
        // them apart through Float.compare; this only makes the two share a hash and does not
        // break the contract.
        result = 31 * result + (rotation != +0.0f ? Float.floatToIntBits(rotation) : 0);
        result = 31 * result + (scale != +0.0f ? Float.floatToIntBits(scale) : 0);
        result = 31 * result + index;
        result = 31 * result + viewId;
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + (isValidCombination ? 1 : 0);
        result = 31 * result + (isFromDownload ? 1 : 0);
        result = 31 * result + (effectType != null ? effectType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints exactly the fields that equals compares, with string values in quotes; a null
        // string prints as 'null'.
        return "DragViewState{" +
                "materialId=" + materialId +
                ", customElementData='" + customElementData + '\'' +
                ", imagePath='" + imagePath + '\'' +
                ", templateMaskUri='" + templateMaskUri + '\'' +
                ", templateMaskShowAreaOffset=" + Arrays.toString(templateMaskShowAreaOffset) +
                ", templateMaskShowAreaSize=" + Arrays.toString(templateMaskShowAreaSize) +
                ", imageUrl='" + imageUrl + '\'' +
                ", text='" + text + '\'' +
                ", textFontPath='" + textFontPath + '\'' +
                ", textColor=" + textColor +
                ", textIsBold=" + textIsBold +
                ", textIsBoldEnable=" + textIsBoldEnable +
                ", textGravity=" + textGravity +
                ", category=" + category +
                ", left=" + left +
                ", top=" + top +
                ", rotation=" + rotation +
                ", scale=" + scale +
                ", index=" + index +
                ", viewId=" + viewId +
                ", width=" + width +
                ", height=" + height +
                ", isValidCombination=" + isValidCombination +
                ", isFromDownload=" + isFromDownload +
                ", effectType=" + effectType +
                '}';
    }
}
