/*
 * Loads images from files or byte arrays into NativeBitmap or Bitmap objects, reads image headers,
 * and encodes images back to disk, all through native methods from the libraries loaded in the
 * static block. init passes a Context to ndkInit, which stores the application context that
 * getAssetManager later returns assets from. Each file or memory load creates an empty
 * NativeBitmap and hands its native handle to the decoder. The decoded image then goes through
 * resizeNativeBitmap so its longer side fits resizeLimitLength. The Bitmap variants load a
 * NativeBitmap the same way, take its Bitmap, and recycle the NativeBitmap.
 */
package com.renvozo.core.imageloader;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.getkeepsafe.relinker.ReLinker;
import com.renvozo.core.MteApplication;
import com.renvozo.core.types.NDebug;
import com.renvozo.core.types.NativeBitmap;

// SkiaBitmap加载器
public class MteSkiaImageLoader implements IImageLoader {

    static {
        // Class initialization runs this block before any native method below can be called;
        // ReLinker is used when an application Context exists, otherwise the plain
        // System.loadLibrary path.
        if (MteApplication.getInstance().getContext() != null) {
            ReLinker.loadLibrary(MteApplication.getInstance().getContext(), "mttypes");
            ReLinker.loadLibrary(MteApplication.getInstance().getContext(), "android-skia");
        } else {
            System.loadLibrary("mttypes");
            System.loadLibrary( "android-skia" );
        }
    }

    /**
     * Set only by ndkInit; until then getAssetManager falls back to the MteApplication context,
     * and it returns null if neither exists.
     */
    private static Context applicationContext= null;

    /**
     * 初始化
     */
    @Override
    public void init(Context context) {
        // The boolean from ndkInit is dropped, so a failed native init is not reported to the
        // caller.
        ndkInit( context );
    }

    //-------------------- 内部使用方法 -------------------------

    /** 获得资源管理器 */
    public static AssetManager getAssetManager() {
        Context context= applicationContext;
        if( context==null && MteApplication.getInstance()!=null && MteApplication.getInstance().getContext()!=null ) {
            context= MteApplication.getInstance().getContext();
        }
        if( context!=null ) {
            return context.getAssets();
        }
        return null;
    }

    /** NDK初始化 */
    private static boolean ndkInit( final Context context ) {
        if( context!=null ) {
            // The application context is stored rather than the caller's context, so the static
            // field does not pin a shorter-lived context.
            applicationContext= context.getApplicationContext();
            AssetManager manager= context.getAssets();
            if( manager!=null ) {
                try {
                    // Throwable is caught, so a native link or init failure is printed and turned
                    // into false rather than thrown.
                    return NDKInit(context, manager);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /** JNI函数, 初始化NDK */
    protected static native boolean NDKInit(Context context, AssetManager assetManager);

    /** JNI函数, 从图片中读出基本信息(图片格式,宽,高,原始EXIF信息) */
    private static native int[] readImageInfoFromFile(final String filePath, boolean isNeedDecode);

    /** JNI函数, 从图片中读出基本信息(图片格式,宽,高,原始EXIF信息) */
    private static native int[] readImageInfoFromMemory(byte[] memoryImage, boolean isNeedDecode);

    /** JNI函数, 从文件中加载图像 */
    private static native boolean decodeImageFromFile(long naitveBitmapHandle, String filePath, int resizeLimitLength,
                                                      boolean rejectFixedScale, boolean applyGC);

    /** JNI函数, 将数组中的图像数据加载到NativeBitmap */
    private static native boolean decodeImageFromMemory(long naitveBitmapHandle, byte[] memoryImage, int resizeLimitLength,
                                                        boolean rejectFixedScale, boolean applyGC);

    /** JNI函数, 将Bitmap保存到文件 */
    private static native boolean encodeBitmapToFile(final Bitmap image, final String filePath, final int quality, int imageFormat);

    /** JNI函数, 将NativeBitmap保存到文件 */
    private static native boolean encodeNativeBitmapToFile(final long naitveBitmapHandle, final String filePath,
                                                           final int quality, int imageFormat);

    /**
     NativeBitmap尺寸调整
     @param bitmap 输入图，超出限制时返回缩放后的新图，否则直接返回输入图
     @param resizeLimitLength 限制大小
     @param autoRecycle 缩放后是否回收输入图
     @return 返回调整后的NativeBitmap
     */
    private NativeBitmap resizeNativeBitmap(final NativeBitmap bitmap, final int resizeLimitLength, boolean autoRecycle) {
        // Only images whose longer side exceeds the limit are scaled; otherwise the same object
        // comes back and autoRecycle is ignored.
        if( Math.max(bitmap.getWidth(), bitmap.getHeight())>resizeLimitLength ) {
            NativeBitmap newBitmap= null;
            // A square image takes the else branch, which gives the same result because its sides
            // are equal.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                // 横图
                float height= resizeLimitLength * bitmap.getHeight() * 1.0f / bitmap.getWidth();
                // Example: 4000x3000 with a limit of 2000 gives height 2000*3000/4000 = 1500, so
                // scale(2000, 1500); the int cast truncates any fraction.
                newBitmap= bitmap.scale(resizeLimitLength, (int) height);
            } else {
                // 竖图
                float width= bitmap.getWidth() * 1.0f / bitmap.getHeight() * resizeLimitLength;
                // Example: 3000x4000 with a limit of 2000 gives width 3000/4000*2000 = 1500, so
                // scale(1500, 2000).
                newBitmap= bitmap.scale((int) width, resizeLimitLength);
            }
            // The input is recycled only after scale has produced newBitmap, so its pixels stay
            // readable during scaling.
            if( autoRecycle ) {
                bitmap.recycle();
            }
            return newBitmap;
        }
        return bitmap;
    }

    //--------------------------- 图像信息 -------------------------

    /**
     * 从图片中读出基本信息(图片格式,宽,高,原始EXIF信息)
     * @param filePath 文件路径
     * @param isNeedDecode 是否需要尝试解码
     * @return 图片信息对象,若失败则返回null
     */
    @Override
    public ImageInfo readImageInfo(final String filePath, boolean isNeedDecode) {
        ImageInfo imageInfo= null;
        try {
            if( filePath!=null) {
                // The native result must hold at least four ints: format ordinal, width, height
                // and EXIF ordinal.
                int[] values= readImageInfoFromFile(filePath, isNeedDecode);
                if( values!=null ) {
                    imageInfo= new ImageInfo();
                    // values[0] and values[3] are used as enum ordinals; an out-of-range index
                    // throws, the catch below turns it into null.
                    imageInfo.imageFormat= ImageInfo.ImageFormat.values()[values[0]];
                    imageInfo.width= values[1];
                    imageInfo.height= values[2];
                    imageInfo.exif= ImageInfo.ImageExif.values()[values[3]];
                }
            }
        } catch (Throwable t) {
            imageInfo= null;
        }
        return imageInfo;
    }

    /**
     * 从图片中读出基本信息(图片格式,宽,高,原始EXIF信息)
     * @param memoryImage 图像数据
     * @param isNeedDecode 是否需要尝试解码
     * @return 图片信息对象,若失败则返回null
     */
    @Override
    public ImageInfo readImageInfo(byte[] memoryImage, boolean isNeedDecode) {
        ImageInfo imageInfo= null;
        try {
            if( memoryImage!=null) {
                // Same four-int layout as the file variant; a null array or any thrown error
                // yields null.
                int[] values= readImageInfoFromMemory(memoryImage, isNeedDecode);
                if( values!=null ) {
                    imageInfo= new ImageInfo();
                    imageInfo.imageFormat= ImageInfo.ImageFormat.values()[values[0]];
                    imageInfo.width= values[1];
                    imageInfo.height= values[2];
                    imageInfo.exif= ImageInfo.ImageExif.values()[values[3]];
                }
            }
        } catch (Throwable t) {
            imageInfo= null;
        }
        return imageInfo;
    }
    //--------------------------- 图像载入 -------------------------

    /**
     * 从文件中加载图像, 超出限制大小时缩放
     * @param imageFilePath 图像文件路径
     * @param resizeLimitLength
     * @param recycle
     * @param isReuse
     * @return 载入得到的图像元件
     */
    @Override
    public NativeBitmap loadImageFromFileToNativeBitmap(String imageFilePath, int resizeLimitLength, boolean recycle, boolean isReuse) {
        if( imageFilePath!=null ) {
            NativeBitmap bitmap= NativeBitmap.createBitmap();
            System.currentTimeMillis();
            // recycle and isReuse are passed positionally as the native rejectFixedScale and
            // applyGC flags. On decode failure the empty NativeBitmap is recycled so its native
            // memory is freed before returning null.
            if( !decodeImageFromFile(bitmap.nativeInstance(), imageFilePath, resizeLimitLength, recycle, isReuse) ) {
                bitmap.recycle();
                return null;
            }
            // Passing true recycles the decoded bitmap if a smaller copy is made, so only one
            // NativeBitmap stays alive.
            bitmap= resizeNativeBitmap(bitmap, resizeLimitLength, true);
            return bitmap;
        }
        return null;
    }

    /**
     * 从文件中加载图像, 超出限制大小时缩放
     * @param imageFilePath 图像文件路径
     * @param resizeLimitLength
     * @param recycle
     * @param isReuse
     * @return 载入得到的图像元件
     */
    @Override
    public Bitmap loadImageFromFileToBitmap(String imageFilePath, int resizeLimitLength, boolean recycle, boolean isReuse) {
        NativeBitmap nativeBitmap= loadImageFromFileToNativeBitmap(imageFilePath, resizeLimitLength, recycle, isReuse);
        if( nativeBitmap!=null ) {
            Bitmap bitmap= nativeBitmap.getImage();
            // The NativeBitmap is recycled once its Bitmap has been taken, so the caller receives
            // only the Bitmap.
            nativeBitmap.recycle();
            return bitmap;
        }
        return null;
    }

    /**
     * 将数组中的图像数据加载到NativeBitmap
     * @param memoryImage 载入的图像数组
     * @param resizeLimitLength
     * @param recycle
     * @param isReuse
     * @return 载入得到的图像元件
     */
    @Override
    public NativeBitmap loadImageFromMemoryToNativeBitmap(byte[] memoryImage, int resizeLimitLength,
                                                          boolean recycle, boolean isReuse) {
        if( memoryImage!=null ) {
            NativeBitmap bitmap= NativeBitmap.createBitmap();
            System.currentTimeMillis();
            // The decoder's boolean result is not checked here, so the bitmap goes on to resizing
            // whether or not decoding succeeded.
            decodeImageFromMemory(bitmap.nativeInstance(), memoryImage, resizeLimitLength, recycle, isReuse);
            // Same resize rule as the file path: longer side capped at resizeLimitLength, original
            // recycled when replaced.
            bitmap= resizeNativeBitmap(bitmap, resizeLimitLength, true);
            return bitmap;
        }
        return null;
    }

    /**
     * 将数组中的图像数据加载到Bitmap
     * @param memoryImage 载入的图像数组
     * @param resizeLimitLength
     * @param recycle
     * @param isReuse
     * @return 载入得到的图像元件
     */
    @Override
    public Bitmap loadImageFromMemoryToBitmap(byte[] memoryImage, int resizeLimitLength,
                                              boolean recycle, boolean isReuse) {
        NativeBitmap nativeBitmap= loadImageFromMemoryToNativeBitmap(memoryImage, resizeLimitLength, recycle, isReuse);
        if( nativeBitmap!=null ) {
            Bitmap bitmap= nativeBitmap.getImage();
            nativeBitmap.recycle();
            return bitmap;
        }
        return null;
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
    @Override
    public boolean saveImageToDisk(final Bitmap image, final String filePath, final int quality,
                                   final ImageInfo.ImageFormat imageFormat) {
        if( image!=null ) {
            long st= System.currentTimeMillis();
            // imageFormat must be non-null because its nativeInt is read; filePath is passed to
            // native code without a Java null check.
            boolean isSuccess= encodeBitmapToFile(image, filePath, quality, imageFormat.nativeInt);
            NDebug.i("imgdev", "MteSkiaImageLoader saveImageToDisk "
                    +"["+filePath+"] ["+image.getWidth()+","+image.getHeight()+"] use "
                    +(System.currentTimeMillis()-st)+" ms");
            return isSuccess;
        }
        return false;
    }

    /**
     * 保存图像, 以JPEG格式保存
     * @param image 图像
     * @param filePath 保存的文件路径
     * @param quality jpg质量
     * @return 保存是否成功
     */
    @Override
    public boolean saveImageToDisk(final NativeBitmap image, final String filePath, final int quality) {
        // Defaults the format to JPEG and delegates to the four-argument NativeBitmap overload.
        return saveImageToDisk(image, filePath, quality, ImageInfo.ImageFormat.JPEG);
    }

    /**
     * 保存图像
     * @param image 图像
     * @param filePath 保存的文件路径
     * @param quality jpg质量
     * @param imageFormat 保存格式
     * @return 保存是否成功
     */
    @Override
    public boolean saveImageToDisk(final NativeBitmap image, final String filePath, final int quality,
                                   final ImageInfo.ImageFormat imageFormat) {
        if( image!=null ) {
            long st= System.currentTimeMillis();
            // The encoder takes the NativeBitmap's native handle; the elapsed time is logged after
            // encoding whatever the result.
            boolean isSuccess= encodeNativeBitmapToFile(image.nativeInstance(), filePath, quality, imageFormat.nativeInt);
            NDebug.i("imgdev", "MteSkiaImageLoader saveImageToDisk "
                    +"["+filePath+"] ["+image.getWidth()+","+image.getHeight()+"] use "
                    +(System.currentTimeMillis()-st)+" ms");
            return isSuccess;
        }
        return false;
    }
}
