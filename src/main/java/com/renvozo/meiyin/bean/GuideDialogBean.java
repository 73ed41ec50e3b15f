/*
 * Gson model for guide popups. popup_list holds three dialog slots, for customer service, feedback
 * and order. Each dialog carries a type, title, content, button texts and an Android link URL.
 */
package com.renvozo.meiyin.bean;

import com.google.gson.annotations.SerializedName;

public class GuideDialogBean {

    @SerializedName("popup_list")
    public PopupList popupList;

    /**
     * A non-static inner class, so each instance belongs to an enclosing GuideDialogBean.
     */
    public class PopupList {

        @SerializedName("custom_service")
        public DialogBean customService;

        @SerializedName("feedback")
        public DialogBean feedback;

        @SerializedName("order")
        public DialogBean order;
    }

    /**
     * Different from com.renvozo.meiyin.bean.DialogBean, so imports must pick the right one. It has
     * no no-arg constructor.
     */
    public static class DialogBean {
        @SerializedName("type")
        public String type;

        @SerializedName("title")
        public String title;

        @SerializedName("content")
        public String content;

        @SerializedName("cancel")
        public String cancel;

        @SerializedName("confirm")
        public String confirm;

        @SerializedName("android_link_url")
        public String androidLinkUrl;


        /**
         * Sets every field at once; no value is checked or derived.
         */
        public DialogBean(String type, String title, String content, String cancel, String confirm, String androidLinkUrl) {
            this.type = type;
            this.title = title;
            this.content = content;
            this.cancel = cancel;
            this.confirm = confirm;
            this.androidLinkUrl = androidLinkUrl;
        }
    }
}
