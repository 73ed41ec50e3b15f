/*
 * Holds a combination package: cover, download URL, category id, one template and its stickers. It
 * is filled by Gson and passed between components as a Parcelable or Serializable. parseConfig
 * fills templateBean and stickerList from a package config JSON, choosing the ratio entry closest
 * to the canvas and turning file names into paths under defaultMaterialDir. The Parcel carries
 * only id, thumbnail, stickerList and templateBean, so jsonData, isDownload, progress, packageUrl
 * and parentId come back at their default values after parceling.
 */
package com.renvozo.meiyin.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.bean.base.Unique;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定制 - 组合包数据
 */
public class CombinationBean implements Parcelable, Unique, Serializable {
    /**
     * Fixed so that Java serialization keeps reading instances written under this same value;
     * changing it makes them unreadable.
     */
    private static final long serialVersionUID = -2336442019068763113L;

    @SerializedName("id")
    public int id;
    @SerializedName("thumbnail")
    public String thumbnail;//封面

    public String jsonData;
    public boolean isDownload;//判断是否在下载中
    public int progress;//下载进度

    @SerializedName("package")
    public String packageUrl;//下载地址

    @SerializedName("parent_id")
    public int parentId;//组合包分类id

    @SerializedName("sticker_list")
    public List<StickerOrTemplateBean> stickerList;//配件
    @SerializedName("template")
    public StickerOrTemplateBean templateBean;//风格

    public CombinationBean() {
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them, and the two must change
     * together.
     */
    protected CombinationBean(Parcel in) {
        this.id = in.readInt();
        this.thumbnail = in.readString();
        this.stickerList = in.createTypedArrayList(StickerOrTemplateBean.CREATOR);
        this.templateBean = in.readParcelable(StickerOrTemplateBean.class.getClassLoader());
    }

    /**
     * Takes the ratio_list entry closest to ratio and fills template and stickers from it. For
     * example, ratios 0.75, 1.0 and 1.33 with ratio 0.9 pick 1.0, a gap of 0.1. Ties keep the
     * earlier entry. Returns false only on a JSON or Gson syntax error, a missing ratio_list or a
     * non-object entry in it. An empty list returns true with nothing changed.
     */
    public boolean parseConfig(String json, double ratio, String defaultMaterialDir) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray ratioArray = jsonObject.getJSONArray("ratio_list");
            JSONObject prefectRatio = null;
            // NaN marks that no entry has been seen yet, so the first entry is always taken as the
            // starting best.
            double prefectDiff = Double.NaN;
            // 选出比例最接近的配置
            for (int i = 0; i < ratioArray.length(); i++) {
                JSONObject indexRatio = ratioArray.getJSONObject(i);
                // optDouble gives NaN when "ratio" is missing. Any later entry then replaces it,
                // because the NaN check at the comparison passes.
                double indexScale = indexRatio.optDouble("ratio");
                if (Double.isNaN(prefectDiff) || Math.abs(indexScale - ratio) < prefectDiff) {
                    prefectDiff = Math.abs(indexScale - ratio);
                    prefectRatio = indexRatio;
                }
            }
            if (prefectRatio != null) {
                // optString returns "" for a missing key, and Gson returns null for empty input,
                // so the field is overwritten with null in that case.
                templateBean = new Gson().fromJson(prefectRatio.optString("template"),
                    new TypeToken<StickerOrTemplateBean>() {
                }.getType());

                stickerList = new Gson().fromJson(prefectRatio.optString("sticker_list"),
                    new TypeToken<ArrayList<StickerOrTemplateBean>>() {
                }.getType());

                if (templateBean != null) {
                    // mask and preview become local paths; isFromDownload and isCombination mark
                    // the template as coming from this package.
                    templateBean.mask = getLocalPath(defaultMaterialDir, templateBean.mask);
                    templateBean.preview = getLocalPath(defaultMaterialDir, templateBean.preview);
                    templateBean.isFromDownload = true;
                    templateBean.isCombination = true;
                }
                if (stickerList != null) {
                    for (StickerOrTemplateBean bean : stickerList) {
                        bean.isCombination = true;
                        bean.isFromDownload = true;
                        // Only stickers get isAutoAdd; the template does not.
                        bean.isAutoAdd = true;
                        bean.preview = getLocalPath(defaultMaterialDir, bean.preview);
                    }
                }
            }
        } catch (JsonSyntaxException | JSONException e) {
            // The toast shows only in debug builds. Release builds just get the false result.
            if (MeiYin.isDebug()) {
                CustomToast.getInstance().show("数据解析失败，请检查素材包配置");
            }
            return false;
        }
        return true;
    }

    /**
     * Adds no separator, so the directory must end with one: "/m/" and "a.png" give "/m/a.png". An
     * empty or null name gives null instead of the bare directory.
     */
    private String getLocalPath(String defaultMaterialDir, String preview) {
        return TextUtils.isEmpty(preview) ? null : defaultMaterialDir + preview;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.thumbnail);
        dest.writeTypedList(this.stickerList);
        dest.writeParcelable(this.templateBean, flags);
    }

    public static final Creator<CombinationBean> CREATOR = new Creator<CombinationBean>() {
        @Override
        public CombinationBean createFromParcel(Parcel source) {
            return new CombinationBean(source);
        }

        @Override
        public CombinationBean[] newArray(int size) {
            return new CombinationBean[size];
        }
    };
}
