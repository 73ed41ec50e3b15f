package com.renvozo.core.imageloader;

/**
 * Basic facts of an image file: format, size and EXIF orientation.
 */
public class ImageInfo {

    /**
     * Image file formats; the ordinal is the engine's format code.
     */
    public enum ImageFormat {
        UNKNOWN(0), JPEG(1), PNG(2), WEBP(3);

        public final int nativeInt;

        ImageFormat(int nativeInt) {
            this.nativeInt = nativeInt;
        }
    }

    /**
     * EXIF orientations; the ordinal is the EXIF orientation value (0 = not set).
     */
    public enum ImageExif {
        ORIENTATION_UNDEFINED,
        ORIENTATION_NORMAL,
        ORIENTATION_FLIP_HORIZONTAL,
        ORIENTATION_ROTATE_180,
        ORIENTATION_FLIP_VERTICAL,
        ORIENTATION_TRANSPOSE,
        ORIENTATION_ROTATE_90,
        ORIENTATION_TRANSVERSE,
        ORIENTATION_ROTATE_270
    }

    public ImageFormat imageFormat = ImageFormat.UNKNOWN;
    public int width;
    public int height;
    public ImageExif exif = ImageExif.ORIENTATION_UNDEFINED;

    public void setImageFormat(ImageFormat imageFormat) {
        this.imageFormat = imageFormat;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setExif(ImageExif exif) {
        this.exif = exif;
    }

    @Override
    public String toString() {
        return "ImageInfo{" + imageFormat + ", " + width + "x" + height + ", " + exif + '}';
    }
}
