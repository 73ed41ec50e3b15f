/*
 * Static helpers for files on Android storage: making directories and files, copying, deleting by
 * renaming first, storing Serializable objects and text, and splitting paths. Storage guards come
 * from StorageUtils, so ensureDir, createFile and isFileExist give null or false when external
 * storage is not in the mounted state each one requires. Both copyFile overloads hand their
 * streams to copyStream, which owns and closes them. createFile depends on getParentDirPath, which
 * may itself create the parent through ensureDir. The object and string helpers log failures and
 * return false or null instead of throwing.
 */
package com.renvozo.library.util.io;

import android.os.Environment;
import android.text.TextUtils;

import com.renvozo.library.util.log.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class FileUtils
{

    /**
     * Returns null unless external storage is mounted writable and the path is non-empty; passing
     * 0 to isExternalStorageUsable skips the free-space test. The File is returned without
     * checking what mkdirs reported, so a caller that needs the directory should still test
     * exists().
     */
    public static File ensureDir(String dirPath)
    {
        if (!StorageUtils.isExternalStorageUsable(0)) {
            return null;
        }
        if (TextUtils.isEmpty(dirPath)) {
            return null;
        }
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * The input is opened before the output. If opening the output throws, the open input is
     * closed here before the rethrow, because copyStream, which closes both streams, is never
     * reached.
     */
    public static void copyFile(File sourceFile, File targetFile) throws IOException
    {
        prepareTarget(targetFile);
        final FileInputStream is = new FileInputStream(sourceFile);
        final FileOutputStream os;
        try {
            os = new FileOutputStream(targetFile);
        }
        catch (IOException e) {
            StreamUtils.closeQuietly((Closeable) is);
            throw e;
        }
        copyStream(is, os);
    }

    private static void prepareTarget(File targetFile)
    {
    }

    /**
     * Both streams are closed in the finally block even when the copy throws, so callers give up
     * ownership of is and os to this method.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException
    {
        try {
            StreamUtils.copy(is, os);
        }
        finally {
            StreamUtils.closeQuietly((Closeable) is);
            StreamUtils.closeQuietly( os);
        }
    }

    /**
     * Null or empty paths are rejected with IOException before any File is built, because
     * TextUtils.isEmpty treats null as empty.
     */
    public static void copyFile(String srcFilePath, String destFilePath) throws IOException
    {
        if (TextUtils.isEmpty(srcFilePath)) {
            throw new IOException("param srcFilePath is empty");
        }

        if (TextUtils.isEmpty(destFilePath)) {
            throw new IOException("param destFilePath is empty");
        }

        File srcFile = new File(srcFilePath);
        File destFile = new File(destFilePath);
        copyFile(srcFile, destFile);
    }

    /**
     * The file is first renamed to its absolute path with the current millisecond time appended
     * (a.txt becomes a.txt12345), and the renamed entry is then deleted, so the original name is
     * freed before the delete runs. If the rename fails, the temp path does not exist and false is
     * returned; null or missing files also give false.
     */
    public static boolean deleteFile(File file)
    {
        if (file != null && file.exists()) {
            final File temp = new File(file.getAbsolutePath() + System.currentTimeMillis());
            file.renameTo(temp);
            return temp.delete();
        }
        return false;
    }

    public static boolean deleteRecursively(File file, boolean deleteRoot)
    {
        return deleteInternal(file, deleteRoot, true);
    }

    // isRoot: the file was passed in directly and is renamed before it is deleted
    private static boolean deleteInternal(File file, boolean deleteRoot, boolean isRoot)
    {
        // Null or missing input gives false. Every other path ends in true whatever the deletes
        // report, except a nested plain file, which returns its own delete result.
        if (file == null) {
            return false;
        }
        if (!file.exists()) {
            return false;
        }
        // A plain file passed in directly goes through deleteFile's rename and then falls through;
        // isDirectory is false for it, so true is returned.
        if (file.isFile()) {
            if (!isRoot) {
                return file.delete();
            }
            else {
                deleteFile(file);
            }
        }
        if (file.isDirectory()) {
            // With deleteRoot set, the directory is renamed first and its children are removed
            // under the new name as non-root entries with plain delete calls. The directory itself
            // is deleted last, because File.delete only removes an empty directory.
            if (deleteRoot) {
                if (isRoot) {
                    final File temp = new File(file.getAbsolutePath() + System.currentTimeMillis());
                    file.renameTo(temp);
                    file = temp;
                }

                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        deleteInternal(f, true, false);
                    }
                }

                file.delete();
            }
            else {
                // Without deleteRoot the directory is kept, and each child is treated as a root
                // with deleteRoot true, so every child file and subdirectory is renamed and then
                // removed completely.
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        deleteInternal(f, true, true);
                    }
                }
            }
        }
        return true;
    }

    /**
     * The file is created if missing, and obj is then serialized over a FileOutputStream; closing
     * the ObjectOutputStream also closes that stream. Any exception, such as a null path or a
     * field that cannot be serialized, is passed to Logger.reportException and gives false.
     */
    public static boolean writeObject(Serializable obj, String path)
    {
        ObjectOutputStream out = null;
        boolean result = false;
        try {
            final File f = new File(path);

            if (!f.exists()) {
                f.createNewFile();
            }

            final FileOutputStream fos = new FileOutputStream(f);
            out = new ObjectOutputStream(fos);
            out.writeObject(obj);
            out.flush();
            result = true;
        }
        catch (Exception e) {
            Logger.reportException(e);
            result = false;
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    Logger.error(e);
                }
            }
        }
        return result;
    }

    /**
     * An existing path is returned as it is. Otherwise the parent comes from getParentDirPath,
     * which falls back to the external storage root when the path has no parent; a missing parent
     * is made with mkdirs before createNewFile runs. Null means storage is unusable, the path is
     * empty, the parent could not be made, or an IOException occurred.
     */
    public static File createFile(String newFilePath)
    {
        if (!StorageUtils.isExternalStorageUsable(0)) {
            return null;
        }
        Logger.debug("createNewFile path = " + newFilePath);
        if (TextUtils.isEmpty(newFilePath)) {
            return null;
        }
        else {
            final File newFile = new File(newFilePath);
            if (newFile.exists()) {
                return newFile;
            }
            if (newFile.isDirectory()) {
                newFile.mkdirs();
                return newFile;
            }
            final String parentDir = getParentDirPath(newFilePath);
            Logger.debug("createNewFile getParentPath = " + parentDir);
            if (!new File(parentDir).exists()) {
                if (new File(parentDir).mkdirs()) {
                    try {
                        newFile.createNewFile();
                        return newFile;
                    }
                    catch (IOException e) {
                        Logger.error(e);
                        return null;
                    }
                }
                else {
                    return null;
                }
            }
            else {
                try {
                    newFile.createNewFile();
                    return newFile;
                }
                catch (IOException e) {
                    Logger.error(e);
                    return null;
                }
            }
        }
    }

    /**
     * Parent directories are made only when the file is missing, and an existing file is
     * overwritten, not appended to. A null path, a bare name with no parent directory, or any
     * write error throws inside the try and gives false.
     */
    public static boolean writeString(String str, String path)
    {
        boolean result = false;
        FileWriter fileReader = null;
        try {
            final File file = new File(path);

            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }
            fileReader = new FileWriter(file);
            fileReader.write(str);
            result = true;
        }
        catch (Exception e) {
            Logger.warning(e);
            result = false;
        }
        finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                }
                catch (Exception e) {
                    Logger.warning(e);
                }
            }
        }
        return result;
    }

    public static boolean deleteFile(String path)
    {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            return deleteFile(file);
        }
        return false;
    }

    /**
     * Takes the text after the last dot, or null when there is no dot, the dot is the first
     * character, or the dot sits before the last '/'. Example: "dir/b.txt" has its dot at 5 and
     * its slash at 3, so idx becomes 6 and "txt" is returned; "file." gives "", and "a.b/c" gives
     * null.
     */
    public static String getFileExtension(String path)
    {
        String extension = null;
        if (path != null && !"".equals(path)) {
            int idx = path.lastIndexOf(".");
            if (idx > 0 && idx > path.lastIndexOf('/') && ++idx <= path.length()) {
                extension = path.substring(idx, path.length());
            }
        }
        return extension;
    }

    /**
     * The default is the external storage root plus "/", returned for an empty path or one without
     * a parent. Otherwise the result is the parent plus "/", after ensureDir tries to create it if
     * missing; if it still does not exist, or it is the filesystem root, the default is used.
     * Example: "/x.txt" has parent "/", parentPath becomes "//", File normalizes that to "/", and
     * the default is returned.
     */
    public static String getParentDirPath(String filePath)
    {
        final String defaltStr = Environment.getExternalStorageDirectory().getPath() + "/";
        String parentPath = defaltStr;

        if (TextUtils.isEmpty(filePath)) {
            return parentPath;
        }

        File file = new File(filePath);
        String parentDirPath = file.getParent();

        if(TextUtils.isEmpty(parentDirPath)){
            return parentPath;
        }
        parentPath = parentDirPath + "/";
        if (isFileExist(parentPath) == false) {
            ensureDir(parentPath);
        }
        try {
            file = new File(parentPath);
            if (file != null && file.exists() && !file.getPath().equals("")) {
                parentPath = file.getPath().equals("/") ? defaltStr : parentPath;
            }
            else {
                parentPath = defaltStr;
            }
        }
        catch (Exception e) {
            parentPath = defaltStr;
        }
        return parentPath;
    }

    /**
     * Returns null for a missing file or on any exception, including an unknown class or a failed
     * cast, after passing the exception to Logger.reportException; closing in also closes the file
     * stream.
     */
    public static Serializable readObject(String path)
    {
        ObjectInputStream in = null;
        try {
            final File f = new File(path);
            if (!f.exists()) {
                return null;
            }
            final FileInputStream fis = new FileInputStream(f);

            // If the ObjectInputStream constructor throws, in is still null and the finally block
            // would not close anything, so fis is closed here before the rethrow.
            try {
                in = new ObjectInputStream(fis);
            }
            catch (IOException e) {
                StreamUtils.closeQuietly((Closeable) fis);
                throw e;
            }
            return (Serializable) in.readObject();
        }
        catch (Exception e) {
            Logger.reportException(e);
            return null;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True only for a non-empty path that exists while external storage is mounted, including
     * read-only. When storage is unmounted the result is false, even for internal paths.
     */
    public static boolean isFileExist(String path)
    {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (StorageUtils.isExternalStorageMounted()) {
            File fileTemp = new File(path);
            if (fileTemp.exists() == false) {
                return false;
            }
        }
        else {
            return false;
        }
        return true;
    }

}
