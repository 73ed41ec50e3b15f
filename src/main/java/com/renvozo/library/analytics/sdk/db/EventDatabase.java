package com.renvozo.library.analytics.sdk.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.renvozo.library.analytics.device.CarrierUtils;
import com.renvozo.library.analytics.device.DeviceUtils;
import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.context.CollectType;
import com.renvozo.library.analytics.sdk.entity.EventRecord;
import com.renvozo.library.analytics.sdk.log.SdkLog;
import com.renvozo.library.analytics.sdk.storage.PropertyKeys;
import com.renvozo.library.analytics.sdk.storage.PropertyStore;
import com.renvozo.library.analytics.sdk.util.AppInfoUtils;
import com.renvozo.library.analytics.sdk.util.JsonUtils;

import org.json.JSONObject;

import java.util.Map;

/**
 * The analytics database (SQLite file teemo.db): the events waiting for upload, and the
 * settings kept by SettingsDao. Each stored event gets the device information of the moment it
 * was stored, as JSON in device_info.
 */
public final class EventDatabase {
    static final String TABLE_EVENTS = "events";
    static final String TABLE_SETTINGS = "settings";
    private static final String DB_NAME = "teemo.db";
    private static final int DB_VERSION = 1;
    private static final String SDK_VERSION = "1.0.0";
    @SuppressLint("StaticFieldLeak")
    private static Helper helper;

    private EventDatabase() {
    }

    static synchronized SQLiteDatabase getDatabase(Context context) {
        if (helper == null) {
            helper = new Helper(context.getApplicationContext());
        }
        return helper.getWritableDatabase();
    }

    /**
     * Returns the new row id, or -1 when the row could not be written.
     */
    public static long insert(Context context, EventRecord record) {
        ContentValues values = new ContentValues();
        values.put("event_id", record.getEventName());
        values.put("event_type", record.getType());
        values.put("event_source", record.getSubType());
        values.put("time", record.getTime() > 0 ? record.getTime() : System.currentTimeMillis());
        values.put("duration", record.getDuration());
        JsonUtils.JsonWrapper params = JsonUtils.wrap(new JSONObject());
        for (Map.Entry<String, String> entry : record.getParams().entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }
        values.put("params", params.getJson().toString());
        values.put("device_info", buildDeviceInfo(context));
        try {
            long id = getDatabase(context).insert(TABLE_EVENTS, null, values);
            SdkLog.debug("EventDatabase", "Insert event %s type %s -> %s", record.getEventName(), record.getType(), id);
            return id;
        } catch (Exception e) {
            SdkLog.error("EventDatabase", "Failed insert event:" + e.getMessage());
            return -1;
        }
    }

    public static Cursor query(Context context, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        try {
            return getDatabase(context).query(TABLE_EVENTS, columns, selection, selectionArgs, null, null, orderBy);
        } catch (Exception e) {
            SdkLog.error("EventDatabase", "Failed query events:" + e.getMessage());
            return null;
        }
    }

    public static int delete(Context context, String selection, String[] selectionArgs) {
        try {
            return getDatabase(context).delete(TABLE_EVENTS, selection, selectionArgs);
        } catch (Exception e) {
            SdkLog.error("EventDatabase", "Failed delete events:" + e.getMessage());
            return 0;
        }
    }

    public static long count(Context context, String selection, String[] selectionArgs) {
        try {
            return DatabaseUtils.queryNumEntries(getDatabase(context), TABLE_EVENTS, selection, selectionArgs);
        } catch (Exception e) {
            SdkLog.error("EventDatabase", "Failed count events:" + e.getMessage());
            return 0;
        }
    }

    /**
     * The fields EventDataAssembler reads from device_info. Values that need the SDK (stored
     * identifiers, gid, cloud-controlled network info, device state) are left out while the SDK
     * is not set up.
     */
    private static String buildDeviceInfo(Context context) {
        JsonUtils.JsonWrapper info = JsonUtils.wrap(new JSONObject())
                .put("app_version", AppInfoUtils.getVersionName(context))
                .put("sdk_version", SDK_VERSION)
                .put("device_model", Build.MODEL)
                .put("brand", Build.BRAND)
                .put("os_version", Build.VERSION.RELEASE)
                .put("language", DeviceUtils.getLocaleString())
                .put("timezone", DeviceUtils.getGmtOffset())
                .put("is_root", DeviceUtils.isDeviceRooted(context) ? 1 : 0)
                .put("channel", SettingsDao.get(context, "channel"))
                .put("uid", SettingsDao.get(context, "uid"));
        AnalyticsSdk sdk = AnalyticsSdk.getInstance();
        if (sdk == null) {
            return info.getJson().toString();
        }
        if (sdk.isCollectAllowed(CollectType.NETWORK)) {
            info.put("network", getNetworkType(context)).put("carrier", CarrierUtils.getCarrierName(context, ""));
        }
        PropertyStore store = sdk.getPropertyStore();
        info.put("imei", store.get(PropertyKeys.HARDWARE_ID))
                .put("iccid", store.get(PropertyKeys.SIM_ID))
                .put("android_id", store.get(PropertyKeys.SYSTEM_ID))
                .put("mac_addr", store.get(PropertyKeys.NETWORK_ID))
                .put("gid", store.get(PropertyKeys.GID))
                .put("gid_status", store.get(PropertyKeys.GID_VERSION));
        String[] jsonKeys = {PropertyKeys.RAM_INFO, PropertyKeys.ROM_INFO, PropertyKeys.BATTERY_INFO};
        for (String key : jsonKeys) {
            String value = store.get(key);
            if (!TextUtils.isEmpty(value)) {
                info.put(key, value);
            }
        }
        String latitude = store.get(PropertyKeys.LATITUDE);
        String longitude = store.get(PropertyKeys.LONGITUDE);
        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
            try {
                info.put("latitude", Double.parseDouble(latitude)).put("longitude", Double.parseDouble(longitude));
            } catch (NumberFormatException ignored) {
            }
        }
        return info.getJson().toString();
    }

    @SuppressLint("MissingPermission")
    private static String getNetworkType(Context context) {
        if (!DeviceUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            return "";
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network == null ? "" : network.getTypeName();
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_EVENTS + " ("
                    + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "event_id TEXT, event_type INTEGER, event_source INTEGER, time INTEGER, "
                    + "duration INTEGER, params TEXT, device_info TEXT)");
            db.execSQL("CREATE INDEX events_time ON " + TABLE_EVENTS + " (time)");
            db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " (key TEXT PRIMARY KEY, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
