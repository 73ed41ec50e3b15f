/*
 * Gson model for reporting a custom design: a list of sides, each holding an optional user photo
 * with its effect, a template, text items and stickers. The SerializedName annotations fix the
 * JSON keys, so renaming a Java field leaves the JSON unchanged while editing an annotation
 * changes the keys written and read. Text placement uses an int alignment code, and the two static
 * helpers translate between that code and Android Gravity flags.
 */
package com.renvozo.meiyin.app.design.custom.model;

import android.view.Gravity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 自定义区域数据上报的Model
 */
public class OrderCustomData {

    public static final String TYPE_SKETCH = "HandDraw";

    public static final String TYPE_PRISMA = "Prisma";

    /**
     * One entry per design side; Gson leaves it null when the JSON has no side_list key, so
     * readers must check before iterating.
     */
    @SerializedName("side_list")
    public List<SideInfo> sideList;

    /**
     * Per-side payload; any object or list field missing from the JSON stays null after parsing.
     */
    public static class SideInfo {
        @SerializedName("side_name")
        public String sideName;
        @SerializedName("user_image")
        public UserImage userImage;
        @SerializedName("template")
        public Template template;
        @SerializedName("text_list")
        public List<Text> textList;
        @SerializedName("sticker_list")
        public List<Sticker> stickerList;
    }

    /**
     * Placement of the user photo on a side, given as centre, scale and rotation, with an optional
     * style effect.
     */
    public static class UserImage {
        @SerializedName("preview")
        public String preview;
        @SerializedName("centerX")
        public float centerX;
        @SerializedName("centerY")
        public float centerY;
        /**
         * Defaults to 1 so that a missing scale key leaves the photo unscaled rather than at 0;
         * Gson keeps this initializer because the class has a no-argument constructor.
         */
        @SerializedName("scale")
        public float scale = 1;
        @SerializedName("rotation")
        public float rotation;
        @SerializedName("effect")
        public Effect effect;

        @Override
        public String toString() {
            // Debug text of every field, with effect printed through Effect.toString.
            return "UserImage{" +
                    "preview='" + preview + '\'' +
                    ", centerX=" + centerX +
                    ", centerY=" + centerY +
                    ", scale=" + scale +
                    ", rotation=" + rotation +
                    ", effect=" + effect +
                    '}';
        }
    }

    public static class Effect {
        @SerializedName("type")
        public String type; //"素描" 或者 "画报"
        @SerializedName("id")
        public int id;  //素描id 或者 画报分类id
        @SerializedName("url")
        public String url;  //素描 template url

        // 处理后的效果图
        @SerializedName("rendered")
        public String imagePath;

        /**
         * Leaves out imagePath, so the text shows only type, id and url.
         */
        @Override
        public String toString() {
            return "Effect{" +
                    "type='" + type + '\'' +
                    ", id=" + id +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    public static class Template {
        // 每一面对应的边框图片， 这是选择边框时才传的
        @SerializedName("mask")
        public String mask;

        @SerializedName("preview")
        public String preview;

        // 如果选择的边框是conner， 则会有这个项，否则为null
        @SerializedName("mask_cord")
        public String maskCord;

        // 如果选择边框是pixel， 则会有这个项，否则为null
        @SerializedName("mask_pixel")
        public String maskPixel;

        // 是否是素材包
        @SerializedName("is_online")
        public boolean isOnline;
        // 是否是合集
        @SerializedName("is_combination")
        public boolean isCombination;
        //合集服务端保存余料信息时使用
        @SerializedName("custom_element_data")
        public String customElementData;
        //合集服务端保存数据信息时使用
        @SerializedName("custom_zip_data")
        public String customZipData;

        @Override
        public String toString() {
            // Prints every field; a null string shows as the word null.
            return "Template{" +
                    "mask='" + mask + '\'' +
                    ", preview='" + preview + '\'' +
                    ", maskCord='" + maskCord + '\'' +
                    ", maskPixel='" + maskPixel + '\'' +
                    ", isOnline=" + isOnline +
                    ", isCombination=" + isCombination +
                    ", customElementData='" + customElementData + '\'' +
                    ", customZipData='" + customZipData + '\'' +
                    '}';
        }
    }

    /**
     * One text element; its transform fields match UserImage.
     */
    public static class Text {
        @SerializedName("text")
        public String text;
        @SerializedName("centerX")
        public float centerX;
        @SerializedName("centerY")
        public float centerY;
        /**
         * Same default of 1 as UserImage, for the same reason.
         */
        @SerializedName("scale")
        public float scale = 1;
        @SerializedName("rotation")
        public float rotation;
        @SerializedName("font_name")
        public String fontName;
        //如果是单品本地字体不传 fontUrl，只传 fontName
        @SerializedName("font_url")
        public String fontUrl;
        @SerializedName("color")
        public String color;
        /**
         * Primitive with no initializer, so it is 0 when the key is missing, unlike scale.
         */
        @SerializedName("alpha")
        public float alpha;
        @SerializedName("is_bold")
        public boolean isBold;
        //当加粗符号出现时，我们取的是isBold值
        @SerializedName("can_use_bold")
        public boolean boldEnable;
        //加粗字体
        @SerializedName("bold_font_name")
        public String boldFontName;
        /**
         * Holds the code read by convertIntToGravity: 0 left, 2 right, any other value centred.
         */
        @SerializedName("text_alignment")
        public int textAlignment;

        //服务端保存使用时，存放的json
        @SerializedName("custom_element_data")
        public String customElementData;

        //当素材中包含多个文本单品时，index表示每个文本的下标
        @SerializedName("index")
        public int index;

        @Override
        public String toString() {
            return "Text{" +
                    "text='" + text + '\'' +
                    ", centerX=" + centerX +
                    ", centerY=" + centerY +
                    ", scale=" + scale +
                    ", rotation=" + rotation +
                    ", fontName='" + fontName + '\'' +
                    ", fontUrl='" + fontUrl + '\'' +
                    ", color='" + color + '\'' +
                    ", alpha=" + alpha +
                    ", isBold=" + isBold +
                    ", boldEnable=" + boldEnable +
                    ", boldFontName='" + boldFontName + '\'' +
                    ", textAlignment=" + textAlignment +
                    ", customElementData='" + customElementData + '\'' +
                    ", index=" + index +
                    '}';
        }
    }

    /**
     * One sticker placement with the same transform fields as UserImage.
     */
    public static class Sticker {

        // 在线素材则是url, 本地素材则是本地路径
        @SerializedName("preview")
        public String preview;
        @SerializedName("rotation")
        public float rotation;
        /**
         * Defaults to 1 so a missing key keeps the sticker unscaled.
         */
        @SerializedName("scale")
        public float scale = 1;
        @SerializedName("centerX")
        public float centerX;
        @SerializedName("centerY")
        public float centerY;
        // 是否是在线素材包
        @SerializedName("is_online")
        public boolean isOnline;
        // 是否是合集
        @SerializedName("is_combination")
        public boolean isCombination;

        //合集服务端保存余料信息时使用
        @SerializedName("custom_element_data")
        public String customElementData;
        //合集服务端保存素材信息时使用
        @SerializedName("custom_zip_data")
        public String customZipData;

        //当素材中包含多个贴纸单品时，index表示每个贴纸单品的下标
        @SerializedName("index")
        public int index;

        @Override
        public String toString() {
            // Debug text of every field.
            return "Sticker{" +
                    "preview='" + preview + '\'' +
                    ", rotation=" + rotation +
                    ", scale=" + scale +
                    ", centerX=" + centerX +
                    ", centerY=" + centerY +
                    ", isOnline=" + isOnline +
                    ", isCombination=" + isCombination +
                    ", customElementData='" + customElementData + '\'' +
                    ", customZipData='" + customZipData + '\'' +
                    ", index=" + index +
                    '}';
        }
    }

    /**
     * int型的文字排版方式转为Gravity方式
     *
     * @param gravity int型的文字排版方式
     * @return Gravity方式
     */
    public static int convertIntToGravity(int gravity) {
        // Codes 0 and 2 map to left or right, vertically centred; every other value, including 1,
        // negatives and unknown codes, falls through to Gravity.CENTER. For example, 2 gives RIGHT
        // | CENTER_VERTICAL and 7 gives CENTER.
        switch (gravity) {
            case 0:
                return Gravity.LEFT | Gravity.CENTER_VERTICAL;
            case 2:
                return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        }
        return Gravity.CENTER;
    }

    /**
     * gravity方式转为int型的文字排版方式
     *
     * @param gravity gravity方式
     * @return int型的文字排版方式
     */
    public static int convertGravityToInt(int gravity) {
        // Only the exact combined flags match, so values such as START | CENTER_VERTICAL or LEFT |
        // TOP are not recognised and return 1. Round trip: code 0 becomes LEFT | CENTER_VERTICAL
        // and back to 0, while code 5 becomes CENTER and comes back as 1.
        switch (gravity) {
            case Gravity.CENTER_VERTICAL | Gravity.LEFT:
                return 0;
            case Gravity.CENTER_VERTICAL | Gravity.RIGHT:
                return 2;
        }
        return 1;
    }
}
