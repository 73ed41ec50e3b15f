/*
 * Describes one description image: its source URL, a pixel size string, an optional link, and a
 * limitUrl that callers store through setLimitUrl. obtainParser() turns the pix string into a
 * width and height. The Parcelable implementation carries all four strings between Android
 * components in a fixed order.
 */
package com.renvozo.meiyin.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class DescImageBean implements Parcelable {

    @SerializedName("url")
    private String url;

    @SerializedName("pix")
    private String pix;

    @SerializedName("link")
    public String link;

    private String limitUrl;

    /**
     * A non-static inner class with a private constructor, so instances come only from
     * obtainParser(), which parses pix again on every call.
     */
    public class PixParser {

        private int width = 0;
        private int height = 0;
        private boolean isValid = false;

        /**
         * Expects pix as "width,height". "750,1334" gives a valid 750 by 1334. "0,100" keeps width
         * 0 and height 100 but is invalid. "abc,1" resets both to 0. An empty string, or a value
         * that does not split into exactly two parts, leaves the defaults 0, 0 and invalid.
         */
        private PixParser(String pix) {

            if (TextUtils.isEmpty(pix)) {
                return;
            }

            String[] ss = pix.split(",");

            if (ss == null || ss.length != 2) {
                return;
            }

            try {
                width = Integer.parseInt(ss[0]);
                height = Integer.parseInt(ss[1]);

                if (width <= 0 || height <= 0) {
                    isValid = false;
                } else {
                    isValid = true;
                }

            } catch (NumberFormatException e) {
                isValid = false;
                width = 0;
                height = 0;
            }
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        public boolean isValid() {
            return isValid;
        }
    }


    /**
     * Reads url, pix, link and limitUrl in the same order writeToParcel writes them; the two
     * methods must change together.
     */
    protected DescImageBean(Parcel in) {
        url = in.readString();
        pix = in.readString();
        link = in.readString();
        limitUrl = in.readString();
    }

    public static final Creator<DescImageBean> CREATOR = new Creator<DescImageBean>() {
        @Override
        public DescImageBean createFromParcel(Parcel in) {
            return new DescImageBean(in);
        }

        @Override
        public DescImageBean[] newArray(int size) {
            return new DescImageBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLimitUrl() {
        return limitUrl;
    }

    public String getOriginalUrl() {
        return url;
    }

    public PixParser obtainParser() {
        return new PixParser(pix);
    }

    public void setLimitUrl(String limitUrl) {
        this.limitUrl = limitUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(pix);
        dest.writeString(link);
        dest.writeString(limitUrl);
    }
}
