package com.renvozo.library.analytics.core.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renvozo.library.analytics.sdk.db.EventDatabase;
import com.renvozo.library.analytics.sdk.entity.EventRecord;

/**
 * Lets any process of the app hand a crash to the analytics database: CrashHandler sends a delete
 * on {@code crash} with the query parameters key (process id), summary and detail; the crash is
 * written at once (the process is about to die) as a crash event (type 4).
 */
public class AnalyticsProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        if (!"crash".equals(uri.getLastPathSegment())) {
            return 0;
        }
        EventRecord record = new EventRecord.Builder()
                .setTime(System.currentTimeMillis())
                .setType(4)
                .setSubType(0)
                .setEventName("crash")
                .putParam("pid", uri.getQueryParameter("key"))
                .putParam("summary", uri.getQueryParameter("summary"))
                .putParam("detail", uri.getQueryParameter("detail"))
                .build();
        return EventDatabase.insert(getContext(), record) == -1 ? 0 : 1;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }
}
