/*
 * Gson wrapper whose share_info object is parsed into a ShareInfoBean.
 */
package com.renvozo.meiyin.app.template.model;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.bean.ShareInfoBean;

public class ShareEntity {
    @SerializedName("share_info")
    public ShareInfoBean shareInfoBean;
}
