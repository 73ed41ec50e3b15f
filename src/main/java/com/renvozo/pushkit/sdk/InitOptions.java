/*
 * Holds the settings for push initialisation. Each setter returns the same instance, so calls can
 * be chained, and every getter except getShowLog returns the stored value unchanged.
 */
package com.renvozo.pushkit.sdk;

import android.util.Log;

import com.renvozo.pushkit.sdk.info.PushChannel;

import java.util.LinkedList;
import java.util.List;

public class InitOptions {

    private String country;
    private String appLang;
    private boolean showLog;
    private long uid;
    private String gid;
    private String imei;
    private String flavor;
    private boolean useHttpSig = false;
    /**
     * Channels whose initialisation is postponed, kept in insertion order.
     */
    private List<PushChannel> listLazyInit = new LinkedList<>();

    /**
     * 对flavor进行设定
     */
    public InitOptions setFlavor(String flavor) {
        this.flavor = flavor;
        return this;
    }

    /**
     * 对于IMEI进行设定
     */
    public InitOptions setImei(String imei) {
        this.imei = imei;
        return this;
    }

    /**
     * 设置APP的多语言
     */
    public InitOptions setAppLang(String appLang) {
        this.appLang = appLang;
        return this;
    }

    public String getAppLang() {
        return appLang;
    }

    /**
     * 添加延迟初始化的推送通道，重复的通道只添加一次
     */
    public InitOptions addLazyInit(PushChannel pushChannel) {
        // Duplicates are found with contains, so the equality of PushChannel decides what counts
        // as a duplicate.
        if (!listLazyInit.contains(pushChannel)) {
            listLazyInit.add(pushChannel);
        }
        return this;
    }

    /**
     * Returns the live list, so changes by the caller affect these options.
     */
    public List<PushChannel> getLazyInitList() {
        return listLazyInit;
    }

    /**
     * 设置国家编号
     */
    public InitOptions setCountry(String country) {
        this.country = country;
        return this;
    }

    public String getCountry() {
        return country;
    }

    /**
     * 是否启用内测
     */
    public InitOptions setOpenTest(boolean isOpenTest) {
        // Writes the static MeituPush.isOpenTest at once instead of storing it in this instance,
        // so it applies to all options objects.
        MeituPush.isOpenTest = isOpenTest;
        return this;
    }

    /**
     * 是否显示Push的内部日志，设置为tag: pushkit.mlog; level=VERBOSE 后，也会自动打开Push日志
     */
    public InitOptions setShowLog(boolean showLog) {
        this.showLog = showLog;
        return this;
    }

    /**
     * 是否需要打印push的内部日志
     */
    public boolean getShowLog() {
        // Returns true when showLog was set; otherwise it returns whether the pushkit.mlog log tag
        // is loggable at VERBOSE, which can be switched on outside the app.
        if (!showLog) {
            return Log.isLoggable("pushkit.mlog", Log.VERBOSE);
        }
        return showLog;
    }

    /**
     * 对产品线下的UID进行设置
     */
    public InitOptions setUid(long uid) {
        this.uid = uid;
        return this;
    }

    public long getUid() {
        return uid;
    }

    /**
     * 对于GID进行设置
     */
    public InitOptions setGID(String GID) {
        this.gid = GID;
        return this;
    }

    public String getGID() {
        return gid;
    }

    public boolean isUseHttpSig() {
        return useHttpSig;
    }

    public InitOptions setUseHttpSig(boolean useHttpSig) {
        this.useHttpSig = useHttpSig;
        return this;
    }

    public String getImei() {
        return imei;
    }

    public String getFlavor() {
        return flavor;
    }
}
