/*
 * Gson model of a dialog request: title, content, optional single-choice items, confirm and cancel
 * labels, strings naming a confirm callback and a cancel callback, and an id.
 */
package com.renvozo.meiyin.bean;

import com.google.gson.annotations.SerializedName;

public class DialogBean {

    @SerializedName("title")
    public String title;

    @SerializedName("content")
    public String content;

    @SerializedName("singleChoiceItems")
    public String[] singleChoiceItems;

    @SerializedName("confirm")
    public String confirm;

    @SerializedName("cancel")
    public String cancel;

    @SerializedName("confirmCallback")
    public String confirmCallback;

    @SerializedName("cancelCallback")
    public String cancelCallback;

    @SerializedName("id")
    public String id;

}
