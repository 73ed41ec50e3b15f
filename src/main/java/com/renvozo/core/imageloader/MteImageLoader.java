package com.renvozo.core.imageloader;

import android.graphics.Bitmap;

import com.renvozo.core.MteApplication;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

/**
 * 图像载入模块
 * 
 */
public class MteImageLoader {

    private static volatile IImageLoader imageLoader= null;
    private static Object sync= new Object();

    /**
     * Lazily creates the one shared loader, trying MteSkiaImageLoader first and then
     * AndroidImageLoader by reflection. It returns null when neither class can be found.
     */
    private static IImageLoader instance() {
        // Once the loader is set, calls skip the lock.
        if( imageLoader!=null ) {
            return imageLoader;
        }
        synchronized (sync) {
            // Checking again under the lock means two threads that both passed the first check
            // still create only one loader.
            if( imageLoader!=null ) {
                return imageLoader;
            }

            // 优先使用skia加载器, 找不到时使用系统加载器
            Class<?> klass= null;
            try {
                // Loading this class by name runs its static block, which loads the native
                // libraries.
                klass= Class.forName("com.renvozo.core.imageloader.MteSkiaImageLoader");
            } catch (ClassNotFoundException e) {
                try {
                    klass= Class.forName("com.renvozo.core.imageloader.AndroidImageLoader");
                } catch (ClassNotFoundException e1) {
                    klass= null;
                }
            }

            // If neither class is found, nothing is created and init is not called.
            if( klass!=null ) {
                IImageLoader loader= null;
                try {
                    loader= (IImageLoader) klass.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                // If newInstance fails, loader stays null, so AndroidImageLoader is built
                // directly instead.
                if (loader == null) {
                    NDebug.e("imgdev", "警告: 无法找到meitu skia 加载库, 现在使用的是系统图片加载方法。");
                    loader= new AndroidImageLoader();
                }

                // Runs under the lock, once for the loader that has just been created.
                loader.init( MteApplication.getInstance().getContext() );
                imageLoader= loader;
            }
        }

        return imageLoader;
    }
    //--------------------------- 图像信息 -------------------------

    /**
     * 从图片中读出基本信息(图片格式,宽,高,原始EXIF信息)
     * @param filePath 文件路径
     * @param isNeedDecode 是否需要尝试解码
     * @return 图片信息对象,若失败则返回null
     */
    public static ImageInfo readImageInfo(final String filePath, boolean isNeedDecode) {
        return instance().readImageInfo(filePath, isNeedDecode);
    }

    /**
     * 从图片中读出基本信息(图片格式,宽,高,原始EXIF信息)
     * @param memoryImage 图像数据
     * @param isNeedDecode 是否需要尝试解码
     * @return 图片信息对象,若失败则返回null
     */
    public static ImageInfo readImageInfo(byte[] memoryImage, boolean isNeedDecode) {
        return instance().readImageInfo(memoryImage, isNeedDecode);
    }
    //--------------------------- 图像载入 -------------------------

    public static NativeBitmap loadImageFromFileToNativeBitmap(final String imageFilePath, int resizeLimitLength) {
        // Both recycle and isReuse default to true here.
        return loadImageFromFileToNativeBitmap(imageFilePath, resizeLimitLength, true, true);
    }

    /**
     * 从文件中加载图像
     * @param imageFilePath 图像文件路径
     * @param resizeLimitLength
     * @param recycle
     * @param isReuse
     * @return 载入得到的图像元件
     */
    public static NativeBitmap loadImageFromFileToNativeBitmap(final String imageFilePath, int resizeLimitLength, boolean recycle, boolean isReuse) {
        return instance().loadImageFromFileToNativeBitmap(imageFilePath, resizeLimitLength, recycle, isReuse);
    }

    /**
     * 从文件中加载图像
     * @param imageFilePath 图像文件路径
     * @param resizeLimitLength
     * @param recycle
     * @param isReuse
     * @return 载入得到的图像元件
     */
    public static Bitmap loadImageFromFileToBitmap(final String imageFilePath, int resizeLimitLength, boolean recycle, boolean isReuse) {
        return instance().loadImageFromFileToBitmap(imageFilePath, resizeLimitLength, recycle, isReuse);
    }

    /**
     * 将数组中的图像数据加载到NativeBitmap
     * @param memoryImage 载入的图像数组
     * @param resizeLimitLength
     * @param recycle
     * @param isReuse
     * @return 载入得到的图像元件
     */
    public static NativeBitmap loadImageFromMemoryToNativeBitmap(byte[] memoryImage, int resizeLimitLength,
                                                                 boolean recycle, boolean isReuse) {
        return instance().loadImageFromMemoryToNativeBitmap(memoryImage, resizeLimitLength, recycle, isReuse);
    }

    /**
     * 将数组中的图像数据加载到Bitmap
     * @param memoryImage 载入的图像数组
     * @param resizeLimitLength
     * @param recycle
     * @param isReuse
     * @return 载入得到的图像元件
     */
    public static Bitmap loadImageFromMemoryToBitmap(byte[] memoryImage, int resizeLimitLength,
                                                     boolean recycle, boolean isReuse) {
        return instance().loadImageFromMemoryToBitmap(memoryImage, resizeLimitLength, recycle, isReuse);
    }

    //--------------------------- 图像保存 -------------------------------

    /**
     * 保存图像
     * @param image 图像
     * @param filePath 保存的文件路径
     * @param quality jpg质量
     * @param imageFormat 保存格式
     * @return 保存是否成功
     */
    public static boolean saveImageToDisk(final Bitmap image, final String filePath, final int quality,
                                          final ImageInfo.ImageFormat imageFormat) {
        return instance().saveImageToDisk(image, filePath, quality, imageFormat);
    }

    /**
     * 保存图像
     * @param image 图像
     * @param filePath 保存的文件路径
     * @param quality jpg质量
     * @return 保存是否成功
     */
    public static boolean saveImageToDisk(final NativeBitmap image, final String filePath, final int quality) {
        return instance().saveImageToDisk(image, filePath, quality);
    }

    /**
     * 保存图像
     * @param image 图像
     * @param filePath 保存的文件路径
     * @param quality jpg质量
     * @param format 保存格式
     * @return 保存是否成功
     */
    public static boolean saveImageToDisk(final NativeBitmap image, final String filePath, final int quality,
                                          final ImageInfo.ImageFormat format) {
        return instance().saveImageToDisk(image, filePath, quality, format);
    }

}
