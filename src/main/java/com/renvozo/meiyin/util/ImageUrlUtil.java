/*
 * Appends image-processing query strings to http(s) image URLs and defines ImageInfo, a Gson model
 * for the ?imageInfo response. Null input returns null, and strings not starting with http come
 * back unchanged.
 */
package com.renvozo.meiyin.util;

import com.google.gson.annotations.SerializedName;

public class ImageUrlUtil {

    // ?imageInfo 返回的图片信息
    public static class ImageInfo {
        @SerializedName("format")
        public String format;
        @SerializedName("width")
        public int width;
        @SerializedName("height")
        public int height;
        @SerializedName("colorModel")
        public String colorModel;
        @SerializedName("size")
        public int size;
    }

    public static String getImageInfoUrl(String imgUrl) {
        if (imgUrl == null) {
            return null;
        }
        if (imgUrl.startsWith("http")) {
            imgUrl = imgUrl + "?imageInfo";
        }
        return imgUrl;
    }

    /**
     * 获取最大规格图片
     */
    public static String getMaxSizeImageUrl(String imgUrl, int width, int height, boolean isWebp) {
        // For a URL U without ?imageView2, 300x400 with webp gives
        // U?imageView2/2/w/300/h/400/format/webp. If U already contains ?imageView2, the /2/w/...
        // part is appended after its existing text.
        if (imgUrl == null) {
            return null;
        }
        if (imgUrl.startsWith("http")) {
            StringBuilder sb = new StringBuilder();
            sb.append(imgUrl);
            if (!imgUrl.contains("?imageView2")) {
                sb.append("?imageView2");
            }
            sb.append("/2/w/");
            sb.append(width);
            sb.append("/h/");
            sb.append(height);
            if (isWebp && !imgUrl.endsWith(".webp")) { // 后缀结尾说明服务器已经经过webp处理，无需再添加
                sb.append("/format/webp");
            }

            imgUrl = sb.toString();
        }
        return imgUrl;
    }

    /**
     * 获取最大宽度图片
     */
    public static String getMaxWidthImageUrl(String imgUrl, int width, boolean isWebp) {
        // Same as getMaxSizeImageUrl without the height part, e.g. U?imageView2/2/w/300.
        if (imgUrl == null) {
            return null;
        }
        if (imgUrl.startsWith("http")) {
            StringBuilder sb = new StringBuilder();
            sb.append(imgUrl);
            if (!imgUrl.contains("?imageView2")) {
                sb.append("?imageView2");
            }
            sb.append("/2/w/");
            sb.append(width);
            if (isWebp && !imgUrl.endsWith(".webp")) { // 后缀结尾说明服务器已经经过webp处理，无需再添加
                sb.append("/format/webp");
            }

            imgUrl = sb.toString();
        }
        return imgUrl;
    }

}
