/*
 * Defines the Room database that stores downloaded effects in three tables, sticker, template and
 * combination, kept in a file named effect.db. Callers get one shared instance through
 * companion.getDatabase, which builds it on first use with double-checked locking on the Companion
 * object. The builder registers two migrations: 1 to 2 adds the combination table, and 2 to 3
 * rebuilds all three tables in their final layout. During that rebuild it copies each row and
 * fills the new thumbnail column, plus need_photo for combinations, from the row's JSON. The
 * concrete subclass then checks that the migrated tables match the expected columns.
 */
package com.renvozo.diy.app.effect.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renvozo.meiyin.util.StorageUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EffectDownloadDatabase_Impl supplies the concrete open helper and DAO, and Room.databaseBuilder
 * creates that subclass from this class.
 */
public abstract class EffectDownloadDatabase extends RoomDatabase {
    public abstract EffectDao dao();

    /**
     * Holds the shared database once built; volatile so a thread reading it outside the lock sees
     * a fully published reference.
     */
    private static volatile EffectDownloadDatabase instance;

    /**
     * Returns the cached instance without building it, so it is null until getDatabase has run
     * once.
     */
    public static final EffectDownloadDatabase getInstance() {
        return instance;
    }

    /**
     * Sole Companion instance; its monitor is the lock getDatabase synchronizes on.
     */
    public static final EffectDownloadDatabase.Companion companion = new EffectDownloadDatabase.Companion();


    public static final class Companion {
        /**
         * The fast path returns the cached instance without locking; otherwise it rechecks inside
         * the lock, so two threads racing on first use build only one database.
         */
        public final EffectDownloadDatabase getDatabase(Context context) {
            EffectDownloadDatabase local = EffectDownloadDatabase.getInstance();
            if (local != null) {
                return local;
            }

            synchronized (this) {
                EffectDownloadDatabase database = EffectDownloadDatabase.getInstance();
                if (database == null) {
                    database = EffectDownloadDatabase.companion.buildDatabase(context);
                    instance = database;
                }
                return database;
            }
        }

        private EffectDownloadDatabase buildDatabase(final Context context) {
            // The application context keeps the long-lived shared instance from holding on to the
            // caller's Activity or Service.
            RoomDatabase.Builder dbBuilder = Room.databaseBuilder(
                    context.getApplicationContext(), EffectDownloadDatabase.class, "effect.db");
            // Both migrations are registered, so a version 1 file runs 1 to 2 and then 2 to 3, and
            // a version 2 file runs only the second.
            RoomDatabase builder = dbBuilder
                    .addMigrations(EffectDownloadDatabase.getMigration1To2(),
                            EffectDownloadDatabase.getMigration2To3())
                    .build();
            return (EffectDownloadDatabase) builder;
        }

        private Companion() {
        }
    }

    public static final Migration getMigration1To2() {
        return EffectDownloadDatabase.migration1To2;
    }

    private static final Migration migration1To2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Creates combination without NOT NULL on _id; migration 2 to 3 rebuilds it into the
            // final shape.
            database.execSQL("create table combination(\n                    _id integer primary key,\n                    name text,\n                    update_time integer,\n                    json_data text)");
        }
    };

    public static final Migration getMigration2To3() {
        return EffectDownloadDatabase.migration2To3;
    }

    private static final Migration migration2To3 = new Migration(2, 3) {

        // Rebuilds sticker with _id NOT NULL and a new thumbnail column, keeping every old row.
        public final void migrateSticker(SupportSQLiteDatabase db) {
            try {
                // SQLite's ALTER TABLE cannot change a column's constraints. The old table is
                // therefore renamed, recreated with the final columns, copied row by row and then
                // dropped.
                db.execSQL("ALTER TABLE sticker RENAME TO sticker_temp");
                db.execSQL("create table sticker(\n                    _id INTEGER PRIMARY KEY NOT NULL,\n                    name TEXT,\n                    thumbnail TEXT,\n                    update_time INTEGER,\n                    json_data TEXT)");
                Cursor cursor = db.query("SELECT * FROM sticker_temp");
                try {
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        values.put("_id", id);
                        values.put("name", cursor.getString(cursor.getColumnIndex("name")));
                        values.put("update_time", cursor.getInt(cursor.getColumnIndex("update_time")));
                        String jsonData = cursor.getString(cursor.getColumnIndex("json_data"));
                        values.put("json_data", jsonData);
                        // thumbnail comes from the first child_list entry. With no child_list, or
                        // an empty one, the key is left out of values and the column stays null.
                        // Example: id 7 with child thumbnail "a.png" gives
                        // FILES_PATH_EFFECT_STICKER + "7/a.png".
                        JSONArray childJSONArray = (new JSONObject(jsonData)).optJSONArray("child_list");
                        if (childJSONArray != null && childJSONArray.length() > 0) {
                            JSONObject itemJSONObject = childJSONArray.getJSONObject(0);
                            values.put("thumbnail",
                                    StorageUtil.FILES_PATH_EFFECT_STICKER + id + File.separator +
                                            itemJSONObject.optString("thumbnail"));
                        }
                        // Conflict code 5 is SQLiteDatabase.CONFLICT_REPLACE, so a repeated _id
                        // overwrites the earlier row instead of failing.
                        db.insert("sticker", 5, values);
                    } while (cursor.moveToNext());
                }
                } finally {
                    // Closed in finally, so the cursor is released even when new JSONObject throws
                    // on malformed json_data.
                    cursor.close();
                }
                // Reached only after the copy loop has finished.
                db.execSQL("DROP TABLE sticker_temp");
            } catch (JSONException e) {
                // JSONException is checked and migrate cannot declare it, so rethrow passes it on
                // unchanged as an undeclared throw.
                throw rethrow(e);
            }
        }

        // Same rebuild as migrateSticker, except that name is read from the JSON instead of the
        // old column. thumbnail is always set: optString yields "" for a missing key, so the path
        // then ends with the separator.
        public final void migrateTemplate(SupportSQLiteDatabase db) {
            try {
                db.execSQL("ALTER TABLE template RENAME TO template_temp");
                db.execSQL("create table template(\n                    _id INTEGER PRIMARY KEY NOT NULL,\n                    name TEXT,\n                    thumbnail TEXT,\n                    update_time INTEGER,\n                    json_data TEXT)");
                Cursor cursor = db.query("SELECT * FROM template_temp");
                try {
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        values.put("_id", id);
                        values.put("update_time", cursor.getInt(cursor.getColumnIndex("update_time")));
                        String jsonData = cursor.getString(cursor.getColumnIndex("json_data"));
                        values.put("json_data", jsonData);
                        JSONObject dataJSONObject = new JSONObject(jsonData);
                        values.put("name", dataJSONObject.optString("name"));
                        values.put("thumbnail",
                                StorageUtil.FILES_PATH_EFFECT_TEMPLATE + id + File.separator +
                                        dataJSONObject.optString("thumbnail"));
                        db.insert("template", 5, values);
                    } while (cursor.moveToNext());
                }
                } finally {
                    cursor.close();
                }

                db.execSQL("DROP TABLE template_temp");
            } catch (JSONException e) {
                throw rethrow(e);
            }
        }

        // Same rebuild as migrateTemplate, adding the need_photo column next to thumbnail.
        public final void migrateCombination(SupportSQLiteDatabase db) {
            try {
                db.execSQL("ALTER TABLE combination RENAME TO combination_temp");
                db.execSQL("create table combination(\n                    _id INTEGER PRIMARY KEY NOT NULL,\n                    name TEXT, thumbnail TEXT,\n                    update_time INTEGER,\n                    json_data TEXT,\n                    need_photo INTEGER)");
                Cursor cursor = db.query("select * from combination_temp");
                try {
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        values.put("_id", id);
                        values.put("update_time", cursor.getInt(cursor.getColumnIndex("update_time")));
                        String jsonData = cursor.getString(cursor.getColumnIndex("json_data"));
                        values.put("json_data", jsonData);
                        JSONObject dataJSONObject = new JSONObject(jsonData);
                        values.put("name", dataJSONObject.optString("name"));
                        values.put("thumbnail",
                                StorageUtil.FILES_PATH_EFFECT_COMBINATION + id + File.separator +
                                        dataJSONObject.optString("thumbnail"));
                        // need_photo is 1 only when ratio_list exists, is non-empty, and its first
                        // element is an object holding a template object. Example:
                        // [{"template":{}}] gives 1, while [] or [{"ratio":1}] gives 0.
                        JSONArray ratioListJSONArray = dataJSONObject.optJSONArray("ratio_list");
                        int need_photo = 0;
                        if (ratioListJSONArray != null && ratioListJSONArray.length() > 0) {
                            JSONObject dataJSONObject1 = ratioListJSONArray.optJSONObject(0);

                            if (((dataJSONObject1 != null ? dataJSONObject1.optJSONObject("template") : null) != null)) {
                                need_photo = 1;

                            }

                        }

                        values.put("need_photo", need_photo);
                        db.insert("combination", 5, values);
                    } while (cursor.moveToNext());
                }
                } finally {
                    cursor.close();
                }

                db.execSQL("DROP TABLE combination_temp");
            } catch (JSONException e) {
                throw rethrow(e);
            }
        }

        /** Rethrows a checked exception unchanged without declaring it. */
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // At the call site T is inferred as RuntimeException, so the compiler accepts the
            // throw, the cast has no effect at run time, and the JSONException itself propagates.
            // The return type only lets callers write throw rethrow(e).
            throw (T) thrown;
        }


        // Runs the three rebuilds in one transaction, in the order sticker, template, combination;
        // it is marked successful only after all three return.
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.beginTransaction();
            migrateSticker(database);
            migrateTemplate(database);
            migrateCombination(database);
            database.setTransactionSuccessful();
            database.endTransaction();
        }

    };


}
