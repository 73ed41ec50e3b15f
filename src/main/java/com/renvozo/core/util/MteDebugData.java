/*
 * Loads optional debug settings and a batch list of image files from external storage. When the
 * class loads, a static block runs loadEffectParamFromStorage with default paths under the
 * external storage root and swallows any Throwable. That load creates the image and result
 * folders, collects image paths recursively into imageList and parses a plist into effectParams.
 * The typed getters read effectParams two levels deep, first the config entry and then the key,
 * and isDebug reports whether a plist was parsed. All state lives in mutable static fields, so a
 * later load replaces the paths, the list and the parameters for every caller.
 */
package com.renvozo.core.util;

import android.os.Environment;

import com.renvozo.core.parse.MteDict;
import com.renvozo.core.parse.MtePlistParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MteDebugData {

    private final static String SDcard_DIR =
            Environment.getExternalStorageDirectory().toString();

    private static String DEBUG_PARAM_CONFIG = SDcard_DIR + "/ACME_EFFECT/effect_debug.plist";

    private static String DEBUG_IMAGE_DIR = SDcard_DIR + "/ACME_EFFECT/Image";

    private static String DEBUG_IMAGE_RESULT_DIR = SDcard_DIR + "/ACME_EFFECT/Result";

    public static ArrayList<String> imageList = null;

    public static MteDict effectParams = null;

    static {
        try {
            // A failure here is ignored. If it happens before the plist is parsed, effectParams
            // stays null, isDebug returns false and the getters fall back to their defaults.
            loadEffectParamFromStorage(DEBUG_IMAGE_DIR, DEBUG_IMAGE_RESULT_DIR, DEBUG_PARAM_CONFIG);
        }catch (Throwable e) {}
    }

    private static boolean isTextEmpty(String cacheKey) {
        boolean result = true;
        // A null or zero-length key counts as empty.
        if (cacheKey != null && cacheKey.length() > 0 && !cacheKey.equals("")) {
            result = false;
        }
        return result;
    }

    public static boolean isDebug() {
        return effectParams != null;
    }

    public static void loadEffectParamFromStorage(String imageDIr, String imageResultDir, String effectParamPlistPath) {
        // The passed paths replace the stored ones, which clearResultDir and the directory getters
        // then use.
        if (!DEBUG_IMAGE_DIR.equals(imageDIr)) {
            DEBUG_IMAGE_DIR = imageDIr;
        }

        if (!DEBUG_IMAGE_RESULT_DIR.equals(imageResultDir)) {
            DEBUG_IMAGE_RESULT_DIR = imageResultDir;
        }

        if (!DEBUG_PARAM_CONFIG.equals(effectParamPlistPath)) {
            DEBUG_PARAM_CONFIG = effectParamPlistPath;
        }

        // Missing result and image folders are created, and the mkdirs results are not checked.
        File resultImageDirPath = new File(DEBUG_IMAGE_RESULT_DIR);
        if (resultImageDirPath == null || !resultImageDirPath.exists()) {
            resultImageDirPath.mkdirs();
        }

        File imageDirFile = new File(DEBUG_IMAGE_DIR);
        if (imageDirFile == null || !imageDirFile.exists()) {
            imageDirFile.mkdirs();
        }

        // The list is built from imageDIr, which matches DEBUG_IMAGE_DIR after the assignments
        // above. The list is null when that path is empty, missing or cannot be listed.
        imageList = (ArrayList<String>) scanImagePathListForDir(imageDIr);

        MtePlistParser plistParser = new MtePlistParser();
        // If parsing yields null, effectParams stays null and debug mode is off.
        effectParams = plistParser.parse(effectParamPlistPath, null);

        // A plist whose root is an array of exactly one element is unwrapped to that element, so
        // key lookups work on the inner dictionary.
        if (effectParams != null && effectParams.type() == MteDict.DICT_TYPE.TYPE_ARRAY && effectParams.size() == 1) {
            effectParams = (MteDict) effectParams.objectForIndex(0);
        }
    }

    public static int intValueForKey(String configKey, String cacheKey) {
        // Returns 0 when no parameters are loaded, when either key is empty, or when configKey has
        // no entry. The entry is cast to MteDict before the inner lookup.
        if (effectParams != null && !isTextEmpty(configKey) && !isTextEmpty(cacheKey)) {
            MteDict dict = (MteDict) effectParams.objectForKey(configKey);
            if (dict != null) {
                return dict.intValueForKey(cacheKey);
            }
        }
        return 0;
    }

    public static float floatValueForKey(String configKey, String cacheKey) {
        if (effectParams != null && !isTextEmpty(configKey) && !isTextEmpty(cacheKey)) {
            MteDict dict = (MteDict) effectParams.objectForKey(configKey);
            if (dict != null) {
                return dict.floatValueForKey(cacheKey);
            }
        }
        return 0;
    }

    public static String stringValueForKey(String configKey, String cacheKey) {
        // Same lookup path as the numeric getters, with null as the fallback.
        if (effectParams != null && !isTextEmpty(configKey) && !isTextEmpty(cacheKey)) {
            MteDict dict = (MteDict) effectParams.objectForKey(configKey);
            if (dict != null) {
                 return dict.stringValueForKey(cacheKey);
            }
        }
        return null;
    }

    public static boolean booleanValueForKey(String configKey, String cacheKey) {
        if (effectParams != null && !isTextEmpty(configKey) && !isTextEmpty(cacheKey)) {

            MteDict dict = (MteDict) effectParams.objectForKey(configKey);
            if (dict != null) {
                return dict.booleanValueForKey(cacheKey);
            }
        }
        return false;
    }
    
    /**
     * With dfs false, the directory itself is kept and each direct child is visited with dfs true,
     * so a child file is deleted and a child directory gets a single delete call. Returns false
     * for a null or missing file, the delete result for a file, and true for a directory.
     */
    private static boolean deleteDirectory(final File file, boolean dfs) {
        if (file == null || file.exists() == false) {
            return false;
        }
        if (file.isFile()) {
            return file.delete();
        }

        if (file.isDirectory()) {
            if (dfs) {
                file.delete();
                return true;
            } else {
                File subs[] = file.listFiles();
                for (final File sub : subs) {
                    deleteDirectory(sub, true);
                }
            }
        }
        return true;
    }

    public static void clearResultDir() {
        try{
            // Clears the current result folder's entries but keeps the folder itself. Exceptions
            // are printed, not thrown.
            MteDebugData.deleteDirectory(new File(DEBUG_IMAGE_RESULT_DIR),false);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static boolean checkIsImageFile(String fName) {
        boolean isImageFile = false;
        // The extension is the text after the last dot, lowercased: "/sd/Img.JPG" gives "jpg" and
        // matches. A path with no dot at all yields the whole lowercased path, which matches none
        // of the six extensions.
        String FileEnd = fName.substring(fName.lastIndexOf(".") + 1,
                fName.length()).toLowerCase();
        if (FileEnd.equals("jpg") || FileEnd.equals("png") || FileEnd.equals("jpeg")
                || FileEnd.equals("gif") || FileEnd.equals("bmp")
                || FileEnd.equals("webp")) {
            isImageFile = true;
        } else {
            isImageFile = false;
        }
        return isImageFile;
    }

    private static List<String> scanImagePathListForDir(String srcPath)
    {
        List<String> path_list = null;

        if ( isTextEmpty(srcPath))
            return null;

        File fp = new File(srcPath);
        if(fp == null || fp.exists() == false)
            return null;

        File[]allFiles = fp.listFiles();
        if(allFiles == null)
            return null;

        // Subfolders are searched depth-first and their image paths are appended in place, in the
        // order listFiles returns entries.
        path_list = new ArrayList<String>();
        for(int i = 0; i <allFiles.length; i++ ) {
            File f = allFiles[i];

            if ( f.exists() && f.isDirectory()) {
                List<String> temp = scanImagePathListForDir(f.getPath());
                for (int j = 0; temp != null && j < temp.size(); j++) {
                    path_list.add(temp.get(j));
                }
            } else if (f.exists() && f.isFile()) {
                if (checkIsImageFile(f.getPath())) {
                    path_list.add(f.getPath());
                }
            }
        }
        return path_list;
    }

    public static int getCountOfImagesForBatch(){
        if (imageList == null) {
            return 0;
        }
        return imageList.size();
    }

    public static String getPathOfImageWithIndex(int index) {
        // Returns null when no list was loaded or when index is past the end.
        if (imageList == null || index >= imageList.size()) {
            return null;
        }
        return imageList.get(index);
    }

    public static String getDirOfImageForBatch() {
        return DEBUG_IMAGE_DIR;
    }

    public static String getDirOfProcessedImageForBatch() {
        return DEBUG_IMAGE_RESULT_DIR;
    }
}
