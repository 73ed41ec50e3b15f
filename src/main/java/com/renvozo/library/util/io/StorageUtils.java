/*
 * Checks external storage state and free space through Environment and StatFs, and chooses cache
 * directories. isExternalStorageUsable combines the KB figure from getAvailableExternalSize with a
 * writable-mounted check; FileUtils calls it with 0 to skip the space test. getCachePath uses the
 * external cache whenever storage is mounted, read-only included, and otherwise uses the internal
 * cache.
 */
package com.renvozo.library.util.io;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.renvozo.library.util.log.Logger;

import java.io.File;

public class StorageUtils
{
    /**
     * Asks for 10240 KB, that is 10 MB, of free external space.
     */
    @Deprecated
    public static boolean hasMinimumSpace()
    {
        return isExternalStorageUsable(10240);
    }

    // returns the free external space in KB, or -1 when it is not available
    public static long getAvailableExternalSize()
    {
        String state = Environment.getExternalStorageState();
        Logger.debug("StorageUtil", "External storage state=" + state);

        if (Environment.MEDIA_CHECKING.equals(state))
        {
            return -1;
        }
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            return -1;
        }
        long size = -1;
        try
        {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            long availableBlocks = stat.getAvailableBlocks();
            // Example: 4096-byte blocks with 2560 available give 4096*2560/1024 = 10240 KB. If
            // StatFs throws, size stays -1.
            size = availableBlocks * blockSize / 1024;
            Logger.debug("blocks size:" + blockSize + ","
                    + "blocks count:" + totalBlocks + ","
                    + "total size:" + blockSize * totalBlocks / 1024 + "KB");
            Logger.debug("available blocks count:" + availableBlocks
                    + ","
                    + "free space:" + size + "KB");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return size;
    }

    public static boolean isExternalStorageUsable(int neededSpace)
    {
        // neededSpace is in KB, and 0 or less skips StatFs. With a positive need, a size of -1
        // always fails the check.
        if (neededSpace > 0)
        {
            long availableSpace = getAvailableExternalSize();
            if (availableSpace < neededSpace)
            {
                return false;
            }
        }
        String state = Environment.getExternalStorageState();
        // A read-only mount counts as unusable here.
        return state.equals(Environment.MEDIA_MOUNTED);
    }
    
    public static String getExternalCacheDirPath(Context context) {
        if (context == null) {
            return null;
        }
        File externalCache = context.getExternalCacheDir();
        
        // When getExternalCacheDir gives null, the path is built by hand under the external
        // storage root as Android/data/<package>/cache/.
        if (externalCache == null) 
        {  
            externalCache = new File(Environment  
                    .getExternalStorageDirectory(), "/Android/data/"  
                    + context.getApplicationInfo().packageName + "/cache/");  
        }  
        // The path is returned whether or not mkdirs succeeded.
        if (!externalCache.exists()) {
            externalCache.mkdirs();
        }
        return externalCache == null ? null : externalCache.getPath();
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED) ||
                state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    /**
     * When storage is unmounted, context must be non-null, because getCacheDir is called on it
     * directly; when storage is mounted, a null context gives null.
     */
    public static String getCachePath(Context context) {
        String cachePath;
        if (isExternalStorageMounted()) {
            cachePath = getExternalCacheDirPath(context);
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }
}
