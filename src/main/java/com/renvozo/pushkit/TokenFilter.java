package com.renvozo.pushkit;

import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Iterator;

/**
 * Remembers the last ids seen (push message ids), to drop repeats.
 */
public class TokenFilter {

    private static final int MAX_SIZE = 100;

    private final LinkedHashSet<String> seen = new LinkedHashSet<String>();

    /**
     * True the first time an id is seen, false for a repeat; an empty id is always unique. The
     * oldest ids are forgotten past 100.
     */
    public synchronized boolean isUnique(String id) {
        if (TextUtils.isEmpty(id)) {
            return true;
        }
        if (seen.contains(id)) {
            return false;
        }
        seen.add(id);
        if (seen.size() > MAX_SIZE) {
            Iterator<String> it = seen.iterator();
            it.next();
            it.remove();
        }
        return true;
    }
}
