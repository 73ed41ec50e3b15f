/*
 * Resolves a fixed folder layout for the app's cached and persistent files once, in the static
 * initializer, from the application's external cache and files directories. When the platform
 * returns null for either, it falls back to paths built under the external storage root. The path
 * getters only join names onto those constants and touch no disk, except the recorder folder
 * getter, which creates its folder. The prepare methods create every folder in the layout plus
 * .nomedia marker files, and clearing the cache deletes the tree and then prepares the cache again
 * on a background thread. Alongside sit file helpers for copying, recursive deletion, free space,
 * writing text and building or extracting zip archives, which signal failure through their return
 * value.
 */
package com.renvozo.meiyin.util;

import android.app.Application;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.renvozo.meiyin.MeiYin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SDCardUtil {

    private static final boolean DEBUG = MeiYin.isDebug();

    public static final String IMAGE_DOWNLOAD_PATH;

    private static final String APP_CACHE_PATH;
    private static final String MEIYIN_CACHE_PATH;
    public static final String CACHE_PATH_TEMPLATE_PREVIEW;
    public static final String CACHE_PATH_CUSTOM_DETAIL_PREVIEW;
    public static final String CACHE_PATH_UPLOAD;
    public static final String CACHE_PATH_TEMP;
    public static final String CACHE_PATH_WEB;
    public static final String CACHE_PATH_SEAL;
    public static final String CACHE_PATH_SKETCH;
    public static final String CACHE_PATH_SHARE;
    public static final String CACHE_PATH_IMAGE;
    public static final String CACHE_PATH_IMAGE_CROP;
    public static final String CACHE_PATH_IMAGE_UPLOAD;
    private static final String CACHE_PATH_NO_MEDIA;

    private static final String APP_FILES_PATH;
    private static final String MEIYIN_FILES_PATH;
    public static final String FILES_PATH_CUSTOM;
    public static final String FILES_PATH_CUSTOM_DIY;
    public static final String FILES_PATH_CUSTOM_MATERIAL;
    public static final String FILES_PATH_CUSTOM_TEMPLATE;
    public static final String FILES_PATH_CUSTOM_STICKER;
    public static final String FILES_PATH_CUSTOM_FONT;
    public static final String FILES_PATH_CUSTOM_ART_PIC;
    public static final String FILES_PATH_CUSTOM_SKETCH;
    public static final String FILES_PATH_CUSTOM_SKETCH_MODEL;
    public static final String FILES_PATH_CUSTOM_SKETCH_PACKAGE;
    public static final String FILES_PATH_CUSTOM_SKETCH_CACHE;
    public static final String FILES_PATH_CUSTOM_ZIP;
    private static final String FILES_PATH_NO_MEDIA;

    static {
        // The application must already be available when this class is first touched; a null here
        // makes the static initializer throw, and the class cannot be used afterwards.
        Application application = MeiYin.getApplication();

        // This is the public DCIM/Camera folder, with a trailing separator so a file name can be
        // appended directly.
        IMAGE_DOWNLOAD_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Camera" +  File.separator;

        File cacheDir = application.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, so the fallback
        // builds the usual Android/data/<package>/cache location by hand and the constant is never
        // null. Unlike the meiyin paths below, APP_CACHE_PATH has no trailing separator.
        APP_CACHE_PATH = cacheDir != null
                ? cacheDir.getAbsolutePath()
                : Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "Android" + File.separator + "data" + File.separator + application.getPackageName() + File.separator + "cache";
        // Every path from here down ends with a separator, so callers append a bare file name;
        // crop and upload are nested under image.
        MEIYIN_CACHE_PATH = APP_CACHE_PATH + File.separator + "meiyin" + File.separator;
        CACHE_PATH_TEMPLATE_PREVIEW = MEIYIN_CACHE_PATH + "template_preview" + File.separator;
        CACHE_PATH_CUSTOM_DETAIL_PREVIEW = MEIYIN_CACHE_PATH + "custom_detail" + File.separator;
        CACHE_PATH_UPLOAD = MEIYIN_CACHE_PATH + "upload" + File.separator;
        CACHE_PATH_TEMP = MEIYIN_CACHE_PATH + "temp" + File.separator;
        CACHE_PATH_WEB = MEIYIN_CACHE_PATH + "web" + File.separator;
        CACHE_PATH_SEAL = MEIYIN_CACHE_PATH + "seal" + File.separator;
        CACHE_PATH_SKETCH = MEIYIN_CACHE_PATH + "sketch" + File.separator;
        CACHE_PATH_SHARE = MEIYIN_CACHE_PATH + "share" + File.separator;
        CACHE_PATH_IMAGE = MEIYIN_CACHE_PATH + "image" + File.separator;
        CACHE_PATH_IMAGE_CROP = CACHE_PATH_IMAGE + "crop" + File.separator;
        CACHE_PATH_IMAGE_UPLOAD = CACHE_PATH_IMAGE  + "upload" + File.separator;
        // This is a marker file, not a folder; a .nomedia file keeps Android's media scanner from
        // indexing the meiyin cache tree.
        CACHE_PATH_NO_MEDIA = MEIYIN_CACHE_PATH + ".nomedia";

        File filesPath = application.getExternalFilesDir(null);
        // Same null fallback as the cache path, ending in files instead of cache.
        APP_FILES_PATH = filesPath != null
                ? filesPath.getAbsolutePath()
                : Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "Android" + File.separator + "data" + File.separator + application.getPackageName() + File.separator + "files";
        MEIYIN_FILES_PATH = APP_FILES_PATH + File.separator + "meiyin" + File.separator;
        FILES_PATH_CUSTOM = MEIYIN_FILES_PATH + "custom" + File.separator;
        FILES_PATH_CUSTOM_DIY = FILES_PATH_CUSTOM + "diy" + File.separator;
        // The material folder, with template and sticker inside it, sits directly under the meiyin
        // files root, not under custom; only diy and zip live under custom.
        FILES_PATH_CUSTOM_MATERIAL = MEIYIN_FILES_PATH + "material" + File.separator;
        FILES_PATH_CUSTOM_TEMPLATE = FILES_PATH_CUSTOM_MATERIAL + "template" + File.separator;
        FILES_PATH_CUSTOM_STICKER = FILES_PATH_CUSTOM_MATERIAL + "sticker" + File.separator;
        FILES_PATH_CUSTOM_FONT = MEIYIN_FILES_PATH + "font" + File.separator;
        FILES_PATH_CUSTOM_ART_PIC = MEIYIN_FILES_PATH + "art" + File.separator;
        FILES_PATH_CUSTOM_SKETCH = MEIYIN_FILES_PATH + "sketch" + File.separator;
        FILES_PATH_CUSTOM_SKETCH_MODEL = FILES_PATH_CUSTOM_SKETCH + "model" + File.separator;
        FILES_PATH_CUSTOM_SKETCH_PACKAGE = FILES_PATH_CUSTOM_SKETCH + "package" + File.separator;
        // This yields a nested sketch/sketch/ folder in the files tree, distinct from
        // CACHE_PATH_SKETCH in the cache tree.
        FILES_PATH_CUSTOM_SKETCH_CACHE = FILES_PATH_CUSTOM_SKETCH + "sketch" + File.separator;
        FILES_PATH_CUSTOM_ZIP = FILES_PATH_CUSTOM + "zip" + File.separator;
        FILES_PATH_NO_MEDIA = MEIYIN_FILES_PATH + ".nomedia";
    }

    /**
     * 文件名添加后缀后缀，不定义扩展名
     */
    public static String addSuffixToFileName(String fileName, String suffix) {
        // A null ext keeps the file's own extension when it has one.
        return addSuffixToFileNameWidthExt(fileName, suffix, null);
    }

    /**
     * 文件名添加后缀后缀，定义扩展名
     */
    public static String addSuffixToFileNameWidthExt(String fileName, String suffix, String ext) {
        // A null name gives null and a null suffix returns the name unchanged, so callers may pass
        // either without checks.
        if (fileName == null) {
            return null;
        }
        if (suffix == null) {
            return fileName;
        }

        // The last dot anywhere in the string counts, including one in a directory part of a path,
        // and a dot at index 0 also counts as the start of an extension.
        int lastIndexOf = fileName.lastIndexOf(".");
        boolean hasExt = lastIndexOf >= 0;

        if (hasExt) {
            // An empty, null or "." ext keeps the original extension; otherwise a missing leading
            // dot is added. For example, ("photo.jpg", "_1", null) gives "photo_1.jpg" and
            // ("photo.jpg", "_1", "png") gives "photo_1.png".
            if (TextUtils.isEmpty(ext) || ext.equals(".")) {
                ext = fileName.substring(lastIndexOf);
            } else if (!ext.startsWith(".")) {
                ext = "." + ext;
            }
            return fileName.substring(0, lastIndexOf) + suffix + ext;
        } else {
            // Without a dot in the name, ext is appended exactly as given, with no dot inserted:
            // ("photo", "_1", "png") gives "photo_1png".
            return fileName + suffix + (ext == null ? "" : ext);
        }
    }

    public static void clearCacheImage() {
        clearCacheImage(MEIYIN_CACHE_PATH);
    }

    /**
     * Runs on a new thread and returns at once, so callers cannot tell when deletion finishes.
     * Whatever path is cleared, the full cache layout is then recreated, so folders other code
     * expects come back, empty.
     */
    public static void clearCacheImage(final String path) {
        new Thread(() -> {
            deleteDir(new File(path));
            prepareMeiYinCacheDirs();
        }, "SDCardUtil clearCacheImage").start();
    }

    /**
     * Returns true only after every byte is copied. It returns false when the source is missing,
     * when the destination already exists (it is never overwritten) or when any exception occurs.
     */
    public static boolean copyImage(String sourcePath, String destPath) {
        File sourceFile = new File(sourcePath);
        File destFile = new File(destPath);
        if (sourceFile.exists()) {
            if (destFile.exists()) {
                return false;
            }
            // Missing parent folders are created first so that createNewFile and the output stream
            // can open the destination.
            File destFileParent = destFile.getParentFile();
            if (!destFileParent.exists()) {
                destFileParent.mkdirs();
            }
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                destFile.createNewFile();
                fis = new FileInputStream(sourceFile);
                fos = new FileOutputStream(destFile);
                byte[] buffer = new byte[2048];
                int length;
                while ((length = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, length);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * 删除文件夹
     *
     * @return 是否删除成功
     */
    public static boolean deleteDir(File dir) {

        // Directories are emptied depth-first; each child is deleted recursively, and the first
        // failure aborts with false, leaving the remaining children in place.
        if (dir != null && dir.exists() && dir.isDirectory()) {
            String[] children = dir.list();

            // need to test this, since list() can return null on io error.
            if (children == null) {
                return false;
            }

            //recursively delete the children
            boolean success;
            for (String aChildren : children) {
                success = deleteDir(new File(dir, aChildren));
                if (!success) {
                    return false;
                }
            }
        } else if (dir == null) {
            // A null argument counts as success, while a regular file or a path that does not
            // exist skips the directory branch and goes on to the rename-and-delete step.
            return true;
        }

        // Each entry is first renamed to its own path with the current millisecond count appended,
        // and the delete runs on that new name, so the original name is freed as soon as the
        // rename succeeds. If the rename fails, as for a path that does not exist, the renamed
        // path is absent and the result is false.
        File toDelete = new File(dir.getAbsolutePath() + System.currentTimeMillis());
        dir.renameTo(toDelete);
        return toDelete.delete();
    }

    private static boolean existSD() {
        // Zero free space still counts as present; only the -1 failure value from
        // readSDCardAvailableKB means absent.
        return readSDCardAvailableKB() >= 0;
    }

    /**
     * 通过任意对象的 hashCode 生成key
     *
     * @param vars 奇数项(1, 3, 5, ...)与偶数项(2, 4, 6, ...)分别求和，null 项跳过
     */
    public static String generateKey(Object... vars) {
        // Index 0 is the first item, so the "odd" sum takes indexes 0, 2, 4 and the "even" sum 1,
        // 3, 5; a null keeps its position but adds nothing. Both sums wrap on int overflow.
        int index = 0;
        int sum_odd = 0; // 所有奇数项的和
        int sum_even = 0; // 所有偶数项的和
        for (Object var : vars) {
            if (var != null) {
                if (index % 2 == 0) {
                    sum_odd += var.hashCode();
                } else {
                    sum_even += var.hashCode();
                }
            }
            index++;
        }

        // Both sums are printed as unsigned hex, without padding or a separator. For example,
        // generateKey("a", null, "b") gives 97 + 98 = 195 for the odd items and 0 for the even
        // ones, so the key is "c3" + "0" = "c30"; a negative sum prints as eight hex digits.
        return Integer.toHexString(sum_odd) + Integer.toHexString(sum_even);
    }

    @NonNull
    public static String getArtPicLocalPath(String uri, long cid) {
        // Because the test is suffixPos > 0, a name with no dot or a dot only at index 0 falls
        // back to ".png". The result of BitmapUtil.getFileMD5 for a File built from uri names a
        // subfolder, giving art/<md5>/<cid><suffix>; for example, cid 7 with a ".jpg" uri ends in
        // "/7.jpg".
        int suffixPos = uri.lastIndexOf(".");
        String suffix = suffixPos > 0 ? uri.substring(suffixPos) : ".png";
        String uriMd5 = BitmapUtil.getFileMD5(new File(uri));
        return FILES_PATH_CUSTOM_ART_PIC + uriMd5 + File.separator + cid + suffix;
    }

    @NonNull
    public static String getArtPicPackagePath(String apid, String url) {
        // An empty or null url gives a bare apid with no extension. A non-empty url must contain a
        // dot, because otherwise lastIndexOf returns -1 and substring(-1) throws.
        return FILES_PATH_CUSTOM_ART_PIC + apid + (TextUtils.isEmpty(url) ? "" : url.substring(url.lastIndexOf(".")));
    }

    public static String getCustomDetailPreviewCacheDir(String key) {
        return CACHE_PATH_CUSTOM_DETAIL_PREVIEW + key + File.separator;
    }

    public static String getCustomDetailPreviewCachePath(String key, String url) {
        return getCustomDetailPreviewCacheDir(key) + url + ".png";
    }

    public static String getCustomZipConfigPath(String filePath) {
        return filePath + "config.json";
    }

    public static String getCustomZipRootPath() {
        return FILES_PATH_CUSTOM_ZIP;
    }

    @NonNull
    public static String getFontPath(String fid, String url) {
        try {
            // Any failure to take the extension, such as a null url or one without a dot, is
            // caught and ".ttf" is used instead. For example, fid "12" with a url ending in
            // "f.otf" gives font/12.otf.
            return FILES_PATH_CUSTOM_FONT + fid + url.substring(url.lastIndexOf("."));
        } catch (Exception e) {
            return FILES_PATH_CUSTOM_FONT + fid + ".ttf";
        }
    }

    public static String getRecorderDirPath() {
        // Unlike the other folder constants, this path has no trailing separator, so callers must
        // add one before a file name.
        String recorderDirPath = CACHE_PATH_TEMP + "recorder";
        File dir = new File(recorderDirPath);
        // A regular file with this name is deleted so the folder can be created. The mkdirs result
        // is not checked, so the returned path may still not exist.
        if (dir.exists()) {
            if (dir.isDirectory()) {
                return recorderDirPath;
            } else {
                //noinspection ResultOfMethodCallIgnored
                dir.delete();
            }
        }
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return recorderDirPath;
    }

    public static String getSaveCustomZipConfigPath() {
        return FILES_PATH_CUSTOM_ZIP + "config.json";
    }

    public static String getSaveCustomZipPath(String filePath) {
        // The millisecond timestamp keeps repeated saves under the same name apart unless two fall
        // in the same millisecond; "draft" gives zip/draft_<millis>.zip.
        return FILES_PATH_CUSTOM_ZIP + filePath + "_" + System.currentTimeMillis() + ".zip";
    }

    public static String getSaveCustomZipPhotoPath(int index, String suffixName) {
        // suffixName is appended as given, so it must carry its own dot; (2, ".jpg") gives
        // zip/photo_2.jpg.
        return FILES_PATH_CUSTOM_ZIP + "photo_" + index + suffixName;
    }

    public static String getSealCachePath(String fileName) {
        return CACHE_PATH_SEAL + fileName;
    }

    public static String getSketchImageCachePath(String uid, String url) {
        // An empty or null url gives null instead of a path. Otherwise the suffix rule of
        // getArtPicLocalPath applies, nested by uid as sketch/sketch/<uid>/<md5><suffix>.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        int suffixPos = url.lastIndexOf(".");
        String suffix = suffixPos > 0 ? url.substring(suffixPos) : ".png";
        String uriMd5 = BitmapUtil.getFileMD5(new File(url));
        return FILES_PATH_CUSTOM_SKETCH_CACHE + uid + File.separator + uriMd5 + suffix;
    }

    public static String getSketchMPBPath() {
        return FILES_PATH_CUSTOM_SKETCH_MODEL + "pfb1.1.0_1bcd.bin";
    }

    public static String getSketchMPHPath() {
        return FILES_PATH_CUSTOM_SKETCH_MODEL + "ph2.0.1_a20c.bin";
    }

    public static String getSketchMPSPath() {
        return FILES_PATH_CUSTOM_SKETCH_MODEL + "pfb1.1.0_1bcd.bin";
    }

    public static String getSketchModelPath() {
        return FILES_PATH_CUSTOM_SKETCH_MODEL;
    }

    public static String getSketchModelZipPath() {
        // The archive lies in the sketch folder itself, one level above the model folder.
        return FILES_PATH_CUSTOM_SKETCH + File.separator + "model.zip";
    }

    public static String getSketchPackageDownLoadPath(String spid, String url) {
        // Same extension rule as getArtPicPackagePath: an empty url means no extension, and
        // otherwise url must contain a dot.
        return FILES_PATH_CUSTOM_SKETCH_PACKAGE + spid + (TextUtils.isEmpty(url) ? "" : url.substring(url.lastIndexOf(".")));
    }

    public static String getSketchPackagePath(String spid) {
        // The package folder shares its spid with the download path but has no extension and ends
        // with a separator, so both can sit side by side.
        return FILES_PATH_CUSTOM_SKETCH_PACKAGE + spid + File.separator;
    }

    public static String getStickerPath(String fileName) {
        // Base64 with DEFAULT flags ends its output with a newline, which trim removes. The
        // original extension is then appended again, so fileName must contain a dot or
        // substring(-1) throws.
        String enc = Base64.encodeToString(fileName.getBytes(), Base64.DEFAULT);
        return FILES_PATH_CUSTOM_STICKER + enc.trim() + fileName.substring(fileName.lastIndexOf("."));
    }

    public static String getTemplatePath(String fileName) {
        // Same encoding as getStickerPath, placed in the template folder instead.
        String enc = Base64.encodeToString(fileName.getBytes(), Base64.DEFAULT);
        return FILES_PATH_CUSTOM_TEMPLATE + enc.trim() + fileName.substring(fileName.lastIndexOf("."));
    }

    public static String getTemplatePreviewCachePath(String requestUrl) {
        return CACHE_PATH_TEMPLATE_PREVIEW + requestUrl + ".png";
    }

    /**
     * The unzip folder and the archive from getWebAdZipPath share the adId and differ only by the
     * .zip extension.
     */
    public static String getWebAdUnzipFolder(String adId) {
        return CACHE_PATH_WEB + adId;
    }

    public static String getWebAdZipPath(String adId) {
        return CACHE_PATH_WEB + adId + ".zip";
    }

    public static boolean isSDExist() {
        return existSD();
    }

    public static void prepareMeiYinAllDirs() {
        // Order: public camera folder, then the cache tree, then the files tree. Each step only
        // creates what is missing, so a repeat call only restores folders that have gone.
        prepareMeiYinImageDownloadDir();
        prepareMeiYinCacheDirs();
        prepareMeiYinFilesDirs();
    }

    private static void prepareMeiYinCacheDirs() {
        File appCacheDir = new File(APP_CACHE_PATH);
        if (!appCacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            appCacheDir.mkdirs();
        }

        // cache
        File cacheDir = new File(MEIYIN_CACHE_PATH);
        if (!cacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cacheDir.mkdirs();
        }

        // templatePreview
        File cachePathTemplatePreviewDir = new File(CACHE_PATH_TEMPLATE_PREVIEW);
        if (!cachePathTemplatePreviewDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cachePathTemplatePreviewDir.mkdirs();
        }

        // customDetailPreview
        File cachePathCustomDetailPreviewDir = new File(CACHE_PATH_CUSTOM_DETAIL_PREVIEW);
        if (!cachePathCustomDetailPreviewDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cachePathCustomDetailPreviewDir.mkdirs();
        }

        // upload 临时文件
        File cachePathUploadDir = new File(CACHE_PATH_UPLOAD);
        if (!cachePathUploadDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cachePathUploadDir.mkdirs();
        }

        // temp 临时文件
        File cachePathTempDir = new File(CACHE_PATH_TEMP);
        if (!cachePathTempDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cachePathTempDir.mkdirs();
        }

        // web 临时文件
        File cachePathWebDir = new File(CACHE_PATH_WEB);
        if (!cachePathWebDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cachePathWebDir.mkdirs();
        }

        // seal 临时文件
        File cachePathSealDir = new File(CACHE_PATH_SEAL);
        if (!cachePathSealDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cachePathSealDir.mkdirs();
        }

        // sketch缓存
        File cachePathSketchDir = new File(CACHE_PATH_SKETCH);
        if (!cachePathSketchDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cachePathSketchDir.mkdirs();
        }

        // share 临时文件
        File cachePathShareDir = new File(CACHE_PATH_SHARE);
        if (!cachePathShareDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cachePathShareDir.mkdirs();
        }

        File cachePathImageDir = new File(CACHE_PATH_IMAGE);
        if (!cachePathImageDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cachePathImageDir.mkdirs();
        }

        File cachePthImageCropDir = new File(CACHE_PATH_IMAGE_CROP);
        if (!cachePthImageCropDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cachePthImageCropDir.mkdirs();
        }

        File cachePathImageUploadDir = new File(CACHE_PATH_IMAGE_UPLOAD);
        if (!cachePathImageUploadDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cachePathImageUploadDir.mkdirs();
        }

        // Although it belongs to the files tree, the zip folder is created here, so it also comes
        // back after clearCacheImage and exists when only the cache tree is prepared.
        File zipPathDir = new File(FILES_PATH_CUSTOM_ZIP);
        if (!zipPathDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            zipPathDir.mkdirs();
        }

        // Created last, once the meiyin cache folder exists, because createNewFile does not create
        // parent folders.
        File nomediaDir = new File(CACHE_PATH_NO_MEDIA);
        if (!nomediaDir.exists()) {
            try {
                //noinspection ResultOfMethodCallIgnored
                nomediaDir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void prepareMeiYinFilesDirs() {
        // Mirrors the cache preparation for the persistent files tree; the zip folder is created
        // by the cache preparation instead.
        File appCacheDir = new File(APP_FILES_PATH);
        if (!appCacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            appCacheDir.mkdirs();
        }

        File filesDir = new File(MEIYIN_FILES_PATH);
        if (!filesDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            filesDir.mkdirs();
        }

        File customDir = new File(FILES_PATH_CUSTOM);
        if (!customDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            customDir.mkdirs();
        }

        File diyDir = new File(FILES_PATH_CUSTOM_DIY);
        if (!diyDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            diyDir.mkdirs();
        }

        File materialDir = new File(FILES_PATH_CUSTOM_MATERIAL);
        if (!materialDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            materialDir.mkdirs();
        }

        File templateDir = new File(FILES_PATH_CUSTOM_TEMPLATE);

        if (!templateDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            templateDir.mkdirs();
        }

        File stickerDir = new File(FILES_PATH_CUSTOM_STICKER);

        if (!stickerDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            stickerDir.mkdirs();
        }

        File fontDir = new File(FILES_PATH_CUSTOM_FONT);
        if (!fontDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            fontDir.mkdirs();
        }

        File artPicDir = new File(FILES_PATH_CUSTOM_ART_PIC);
        if (!artPicDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            artPicDir.mkdirs();
        }

        File sketchDir = new File(FILES_PATH_CUSTOM_SKETCH);
        if (!sketchDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            sketchDir.mkdirs();
        }

        File sketchModelDir = new File(FILES_PATH_CUSTOM_SKETCH_MODEL);
        if (!sketchModelDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            sketchModelDir.mkdirs();
        }

        File sketchPackageDir = new File(FILES_PATH_CUSTOM_SKETCH_PACKAGE);
        if (!sketchPackageDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            sketchPackageDir.mkdirs();
        }

        File sketchCacheDir = new File(FILES_PATH_CUSTOM_SKETCH_CACHE);
        if (!sketchCacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            sketchCacheDir.mkdirs();
        }

        // Same .nomedia marker as in the cache tree, created after its parent folder.
        File nomediaDir = new File(FILES_PATH_NO_MEDIA);
        if (!nomediaDir.exists()) {
            try {
                //noinspection ResultOfMethodCallIgnored
                nomediaDir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void prepareMeiYinImageDownloadDir() {
        // The camera folder is public, so it is only created when absent and gets no .nomedia
        // marker.
        File imageDownloadPathDir = new File(IMAGE_DOWNLOAD_PATH);
        if (!imageDownloadPathDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            imageDownloadPathDir.mkdirs();
        }
    }

    /**
     * 读取外部存储 可用大小 KB 。读取失败返回 -1
     */
    public static long readSDCardAvailableKB() {
        try {
            // Only the mounted state counts; any other state, or an exception from StatFs, yields
            // -1.
            boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (sdCardExist) {
                File sdcard = Environment.getExternalStorageDirectory();
                StatFs sf = new StatFs(sdcard.getPath());
                long blockSize = sf.getBlockSize();
                long availCount = sf.getAvailableBlocks();
                // Block count times block size is computed in long before dividing, so large
                // volumes do not overflow. For example, 1000 free blocks of 4096 bytes give
                // 4,096,000 / 1024 = 4000 KB.
                long availSpace = availCount * blockSize / 1024;
                return availSpace;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 将 String 保存进文本文件
     *
     */
    public static boolean saveString(String path, String content) {
        // FileWriter truncates an existing file. A missing parent folder fails with an
        // IOException, which is caught and returned as false, but a null content throws a
        // NullPointerException that is not caught here.
        try (FileWriter writer = new FileWriter(path);
             BufferedWriter bw = new BufferedWriter(writer)) {
            bw.write(content);
            bw.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean unzipFile(File zipFile, String descDir) {
        try {
            // A failure to open the archive, such as a missing file, is caught and reported as
            // false, the same as a failure during extraction.
            return unzipFile(new FileInputStream(zipFile), descDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 将以inputStream方式输入的文件解压到指定文件夹
     */
    private static boolean unzipFile(InputStream zipfilepath, String unziptofilepath) throws IOException {
        // A null destination returns false before the stream is wrapped.
        if (unziptofilepath == null) {
            return false;
        }
        File unzipdir = new File(unziptofilepath);
        // An existing destination is wiped first, so afterwards the folder holds only this
        // archive's contents.
        boolean exists = unzipdir.exists();
        if (exists) {
            deleteDir(unzipdir);
        }
        unzipdir.mkdirs();
        // The trailing slash lets entry names be appended directly when building output paths.
        if (!unziptofilepath.endsWith("/")) {
            unziptofilepath += "/";
        }

        try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(zipfilepath))) {
        ZipEntry zipEntry;

        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            try {
                int BUFFER = 4096;
                int count;
                byte data[] = new byte[BUFFER];

                String filename = zipEntry.getName();
                // Canonical paths resolve ".." and links, and adding the separator keeps a sibling
                // such as dest2 from passing the prefix test for dest. An entry like "../x" stops
                // extraction with false, and entries already written stay in place.
                File unzipfile = new File(unziptofilepath + filename);
                // 拒绝解压到目标文件夹之外的条目
                if (!unzipfile.getCanonicalPath().startsWith(unzipdir.getCanonicalPath() + File.separator)) {
                    return false;
                }
                // Parents are created for each entry because an archive need not list a directory
                // entry before the files inside it.
                File unzipFileParent = new File(unzipfile.getParent());
                if (!unzipFileParent.exists()) {
                    unzipFileParent.mkdirs();
                }
                if (zipEntry.isDirectory()) {
                    String name = zipEntry.getName();
                    // Directory entry names end with "/", which is stripped, so "assets/" becomes
                    // folder "assets"; mkdir is enough since its parent was just created.
                    name = name.substring(0, name.length() - 1);
                    new File(unziptofilepath + name).mkdir();
                    continue;
                }

                //解压文件的输出流
                try (FileOutputStream fos = new FileOutputStream(unzipfile);
                     BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fos, BUFFER)) {

                // read returns -1 at the end of the current entry, not of the archive, so this
                // loop copies exactly one entry.
                while ((count = zipInputStream.read(data, 0, BUFFER)) != -1) {
                    bufferedOutputStream.write(data, 0, count);
                }

                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while writing a single entry aborts the whole extraction with false.
                return false;
            }
        }
        // The .nomedia marker is added only after every entry has been written.
        new File(unziptofilepath, ".nomedia").createNewFile();
        zipInputStream.close();
        return true;
        }
    }

    private static boolean zipFile(File inFile, String relativePath, ZipOutputStream zos) {
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(inFile))) {
            final int BUFFER = 4096;
            // relativePath becomes the entry name as given, so it sets the folder structure inside
            // the archive; reusing a name already in this stream makes putNextEntry throw, which
            // returns false.
            ZipEntry entry = new ZipEntry(relativePath);
            zos.putNextEntry(entry);
            int count;
            byte data[] = new byte[BUFFER];
            while ((count = bis.read(data, 0, BUFFER)) != -1) {
                zos.write(data, 0, count);
            }
            // Only the entry is closed; the ZipOutputStream stays open for further entries and
            // remains the caller's to close.
            zos.closeEntry();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 将所有给定文件压缩到指定路径的压缩文件
     */
    public static boolean zipFile(List<Pair<File, String>> zipFiles, String outputZipPath) {
        try {
            // Leaving this block, including through the early return, closes the stream, which
            // writes the archive's central directory.
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outputZipPath))) {
                // Each pair's first is the source file and its second the entry name. The first
                // failing file stops the loop with false and leaves the partly written archive at
                // outputZipPath, while an empty list yields an archive with no entries and true.
                for (Pair<File, String> zipFile : zipFiles) {
                    if (!zipFile(zipFile.first,zipFile.second,zos)) {
                        return false;
                    }
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
