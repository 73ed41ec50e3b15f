/*
 * Keeps H5 web modules unpacked on storage and decides when to extract them again.
 * uncompressModularAsync starts a background thread that runs uncompressModular. That method first
 * makes sure the shared "common" module is in place through uncompressCommon, then picks either a
 * zip that downloadModule recorded or a bundled asset zip, and extracts it with unzipFile. After
 * each extraction the directory's modification time and length, the asset zip's size and the app
 * version code are saved in the WEB_H5 preferences, and later checks compare against those
 * records. The static uncompressState and isDownloading flags are shared by every caller; the rest
 * are helpers for URL host checks, a key-to-file text cache, memory and screen metrics, and JSON
 * checks.
 */
package com.renvozo.webview.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.app.AppUtils;
import com.renvozo.library.util.app.ResUtils;
import com.renvozo.library.util.io.FileUtils;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.library.util.io.StreamUtils;
import com.renvozo.library.util.locale.ScreenUtils;
import com.renvozo.library.util.log.Logger;
import com.renvozo.webview.callback.WebViewHost;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.WebH5Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模块工具类
 */
public class WebH5ModularUtils {
    /**
     * Asset path of the shared module's archive; it is also the suffix of the preference keys that
     * hold that archive's recorded zip size and version.
     */
    private static final String commonZipPath = "webH5" + File.separator + "common.zip";
    /**
     * Total RAM in MB, set by the first getTotalMemoryMb call; because a failed read falls back to
     * 1024, it is never zero after that call, so /proc/meminfo is read at most once.
     */
    private static int cachedMemoryMb;
    /**
     * Set while downloadModule has a download in flight; further calls return at once until the
     * host's success or failure callback, or one of the early exits, clears it.
     */
    private static boolean isDownloading = false;


    /**
     * 获取版本号
     */
    private static int getZipVersion(String assetsZipPath){
        if(TextUtils.isEmpty(assetsZipPath))
            return 0;
        // Keys are the prefix plus the upper-cased path, so paths that differ only in letter case
        // share one record; 0 comes back when nothing has been stored.
        return SpUtils.getInt("WEB_H5","KEY_MODULAR_ZIP_VERSION" + assetsZipPath.toUpperCase(),0);
    }

    /**
     * 获取zip大小
     */
    private static long getZipSize(String assetsZipPath){
        if(TextUtils.isEmpty(assetsZipPath))
            return 0;
        return SpUtils.getLong("WEB_H5","KEY_MODULAR_ZIP_SIZE" + assetsZipPath.toUpperCase(),0);
    }

    /**
     * 获取模块下最后修改的时间
     */
    private static long getModifyTime(String modularName){
        if(TextUtils.isEmpty(modularName))
            return 0;
        return SpUtils.getLong("WEB_H5","KEY_MODULAR_MODIFY_TIME" + modularName.toUpperCase(),0);
    }

    /**
     * 获取模块下最后文件的大小
     */
    private static long getModifySize(String modularName){
        if(TextUtils.isEmpty(modularName))
            return 0;
        return SpUtils.getLong("WEB_H5","KEY_MODULAR_MODIFY_SIZE" + modularName.toUpperCase(),0);
    }

    /**
     * 保存zip对应的版本号
     */
    private static void saveZipVersion(String assetsZipPath,int versionCode){
        if(TextUtils.isEmpty(assetsZipPath))
            return ;
        SpUtils.putInt("WEB_H5","KEY_MODULAR_ZIP_VERSION" + assetsZipPath.toUpperCase(),versionCode);
    }

    /**
     * 设置zip文件的大小
     */
    private static void saveZipSize(String assetsZipPath,long size){
        if(TextUtils.isEmpty(assetsZipPath))
            return ;
        // Stores the value of InputStream.available() measured at extraction time, the same
        // measure getAssetZipSize uses, so the later comparison compares like with like.
        SpUtils.putLong("WEB_H5","KEY_MODULAR_ZIP_SIZE" + assetsZipPath.toUpperCase(),size);
    }

    /**
     * 保存模块目录最后修改的时间
     */
    private static void saveModifyTime(String modularName,long lastModifyTime){
        if(!TextUtils.isEmpty(modularName) || lastModifyTime > 0)
            SpUtils.putLong("WEB_H5","KEY_MODULAR_MODIFY_TIME" + modularName.toUpperCase(),lastModifyTime);
    }

    /**
     * 保存最后文件的文件大小
     */
    private static void saveModifySize(String modularName,long lastModifySize){
        if(TextUtils.isEmpty(modularName))
            return ;
        SpUtils.putLong("WEB_H5","KEY_MODULAR_MODIFY_SIZE" + modularName.toUpperCase(),lastModifySize);
    }

    /**
     * 异步进行解压缩
     */
    public static void uncompressModularAsync(final String modularName,final String assetsZipPath,final UncompressStatusListener listener){
        // Without mounted external storage no thread starts and the listener gets no callback at
        // all, so callers cannot count on a status arriving.
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {  // SD卡不存在
            return;
        }
        // Extraction runs off the calling thread; because uncompressModular is synchronized,
        // concurrent requests run one after another.
        new Thread(new Runnable() {
            @Override
            public void run() {
                uncompressModular(modularName, assetsZipPath,listener);
            }
        }, "CommonWebView-uncompressModularIfNeed").start();
    }

    // 解压模块状态：1001空闲，1002检查中，1003解压中
    private static int uncompressState = 1001;

    /**
     * 解压某个assets下的zip包
     * <br/>
     * <br/>解压情况：
     * <br/>1.存在下载的在线新版本
     * <br/>2.没有这个模块
     * <br/>3.与最后修改的时间或文件大小不一致
     * <br/>4.版本号不一致
     * <br/>5.记录的zip大小与assets中的不一致
     */
    private static synchronized void uncompressModular(final String modularName,final String assetsZipPath,final UncompressStatusListener listener){
        // 解压操作互斥
        if(uncompressState != 1001) {
            // Listener codes: 1003 means extraction in progress, 1004 means finished, and 1005
            // means failure. The second argument is true only when an extraction was actually
            // attempted.
            if (uncompressState == 1003 && listener != null) {
                // 已在解压当中
                listener.onWebViewModularUncompressStatusChange(1003, false);
            }
            return;
        }
        // 1002 marks the checking phase; every return past this point must set the state back to
        // 1001, or the guard above would reject all later calls.
        uncompressState = 1002;
        // 如果通用模块解压失败，返回失败
        if(!uncompressCommon()) {
            // The shared module has to be ready before any named module is handled; if it fails,
            // the listener gets 1005 and the requested module is not touched.
            uncompressState = 1001;
            if(listener != null)
                listener.onWebViewModularUncompressStatusChange(1005, false);
            return ;
        }
        // 无模块名
        if(TextUtils.isEmpty(modularName)){
            // An empty module name returns after the common check without notifying the listener.
            uncompressState = 1001;
            return ;
        }
        // 无模块文件
        final File modularFile = getModuleDir(modularName);
        if(modularFile == null){
            uncompressState = 1001;
            return ;
        }
        // 是否解压操作
        boolean needUncompress = false;

        String newDownloadZipFileName = null;
        File newDownloadZipFile = null;
        // A pending download is known by a file name recorded in preferences under the module
        // name, and the file is looked for in webH5/Download/<module>.
        File downloadCacheDir = getDownloadDir(modularName);
        if (downloadCacheDir != null) {
            newDownloadZipFileName = getNewZipFileName(modularName);
            if(!TextUtils.isEmpty(newDownloadZipFileName)){
                newDownloadZipFile = new File(downloadCacheDir, newDownloadZipFileName);
                if (newDownloadZipFile.exists()) {
                    // 使用下载得到最新的在线包zip
                    WebUtils.log("MTCommandWebH5Utils", modularName + "模块存在在线新版本");
                    needUncompress = true;
                } else {
                    // 文件丢失，则改用本地assets中的包
                    WebUtils.log("MTCommandWebH5Utils", modularName + "模块新版本下载文件已丢失");
                    // The record is cleared so later calls stop looking for the lost file and fall
                    // through to the asset checks below.
                    newDownloadZipFileName = null;
                    newDownloadZipFile = null;
                    // 删除本地保存在线版本信息
                    saveNewZipFileName(modularName, newDownloadZipFileName);
                }
            }
        }

        // Asset checks run only when no downloaded package was found, and only if an asset path
        // was given (it is null after a download). In order: missing directory, changed timestamp
        // or length, different app version code, different asset zip size. The first match
        // triggers extraction.
        if(!needUncompress && !TextUtils.isEmpty(assetsZipPath)) {
            long oldModifyTime = getModifyTime(modularName);
            // 不存在
            if (!modularFile.exists()) {
                needUncompress = true;
                WebUtils.log("MTCommandWebH5Utils", modularName + "模块不存在");
            }
            // 存在但最后修改时间不一致
            else if (isModuleModified(modularFile,oldModifyTime, getModifySize(modularName))) {
                WebUtils.log("MTCommandWebH5Utils", modularName + "模块最后修改时间不一致，重新解压");
                // 删除
                FileUtils.deleteRecursively(modularFile, true);
                needUncompress = true;
            }
            // 最后的版本号不一致
            else if(AppUtils.getVersionCode() != getZipVersion(assetsZipPath)) {
                WebUtils.log("MTCommandWebH5Utils", assetsZipPath + "模块最后版本号不一致，重新解压");
                needUncompress = true;
            }
            // 最后压缩的大小不一致
            else if (getZipSize(assetsZipPath) != getAssetZipSize(assetsZipPath)) {
                WebUtils.log("MTCommandWebH5Utils", assetsZipPath + "模块最后zip大小不一致，重新解压");
                needUncompress = true;
            }
        }
        if (needUncompress) {

            // 1003 is sent before the stream is opened, so listeners see it even when opening then
            // fails.
            uncompressState = 1003;
            if (listener != null) {
                listener.onWebViewModularUncompressStatusChange(1003, false);
            }

            InputStream inputStream = null;
            boolean result = false;
            long afterSize = 0L;
            try {
                if (newDownloadZipFile != null) {
                    inputStream = new FileInputStream(newDownloadZipFile);
                } else {
                    inputStream = BaseApplication.getInstance().getAssets().open(assetsZipPath);
                    // For assets, available() is taken as the zip size and saved below; a
                    // downloaded zip leaves afterSize at 0.
                    afterSize = inputStream.available();
                }
                result = unzipFile(inputStream, modularFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The downloaded zip and its record are removed whether extraction succeeded or
                // not, so a broken archive is not picked up again on the next call.
                if (newDownloadZipFile != null) {
                    FileUtils.deleteFile(newDownloadZipFile);
                    // 删除保存信息
                    saveNewZipFileName(modularName, null);
                    WebUtils.log("MTCommandWebH5Utils", modularName + "模块删除在线压缩包文件");
                }
            }
            WebUtils.log("MTCommandWebH5Utils", modularName + "模块解压" + (result ? "成功" : "失败"));

            if (result) {
                // 保存模块最后修改的时间
                long modifyTime = modularFile.lastModified();
                if(modifyTime > 0){
                    WebUtils.log("MTCommandWebH5Utils",modularName + "模块设置最后修改时时间");
                    saveModifyTime(modularName,modifyTime);
                }
                // 设置模块最后的文件大小值
                saveModifySize(modularName, WebUtils.getFileLength(modularFile));
                // 设置最后zip文件的大小（以及版本号）
                if (newDownloadZipFile == null && !TextUtils.isEmpty(assetsZipPath)) {
                    saveZipSize(assetsZipPath, afterSize);
                    saveZipVersion(assetsZipPath, AppUtils.getVersionCode());
                }
                if (listener != null) {
                    listener.onWebViewModularUncompressStatusChange(1004, true);
                }
            } else {
                if (listener != null) {
                    listener.onWebViewModularUncompressStatusChange(1005, true);
                }
            }
        } else {
            if (listener != null) {
                // Nothing needed extracting, so 1004 with false tells the listener the existing
                // files are used.
                listener.onWebViewModularUncompressStatusChange(1004, false);
            }
        }

        // Puts the guard back to idle once checking and any extraction are over.
        uncompressState = 1001;
    }

    /**
     * 解压通用模块
     */
    private static boolean uncompressCommon(){
        // Same decision order as for named modules, but always from the bundled asset, with the
        // fixed name "common" and commonZipPath as keys.
        boolean needUncompress = false;
        // 获取通用模块目录
        File commonFile = getModuleDir("common");
        // Read once so the version that is compared and the version saved after extraction are the
        // same value.
        int appVersion = AppUtils.getVersionCode();
        if(commonFile != null){
            // 判断是否需要解压
            // 1. 不存在
            // 2. 与最后修改的时间或文件大小不一致
            // 3. 版本号不一致
            // 4. zip大小不一致
            if(!commonFile.exists()) {
                needUncompress = true;
                WebUtils.log("MTCommandWebH5Utils", "通用模块不存在");
            }
            else if(isModuleModified(commonFile,getModifyTime("common"), getModifySize("common"))) {
                WebUtils.log("MTCommandWebH5Utils", "通用模块最后修改时间不一致，重新解压");
                // 删除
                FileUtils.deleteRecursively(commonFile, true);
                needUncompress = true;
            }else if(appVersion != getZipVersion(commonZipPath)) {
                WebUtils.log("MTCommandWebH5Utils", commonZipPath + "模块最后版本号不一致，重新解压");

                needUncompress = true;
            }
            else if(getZipSize(commonZipPath) != getAssetZipSize(commonZipPath)){
                WebUtils.log("MTCommandWebH5Utils", commonZipPath + "模块最后zip大小不一致，重新解压");

                needUncompress = true;
            }
        }

        if(needUncompress){
            long afterSize = 0;
            boolean result = false;
            InputStream is = null;
            try {
                is = BaseApplication.getInstance().getAssets().open(commonZipPath);
                afterSize = is.available();
                result = unzipFile(is, commonFile);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            WebUtils.log("MTCommandWebH5Utils", "通用模块解压" + (result ? "成功" : "失败"));

            // Timestamp, length, version and size are saved only after a successful unzip, so the
            // records never describe a failed extraction.
            if(result) {
                // 保存
                long modifytime = commonFile.lastModified();
                if(modifytime > 0) {
                    WebUtils.log("MTCommandWebH5Utils","通用模块设置最后修改时时间:"+modifytime);
                    saveModifyTime("common", modifytime);
                }

                saveModifySize("common", WebUtils.getFileLength(commonFile));
                saveZipVersion(commonZipPath,appVersion);
                saveZipSize(commonZipPath,afterSize);
                WebUtils.log("MTCommandWebH5Utils", "通用模块设置最后zip信息 size:" + afterSize +" version:"+appVersion);
            }
            return result;
        }
        // When no extraction was needed, success only means the common directory path could be
        // resolved.
        return commonFile != null;
    }

    // SDK低于19或内存不足1024MB
    public static boolean isLowEndDevice(int memoryMb) {
        // Example: SDK 19 with 2048 MB is not low-end; SDK 19 with 1000 MB is, and so is any SDK
        // below 19 whatever its memory.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || memoryMb < 1024;
    }

    /**
     * 是否已经被修改
     */
    private static boolean isModuleModified(File moduleDir,long lastModifyTime,long lastModifySize) {
        // 是当前由开发者模式开启的
        if(CommonWebView.getIsForDeveloper()) {
            // 不相同
            return moduleDir.lastModified() != lastModifyTime;
        }
        // 不相同-或未记录文件大小-或最后的文件大小发生变化
        return moduleDir.lastModified() != lastModifyTime || lastModifySize <= 0 || WebUtils.getFileLength(moduleDir) != lastModifySize;
    }

    /**
     * Writes every entry of the zip stream under unzipDirectory, creating that directory if
     * needed, and returns true only when the whole archive was read without an exception. Closing
     * the ZipInputStream at the end also closes the caller's stream.
     */
    public static boolean unzipFile(InputStream is, File unzipDirectory) {
        boolean result = false;
        OutputStream outputStream = null;
        ZipInputStream zis = null;
        try {
            WebUtils.log("MTCommandWebH5Utils","unzipFile unzipDirectory = " + unzipDirectory.getAbsolutePath());
            zis = new ZipInputStream(is);
            ZipEntry zipEntry;

            if (!unzipDirectory.exists()) {
                boolean isMediaStorage = unzipDirectory.mkdirs();
                if (!isMediaStorage) {
                    WebUtils.log("MTCommandWebH5Utils","unzipFile.mkdirs() fail");
                    return false;
                }
            }
            // The trailing separator makes the prefix test reject a sibling such as <dir>-other
            // whose path only starts with the same characters.
            String rootPath = unzipDirectory.getCanonicalPath() + File.separator;
            while ((zipEntry = zis.getNextEntry()) != null) {
                String entryName = new String(zipEntry.getName().getBytes());
                // 跳过会解压到目标目录之外的条目
                if (!new File(unzipDirectory, entryName).getCanonicalPath().startsWith(rootPath)) {
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    File subDirectory = new File(unzipDirectory, entryName);
                    if (!subDirectory.exists()) {
                        // A directory that cannot be created ends the unzip with false, and
                        // entries already written stay in place.
                        boolean isMediaStorage = subDirectory.mkdirs();
                        if (!isMediaStorage) {
                            return false;
                        }
                    }
                } else {
                    File entryPath = new File(unzipDirectory, entryName);
                    // Existing files are overwritten. The entry's parent folder is not created
                    // here, so it has to exist already as the unzip directory or from an earlier
                    // directory entry.
                    outputStream = new FileOutputStream(entryPath);
                    byte[] byteBuffer = new byte[4096];
                    int count;
                    // Copies in 4096-byte chunks until read returns -1, which marks the end of the
                    // current entry, not of the archive.
                    while ((count = zis.read(byteBuffer, 0, 4096)) != -1) {
                        outputStream.write(byteBuffer, 0, count);
                    }
                    // Closed for each entry; the finally block closes it again only when an
                    // exception stopped the copy partway.
                    outputStream.close();
                }
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (zis != null) {
                    zis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 获取手机内存大小
     * @return 单位为MB
     */
    public static int getTotalMemoryMb() {
        if (cachedMemoryMb > 0) {
            return cachedMemoryMb;
        }

        String memTotalString = null;
        String path = "/proc/meminfo";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path), 8);
            // Only the first line is read, in the form "MemTotal:  3915428 kB".
            String firstLine = reader.readLine();
            if (firstLine != null) {
                memTotalString = firstLine;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (memTotalString != null) {
            try {
                // Takes the text between the first ':' and the first 'k' and parses it as kB; e.g.
                // 3915428 / 1024 = 3823 MB by integer division. A line without those markers
                // throws and falls into the catch.
                long total = Long.parseLong(memTotalString.substring(memTotalString.indexOf(':') + 1, memTotalString.indexOf('k')).trim());
                // Caps the value when the MB count exceeds the int range, before the cast.
                if (total / 1024 > Integer.MAX_VALUE)
                    cachedMemoryMb = Integer.MAX_VALUE;
                else
                    cachedMemoryMb = (int) (total / 1024);
            } catch (Exception e) {
                cachedMemoryMb = 0;
            }
        }
        if (cachedMemoryMb <= 0) {
            Logger.error("MTCommandWebH5Utils", "get memory fail, use default value 1024MB");
            // Any read or parse failure gives 1024, which passes isLowEndDevice's memory test as
            // not low-end.
            cachedMemoryMb = 1024;
        }

        return cachedMemoryMb;
    }

    public static int getScreenWidthDp() {
        // Screen width divided by the density value and truncated by the int cast; e.g. 1080 /
        // 2.75 = 392.7 becomes 392.
        return (int) (ScreenUtils.getScreenWidth() / ScreenUtils.getDensityValue());
    }

    public static boolean isValidJson(String json) {
        // Accepts text that parses as a JSON object or, failing that, as a JSON array; null or
        // empty input counts as valid.
        if (!TextUtils.isEmpty(json)) {
            try {
                new JSONObject(json);
            } catch (JSONException e) {
                try {
                    new JSONArray(json);
                } catch (JSONException e2) {
                    return false;
                }
            }
        }
        return true;
    }

    // 获取某个模块下的某个具体文件
    public static String getModuleFilePath(String moduleName, String fileName) {
        // Only builds the path; the file itself may not exist.
        if(TextUtils.isEmpty(moduleName) || TextUtils.isEmpty(fileName))
            return null;

        File moduleDir = getModuleDir(moduleName);
        if(moduleDir == null)
            return null;

        File file = new File(moduleDir, fileName);
        return file.getAbsolutePath();
    }

    /**
     * 获取模块目录
     */
    public static File getModuleDir(String moduleName){
        // May create the base webH5 directory as a side effect, but never the module folder
        // itself.
        File dir = getWebH5Dir();
        if(dir == null)
            return null;

        return new File(dir,moduleName);
    }

    /**
     * 获取webH5文件目录
     */
    private static File getWebH5Dir(){
        File dir;

        WebH5Config config = CommonWebView.getWebH5Config();
        // A configured directory takes priority; an empty configured value falls back to webH5
        // under the app's external files directory.
        if(config != null && !TextUtils.isEmpty(config.getDir())){
            dir = new File(config.getDir());
        }else {
            File appDir = BaseApplication.getInstance().getExternalFilesDir(null);
            dir = new File(appDir, "webH5");
        }

        // A plain file sitting on the path is deleted so a directory can be made there; if that or
        // mkdirs fails, callers get null and skip their work.
        if (dir.exists() && dir.isFile() && !dir.delete()) {
            return null;
        }

        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        return dir;
    }

    /**
     * 获取下载目录（存放下载zip文件）
     */
    private static File getDownloadDir(String moduleName) {
        File dir = getWebH5Dir();
        // Each module downloads into its own webH5/Download/<module> folder, which is not created
        // here.
        return dir != null ? new File(dir, "Download" + File.separator + moduleName) : null;
    }

    /**
     * 获取缓存目录
     */
    private static File getCacheDir() {
        File dir = getWebH5Dir();
        return dir != null ? new File(dir, "Cache") : null;
    }

    /**
     * 读取缓存目录中key对应的内容
     */
    public static String readCachedContent(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        // FilePathUtils.getCacheName maps the key to a file name; saveCacheValue uses the same
        // mapping, so both refer to one file.
        String fileName = FilePathUtils.getCacheName(key);

        File dir = getCacheDir();
        File jsonFile = new File(dir, fileName);
        if (jsonFile.exists()) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(jsonFile);
                // Returns from inside try while finally still closes the stream; any Throwable
                // during reading gives null, the same as a missing file.
                return StreamUtils.readToString(is);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    /**
     * 将key-value保存到缓存目录中
     */
    public static void saveCacheValue(String key, String content) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        File dir = getCacheDir();
        if (dir != null) {
            String fileName = FilePathUtils.getCacheName(key);
            File jsonFile = new File(dir, fileName);
            // The old file is always removed first, so empty content erases the key and
            // readCachedContent then returns null.
            FileUtils.deleteFile(jsonFile);

            if (!TextUtils.isEmpty(content)) {
                FileUtils.writeString(content, jsonFile.getAbsolutePath());
                WebUtils.log("MTCommandWebH5Utils", "saveKeyValue2File key:" + key + " value:" + content);
            }
        }
    }

    /**
     * 下载模块的在线zip包，成功后记录文件名并按需解压
     */
    synchronized public static void downloadModule(Context context, String name, String url, final UncompressStatusListener uncompressStatusListener, WebViewHost host, final boolean silent) {
        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(url))
            return ;

        // One download at a time across all modules; a call made meanwhile is dropped without any
        // listener status.
        if(isDownloading == true)
            return;
        isDownloading = true;

        // The file name comes from the URL, so the same URL gives the same name; if that name is
        // already recorded as pending for this module, nothing is downloaded.
        String topicZipFileName = FilePathUtils.getCacheName(url) + ".zip";

        if (topicZipFileName.equals(getNewZipFileName(name))) {
            isDownloading = false;
            return;
        }

        // 删除保存信息
        saveNewZipFileName(name, null);

        // The pending record cleared above is set again only in onSuccess, so uncompressModular
        // only picks up a completed download.
        File destDir = getDownloadDir(name);
        if(destDir == null) {
            isDownloading = false;
            return;
        }


        final String zipFileName = topicZipFileName;
        final String moduleName = name;

        File topicZipFile = new File(destDir, zipFileName);
        WebUtils.log("MTCommandWebH5Utils", "downloadModule: savePath" + " " + topicZipFile.getAbsolutePath());

        // silent suppresses every listener callback and the automatic extraction; the downloaded
        // file is still recorded and gets applied by the next uncompressModular call.
        if(!silent) {
            if (uncompressStatusListener != null)
                uncompressStatusListener.onWebViewModularUncompressStatusChange(1002, false);
        }
        if (host != null) {
            host.onDownloadFile(context,url, topicZipFile.getAbsolutePath(), new WebViewHost.DownloadListener() {
                @Override
                public void onSuccess() {
                    WebUtils.log("MTCommandWebH5Utils", "downloadModule: success" + " " + zipFileName);
                    // Recording the name is what makes uncompressModular choose this file; the
                    // null asset path keeps the asset checks from running.
                    saveNewZipFileName(moduleName,zipFileName);
                    isDownloading = false;
                    if(!silent) {
                        uncompressModularAsync(moduleName, null, uncompressStatusListener);
                    }
                }

                @Override
                public void onFailure() {
                    isDownloading = false;
                    if(!silent) {
                        if (uncompressStatusListener != null)
                            uncompressStatusListener.onWebViewModularUncompressStatusChange(1005, false);
                    }
                }
            });
        } else {
            // Without a host nothing can be fetched, so the flag is released at once and no status
            // is sent.
            isDownloading = false;
        }
    }


    public static boolean isUrlAllowed(String url) {
        // Test and developer modes allow every URL, empty ones included.
        if (CommonWebView.getIsForTest()) {
            // 如果当前由测试模式开启，则不做target url白名单验证
            return true;
        } else if (CommonWebView.getIsForDeveloper()) {
            return true;
        } else {
            if (!TextUtils.isEmpty(url)) {
                // Any URL that URLUtil does not treat as http or https is allowed; only network
                // URLs go through the host checks.
                if (!URLUtil.isNetworkUrl(url)) {
                    return true;
                }

                String host = Uri.parse(url).getHost();
                if(TextUtils.isEmpty(host)) {
                   return false;
                }

                // 额外的host白名单
                ArrayList<String> extraHostWhiteList = CommonWebView.getExtraHostWhiteList();
                if(extraHostWhiteList != null) {
                    for (String extraHost : extraHostWhiteList) {
                        if(extraHost != null && isHostMatched(host, extraHost)){
                            return true;
                        }
                    }
                }

                // A host passes if it equals one of the five built-in domains or is a subdomain of
                // one; e.g. a.video-app.example matches, video-app.example.net does not.
                if(!isHostMatched(host, "photo-app.example") && !isHostMatched(host, "video-app.example") && !isHostMatched(host, "app-data.example") && !isHostMatched(host, "app-cloud.example")) {
                    if(isHostMatched(host, "camera-app.example")) {
                        return true;
                    }
                    return false;
                }
                return true;
            }
        }
        // An empty URL is rejected outside test and developer modes.
        return false;
    }

    /**
     * host是否为该域名本身或其子域名
     */
    private static boolean isHostMatched(String host, String domain) {
        // A leading dot means subdomains only: ".site.example" matches a.site.example but not
        // site.example itself. Without the dot both match, and othersite.example never does,
        // because the dot is part of the suffix.
        if (domain.startsWith(".")) {
            return host.endsWith(domain);
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * 保存模块新下载的zip文件名
     */
    private static void saveNewZipFileName(String modularName, String zipFileName){
        if(TextUtils.isEmpty(modularName)) {
            return ;
        }

        // Storing null is how the pending record is cleared.
        SpUtils.putString("WEB_H5","KEY_TOPIC_NEW_ZIP_FILE_NAME" + modularName.toUpperCase(), zipFileName);
    }

    /**
     * 获取模块新下载的zip文件名
     */
    private static String getNewZipFileName(String modularName){
        if(TextUtils.isEmpty(modularName))
            return null;
        return SpUtils.getString("WEB_H5","KEY_TOPIC_NEW_ZIP_FILE_NAME" + modularName.toUpperCase(), null);
    }

    /**
     * Uses available() on the opened asset as its size and returns 0 when the asset cannot be
     * opened, so a missing asset equals an unrecorded size of 0.
     */
    private static long getAssetZipSize(String assetZipName){
        InputStream is = null;
        try {
            is = ResUtils.getResources().getAssets().open(assetZipName);
            return is.available();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    // 解压等待回调接口
    public interface UncompressStatusListener{
        /**
         * code is one of the status values described above; uncompressOperation is true only after
         * uncompressModular actually attempted an extraction.
         */
        void onWebViewModularUncompressStatusChange(int code,boolean uncompressOperation);
    }

}
