/*
 * Describes a sticker or template item filled by Gson. For downloaded templates,
 * parseTemplateConfig fills it further from a JSON config: it picks the child entry whose ratio is
 * nearest the image's and turns relative preview and mask names into paths under this id's
 * template directory. The mask-area offset and size strings it stores are joined by
 * combineTemplateCoordinateAndSize into one int array. Instances travel as Parcelables and can
 * also go through Java serialization.
 */
package com.renvozo.diy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.bean.base.Identifiable;
import com.renvozo.diy.util.IntParser;
import com.renvozo.diy.util.MaterialPaths;
import com.renvozo.diy.widget.toast.ToastHelper;

import java.io.File;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerOrTemplateBean implements Parcelable, Identifiable, Serializable {

	private static final long serialVersionUID = 2184743362079471503L;

	// 所有
	@SerializedName("id")
	public int id;
	@SerializedName("parent_id")
	public long parentId;
	@SerializedName("name")
	public String name;
	@SerializedName("thumbnail")
	public String thumbnail;
	// 模板
	@SerializedName("preview")
	public String preview;
	@SerializedName("mask")
	public String mask;
	@SerializedName("mask_cord")
	public String maskShowAreaStartOffset;
	@SerializedName("mask_show_pix")
	public String maskShowAreaSize;
	/**
	 * Gson builds instances through the public no-argument constructor, so scale, centerX and
	 * centerY keep their default of 1 when the JSON omits them.
	 */
	@SerializedName("scale")
	public float scale = 1;    // scale(缩小/放大),rotate(旋转),x/y(位置)
	@SerializedName("rotation")
	public float rotation;
	@SerializedName("centerX")
	public float centerX = 1;
	@SerializedName("centerY")
	public float centerY = 1;

	// local bean fields
	public boolean isFromDownload;
	public String jsonData;
	public boolean isCombination;

	public boolean isAutoAdd;   // 自动添加进模板中

	public StickerOrTemplateBean() {
	}

	/**
	 * Only the fields written in writeToParcel survive parcelling. jsonData and
	 * isCombination come back as null and false.
	 */
	protected StickerOrTemplateBean(Parcel in) {
		this.id = in.readInt();
		this.parentId = in.readLong();
		this.name = in.readString();
		this.thumbnail = in.readString();
		this.preview = in.readString();
		this.mask = in.readString();
		this.maskShowAreaStartOffset = in.readString();
		this.maskShowAreaSize = in.readString();
		this.scale = in.readFloat();
		this.rotation = in.readFloat();
		this.centerX = in.readFloat();
		this.centerY = in.readFloat();
		this.isAutoAdd = in.readByte() != 0;
		this.isFromDownload = in.readByte() != 0;
	}

	@Override
	public int getId() {
		return this.id;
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

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeLong(this.parentId);
		dest.writeString(this.name);
		dest.writeString(this.thumbnail);
		dest.writeString(this.preview);
		dest.writeString(this.mask);
		dest.writeString(this.maskShowAreaStartOffset);
		dest.writeString(this.maskShowAreaSize);
		dest.writeFloat(this.scale);
		dest.writeFloat(this.rotation);
		dest.writeFloat(this.centerX);
		dest.writeFloat(this.centerY);
		// Each boolean is written as one byte, 1 or 0, and the Parcel constructor turns any
		// non-zero byte back into true.
		dest.writeByte((byte) (this.isAutoAdd ? 1 : 0));
		dest.writeByte((byte) (this.isFromDownload ? 1 : 0));
	}

	/**
	 * Returns the offset numbers followed by the size numbers, e.g. "10,20" and "300,400" give
	 * [10, 20, 300, 400]. Returns null if either string is null or empty, which includes a config
	 * lacking mask_cord or mask_show_pix, since optString yields an empty string then.
	 */
	public int[] combineTemplateCoordinateAndSize() {
		int[] startIntegers = transformIntegerArrayString(maskShowAreaStartOffset);
		int[] sizeIntegers = transformIntegerArrayString(maskShowAreaSize);

		if (startIntegers == null || sizeIntegers == null) return null;

		int startIntegersLength = startIntegers.length;
		int sizeIntegersLength = sizeIntegers.length;
		int[] combineIntegers = new int[startIntegersLength + sizeIntegersLength];

		for (int i = 0; i < startIntegersLength; i++) {
			combineIntegers[i] = startIntegers[i];
		}
		for (int i = 0; i < sizeIntegersLength; i++) {
			combineIntegers[i + startIntegersLength] = sizeIntegers[i];
		}

		return combineIntegers;
	}

	private static int[] transformIntegerArrayString(String intArrayString) {
		if (TextUtils.isEmpty(intArrayString)) return null;
		// String.split drops trailing empty pieces, so "10,20," yields two numbers. Each piece,
		// spaces included, goes to IntParser unchanged.
		String[] strings = intArrayString.split(",");
		int[] ints = new int[strings.length];
		for (int i = 0; i < strings.length; i++) {
			ints[i] = IntParser.parseInt(strings[i]);
		}
		return ints;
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


	public void parseTemplateConfig(double imgRatio) {
		try {
			JSONObject config = new JSONObject(jsonData);

			JSONArray childList = config.optJSONArray("child_list");
			if (childList != null && childList.length() != 0) {
				// 选取 ratio 与图片比例最接近的子配置
				JSONObject select = null;
				double v = Double.NaN;
				for (int i = 0; i < childList.length(); i++) {
					JSONObject obj = childList.optJSONObject(i);
					double ratio = obj.optDouble("ratio");
					// Keeps the entry with the smallest distance between its ratio and imgRatio.
					// The comparison is strict, so on a tie the earlier entry wins: with imgRatio
					// 0.75 and ratios 1.5, 1.0, 0.5, the distances are 0.75, 0.25, 0.25, so the
					// 1.0 entry is kept.
					if (Double.isNaN(v) || Math.abs(ratio - imgRatio) < v) {
						v = Math.abs(ratio - imgRatio);
						select = obj;
					}
				}
				// When child_list has entries, the chosen child replaces the whole config, so the
				// keys below are read from that child rather than the top level.
				config = select;
			}

			if (config != null) {
				preview = getTemplateLocalPath(config.optString("preview"));
				mask = getTemplateLocalPath(config.optString("mask"));
				maskShowAreaStartOffset = config.optString("mask_cord");
				maskShowAreaSize = config.optString("mask_show_pix");
			}

			// Reached only when parsing finishes without an exception; on a parse error every
			// field keeps its earlier value.
			isFromDownload = true;

		} catch (JsonSyntaxException | JSONException e) {
			// Parse errors are otherwise swallowed; the toast asking to check the material package
			// config appears only in debug mode.
			if (MeituDiy.isDebug()) {
				ToastHelper.getInstance().show("数据解析失败，请检查素材包配置");
			}
		}
	}

	/**
	 * An empty or missing name gives null rather than a path. Otherwise the result joins the
	 * template directory, this bean's id and the name, e.g. id 42 and "mask.png" give TEMPLATE_DIR
	 * + "42/mask.png" on Android.
	 */
	private String getTemplateLocalPath(String urlPart) {
		if (TextUtils.isEmpty(urlPart)) {
			return null;
		} else {
			return MaterialPaths.TEMPLATE_DIR + id + File.separator + urlPart;
		}
	}
}
