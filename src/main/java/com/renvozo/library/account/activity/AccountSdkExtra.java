/*
 * Launch arguments for the account web page, written to a Parcel so they can travel as an Intent
 * extra.
 */
package com.renvozo.library.account.activity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 账号页面的启动参数。isLocalUrl 时 url 指向本地 H5 模块 moduleName（压缩包 modulePath）中的页面。
 */
public class AccountSdkExtra implements Parcelable {
    public String clientId;
    public String url;
    public boolean isLocalUrl;
    public String moduleName;
    public String modulePath;
    public boolean useHeaders;
    /** 是否由宿主直接打开（账号页面打开的后续页面为 false） */
    public boolean isEntryPage = true;

    public AccountSdkExtra(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later field.
     */
    protected AccountSdkExtra(Parcel in) {
        clientId = in.readString();
        url = in.readString();
        // Booleans travel as one byte, and any nonzero byte reads back as true.
        isLocalUrl = in.readByte() != 0;
        moduleName = in.readString();
        modulePath = in.readString();
        useHeaders = in.readByte() != 0;
        // The parceled value replaces the default of true set by the field initializer.
        isEntryPage = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(clientId);
        dest.writeString(url);
        dest.writeByte((byte) (isLocalUrl ? 1 : 0));
        dest.writeString(moduleName);
        dest.writeString(modulePath);
        dest.writeByte((byte) (useHeaders ? 1 : 0));
        dest.writeByte((byte) (isEntryPage ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable so that getParcelableExtra can rebuild the object through the Parcel
     * constructor.
     */
    public static final Creator<AccountSdkExtra> CREATOR = new Creator<AccountSdkExtra>() {
        @Override
        public AccountSdkExtra createFromParcel(Parcel in) {
            return new AccountSdkExtra(in);
        }

        @Override
        public AccountSdkExtra[] newArray(int size) {
            return new AccountSdkExtra[size];
        }
    };
}
