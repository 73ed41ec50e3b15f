/*
 * A Gson model for a list of beauty entries. Each entry has an id, name, type and child materials
 * that carry image and package URLs plus a package MD5 string.
 */
package com.renvozo.meiyin.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RecommendBean {

    @SerializedName("beauty_list")
    public List<BeautyBean> beautyList;

    public class BeautyBean {
        @SerializedName("beauty_id")
        public String beautyId;
        @SerializedName("name")
        public String name;
        @SerializedName("type")
        public String type;
        @SerializedName("child_list")
        public List<Material> childList;

        /**
         * A separate class from CustomGoodsBean.Material: it adds packageMd5 and has no parcel or
         * Unique support.
         */
        public class Material {
            @SerializedName("id")
            public int id;
            @SerializedName("name")
            public String name;
            @SerializedName("pic_url")
            public String picUrl;
            @SerializedName("package_url")
            public String packageUrl;
            @SerializedName("package_md5")
            public String packageMd5;
        }
    }
}
