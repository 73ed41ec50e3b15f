/*
 * Describes one sticker or template item from JSON, adding its download progress and local paths.
 * The item can travel through Parcel or Java serialization. For a downloaded template,
 * parseTemplateConfig reads jsonData, picks the child config whose ratio is nearest the page
 * ratio, and rewrites preview, mask and the mask-area strings. combineTemplateCoordinateAndSize
 * then turns those two comma-separated strings into one int array of offsets followed by sizes.
 * Call it after parsing so the strings reflect the chosen config.
 */
package com.renvozo.meiyin.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.bean.base.Unique;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.util.StorageUtil;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.io.File;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 贴纸/模板 数据对象
 * 数据绑定：json 反序列化
 */
public class StickerOrTemplateBean implements Parcelable, Unique, Serializable {
    /**
     * Fixed so Java-serialized instances stay readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 2184743362079471503L;

    @SerializedName("id")//素材id
    public int id;
    @SerializedName("parent_id")//分类id
    public long parentId;
    @SerializedName("name")//素材名
    public String name;
    @SerializedName("thumbnail")//贴纸或模板列表显示的图片
    public String thumbnail;
    /**
     * 贴纸透明底预览图，模板正常显示时的图
     */
    @SerializedName("preview")
    public String preview;
    @SerializedName("mask")// 模板区块的蒙层
    public String mask;

    /**
     * Comma-separated start offsets of the mask display area, later parsed by
     * transformIntegerArrayString.
     */
    @SerializedName("mask_cord")
    public String maskShowAreaStartOffset;

    @SerializedName("mask_show_pix")
    public String maskShowAreaSize;

    /**
     * scale, centerX and centerY default to 1 when JSON omits them.
     */
    @SerializedName("scale")
    public float scale = 1;

    @SerializedName("centerX")
    public float centerX = 1;

    @SerializedName("centerY")
    public float centerY = 1;

    @SerializedName("rotation")
    public float rotation;

    public boolean isAutoAdd;

    public boolean isFromDownload;

    /**
     * 是否组合
     */
    public boolean isCombination;

    public String jsonData;

    /**
     * Download progress fields start at -1 until other code sets them.
     */
    public int progress = -1;
    public String localPath;
    public int secondProgress = -1;
    public String secondLocalPath;

    public StickerOrTemplateBean() {
    }

    /**
     * Booleans arrive as single bytes, with non-zero meaning true. The read order must match
     * writeToParcel field for field.
     */
    protected StickerOrTemplateBean(Parcel in) {
        id = in.readInt();
        parentId = in.readLong();
        name = in.readString();
        thumbnail = in.readString();
        preview = in.readString();
        mask = in.readString();
        maskShowAreaStartOffset = in.readString();
        maskShowAreaSize = in.readString();
        scale = in.readFloat();
        centerX = in.readFloat();
        centerY = in.readFloat();
        rotation = in.readFloat();
        isAutoAdd = in.readByte() != 0;
        isFromDownload = in.readByte() != 0;
        isCombination = in.readByte() != 0;
        jsonData = in.readString();
        progress = in.readInt();
        localPath = in.readString();
        secondProgress = in.readInt();
        secondLocalPath = in.readString();
    }

    public static final Creator<StickerOrTemplateBean> CREATOR = new Creator<StickerOrTemplateBean>() {
        @Override
        public StickerOrTemplateBean createFromParcel(Parcel in) {
            return new StickerOrTemplateBean(in);
        }

        @Override
        public StickerOrTemplateBean[] newArray(int size) {
            return new StickerOrTemplateBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeLong(parentId);
        dest.writeString(name);
        dest.writeString(thumbnail);
        dest.writeString(preview);
        dest.writeString(mask);
        dest.writeString(maskShowAreaStartOffset);
        dest.writeString(maskShowAreaSize);
        dest.writeFloat(scale);
        dest.writeFloat(centerX);
        dest.writeFloat(centerY);
        dest.writeFloat(rotation);
        dest.writeByte((byte) (isAutoAdd ? 1 : 0));
        dest.writeByte((byte) (isFromDownload ? 1 : 0));
        dest.writeByte((byte) (isCombination ? 1 : 0));
        dest.writeString(jsonData);
        dest.writeInt(progress);
        dest.writeString(localPath);
        dest.writeInt(secondProgress);
        dest.writeString(secondLocalPath);
    }

    private String getTemplateLocalPath(String suffix) {
        // Builds the template effect directory plus the item id, a file separator and the file
        // name. An empty or null name gives null instead of a directory path.
        return TextUtils.isEmpty(suffix) ? null : StorageUtil.FILES_PATH_EFFECT_TEMPLATE + id + File.separator + suffix;
    }

    /**
     * 正常条件下传入的参数一定是'，'隔开的数字字符串，方法差错处理不好
     *
     * @param maskShowFrame 源值字符串
     * @return 正确的字符串应该转换的参数数组
     */
    private static int[] transformIntegerArrayString(String maskShowFrame) {
        // A null or empty source gives null, which combineTemplateCoordinateAndSize treats as
        // missing data.
        if (TextUtils.isEmpty(maskShowFrame)) {
            return null;
        }
        // Each comma-separated piece becomes one int. For example, "10,20" gives [10, 20].
        String[] maskCord = maskShowFrame.split(",");
        int length = maskCord.length;
        int[] maskCordInt = new int[length];
        for (int i = 0; i < length; i++) {
            maskCordInt[i] = NumberFormatUtil.parseInt(maskCord[i]);
        }
        return maskCordInt;
    }

    /**
     * Joins the start offsets and the sizes into one array, starts first. For example, "10,20" and
     * "300,400" give [10, 20, 300, 400]. Returns null if either string is null or empty.
     */
    public int[] combineTemplateCoordinateAndSize() {
        int[] startFrame = transformIntegerArrayString(maskShowAreaStartOffset);
        int[] sizeFrame = transformIntegerArrayString(maskShowAreaSize);
        if (startFrame == null || sizeFrame == null) {
            return null;
        }
        int startLength = startFrame.length;
        int sizeLength = sizeFrame.length;
        int[] frame = new int[startLength + sizeLength];
        for (int i = 0; i < startLength; i++) {
            frame[i] = startFrame[i];
        }
        for (int i = 0; i < sizeLength; i++) {
            frame[i + startLength] = sizeFrame[i];
        }
        return frame;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * 解析模板信息,赋值参数
     * 选取比例最接近页面比例的子配置
     *
     * @param orderRatio 页面比例
     */
    public void parseTemplateConfig(double orderRatio) {
        try {
            JSONObject jobject = new JSONObject(jsonData);
            JSONArray childArray = jobject.optJSONArray("child_list");
            if (childArray != null && childArray.length() != 0) {
                // The distance starts as NaN so the first child is always taken. After that a
                // child replaces the current pick only when its distance is strictly smaller, so
                // on a tie the earlier child stays. For example, with page ratio 1.5 and child
                // ratios 1.0, 1.33 and 2.0, the distances are 0.5, 0.17 and 0.5, and 1.33 wins.
                double subRatio = Double.NaN;
                JSONObject subJObject;
                JSONObject optJSONObject = null;
                for (int i = 0; i < childArray.length(); i++) {
                    subJObject = childArray.optJSONObject(i);
                    double subRatio1 = subJObject.optDouble("ratio");
                    if (Double.isNaN(subRatio) || Math.abs(subRatio1 - orderRatio) < subRatio) {
                        subRatio = Math.abs(subRatio1 - orderRatio);
                        optJSONObject = subJObject;
                    }
                }
                // From here the chosen child replaces the root object. With no child_list, or an
                // empty one, the root itself supplies the fields.
                jobject = optJSONObject;
            }
            if (jobject != null) {
                // optString gives an empty string for a missing key, so a missing preview or mask
                // becomes null through getTemplateLocalPath. The mask-area strings become empty
                // instead.
                preview = getTemplateLocalPath(jobject.optString("preview"));
                mask = getTemplateLocalPath(jobject.optString("mask"));
                maskShowAreaStartOffset = jobject.optString("mask_cord");
                maskShowAreaSize = jobject.optString("mask_show_pix");
            }
            // Reached only when parsing did not throw. On an exception the fields keep their
            // earlier values and isFromDownload is not set.
            isFromDownload = true;
        } catch (JsonSyntaxException | JSONException e) {
            // Only debug builds show a toast for bad material data; release builds skip it with no
            // message.
            if (MeiYin.isDebug()) {
                CustomToast.getInstance().show("数据解析失败，请检查素材包配置");
            }
        }
    }

    @Override
    public String toString() {
        return "StickerOrTemplateBean{" +
                "id=" + id +
                ", parentId=" + parentId +
                ", name='" + name + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                ", preview='" + preview + '\'' +
                ", mask='" + mask + '\'' +
                ", maskShowAreaStartOffset='" + maskShowAreaStartOffset + '\'' +
                ", maskShowAreaSize='" + maskShowAreaSize + '\'' +
                '}';
    }
}
