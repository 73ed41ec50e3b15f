/*
 * Holds the state of one laid-out item and carries it between components by Gson JSON, Java
 * serialization and Android Parcel. The item's state covers content references (material id,
 * paths, URLs, text), text styling, and geometry (left/top, rotation, scale, size, center).
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, and
 * CREATOR hands that constructor to the Parcel framework. equals, hashCode and toString all use
 * one shared subset of the fields, so equal states always hash alike. The copy constructor routes
 * through the long constructor and then adds the one field that constructor lacks.
 */
package com.renvozo.diy.widget.drag;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

public class DragViewState implements Parcelable,Serializable {
    /**
     * Pins the Java serialization stream version so a recomputed default does not reject existing
     * streams; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -7636020437878059023L;

    @SerializedName("material_id")
    public long materialId; // 素材ID

    @SerializedName("custom_element_data")
    public String customElementData;

    @SerializedName("image_path")
    public String imagePath; // 图片资源

    @SerializedName("border_mask_path")
    public String templateMaskUri; // 模板蒙层

    /**
     * Held by reference: the constructors assign the caller's array, so later writes to that array
     * change this state too. Compared and hashed by content through Arrays.equals and
     * Arrays.hashCode, and a null array stays null across a Parcel round trip.
     */
    @SerializedName("border_mask_show_area_offset")
    public int[] templateMaskShowAreaOffset;

    @SerializedName("border_mask_show_area_size")
    public int[] templateMaskShowAreaSize;

    @SerializedName("image_url")
    public String imageUrl;

    @SerializedName("text")
    public String text;

    @SerializedName("text_font_path")
    public String textFontPath;

    @SerializedName("text_color")
    public int textColor;

    /**
     *  加粗.
     */
    @SerializedName("text_is_bold")
    public boolean textIsBold;

    @SerializedName("text_is_bold_enable")
    public boolean textIsBoldEnable;

    @SerializedName("text_gravity")
    public int textGravity;

    /**
     * Sent through a Parcel as its ordinal, so the enum's constant order must match on the writing
     * and reading sides.
     */
    @SerializedName("category")
    public DragLayout.Category category;

    @SerializedName("left")
    public int left;

    @SerializedName("top")
    public int top;

    @SerializedName("rotation")
    public float rotation;

    @SerializedName("scale")
    public float scale;

    @SerializedName("index")
    public int index;

    /**
     * view的唯一标识
     */
    @SerializedName("view_id")
    public int viewId;

    @SerializedName("width")
    public int width;

    @SerializedName("height")
    public int height;

    /**
     * No constructor parameter sets this; only direct assignment or the copy constructor's extra
     * line changes it from false.
     */
    @SerializedName("is_valid_combination")
    public boolean isValidCombination;

    public boolean isFromDownload;
    public String effectType;
    public String effectUrl;
    public String maskUrl;

    public String textFontName;
    public String textBoldFontName;
    public String textFontUrl;

    /**
     * Written to and read from Parcels, but unlike left and top these do not affect equality or
     * hashing.
     */
    public float centerX;
    public float centerY;

    public boolean isOrderMaterial;

    /**
     * Empty state for Gson and for callers that fill fields directly: numbers start at 0, booleans
     * at false, references at null.
     */
    public DragViewState() {
    }

    /**
     * Throws NullPointerException on a null source. The long constructor has no isValidCombination
     * parameter, so the next line copies it; without that line every copy would report false. The
     * two int arrays are shared with the source, not cloned.
     */
    public DragViewState(DragViewState state) {
        this(state.materialId, state.customElementData, state.imagePath, state.templateMaskUri, state.templateMaskShowAreaOffset, state.templateMaskShowAreaSize, state.imageUrl, state.text, state.textFontPath, state.textColor, state.textIsBold, state.textIsBoldEnable, state.textGravity, state.category, state.left, state.top, state.rotation, state.scale, state.index, state.viewId, state.width, state.height, state.isFromDownload, state.effectType, state.effectUrl, state.maskUrl, state.textFontName, state.textBoldFontName, state.textFontUrl, state.centerX, state.centerY, state.isOrderMaterial);
        this.isValidCombination = state.isValidCombination;
    }

    /**
     * Assigns every field except isValidCombination, which stays false until set afterward.
     */
    public DragViewState(long materialId, String customElementData, String imagePath, String templateMaskUri, int[] templateMaskShowAreaOffset, int[] templateMaskShowAreaSize, String imageUrl, String text, String textFontPath, int textColor, boolean textIsBold, boolean textIsBoldEnable, int textGravity, DragLayout.Category category, int left, int top, float rotation, float scale, int index, int viewId, int width, int height, boolean isFromDownload, String effectType, String effectUrl, String maskUrl, String textFontName, String textBoldFontName, String textFontUrl, float centerX, float centerY, boolean isOrderMaterial) {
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
        this.maskUrl = maskUrl;
        this.textFontName = textFontName;
        this.textBoldFontName = textBoldFontName;
        this.textFontUrl = textFontUrl;
        this.centerX = centerX;
        this.centerY = centerY;
        this.isOrderMaterial = isOrderMaterial;
    }




    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // DragViewState even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        DragViewState that =  (DragViewState)o;

        // Cheap primitive checks run first so most mismatches return before any string or array
        // comparison.
        if (materialId != that.materialId) return false;
        if (textColor != that.textColor) return false;
        if (textIsBold != that.textIsBold) return false;
        
        if (textIsBoldEnable != that.textIsBoldEnable) return false;
        if (textGravity != that.textGravity) return false;
        if (left != that.left) return false;
        if (top != that.top) return false;
        // Float.compare rather than != makes NaN equal to NaN and separates 0.0f from -0.0f, so
        // rotation 0.0f versus -0.0f yields unequal states.
        if (Float.compare(that.rotation, rotation) != 0) return false;
        if (Float.compare(that.scale, scale) != 0) return false;
        if(index != that.index)return false;
        if(viewId != that.viewId)return false;
        if (width != that.width) return false;
        if (height != that.height) return false;
        if(isValidCombination != that.isValidCombination) return false;
        if (isFromDownload != that.isFromDownload) return false;

        // Null-safe comparison: two nulls match, while null against any non-null string does not.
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
        // Enum constants are singletons, so identity comparison is enough and also covers null.
        if (category != that.category) return false;
        // Last compared field; effectUrl, maskUrl, the three font fields, centerX, centerY and
        // isOrderMaterial never influence equality.
        return  (effectType != null ? effectType.equals(that.effectType) : that.effectType == null); 
    }

    /**
     * Mixes exactly the fields equals checks, in the usual multiply-by-31 chain, so states that
     * are equal always produce equal hashes.
     */
    @Override
    public int hashCode() {
        // Folds the long into an int by XOR of its upper and lower halves: materialId 5 gives 5,
        // and 1L << 32 gives 1.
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
        // Both 0.0f and -0.0f hash to 0 here because -0.0f != +0.0f is false, while equals still
        // tells them apart; that only costs a collision, not a contract break.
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
        // Prints the same fields equals uses, in declaration order, so effectUrl and the fields
        // after it never appear.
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

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the wire format: the Parcel constructor must read each value with the
        // matching type in exactly this order, or every later field is read from the wrong bytes.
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
        // Booleans go out as one byte, 1 or 0, and are read back as true for any nonzero byte.
        dest.writeByte((byte) (this.textIsBold ? 1 : 0));
        dest.writeByte((byte) (this.textIsBoldEnable ? 1 : 0));
        dest.writeInt(this.textGravity);
        // -1 marks a null category; real ordinals are 0 or greater, so the two cannot collide.
        dest.writeInt(this.category == null ? -1 : this.category.ordinal());
        dest.writeInt(this.left);
        dest.writeInt(this.top);
        dest.writeFloat(this.rotation);
        dest.writeFloat(this.scale);

        // index and viewId sit between scale and width here, and the constructor reads them at the
        // same point.
        dest.writeInt(index);
        dest.writeInt(viewId);

        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeByte((byte) (this.isValidCombination ? 1 : 0));
        dest.writeByte((byte) (this.isFromDownload ? 1 : 0));
        dest.writeString(this.effectType);
        dest.writeString(this.effectUrl);
        dest.writeString(this.maskUrl);

        dest.writeString(this.textFontName);
        dest.writeString(this.textBoldFontName);
        dest.writeString(this.textFontUrl);

        dest.writeFloat(this.centerX);
        dest.writeFloat(this.centerY);

        dest.writeByte((byte) (this.isOrderMaterial ? 1 : 0));
    }

    /**
     * Mirror of writeToParcel: a field added to one must be added at the same position, with the
     * same type, in the other.
     */
    protected DragViewState(Parcel in) {
        this.materialId = in.readLong();
        this.customElementData = in.readString();
        this.imagePath = in.readString();
        this.templateMaskUri = in.readString();
        this.templateMaskShowAreaOffset = in.createIntArray();
        this.templateMaskShowAreaSize = in.createIntArray();
        this.imageUrl = in.readString();
        this.text = in.readString();
        this.textFontPath = in.readString();
        this.textColor = in.readInt();
        this.textIsBold = in.readByte() != 0;
        this.textIsBoldEnable = in.readByte() != 0;
        this.textGravity = in.readInt();
        // Maps the ordinal back through values(); for example 2 picks the third declared constant
        // and -1 gives null.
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

    /**
     * The Parcel framework looks up this static field by name to rebuild single instances and to
     * allocate typed arrays of them.
     */
    public static final Creator<DragViewState> CREATOR = new Creator<DragViewState>() {
        @Override
        public DragViewState createFromParcel(Parcel source) {return new DragViewState(source);}

        @Override
        public DragViewState[] newArray(int size) {return new DragViewState[size];}
    };
}
