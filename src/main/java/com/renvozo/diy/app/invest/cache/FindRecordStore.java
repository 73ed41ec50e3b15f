/*
 * Keeps one lazily created instance that records, in a private preferences file, when each topic
 * id was marked visited, and reports whether an id has such a record.
 */
package com.renvozo.diy.app.invest.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvozo.meiyin.MeiYin;

public class FindRecordStore {

    private SharedPreferences prefs;

    private FindRecordStore() {
        prefs = MeiYin.getApplication().getSharedPreferences("find_table", Context.MODE_PRIVATE);
    }

    public static FindRecordStore getInstance() {
        return Holder.INSTANCE;
    }

    public void markVisited(String topicId) {
        prefs.edit().putLong(topicId, System.currentTimeMillis()).apply();
    }

    public boolean isVisited(String topicId) {
        // An id with no entry returns the -1 default, which gives false.
        return prefs.getLong(topicId, -1) != -1;
    }

    private static class Holder {
        private static final FindRecordStore INSTANCE = new FindRecordStore();
    }
}
