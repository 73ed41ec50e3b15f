/*
 * Defines the single Room database for downloaded effects, stored in effect.db, and the migrations
 * that bring older files up to schema 3. getInstance lazily builds one instance with
 * double-checked locking, and Room runs MIGRATION_1_2 and then MIGRATION_2_3 as needed. The 2-to-3
 * step rebuilds the sticker, template and combination tables one by one: it renames the old table,
 * creates the new layout, copies each row while deriving thumbnail (and for combinations
 * need_photo) from json_data, then drops the old copy. The layouts created there must equal the
 * schema checked in EffectDownloadDatabase_Impl.validateMigration, or opening fails.
 */
package com.renvozo.meiyin.app.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.renvozo.meiyin.util.StorageUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EffectDownloadDatabase extends RoomDatabase {

    /**
     * Volatile so the unlocked read in getInstance sees a fully built database published by
     * another thread.
     */
    private volatile static EffectDownloadDatabase sInstance;

    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Version 2 only adds the combination table in its first layout; MIGRATION_2_3 later
            // reads these columns when it rebuilds the table.
            database.execSQL("create table combination(_id integer primary key, name text,"
                    + "update_time integer,json_data text)");
        }
    };

    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        // Copies _id, name, update_time and json_data as they are. thumbnail is built from the
        // first entry of json_data's child_list: for _id 12 whose first child has thumbnail a.png,
        // it becomes FILES_PATH_EFFECT_STICKER + "12" + File.separator + "a.png". If child_list is
        // missing or empty, the column stays null.
        private void updateSticker(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE sticker RENAME TO sticker_temp");
            database.execSQL("create table sticker("
                    + "_id INTEGER PRIMARY KEY NOT NULL,"
                    + "name TEXT,"
                    + "thumbnail TEXT,"
                    + "update_time INTEGER,"
                    + "json_data TEXT"
                    + ")");

            Cursor cursor = database.query("SELECT * FROM sticker_temp");
            // moveToFirst is false on an empty table, so the loop is skipped and only the empty
            // new table remains.
            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();

                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    contentValues.put("_id", id);

                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    contentValues.put("name", name);

                    int update_time = cursor.getInt(cursor.getColumnIndex("update_time"));
                    contentValues.put("update_time", update_time);

                    String json_data = cursor.getString(cursor.getColumnIndex("json_data"));
                    contentValues.put("json_data", json_data);
                    try {
                        JSONObject object = new JSONObject(json_data);
                        JSONArray child_list = object.optJSONArray("child_list");
                        if (child_list != null && child_list.length() > 0) {
                            // getJSONObject throws JSONException if the first entry is not an
                            // object; the catch below then skips the whole row.
                            JSONObject childrenObject = child_list.getJSONObject(0);
                            contentValues.put("thumbnail", StorageUtil.FILES_PATH_EFFECT_STICKER +
                                    id + File.separator + childrenObject.optString("thumbnail"));
                        }

                        // CONFLICT_REPLACE lets a row with an _id already present overwrite the
                        // earlier row instead of failing.
                        database.insert("sticker", SQLiteDatabase.CONFLICT_REPLACE, contentValues);
                    } catch (JSONException e) {
                        // A row whose json_data cannot be parsed is only logged and left out of
                        // the new table, so it is gone once sticker_temp is dropped.
                        e.printStackTrace();
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
            database.execSQL("DROP TABLE sticker_temp");
        }

        // Same rebuild for templates, except that name comes from json_data rather than the old
        // column, and thumbnail is always written. For _id 7 with no thumbnail key, optString
        // gives an empty string, so the value ends in "7" + File.separator.
        private void updateTemplate(SupportSQLiteDatabase database) {
            //create template table
            database.execSQL("ALTER TABLE template RENAME TO template_temp");
            database.execSQL("create table template("
                    + "_id INTEGER PRIMARY KEY NOT NULL, "
                    + "name TEXT,"
                    + "thumbnail TEXT,"
                    + "update_time INTEGER,"
                    + "json_data TEXT"
                    + ")");

            Cursor cursor = database.query("SELECT * FROM template_temp");
            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();

                    int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                    contentValues.put("_id", _id);

                    int update_time = cursor.getInt(cursor.getColumnIndex("update_time"));
                    contentValues.put("update_time", update_time);

                    String json_data = cursor.getString(cursor.getColumnIndex("json_data"));
                    contentValues.put("json_data", json_data);

                    try {
                        JSONObject jsonObject = new JSONObject(json_data);

                        String name = jsonObject.optString("name");
                        contentValues.put("name", name);

                        String thumbnail = jsonObject.optString("thumbnail");
                        contentValues.put("thumbnail", StorageUtil.FILES_PATH_EFFECT_TEMPLATE + _id + File.separator + thumbnail);

                        database.insert("template", SQLiteDatabase.CONFLICT_REPLACE, contentValues);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
            database.execSQL("DROP TABLE template_temp");
        }

        // Same rebuild for combinations, with name and thumbnail taken from json_data as for
        // templates, plus the new need_photo column.
        private void updateCombination(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE combination RENAME TO combination_temp");
            database.execSQL("create table combination("
                    + "_id INTEGER PRIMARY KEY NOT NULL, "
                    + "name TEXT, "
                    + "thumbnail TEXT, "
                    + "update_time INTEGER, "
                    + "json_data TEXT, "
                    + "need_photo INTEGER" //1代表需要接入模板
                    + ") ");

            Cursor cursor = database.query("select * from combination_temp");
            if (cursor.moveToFirst()) {
                do {
                    ContentValues contentValues = new ContentValues();

                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    contentValues.put("_id", id);

                    int update_time = cursor.getInt(cursor.getColumnIndex("update_time"));
                    contentValues.put("update_time", update_time);

                    String json_data = cursor.getString(cursor.getColumnIndex("json_data"));
                    contentValues.put("json_data", json_data);

                    try {
                        JSONObject jsonObject = new JSONObject(json_data);

                        String name = jsonObject.optString("name");
                        contentValues.put("name", name);

                        String thumbnail = jsonObject.optString("thumbnail");

                        contentValues.put("thumbnail", StorageUtil.FILES_PATH_EFFECT_COMBINATION + id + File.separator + thumbnail);
                        // Starts at 0, so a missing or empty ratio_list, a first entry that is not
                        // an object, or one without a template object all store 0; only a template
                        // object in the first ratio stores 1.
                        int need_photo = 0;
                        JSONArray ratioList = jsonObject.optJSONArray("ratio_list");
                        if (ratioList != null && ratioList.length() > 0) {
                            // optJSONObject returns null instead of throwing, so a badly shaped
                            // ratio_list never causes the row to be skipped.
                            JSONObject oneRatio = ratioList.optJSONObject(0);
                            if (oneRatio != null && oneRatio.optJSONObject("template") != null) {
                                need_photo = 1;
                            }
                        }
                        contentValues.put("need_photo", need_photo);

                        database.insert("combination", SQLiteDatabase.CONFLICT_REPLACE, contentValues);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            database.execSQL("DROP TABLE combination_temp");
        }

        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            // All three rebuilds share one transaction; marking it successful before
            // endTransaction is what commits them together.
            database.beginTransaction();
            updateSticker(database);
            updateTemplate(database);
            updateCombination(database);

            database.setTransactionSuccessful();
            database.endTransaction();
        }
    };


    /**
     * Uses the application context, so the singleton holds no Activity. The first caller builds
     * the database and later callers get the same object. Room opens the file, and runs any
     * migrations, only when it is first used.
     */
    public static EffectDownloadDatabase getInstance(Context context) {
        if (sInstance == null) {
            synchronized (EffectDownloadDatabase.class) {
                if (sInstance == null) {
                    sInstance = Room.databaseBuilder(context.getApplicationContext(), EffectDownloadDatabase.class, "effect.db")
                            .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                            .build();
                }
            }
        }
        return sInstance;
    }

    /**
     * Package-private, so only code in this package reaches the DAO; EffectDownloadDatabase_Impl
     * supplies one cached instance.
     */
    abstract EffectDao getEffectDao();


}
