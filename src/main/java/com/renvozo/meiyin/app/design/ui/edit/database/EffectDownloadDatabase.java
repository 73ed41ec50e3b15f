/*
 * Stores downloaded sticker and template configuration JSON in a local SQLite file through
 * SQLiteOpenHelper, with one table per kind, each keyed by the material id and stamped with the
 * insert time. A lazily created singleton holds the application context. The insert methods write
 * raw JSON rows, and existence checks count rows by id. The read methods fetch rows, all of them
 * or only a given set of ids, newest first. Stickers become Material objects carrying the raw
 * JSON, while templates are parsed with Gson and have their file names expanded into full paths
 * under the template storage directory.
 */
package com.renvozo.meiyin.app.design.ui.edit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.util.MeiYinConfig;
import com.renvozo.meiyin.util.StorageUtil;
import com.renvozo.meiyin.widget.toast.CustomToast;
import com.sina.weibo.sdk.utils.LogUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 贴纸和模板数据的json存储
 */
public class EffectDownloadDatabase extends SQLiteOpenHelper {

    /**
     * Log tag used when printing the generated id filter.
     */
    private static final String TAG = "EffectDownloadDatabase";

    /**
     * 数据库版本号
     */
    private static final int DB_VERSION = 1;

    private static final String COLUMN_ID = "_id";

    /**
     * json数据
     */
    private static final String COLUMN_JSON_DATA = "json_data";

    /**
     * 创建时间
     */
    private static final String COLUMN_UPDATE_TIME = "update_time";

    /**
     * 贴纸相对于模板多的字段，贴纸的名字
     */
    private static final String COLUMN_NAME = "name";

    private static final String TABLE_NAME_STICKER = "sticker";
    private static final String TABLE_NAME_TEMPLATE = "template";

    /**
     * Single shared helper returned by getInstance.
     */
    private static EffectDownloadDatabase sInstance;

    private EffectDownloadDatabase(Context context) {
        super(context, "effect.db", null, DB_VERSION);
    }

    /**
     * Created on the first call from the application context, so no Activity is retained; later
     * calls ignore their context argument.
     */
    public static EffectDownloadDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EffectDownloadDatabase(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the sticker table has a name column; both tables use _id as the integer primary
        // key.
        db.execSQL("create table if not exists sticker(" +
                COLUMN_ID + " integer primary key," +
                COLUMN_NAME + " text," +
                COLUMN_UPDATE_TIME + " long," +
                COLUMN_JSON_DATA + " text)");
        db.execSQL("create table if not exists template(" +
                COLUMN_ID + " integer primary key," +
                COLUMN_UPDATE_TIME + " long," +
                COLUMN_JSON_DATA + " text)");
    }

    /**
     * Stores the raw JSON and copies its "name" value into its own column. If the JSON is
     * malformed, the stack trace is printed and the row is still inserted without a name.
     */
    public void insertSticker(int id, String json) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        values.put(COLUMN_UPDATE_TIME, System.currentTimeMillis());
        values.put(COLUMN_JSON_DATA, json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // optString returns an empty string when the key is absent, so a missing name is
            // stored as "" rather than null.
            values.put(COLUMN_NAME, jsonObject.optString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the id already exists, the primary-key conflict makes insert return -1 and the
        // existing row is kept.
        db.insert(TABLE_NAME_STICKER, null, values);
    }

    /**
     * Same as insertSticker, but there is no name column to fill.
     */
    public void insertTemplate(int id, String json) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        values.put(COLUMN_UPDATE_TIME, System.currentTimeMillis());
        values.put(COLUMN_JSON_DATA, json);
        db.insert(TABLE_NAME_TEMPLATE, null, values);
    }

    /**
     * DB_VERSION is still 1, so this has nothing to migrate; raising the version would call it and
     * change no schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 获取贴纸的排序顺序信息
     *
     * @param sortId 贴纸的序列ID
     */
    public List<CustomBean.Material> getStickerCategoryData(int[] sortId) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor;

        // A null or empty id array returns every row in the table.
        if (sortId == null || sortId.length == 0) {
            cursor = db.query(TABLE_NAME_STICKER, null,
                    null, null, null, null, COLUMN_UPDATE_TIME + " DESC");
        } else {
            // For example, {3,7,9} builds "_id in(3,7,9)". The values are ints, so the clause
            // holds only digits and commas. Rows still come back in update_time DESC order, not in
            // the order of the array.
            StringBuilder stringBuilder = new StringBuilder(COLUMN_ID)
                    .append(" in(");
            for (int i = 0; i < sortId.length; i++) {
                stringBuilder.append(sortId[i]);
                if (i < sortId.length - 1) {
                    stringBuilder.append(",");
                }
            }
            stringBuilder.append(")");
            LogUtil.d(TAG, stringBuilder.toString());
            cursor = db.query(TABLE_NAME_STICKER, null,
                    stringBuilder.toString(), null, null, null, COLUMN_UPDATE_TIME + " DESC");
        }

        List<CustomBean.Material> list = new ArrayList<>();

        // An empty cursor skips the loop and yields an empty list.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                CustomBean.Material material = new CustomBean.Material();
                material.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                // Null for stickers whose JSON could not be parsed when they were inserted.
                material.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                // The full stored JSON is handed on as the material's download configuration.
                material.downloadConfig = cursor.getString(cursor.getColumnIndex(COLUMN_JSON_DATA));
                list.add(material);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    public boolean isStickerExist(int id) {
        return isExist(id, TABLE_NAME_STICKER);
    }

    public boolean isTemplateExist(int id) {
        return isExist(id, TABLE_NAME_TEMPLATE);
    }

    /**
     * Shared by both existence checks. count(*) always returns one row, so count is 0 when the id
     * is absent.
     */
    private boolean isExist(int id, String tableName) {
        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.rawQuery("select count(*) from " + tableName + " where " + COLUMN_ID + " = " + id, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count > 0;
    }

    /**
     * Same id filtering and newest-first order as getStickerCategoryData, but each row is parsed
     * into a StickerOrTemplateBean.
     */
    public List<StickerOrTemplateBean> getTemplateDate(int[] sortId) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor;

        if (sortId == null || sortId.length == 0) {
            cursor = db.query(TABLE_NAME_TEMPLATE, null,
                    null, null, null, null, COLUMN_UPDATE_TIME + " DESC");
        } else {
            StringBuilder stringBuilder = new StringBuilder(COLUMN_ID)
                    .append(" in(");
            for (int i = 0; i < sortId.length; i++) {
                stringBuilder.append(sortId[i]);
                if (i < sortId.length - 1) {
                    stringBuilder.append(",");
                }
            }
            stringBuilder.append(")");
            LogUtil.d(TAG, stringBuilder.toString());
            cursor = db.query(TABLE_NAME_TEMPLATE, null,
                    stringBuilder.toString(), null, null, null, COLUMN_UPDATE_TIME + " DESC");
        }

        List<StickerOrTemplateBean> list = new ArrayList<>();

        String json;
        int id;
        // Pattern for the template directory plus id plus file name. For example, id 12 and mask
        // "m.png" give FILES_PATH_EFFECT_TEMPLATE + "12" + separator + "m.png".
        String path = StorageUtil.FILES_PATH_EFFECT_TEMPLATE + "%d" + File.separator + "%s";
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                json = cursor.getString(cursor.getColumnIndex(COLUMN_JSON_DATA));
                id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                try {
                    Type templateType = new TypeToken<StickerOrTemplateBean>() {
                    }.getType();
                    // Gson returns null for an empty JSON string; such rows are skipped by the
                    // check below.
                    StickerOrTemplateBean templateBean = new Gson().fromJson(json, templateType);
                    if (templateBean != null) {
                        // The primary key replaces any id carried inside the JSON.
                        templateBean.id = id;
                        //path需要格式化，统一成templateBean保存JSON数据中的文件名
                        templateBean.mask = String.format(Locale.US, path, id, templateBean.mask);
                        templateBean.preview = String.format(Locale.US, path, id, templateBean.preview);
                        templateBean.thumbnail = String.format(Locale.US, path, id, templateBean.thumbnail);
                        list.add(templateBean);
                    }
                } catch (JsonSyntaxException e) {
                    if (MeiYinConfig.isDebug()) {
                        CustomToast.getInstance().show("数据解析失败，请检查素材包配置");
                    }
                }
            } while (cursor.moveToNext());
        }
        // Closed only after every row has been read, because the beans are built while the cursor
        // is iterated.
        cursor.close();
        return list;
    }

}
