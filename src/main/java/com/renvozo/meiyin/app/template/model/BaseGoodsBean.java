/*
 * Shared Gson field mapping for goods entries: an id, an image, a link, two headings, a nested
 * price block and a tag image. The class is abstract, so it is only instantiated through
 * subclasses such as TemplateBean.
 */
package com.renvozo.meiyin.app.template.model;

import com.google.gson.annotations.SerializedName;

public abstract class BaseGoodsBean {
    @SerializedName("goods_id")
    public String goodsId;
    @SerializedName("pic_url")
    public String picUrl;//图片url
    @SerializedName("link")
    public String linkUrl;
    @SerializedName("main_heading")
    public String mainHeading;
    @SerializedName("sub_heading")
    public String subHeading;
    @SerializedName("price_desc")
    public PriceDescBean priceDesc;
    @SerializedName("tag_pic")
    public String tagPic;


}
