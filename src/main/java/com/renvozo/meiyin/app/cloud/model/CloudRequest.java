/*
 * Builds a cloud-effect network request that carries a photo URL, an effect type and optional
 * extra parameters, and expects a CloudResultEntity response. The constructor only stores these
 * values. onInitRequestParams adds them with addRequestParam and then returns the parent's
 * parameter map.
 */
package com.renvozo.meiyin.app.cloud.model;

import com.renvozo.meiyin.network.api.AbsRequest;

import java.util.List;
import java.util.Map;

public class CloudRequest extends AbsRequest<CloudResultEntity> {
    private String mImageUrl;
    private String mEffectType;
    private List<String> mOtherParams;

    private static final String PHOTO_URL = "photo_url";
    private static final String EFFECT_TYPE = "effect_type";

    /**
     * api and method go straight to the parent; otherParams may be null or contain null entries.
     */
    public CloudRequest(String api, int method,
        String imageUrl, String effectType, List<String> otherParams) {
        super(api, method);

        this.mImageUrl = imageUrl;
        this.mEffectType = effectType;
        this.mOtherParams = otherParams;
    }

    @Override
    public Map<String, String> onInitRequestParams() {
        addRequestParam(PHOTO_URL, mImageUrl);
        addRequestParam(EFFECT_TYPE, mEffectType);

        // 额外参数以 key=value 形式传入
        if (mOtherParams != null && mOtherParams.size() > 0) {
            String[] pic;
            for (String meiyinParam : mOtherParams) {
                if (meiyinParam == null) {
                    continue;
                }
                // Only entries that split into exactly two parts are added: "a=b" adds a with
                // value b, while "a=b=c" yields three parts and "a=" yields one (split drops the
                // trailing empty string), so both are skipped.
                pic = meiyinParam.split("=");
                if (pic.length == 2) {
                    addRequestParam(pic[0], pic[1]);
                }
            }
        }
        return super.onInitRequestParams();
    }
}
