/*
 * Gson target whose only field is filled from the JSON key share_info.
 */
package com.renvozo.meiyin.app.detail.model;

import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.bean.ShareInfoBean;

public class ShareInfo {
    @SerializedName("share_info")
    public ShareInfoBean shareInfoBean;
}
