/*
 * Stores one progress record per download URL in an SQLite table holding the URL, the expected
 * file size and the number of bytes written. Every public operation takes the class-wide LOCK,
 * opens the database (creating the table if needed), does its work and closes it in a finally
 * block. No connection therefore stays open between calls, and instances on different threads are
 * serialized. Errors are printed and swallowed: query returns null and writes do nothing. After
 * release, every operation does nothing.
 */
package com.renvozo.download.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

/**
 * 提供下载任务的记录管理。
 */
public class DownloadDatabase {

    /* table-name */
    private static final String TABLE_NAME = "filedownloader";

    /* table-pk */
    private static final String PK = "id";

    /* table-column */
    private static final String COLUMN_URL = "url";
    /**
     * These column names are also the JSON keys that query returns, and the resume interceptor
     * reads "filesize" and "write" by these exact strings.
     */
    private static final String COLUMN_FILE_SIZE = "filesize";
    private static final String COLUMN_WRITE = "write";

    private SQLiteDatabase database;
    private Context context = null;

    /**
     * Static, so it serializes access across all instances rather than within one; public, so
     * other code can hold the same lock.
     */
    public static final Object LOCK = new Object();

    /**
     * 构造
     *
     * @param context 上下文。
     */
    public DownloadDatabase(Context context) {
        this.context = context;
    }

    /**
     * 打开SQLiteDatabase。
     *
     * @return 打开成功返回true，否则返回false。
     */
    private boolean open() {
        // The opened handle is kept in the field for the single operation that follows, and that
        // caller closes it before leaving the lock.
        synchronized (LOCK) {
            if (context == null)
                return false;

            try {
                database = context.openOrCreateDatabase("filedownloader.db",
                        Context.MODE_MULTI_PROCESS, null);
                database.execSQL(
                        "CREATE TABLE IF NOT EXISTS "
                                + TABLE_NAME
                                + "("
                                + PK
                                + " INTEGER PRIMARY KEY, "
                                + COLUMN_URL
                                + " VARCHAR, "
                                + COLUMN_FILE_SIZE
                                + " INTEGER, "
                                + COLUMN_WRITE + " INTEGER"
                                + ")");

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * 关闭SQLiteDatabase。
     */
    private void close() {
        synchronized (LOCK) {
            if (database != null && database.isOpen()) {
                try {
                    database.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 查询。
     *
     * @param url 文件下载的地址。
     * @return 查询到的记录。格式：{ "url": url的值, "filesize": 下载文件的大小, "write": 已写入的大小 }。
     */
    public JSONObject query(String url) {
        synchronized (LOCK) {
            if (!open())
                return null;

            Cursor cursor = null;
            JSONObject jsonObject = null;
            try {
                cursor = database.rawQuery(" Select * From " + TABLE_NAME + " Where " + COLUMN_URL + "=?",
                        new String[]{String.valueOf(url)});
                // Only a single matching row yields a result; zero rows, duplicate rows for the
                // URL or any exception give null.
                if (cursor != null && cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    jsonObject = new JSONObject();
                    jsonObject.put(COLUMN_URL, cursor.getString(cursor.getColumnIndex(COLUMN_URL)));
                    jsonObject.put(COLUMN_FILE_SIZE, cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
                    jsonObject.put(COLUMN_WRITE, cursor.getLong(cursor.getColumnIndex(COLUMN_WRITE)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Closing here means the handle never outlives this call, even when the query
                // throws.
                close();
            }

            return jsonObject;
        }
    }

    /**
     * 释放资源。
     */
    public void release() {
        synchronized (LOCK) {
            close();

            // With the context cleared, open returns false, so later query, replace, delete and
            // update calls do nothing.
            context = null;
        }
    }

    /**
     * 删除旧记录，添加新纪录。
     *
     * @param url      文件下载的地址。
     * @param fileSize 文件的大小。
     */
    public void replace(String url, long fileSize, long write) {
        synchronized (LOCK) {
            if (!open())
                return;

            try {
                String whereClause = COLUMN_URL + "=?";
                String[] whereArgs = {String.valueOf(url)};

                ContentValues values = new ContentValues();
                values.put(COLUMN_URL, url);
                values.put(COLUMN_FILE_SIZE, fileSize);
                values.put(COLUMN_WRITE, write);

                // Deleting before inserting keeps at most one row per URL for writes made here,
                // which query needs in order to find a single match.
                database.delete(TABLE_NAME, whereClause, whereArgs);
                database.insert(TABLE_NAME, null, values);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close();
            }
        }
    }

    /**
     * 删除记录。
     *
     * @param url 文件下载的地址。
     */
    public void delete(String url) {
        synchronized (LOCK) {
            if (!open())
                return;

            try {
                String whereClause = COLUMN_URL + "=?";
                String[] whereArgs = {String.valueOf(url)};

                database.delete(TABLE_NAME, whereClause, whereArgs);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close();
            }
        }
    }

    /**
     * 更新记录。
     *
     * @param url      文件下载的地址。
     * @param fileSize 文件的大小。
     */
    public void update(String url, long fileSize, long write) {
        synchronized (LOCK) {
            if (!open())
                return;

            try {
                ContentValues values = new ContentValues();
                values.put(COLUMN_URL, url);
                values.put(COLUMN_FILE_SIZE, fileSize);
                values.put(COLUMN_WRITE, write);

                String whereClause = COLUMN_URL + "=?";
                String[] whereArgs = {String.valueOf(url)};

                // Changes nothing if no row exists for the URL yet; replace is what creates one.
                database.update(TABLE_NAME, values, whereClause,
                        whereArgs);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close();
            }
        }
    }
}
