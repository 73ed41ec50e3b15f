/*
 * Null-tolerant helpers for collections and arrays: null counts as empty or as size zero, and
 * addAll does nothing when either side is null.
 */
package com.renvozo.fastdns.util;

import java.util.Collection;

/**
 * 集合工具类
 *
 */
public class CollectionUtils {

    public static int sizeOf(Collection<?> collection) {
        if(collection == null) {
            return 0;
        }
        return collection.size();
    }

    /**
     * Adds elements in array order; duplicates and null elements are passed to the collection's
     * own add.
     */
    public static <T> void addAll(Collection<T> collection, T[] elements) {
        if(elements == null) {
            return;
        }
        if(collection == null) {
            return;
        }
        for (T element : elements) {
            collection.add(element);
        }
    }

    public static <T> boolean isArrayEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
