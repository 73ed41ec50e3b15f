/*
 * Describes a combination of one template and a list of stickers, filled by Gson from server JSON
 * and later by parseConfig from a downloaded package's config. parseConfig picks the ratio_list
 * entry whose ratio is closest to the target ratio and deserializes its template and sticker list.
 * It then marks them as coming from a downloaded combination and turns their relative asset paths
 * into paths under the package folder. Parceling carries only id, thumbnail, stickerList and
 * templateBean.
 */
package com.renvozo.diy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.bean.base.Identifiable;
import com.renvozo.diy.widget.toast.ToastHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//合成类（模板+贴纸）
public class CombinationBean implements Parcelable, Identifiable, Serializable {
    private static final long serialVersionUID = -2336442019068763113L;

    @SerializedName("id")
    public int id;
    @SerializedName("thumbnail")
    public String thumbnail;//组合类大图地址
    @SerializedName("package")
    public String packageUrl;//组合列表zip包地址
    @SerializedName("template")
    public StickerOrTemplateBean templateBean;//模板类
    @SerializedName("sticker_list")
    public List<StickerOrTemplateBean> stickerList;//贴纸列表

    //非服务器返回字段
    public boolean isDownload;//是否已经下载该数据
    public String jsonData;//数据转换
    @SerializedName("parent_id")
    public int parentId;

    public CombinationBean() {

    }

    /**
     * Reads the four parcelled fields in writeToParcel's order; packageUrl, isDownload, jsonData
     * and parentId are not in the parcel and come back as null, false or 0.
     */
    protected CombinationBean(Parcel in) {
        id = in.readInt();
        thumbnail = in.readString();
        stickerList = in.createTypedArrayList(StickerOrTemplateBean.CREATOR);
        templateBean = in.readParcelable(StickerOrTemplateBean.class.getClassLoader());
    }

    public static final Creator<CombinationBean> CREATOR = new Creator<CombinationBean>() {
        @Override
        public CombinationBean createFromParcel(Parcel in) {
            return new CombinationBean(in);
        }

        @Override
        public CombinationBean[] newArray(int size) {
            return new CombinationBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(thumbnail);
        dest.writeTypedList(stickerList);
        dest.writeParcelable(templateBean, flags);
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * 解析组合类数据，从比例列表中选出与给定比例最接近的配置
     * @param jsonData 配置json
     * @param screenRatio 目标比例
     * @param packageFolderPath 素材包本地目录，拼接在素材相对路径前
     * @return 解析失败时返回false
     */
    public boolean parseConfig(String jsonData, double screenRatio, String packageFolderPath) {
        try {
            JSONObject object = new JSONObject(jsonData);
            JSONArray ratioArray = object.getJSONArray("ratio_list");
            JSONObject curJsonObject = null;
            // NaN marks that there is no candidate yet, so the first entry is always taken. Later
            // entries replace it only when strictly closer, so on a tie the earlier one wins. E.g.
            // target 0.8 with ratios 0.75 and 1.0 gives distances 0.05 and 0.2, so 0.75 is chosen.
            double disRatio = Double.NaN;
            for (int i = 0; i < ratioArray.length(); i++) {
                JSONObject tempObject = ratioArray.getJSONObject(i);
                // optDouble yields NaN for a missing ratio, making its distance NaN; such an entry
                // never beats a real candidate, but as the first entry it leaves disRatio NaN and
                // the next entry replaces it.
                double ratio = tempObject.optDouble("ratio");
                if (Double.isNaN(disRatio) || Math.abs(ratio - screenRatio) < disRatio) {
                    disRatio = Math.abs(ratio - screenRatio);
                    curJsonObject = tempObject;
                }
            }
            // Null only when ratio_list is empty; the beans are then left as they were and the
            // method still returns true.
            if (curJsonObject != null) {
                // optString gives "" when a key is missing, and the null checks below cover Gson
                // producing null for such input.
                String templateJsonData = curJsonObject.optString("template");
                String stickerJsonData = curJsonObject.optString("sticker_list");
                templateBean = new Gson().fromJson(templateJsonData, new TypeToken<StickerOrTemplateBean>() {
                }.getType());
                stickerList = new Gson().fromJson(stickerJsonData, new TypeToken<ArrayList<StickerOrTemplateBean>>() {
                }.getType());
                // The template gets both mask and preview rebased onto the package folder;
                // stickers below only have preview rebased.
                if (templateBean != null) {
                    templateBean.mask = getLocalPath(packageFolderPath, templateBean.mask);
                    templateBean.preview = getLocalPath(packageFolderPath, templateBean.preview);
                    templateBean.isFromDownload = true;
                    templateBean.isCombination = true;
                }
                if (stickerList != null) {
                    for (StickerOrTemplateBean stickerItem : stickerList) {
                        stickerItem.isCombination = true;
                        stickerItem.isFromDownload = true;
                        stickerItem.isAutoAdd = true;
                        stickerItem.preview = getLocalPath(packageFolderPath, stickerItem.preview);
                    }
                }
            }
        } catch (JsonSyntaxException | JSONException e) {
            // The toast appears only in debug builds; in other builds callers see only the false
            // result.
            if (MeituDiy.isDebug()) {
                ToastHelper.getInstance().show("数据解析失败，请检查素材包配置");
            }
            return false;
        }
        return true;
    }

    /**
     * Plain concatenation, so packageFolderPath must end with a separator: "/data/pkg/" +
     * "mask.png" gives "/data/pkg/mask.png". A null or empty relative path yields null instead of
     * the bare folder path.
     */
    private String getLocalPath(String packageFolderPath, String localPath) {
        if (TextUtils.isEmpty(localPath)) {
            return null;
        }
        return packageFolderPath + localPath;
    }
}
