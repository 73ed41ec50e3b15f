/*
 * Declares the loader contract: reading image facts and decoding each come in a file-path form and
 * a byte-array form, decoding yields either an Android Bitmap or a NativeBitmap, and saving has
 * three overloads. The interface holds no state and sets no call order, so all behaviour belongs
 * to each implementation.
 */
package com.renvozo.core.imageloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvozo.core.types.NativeBitmap;

/**
 * An image loader behind MteImageLoader: reads image facts, loads files or memory into bitmaps,
 * saves bitmaps.
 */
public interface IImageLoader {

    void init(Context context);

    ImageInfo readImageInfo(String filePath, boolean isNeedDecode);

    ImageInfo readImageInfo(byte[] memoryImage, boolean isNeedDecode);

    NativeBitmap loadImageFromFileToNativeBitmap(String imageFilePath, int resizeLimitLength, boolean recycle, boolean isReuse);

    Bitmap loadImageFromFileToBitmap(String imageFilePath, int resizeLimitLength, boolean recycle, boolean isReuse);

    NativeBitmap loadImageFromMemoryToNativeBitmap(byte[] memoryImage, int resizeLimitLength, boolean recycle, boolean isReuse);

    Bitmap loadImageFromMemoryToBitmap(byte[] memoryImage, int resizeLimitLength, boolean recycle, boolean isReuse);

    boolean saveImageToDisk(Bitmap image, String filePath, int quality, ImageInfo.ImageFormat imageFormat);

    /**
     * Takes no format, which leaves the output format to the implementation, unlike the two
     * overloads around it.
     */
    boolean saveImageToDisk(NativeBitmap image, String filePath, int quality);

    boolean saveImageToDisk(NativeBitmap image, String filePath, int quality, ImageInfo.ImageFormat imageFormat);
}
