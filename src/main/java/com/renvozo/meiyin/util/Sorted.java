/*
 * Pairs an object with an int index; compareTo subtracts the indexes, so sorting orders the
 * wrapped objects by ascending index.
 */
package com.renvozo.meiyin.util;

import android.support.annotation.NonNull;

public class Sorted<T> implements Comparable<Sorted> {

    private final int index;
    public final T obj;

    public Sorted(int index, T obj) {
        this.index = index;
        this.obj = obj;
    }

    @Override
    public int compareTo(@NonNull Sorted o) {
        return index - o.index;
    }
}
