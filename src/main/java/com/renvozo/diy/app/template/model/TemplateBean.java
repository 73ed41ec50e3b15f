/*
 * Gson model of a template; fields without @SerializedName use Gson's naming policy, which
 * defaults to the field name. CustomInfo adds photo details and template info to an SKU model.
 */
package com.renvozo.diy.app.template.model;

import com.google.gson.annotations.SerializedName;
import com.renvozo.diy.bean.GoodsBean;
import com.renvozo.diy.bean.StickerOrTemplateBean;

public class TemplateBean extends BaseModel {
    public String templateName;
    public String templateId;
    @SerializedName("custom_info")
    public CustomInfo customInfo;
    @SerializedName("goods_key_com")
    public String goodsKeyCom;
    @SerializedName("highlight_desc")
    public String highlightDesc;

    public static class CustomInfo extends GoodsBean.SkuModel {
        public boolean hasCustomPhoto;
        public String photoPath;
        @SerializedName("template_info")
        public StickerOrTemplateBean templateInfo;
    }
}
