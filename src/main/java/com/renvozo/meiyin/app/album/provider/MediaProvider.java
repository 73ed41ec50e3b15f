/*
 * Reads image folders, and the images in one folder, from the Android media store. It queries the
 * external volume first and the internal volume second and concatenates the results. Folder
 * listing runs one grouped query per volume and makes a BucketModel from each group row. A
 * folder's cover must be a non-empty PNG, JPG or JPEG, found again through filterBucketItem when
 * the grouped row's file fails. Folders whose path contains a dot-prefixed segment are dropped.
 * Image listing keeps only accepted rows, and query failures are printed and give an empty list.
 */
package com.renvozo.meiyin.app.album.provider;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.renvozo.library.util.io.FileUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.TraceLog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class MediaProvider {
    public static final String TAG = "MediaProvider";
    /**
     * Read once when the class loads; it turns on the verbose logging calls.
     */
    protected static final boolean DEG = MeiYin.isDebug();
    private static final String IMAGE = "image";

    public static List<BucketModel> getBucketListOfImage(Context context) {
        // The query orders groups by _ID descending, and then the default folder ordering applies
        // because no listener is passed.
        return queryBucket(context, MediaStore.Images.Media._ID, false, null);
    }

    public static List<MediaModel> getListOfImageByBucketId(final Context context, final String bucketID) {
        // Images come back per volume in _ID descending order, external before internal; a null id
        // yields null.
        return queryImageListByBucketId(context, bucketID, MediaStore.Images.Media._ID, false);
    }

    /**
     * Finds a usable cover for a bucket whose grouped row was rejected, changing item in place. It
     * walks the bucket's images newest _ID first and stops at the first one with positive size and
     * an accepted type, taking its URI and path. Each rejected row lowers the count by one and
     * copies it to the image count, so a count of 5 with two rejected rows before a match ends at
     * 3. If no row qualifies, the cover path stays unset, and that is what the caller checks. The
     * return value is null for a null item or id, for no rows, or on an exception.
     */
    private static BucketModel filterBucketItem(Context context, Uri mediaStoreContentUri, BucketModel item) {
        if (item == null) {
            return null;
        }
        if (item.getBucketId() == null) {
            return null;
        }
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Thumbnails.DATA,
                MediaStore.Images.Media.SIZE
        };

        String selection = MediaStore.Images.Media.BUCKET_ID + "=? AND " + getSelection(IMAGE);
        String[] selectionArgs = new String[]{
                item.getBucketId()
        };
        String sortOrder = MediaStore.Images.Media._ID + " DESC";

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(mediaStoreContentUri, projection, selection,
                    selectionArgs, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(1);
                    long size = cursor.getLong(2);

                    if (size > 0 && isImageTypeAvailable(path)) {
                        item.setFirstPicUri(Uri.withAppendedPath(mediaStoreContentUri, cursor.getString(0)));
                        item.setFirstPicPath(path);
                        break;
                    }
                    item.setCount(item.getCount() - 1);
                    item.setCountImage(item.getCount());
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }
    private static String getSelection(String objectType) {
        return MediaStore.Images.Media.MIME_TYPE + " LIKE '" + objectType + "%'";
    }
    private static boolean isHidedFolder(String path) {
        // True when any path segment starts with a dot, e.g. /sdcard/.thumbs or
        // /sdcard/a/.cache/b; empty or null paths count as visible.
        return !TextUtils.isEmpty(path) && path.contains("/.");
    }
    private static boolean isImageTypeAvailable(String path) {
        // Accepts only png, jpg or jpeg in any letter case, as reported by BitmapUtil for the
        // path; a null type is rejected.
        String suffix = BitmapUtil.getImageType(path);
        if (DEG) {
            TraceLog.v(TAG, "isImageTypeAvailable() called with: path = [" + path + "], imageType = [" + suffix + "]");
        }
        return suffix != null && (suffix.equalsIgnoreCase("png") || suffix.equalsIgnoreCase("jpg") || suffix.
                equalsIgnoreCase("jpeg"));
    }

    /**
     * Turns one grouped cursor into bucket models using the column order of queryImageBucket's
     * projection: 0 _ID, 1 bucket id, 2 display name, 3 file path, 4 modified time, 5 size, 6
     * group count. Returns null when the cursor has no rows, which the caller treats as nothing
     * found.
     */
    private static List<BucketModel> obtainBucketListFromCursor(Context context, Uri mediaStoreContentUri, Cursor cursor, OnSortBucketListener mSortBucketListener) {
        if (!cursor.moveToFirst()) {
            return null;
        }
        List<BucketModel> bucketModelList = new ArrayList<BucketModel>();
        do {
            BucketModel item = new BucketModel();
            //设置 分桶相关信息
            item.setBucketId(cursor.getString(1));
            item.setDirName(cursor.getString(2));
            item.setDirPath(FileUtils.getParentDirPath(cursor.getString(3)));
            item.setFirstPicType(0);
            item.setLastModified(cursor.getInt(4));
            item.setCount(cursor.getInt(6));
            item.setCountImage(item.getCount());
            //设置 首图片相关信息
            long size = cursor.getLong(5);      // 媒体文件大小
            String path = cursor.getString(3);  // 媒体文件路径

            if (size > 0 && isImageTypeAvailable(path)) {
                item.setFirstPicUri(Uri.withAppendedPath(mediaStoreContentUri, cursor.getString(0)));
                item.setFirstPicPath(cursor.getString(3));
            } else {
                // The return value is not used; whether this sets a cover path on item decides
                // below if the bucket is kept.
                filterBucketItem(context, mediaStoreContentUri, item);
            }

            // 默认不显示以点为起始标记的隐藏文件夹
            if (!TextUtils.isEmpty(item.getFirstPicPath()) && !isHidedFolder(item.getDirPath())) {
                bucketModelList.add(item);
            }

        } while (cursor.moveToNext());
        cursor.close();

        // Lists of zero or one bucket need no ordering; otherwise the list a given listener
        // returns replaces the default order.
        if (bucketModelList.size() > 1) {
            if (mSortBucketListener == null) {
                sortOrderDefault(bucketModelList);
                return bucketModelList;
            }
            return mSortBucketListener.sortOrder(bucketModelList);
        } else {
            return bucketModelList;
        }
    }

    private static List<MediaModel> obtainMediaListFromCursor(Uri mediaStoreContentUri, Cursor cursor) {
        List<MediaModel> imageModels = new ArrayList<MediaModel>();
        if (cursor != null) {
            // Columns are found by name here, so the order of the projection does not matter; the
            // cursor is left open for the caller to close.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));

                if (size > 0 && isImageTypeAvailable(path)) {
                    MediaModel model = new MediaModel();
                    model.setId(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
                    // Every model from this method gets type 0, the same value buckets use for
                    // their cover type.
                    model.setType(0);
                    Uri itemUri = ContentUris.withAppendedId(mediaStoreContentUri, model.getId());
                    model.setUri(itemUri);
                    model.setPath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                    model.setModifiedTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)));
                    imageModels.add(model);
                }
                cursor.moveToNext();
            }
        }
        return imageModels;
    }

    /**
     * 获取所有PNG、JPG、JPEG等格式的图片
     */
    private static List<BucketModel> queryBucket(Context context, String groupColumnName, boolean isAsc, OnSortBucketListener listener) {
        return queryImageBucket(context, groupColumnName, isAsc, listener);
    }

    /**
     * Any exception leaves the result empty, since neither volume is added until both queries have
     * finished.
     */
    private static List<BucketModel> queryImageBucket(Context context, String groupColumnName, boolean isAsc, OnSortBucketListener listener) {
        List<BucketModel> result = new ArrayList<BucketModel>();
        Cursor cursorOutMedia = null;
        Cursor cursorInMedia = null;
        try {
            List<BucketModel> resultOutRaw = new ArrayList<BucketModel>();
            List<BucketModel> resultInRaw = new ArrayList<BucketModel>();
            String[] projection = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.Images.Media.SIZE,
                    "count(" + MediaStore.Images.Media.BUCKET_ID + ")"
            };
            // The selection closes the WHERE clause's parenthesis and appends GROUP BY bucket id,
            // relying on the provider to wrap the selection in parentheses. The query then returns
            // one row per folder, with count() giving its size, e.g. WHERE (mime_type LIKE
            // 'image%') GROUP BY (bucket_id).
            String selection = getSelection(IMAGE) + ") GROUP BY (" + MediaStore.Images.Media.BUCKET_ID;
            String sortOrder = groupColumnName + (isAsc ? " ASC" : " DESC");
            Uri uriStore = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            cursorOutMedia = context.getContentResolver().query(uriStore, projection, selection, null, sortOrder);
            if (cursorOutMedia != null) {
                // Each volume's list is sorted on its own, so the combined result is the sorted
                // external list followed by the sorted internal list.
                resultOutRaw = obtainBucketListFromCursor(context, uriStore, cursorOutMedia, listener);
            }

            uriStore = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            cursorInMedia = context.getContentResolver().query(uriStore, projection, selection, null, sortOrder);
            if (cursorInMedia != null) {
                resultInRaw = obtainBucketListFromCursor(context, uriStore, cursorInMedia, listener);
            }

            if (resultOutRaw != null) {
                if (DEG) {
                    TraceLog.d(TAG, "外置存储读到的图片集合：" + resultOutRaw.toString());
                }
                result.addAll(resultOutRaw);
            }
            if (resultInRaw != null) {
                if (DEG) {
                    TraceLog.d(TAG, "内置存储读到的图片集合：" + resultInRaw.toString());
                }
                result.addAll(resultInRaw);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursorOutMedia != null && !cursorOutMedia.isClosed()) {
                cursorOutMedia.close();
            }
            if (cursorInMedia != null && !cursorInMedia.isClosed()) {
                cursorInMedia.close();
            }
        }
        return result;
    }

    private static List<MediaModel> queryImageListByBucketId(Context context, String bucketID, String groupColumnName, boolean isAsc) {
        if (bucketID == null) {
            return null;
        }

        // An exception yields an empty list, since nothing is added until both queries succeed.
        List<MediaModel> result = new ArrayList<MediaModel>();
        Cursor cursorOut = null;
        Cursor cursorIn = null;

        try {
            List<MediaModel> resultOut = new ArrayList<MediaModel>();
            List<MediaModel> resultIn = new ArrayList<MediaModel>();

            Uri uriStore = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = new String[]{
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED,
                    MediaStore.Images.Media.SIZE
            };
            String selection = MediaStore.Images.ImageColumns.BUCKET_ID + "=? AND "
                    + getSelection(IMAGE);
            String[] selectionArgs = new String[]{
                    bucketID
            };
            String sortOrder = groupColumnName + (isAsc ? " ASC" : " DESC");
            cursorOut = context.getContentResolver().query(uriStore, projection, selection, selectionArgs, sortOrder);
            if (cursorOut != null) {
                resultOut = obtainMediaListFromCursor(uriStore, cursorOut);
            }
            uriStore = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            cursorIn = context.getContentResolver().query(uriStore, projection, selection, selectionArgs, sortOrder);
            if (cursorIn != null) {
                resultIn = obtainMediaListFromCursor(uriStore, cursorIn);
            }

            result.addAll(resultOut);
            result.addAll(resultIn);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursorOut != null) {
                cursorOut.close();
            }
            if (cursorIn != null) {
                cursorIn.close();
            }
        }
        return result;
    }
    /**
     * Reorders in place: first all buckets named 100MEDIA or Camera (any case), then the first one
     * named MTXX, then DCIM (any case), MTTT, MTXJ, MYXJ and MTGIF, then the rest in their prior
     * order. The LinkedHashSet keeps insertion order, and since BucketModel does not override
     * equals, it skips the same object when it is added twice. Example: [A, Camera, DCIM, MTXX]
     * becomes [Camera, MTXX, DCIM, A].
     */
    private static void sortOrderDefault(List<BucketModel> bucketModelList) {

        LinkedHashSet<BucketModel> result = new LinkedHashSet<BucketModel>();
        int size = bucketModelList.size();
        for (int i = 0; i < size; i++) {
            String dirName = bucketModelList.get(i).getDirName();
            if ("100MEDIA".equalsIgnoreCase(dirName) || "Camera".equalsIgnoreCase(dirName)) {// 系统相机
                result.add(bucketModelList.get(i));
            }
        }
        for (int i = 0; i < size; i++) {
            if ("MTXX".equals(bucketModelList.get(i).getDirName())) {
                result.add(bucketModelList.get(i));
                break;
            }
        }
        for (int i = 0; i < size; i++) {
            String dirName = bucketModelList.get(i).getDirName();
            if ("DCIM".equalsIgnoreCase(dirName) || "MTTT".equals(dirName) || "MTXJ".equals(dirName)
                    || "MYXJ".equals(dirName) || "MTGIF".equals(dirName)) {
                result.add(bucketModelList.get(i));
            }
        }
        for (int i = 0; i < size; i++) {
            if (!result.contains(bucketModelList.get(i))) {
                result.add(bucketModelList.get(i));
            }
        }
        bucketModelList.clear();
        bucketModelList.addAll(result);
    }

}
