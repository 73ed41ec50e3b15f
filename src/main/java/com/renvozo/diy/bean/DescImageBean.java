/*
 * Describes an image from the JSON: URL, a "width,height" size string, a link, and extraInfo set
 * locally through its setter. All four strings are parceled in one fixed order. getImageSize
 * parses the size string into an ImageSize result on demand.
 */
package com.renvozo.diy.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * 描述图片类
 */
public class DescImageBean implements Parcelable {

    @SerializedName("url")
    private String url;
    @SerializedName("pix")
    private String pix;
    @SerializedName("link")
    public String link;
    /**
     * Has no SerializedName and is set through setExtraInfo, yet it is parceled with the other
     * fields, so it survives a parcel round trip.
     */
    private String extraInfo;

    /**
     * Non-static inner class; it parses pix once in its constructor and exposes width, height and
     * whether both were usable.
     */
    public class ImageSize {
        private int width = 0;
        private int height = 0;
        private boolean valid = false;

        private ImageSize(String pix) {
            if (TextUtils.isEmpty(pix)) {
                return;
            }

            // "750,1334" gives width 750, height 1334, valid true. "750" has one part and keeps 0,
            // 0, invalid. "0,100" parses but stays invalid, and "a,b" throws and resets to 0, 0.
            String[] pixs = pix.split(",");
            if (pixs != null && pixs.length == 2) {
                try {
                    width = Integer.parseInt(pixs[0]);
                    height = Integer.parseInt(pixs[1]);

                    if (width > 0 && height > 0) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                } catch (NumberFormatException e) {
                    valid = false;
                    width = 0;
                    height = 0;
                }
            }
        }

        public boolean isValid() {
            return valid;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    protected DescImageBean(Parcel in) {
        url = in.readString();
        pix = in.readString();
        link = in.readString();
        extraInfo = in.readString();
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
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(pix);
        dest.writeString(link);
        dest.writeString(extraInfo);
    }

    public String getUrl() {
        return url;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * 提供宽高信息
     */
    public ImageSize getImageSize() {
        return new ImageSize(pix);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
