/*
 * Reads stored events older than a deadline from the event database in ascending id order,
 * serializes each one with a ProtoWriter together with device details parsed from its stored JSON,
 * and packs up to 127 records into one payload: a one-byte record count followed by
 * length-prefixed records. The uploader calls buildOnceData repeatedly on one instance, and each
 * call first deletes the rows sent by the previous call, so maxEventId, sessionStartId and
 * sessionEndId carry state from one call to the next. Session marker rows (types -101 and -102)
 * are never serialized; they only set the session id attached to the events after them, and the
 * last ones seen are kept out of deletion. From the eighth call on, buildOnceData returns null.
 */
package com.renvozo.library.analytics.upload;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.renvozo.library.analytics.device.DeviceUtils;
import com.renvozo.library.analytics.sdk.codec.serializer.ProtoWriter;
import com.renvozo.library.analytics.sdk.codec.serializer.ProtoWriterFactory;
import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.db.EventDatabase;
import com.renvozo.library.analytics.sdk.log.SdkLog;
import com.renvozo.library.analytics.sdk.util.AppInfoUtils;
import com.renvozo.library.analytics.sdk.util.JsonUtils;
import com.renvozo.library.analytics.sdk.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Assembler For Action Data.
 */
class EventDataAssembler implements DataAssembler {
    private final AnalyticsSdk sdk;
    private final String appKey;
    private final String appSign;
    private final String packageName;
    private final String resolution;
    /**
     * Only rows with time before this value are queried or deleted; the uploader passes its upload
     * thread's start time, so events stored during a run wait for a later run.
     */
    private final long deadline;
    /**
     * Counts buildOnceData calls on this instance; the check there returns null once it reaches 8,
     * so one instance yields at most 7 payloads.
     */
    private int buildCount = 0;
    /**
     * Highest id of a serialized event row not yet deleted; 0 means nothing is pending, and
     * removeSentEvents then does nothing.
     */
    private long maxEventId;
    /**
     * Id of the last session-start marker read; removeSentEvents keeps this row so the next query
     * reads it again before the newer events.
     */
    private long sessionStartId;
    /**
     * Id of the last session-end marker read, likewise kept out of deletion.
     */
    private long sessionEndId;

    /**
     * Caches the app-wide values written into every record (app key, signature, package name,
     * resolution), so they are looked up once per assembler.
     */
    EventDataAssembler(long deadline, AnalyticsSdk sdk) {
        this.sdk = sdk;
        this.deadline = deadline;
        appKey = sdk.getAppKey();
        Context ctx = sdk.getAppContext();
        appSign = AppInfoUtils.getAppSignature(ctx);
        packageName = ctx.getPackageName();
        resolution = DeviceUtils.DisplayInfo.getResolution(ctx);
        SdkLog.debug("EventDataAssembler", "DataAssembler with AppKey[%s] AppSign[%s] Package[%s] Resolution[%s] OSType[%s] SDKType[%s]",
                appKey, appSign, packageName, resolution, "Android", "Android");
    }

    /**
     * 创建事件数据
     *
     * @param cursor 事件查询结果
     * @param data   需要构建的整包数据
     * @return 写入的事件条数
     */
    private byte appendEvents(Cursor cursor, ByteArrayOutputStream data) {
        // One model is reused for every row; all of its fields are overwritten before each record
        // is written.
        EventModel model = new EventModel();
        byte count = 0;
        // The session starts unknown on each call, so events read before the first start marker of
        // this batch are written with an absent session.
        String sessionId = null;
        // 每个包最大支持127条日志
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // count is a byte, so a payload holds at most Byte.MAX_VALUE (127) event records; marker
        // rows do not count toward the limit.
        while (cursor.moveToNext() && count < Byte.MAX_VALUE) {
            // Column indexes follow the projection order in queryEvents: 0 _ID, 1 event_id, 2
            // event_type, 3 event_source, 4 time, 5 duration, 6 params, 7 device_info.
            long id = cursor.getLong(0);
            String eventId = cursor.getString(1);
            int eventType = cursor.getInt(2);

            // A start marker's event_id column holds the session id given to the following events;
            // the marker is neither written nor counted in maxEventId.
            if (eventType == -101) {
                sessionStartId = id;
                sessionId = eventId;
                continue;
            } else if (eventType == -102) {
                // An end marker clears the session, so events after it are written with the absent
                // marker until a new start marker appears.
                sessionEndId = id;
                sessionId = null;
                continue;
            }

            int eventSource = cursor.getInt(3);
            long time = cursor.getLong(4);
            long duration = cursor.getLong(5);
            String params = cursor.getString(6);
            String deviceInfo = cursor.getString(7);

            // Rows arrive in ascending id order, so this ends up holding the id of the last event
            // written, which removeSentEvents uses as the delete bound.
            if (id > maxEventId) {
                maxEventId = id;
            }
            model.id = id;
            model.eventId = eventId;
            model.eventType = eventType;
            model.eventSource = eventSource;
            model.time = time;
            model.duration = duration;
            model.params = params;
            model.deviceInfo = deviceInfo;
            model.session = sessionId;
            SdkLog.debug("EventDataAssembler", "Assembler:%s", model);

            // The shared buffer is reset and refilled for each row, then copied into data with its
            // length in front.
            writeEventRecord(buffer, model);
            appendLengthPrefixed(data, buffer);
            count++;
        }
        StreamUtils.closeQuietly(buffer);
        return count;
    }

    /**
     * Writes the fields in a fixed order that the reader of the payload must follow; optional
     * fields are a type marker 0 for absent, or 1 followed by the value.
     */
    private void writeEventRecord(ByteArrayOutputStream buffer, EventModel model) {
        buffer.reset();

        ProtoWriter writer = ProtoWriterFactory.getInstance().create(buffer, null);
        try {
            writer.writeString(model.eventId);
            writer.writeInt(model.eventType);
            writer.writeInt(model.eventSource);
            writer.writeLong(model.time);
            writeStringIfPositive(writer, model.eventId, model.eventType, model.params);
            writeStringOrNull(writer, model.session);
            writeLongOrNull(writer, model.duration);
            writer.writeString(appKey);

            JsonUtils.JsonWrapper deviceInfo;
            if (model.deviceInfo == null) {
                deviceInfo = JsonUtils.parse("");
            } else {
                deviceInfo = JsonUtils.parse(model.deviceInfo);
            }
            writer.writeString(deviceInfo.get("app_version", ""));
            writer.writeString("Android");
            writer.writeString(deviceInfo.get("sdk_version", ""));
            writer.writeString(deviceInfo.get("device_model", ""));
            writer.writeString(resolution);
            writer.writeString(deviceInfo.get("channel", ""));
            writer.writeString(deviceInfo.get("carrier", ""));
            writer.writeString(deviceInfo.get("network", ""));
            writer.writeString("Android");
            writer.writeString(deviceInfo.get("os_version", ""));
            writer.writeString(deviceInfo.get("language", ""));
            writer.writeInt(deviceInfo.get("is_root", 2));
            writeStringOrNull(writer, deviceInfo.get("uid", null));
            writeStringOrNull(writer, deviceInfo.get("timezone", null));
            // Missing coordinates default to 0, which writeDoubleOrNull turns into the absent
            // marker.
            writeDoubleOrNull(writer, deviceInfo.get("latitude", 0d));
            writeDoubleOrNull(writer, deviceInfo.get("longitude", 0d));
            writeStringOrNull(writer, appSign);
            writeStringOrNull(writer, packageName);
            writeStringOrNull(writer, deviceInfo.get("imei", null));
            writeStringOrNull(writer, deviceInfo.get("current_imei", null));
            writeStringOrNull(writer, deviceInfo.get("iccid", null));
            writeStringOrNull(writer, deviceInfo.get("current_iccid", null));
            writeStringOrNull(writer, deviceInfo.get("mac_addr", null));
            writeStringOrNull(writer, deviceInfo.get("android_id", null));
            writeStringOrNull(writer, deviceInfo.get("current_android_id", null));
            writeStringOrNull(writer, deviceInfo.get("advertising_id", null));
            writeStringOrNull(writer, deviceInfo.get("current_advertising_id", null));
            writeStringOrNull(writer, deviceInfo.get("pseudo_unique_id", null));
            writeStringOrNull(writer, deviceInfo.get("hardware_serial_number", null));
            writeStringOrNull(writer, deviceInfo.get("gid", null));
            writeStringOrNull(writer, deviceInfo.get("gid_status", null));
            writeStringOrNull(writer, deviceInfo.get("imsi", null));
            writeIntArray(writer, deviceInfo.get("ab_codes", null));
            writeJsonMap(writer, deviceInfo.get("cpu_info", null));
            writeJsonMap(writer, deviceInfo.get("ram_info", null));
            writeJsonMap(writer, deviceInfo.get("rom_info", null));
            writeJsonMap(writer, deviceInfo.get("sd_card_info", null));
            writeJsonMap(writer, deviceInfo.get("battery_info", null));
            writeJsonMap(writer, deviceInfo.get("camera_info", null));
            writer.writeString(deviceInfo.get("brand", ""));
            writeAbInfo(writer, deviceInfo.get("ab_info", null));
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the record length as a big-endian two-byte value and then the record bytes; e.g. a
     * 300-byte record becomes 0x01 0x2C followed by those 300 bytes. The length is cast to short,
     * so only its low 16 bits are kept.
     */
    private void appendLengthPrefixed(ByteArrayOutputStream data, ByteArrayOutputStream buffer) {
        byte[] slice = new byte[buffer.size() + 2];
        ByteBuffer bb = ByteBuffer.wrap(slice);
        bb.putShort((short) buffer.size());
        bb.put(buffer.toByteArray());
        try {
            data.write(slice);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeStringIfPositive(ProtoWriter w, String expected, int value, String str) throws IOException {
        // For a positive event type the params text is written as a JSON map through writeJsonMap;
        // any other type writes the absent marker.
        if (value > 0) {
            writeJsonMap(w, str);
        } else {
            w.writeType(0);
        }
    }

    private static void writeStringOrNull(ProtoWriter w, String str) throws IOException {
        // Both null and the empty string count as absent.
        if (TextUtils.isEmpty(str)) {
            w.writeType(0);
        } else {
            w.writeType(1);
            w.writeString(str);
        }
    }

    private static void writeLongOrNull(ProtoWriter w, long value) throws IOException {
        // A zero or negative duration is written as absent.
        if (value <= 0) {
            w.writeType(0);
        } else {
            w.writeType(1);
            w.writeLong(value);
        }
    }

    /**
     * Zero counts as absent, so latitude or longitude of exactly 0 is not sent.
     */
    private static void writeDoubleOrNull(ProtoWriter w, double value) throws IOException {
        if (value == 0) {
            w.writeType(0);
        } else {
            w.writeType(1);
            w.writeDouble(value);
        }
    }

    /**
     * Reads a list text by removing brackets and spaces and splitting on commas, e.g. "[3, 7]"
     * gives {3, 7}; an entry that fails to parse stays 0 in the array.
     */
    private static void writeIntArray(ProtoWriter w, String json) throws IOException {
        int[] array = null;
        if (!TextUtils.isEmpty(json)) {
            String[] strArray = json.replace("[", "").replace("]", "").replace(" ", "").split(",");
            if (strArray.length > 0) {
                array = new int[strArray.length];
                for (int i = 0; i < strArray.length; i++) {
                    try {
                        int value = Integer.parseInt(strArray[i]);
                        array[i] = value;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Only empty or null input leaves array null, since split returns at least one element for
        // non-empty text.
        if (array == null) {
            w.writeType(0);
        } else {
            w.writeType(1);
            w.beginArray();
            // The element count goes before the items so the reader knows how many ints follow.
            w.writeCount(array.length);
            for (int i : array) {
                w.beginItem();
                w.writeInt(i);
            }
            w.endArray();
        }
    }

    /**
     * Writes a JSON object as a map of key to string value; empty text, a null parse result or an
     * object without keys writes the absent marker.
     */
    private static void writeJsonMap(ProtoWriter w, String json) throws IOException {
        JsonUtils.JsonWrapper map;
        if (TextUtils.isEmpty(json)) {
            map = null;
        } else {
            map = JsonUtils.parse(json);
        }
        if (map == null || map.getJson().length() <= 0) {
            w.writeType(0);
        } else {
            w.writeType(1);
            w.beginMap();
            // The pair count is written before the items so the reader knows how many key/value
            // pairs follow.
            w.writeCount(map.getJson().length());
            Iterator<String> iterator = map.getJson().keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                w.beginItem();
                w.writeString(key);
                // Every value is written as a string, with "" as the fallback from map.get.
                w.writeString(map.get(key, ""));
            }
            w.endMap();
        }
    }

    /**
     * Writes ab_info as a presence marker, its version string, and then a second optional part: an
     * array of (code, count) int pairs taken from its ab_codes array.
     */
    private static void writeAbInfo(ProtoWriter w, String json) throws IOException {
        JsonUtils.JsonWrapper map;
        if (TextUtils.isEmpty(json)) {
            map = null;
        } else {
            map = JsonUtils.parse(json);
        }
        if (map == null || map.getJson().length() <= 0) {
            w.writeType(0);
        } else {
            w.writeType(1);
            w.writeString(map.get("version", ""));
            final List<int[]> records = new ArrayList<>();
            try {
                // A missing or non-array ab_codes entry is logged, leaving records empty, so the
                // inner absent marker is written below.
                JSONArray abArray = map.getJson().getJSONArray("ab_codes");
                final int length = abArray.length();
                for (int i = 0; i < length; i++) {
                    try {
                        JSONObject obj = abArray.getJSONObject(i);
                        // An element lacking code or count is skipped while the other elements are
                        // kept.
                        records.add(new int[]{obj.getInt("code"), obj.getInt("count")});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final int size = records.size();
            if (size > 0) {
                w.writeType(1);
                w.beginArray();
                w.writeCount(size);
                for (int i = 0; i < size; i++) {
                    int[] record = records.get(i);
                    w.beginItem();
                    w.writeInt(record[0]);
                    w.writeInt(record[1]);
                }
                w.endArray();
            } else {
                w.writeType(0);
            }
        }
    }

    /**
     * Builds the next payload, returning null when there is nothing left to send, the call limit
     * is reached, or building fails.
     */
    @Override
    public byte[] buildOnceData() {
        // Deletes the rows written by the previous call first, so the query below does not return
        // them again.
        removeSentEvents();
        buildCount++;
        if (buildCount >= 8) {
            SdkLog.warn("EventDataAssembler", "BuildOnceData count is maximum number of MAX_BUILD_COUNT.");
            return null;
        }
        Cursor cursor = queryEvents();
        if (cursor == null) {
            return null;
        }

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            byte count = appendEvents(cursor, data);
            SdkLog.info("EventDataAssembler", "Build upload size:" + count);
            // A batch of only marker rows, or no rows at all, yields null, which ends the
            // uploader's loop.
            if (count == 0) {
                return null;
            }
            byte[] eventData = data.toByteArray();
            // The payload is the count byte followed by the records; e.g. 3 records of 50, 60 and
            // 70 bytes give 1 + 52 + 62 + 72 = 187 bytes.
            ByteBuffer bb = ByteBuffer.wrap(new byte[eventData.length + 1]);
            bb.put(count);
            bb.put(eventData);
            return bb.array();
        } catch (Exception e) {
            SdkLog.error("EventDataAssembler", "Failed buildOnceData:" + e.getMessage());
        } finally {
            // The finally block also runs on the early null return, so the cursor and stream are
            // closed on every path after the query.
            cursor.close();
            StreamUtils.closeQuietly(data);
        }
        return null;
    }

    /**
     * Ascending id order makes each batch a run of consecutive ids, so deleting by id up to
     * maxEventId removes what was read.
     */
    private Cursor queryEvents() {
        return EventDatabase.query(sdk.getAppContext(),
                new String[]{BaseColumns._ID, "event_id", "event_type", "event_source", "time", "duration", "params", "device_info"},
                "time < ?",
                new String[]{String.valueOf(deadline)},
                BaseColumns._ID + " ASC");
    }

    @Override
    public void removeSentEvents() {
        // Nothing has been serialized since the last removal, so there is nothing to delete.
        if (maxEventId == 0) {
            return;
        }
        // Deletes every row before the deadline up to the last uploaded id except the last seen session markers.
        EventDatabase.delete(
                sdk.getAppContext(),
                BaseColumns._ID + " <= ? AND time < ? AND " + BaseColumns._ID + " != ? AND " + BaseColumns._ID + " != ?",
                new String[]{String.valueOf(maxEventId), String.valueOf(deadline), String.valueOf(sessionStartId), String.valueOf(sessionEndId)}
        );
        // Reset so a second call before the next build issues no further delete.
        maxEventId = 0;
    }

    /**
     * Mutable holder for one row, used only to pass values to writeEventRecord and for the debug
     * log.
     */
    private class EventModel {
        long id;
        String eventId;
        int eventType;
        int eventSource;
        long time;
        long duration;
        String params;
        String deviceInfo;
        String session;

        @Override
        public String toString() {
            return "Model{" +
                    "mId=" + id +
                    ", mEventId='" + eventId + '\'' +
                    ", mEventType=" + eventType +
                    ", mEventSource=" + eventSource +
                    ", mTime=" + time +
                    ", mDuration=" + duration +
                    ", mParams='" + params + '\'' +
                    ", mDeviceInfo='" + deviceInfo + '\'' +
                    ", mSession='" + session + '\'' +
                    '}';
        }
    }
}
