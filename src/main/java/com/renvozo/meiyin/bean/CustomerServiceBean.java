/*
 * Collects the context of a customer service session: product card details, the page the user came
 * from, design upload progress, contact data and an order link. It turns these into a JSON array
 * of key, label, value and href entries. A Builder gathers the fields and create() copies them
 * into a bean. A few setters allow later updates, such as a new upload result. getDataString()
 * adds app, SDK, network and user information read at the moment it is called, then serializes
 * everything with Gson.
 */
package com.renvozo.meiyin.bean;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.renvozo.library.util.app.AppUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.util.AppUtil;
import com.renvozo.meiyin.util.NetUtil;
import com.renvozo.meiyin.util.TraceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 客服会话Bean
 */
public class CustomerServiceBean {

    private String title; //商品标题
    private String desc; //摘要
    private String note; //规格
    private String picture; //商品缩略图
    private String url; //商品地址
    /**
     * These SerializedName keys (from, previewUrl, status) apply only when the bean itself is
     * serialized with Gson; getDataString writes its own keys instead.
     */
    @SerializedName("from")
    private String pageFrom; //上一页，什么页面点进来的。
    private boolean hasDesign;
    @SerializedName("previewUrl")
    private String uploadResult; //上传结果或上传完成后的url
    private String phone;
    private String email;
    private String userName;
    @SerializedName("status")
    private String uploadStateStr; //上传状态
    private String orderUrl; //订单地址
    private boolean showCard;
    /**
     * Both flags come from the Builder, where alwaysSend defaults to true and showCard to false,
     * and are read through isAlwaysSend and isShowCard.
     */
    private boolean alwaysSend;

    /**
     * One entry of the list that getDataString builds. Gson leaves out null fields by default, so
     * entries made without a label or url carry only key and value.
     */
    private static class Info {
        @SerializedName("key")
        private final String key;
        @SerializedName("label")
        private String label;
        @SerializedName("value")
        private final String value;
        @SerializedName("href")
        private final String url;

        private Info(String key, String label, String value) {
            this.key = key;
            this.label = label;
            this.value = value;
            this.url = null;
        }

        private Info(String key, String label, String value, String url) {
            this.key = key;
            this.label = label;
            this.value = value;
            this.url = url;
        }
    }

    private CustomerServiceBean() {
    }

    public boolean isAlwaysSend() {
        return alwaysSend;
    }

    /**
     * Builds the entries in a fixed order and serializes them. image_result is chosen as follows.
     * A set uploadStateStr wins and is sent with uploadResult as href. Otherwise, with a design, a
     * result starting with http is reported as a successful transfer linking to it, and any other
     * result is appended to the text. Without a design, the text says so. Example: hasDesign true
     * with the builder's default uploadResult gives the value 有设计图，正在上传... and no href.
     */
    public String getDataString() {
        List<Info> data = new ArrayList<>();
        String appName = AppUtil.getAppName(MeiYin.getApplication());
        data.add(new Info("app_name", "宿主app", appName));
        data.add(new Info("app_version", "app版本", AppUtils.getVersionName()));
        data.add(new Info("sdk_version", "sdk版本", MeiYin.SDK_VERSION));
        data.add(new Info("from", "来源位置", pageFrom));
        data.add(new Info("net_state", "网络", NetUtil.getNetworkType()));
        data.add(new Info("product_info", "商品信息", title, url));
        data.add(new Info("mobile_phone", null, phone));
        data.add(new Info("email", null, email));
        if (uploadStateStr == null) {
            if (hasDesign) {
                if (uploadResult != null && uploadResult.startsWith("http")) {
                    data.add(new Info("image_result", "传递结果", "有设计图，传输成功", uploadResult));
                } else {
                    data.add(new Info("image_result", "传递结果", "有设计图，" + uploadResult));
                }
            } else {
                data.add(new Info("image_result", "传递结果", "无设计图"));
            }
        } else {
            data.add(new Info("image_result", "传递结果", uploadStateStr, uploadResult));
        }
        if (!TextUtils.isEmpty(orderUrl)) {
            data.add(new Info("order_url", "订单Url", orderUrl, orderUrl));
        }
        // A user id of 0 counts as no logged-in user, so neither the user_id entry nor the derived
        // name is added.
        long userId = MeiYin.getUserId();
        if (userId != 0) {
            data.add(new Info("user_id", "用户ID", String.valueOf(userId)));
        }
        // Writes back to the field, so the derived name persists and getUserName returns it
        // afterwards; for userId 42 the name becomes M42.
        if (TextUtils.isEmpty(userName) && userId != 0) {
            userName = "M" + userId;
        }
        if (!TextUtils.isEmpty(userName)) {
            data.add(new Info("real_name", null, userName));
        }

        // The TypeToken gives Gson the list's element type for serialization.
        String res = new Gson().toJson(data, new TypeToken<ArrayList<Info>>() {
        }.getType());
        // The JSON is logged only when MeiYin reports debug mode.
        if (MeiYin.isDebug()) {
            TraceLog.v("CustomerServiceBean", res);
        }

        return res;
    }

    /**
     * The Builder has no email setter, so email can only be set through this method before
     * getDataString is called.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public void setHasDesign(boolean hasDesign) {
        this.hasDesign = hasDesign;
    }

    public void setPageFrom(String pageFrom) {
        this.pageFrom = pageFrom;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Lets the result change after creation. For example, once it is replaced by an uploaded URL
     * starting with http, getDataString reports a successful transfer.
     */
    public void setUploadResult(String uploadResult) {
        this.uploadResult = uploadResult;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isShowCard() {
        return showCard;
    }

    public String getDesc() {
        return desc;
    }

    public String getNote() {
        return note;
    }

    public String getPhone() {
        return phone;
    }

    public String getPicture() {
        return picture;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Gathers the session fields; create() copies them into a new bean, with the builder's name
     * becoming the bean's userName.
     */
    public static class Builder {
        private String title;
        private String desc;
        private String note;
        private String phone;
        private String picture;
        private String url;
        private String pageFrom;
        private boolean hasDesign;
        /**
         * Stays in place until an upload result is set, so a bean built with hasDesign true
         * reports the upload as in progress.
         */
        private String uploadResult = "正在上传...";
        private String uploadStateStr;
        private String orderUrl;
        @SerializedName("show")
        private boolean showCard;
        private boolean alwaysSend = true;
        private String name;

        public CustomerServiceBean create() {
            CustomerServiceBean bean = new CustomerServiceBean();
            bean.title = title;
            bean.desc = desc;
            bean.note = note;
            bean.picture = picture;
            bean.url = url;
            bean.pageFrom = pageFrom;
            bean.hasDesign = hasDesign;
            bean.uploadResult = uploadResult;
            bean.showCard = showCard;
            bean.alwaysSend = alwaysSend;
            bean.userName = name;
            bean.phone = phone;
            bean.uploadStateStr = uploadStateStr;
            bean.orderUrl = orderUrl;
            return bean;
        }

        public Builder setAlwaysSend(boolean alwaysSend) {
            this.alwaysSend = alwaysSend;
            return this;
        }

        public Builder setDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public Builder setHasDesign(boolean hasDesign) {
            this.hasDesign = hasDesign;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setNote(String note) {
            this.note = note;
            return this;
        }

        public Builder setOrderUrl(String orderUrl) {
            this.orderUrl = orderUrl;
            return this;
        }

        public Builder setPageFrom(String pageFrom) {
            this.pageFrom = pageFrom;
            return this;
        }

        public Builder setPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public Builder setPicture(String picture) {
            this.picture = picture;
            return this;
        }

        public Builder setShowCard(boolean showCard) {
            this.showCard = showCard;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setUploadResult(String uploadResult) {
            this.uploadResult = uploadResult;
            return this;
        }

        public Builder setUploadStateStr(String uploadStateStr) {
            this.uploadStateStr = uploadStateStr;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }
    }
}
