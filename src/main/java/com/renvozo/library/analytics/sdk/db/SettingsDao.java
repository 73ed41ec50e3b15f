package com.renvozo.library.analytics.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.renvozo.library.analytics.sdk.log.SdkLog;

/**
 * Settings the app hands to the SDK (uid, channel), kept in the analytics database and added to
 * the device information of every stored event.
 */
public final class SettingsDao {
    private SettingsDao() {
    }

    /**
     * A null value removes the setting.
     */
    public static void put(Context context, String key, @Nullable String value) {
        try {
            SQLiteDatabase db = EventDatabase.getDatabase(context);
            if (value == null) {
                db.delete(EventDatabase.TABLE_SETTINGS, "key = ?", new String[]{key});
                return;
            }
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            db.insertWithOnConflict(EventDatabase.TABLE_SETTINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            SdkLog.error("SettingsDao", "Failed put %s: %s", key, e.getMessage());
        }
    }

    @Nullable
    public static String get(Context context, String key) {
        Cursor cursor = null;
        try {
            cursor = EventDatabase.getDatabase(context).query(EventDatabase.TABLE_SETTINGS, new String[]{"value"},
                    "key = ?", new String[]{key}, null, null, null);
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            SdkLog.error("SettingsDao", "Failed get %s: %s", key, e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
