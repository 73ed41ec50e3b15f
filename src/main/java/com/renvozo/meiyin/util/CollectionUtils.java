/*
 * Null-safe emptiness checks that treat a null collection or map the same as one without elements.
 */
package com.renvozo.meiyin.util;

import java.util.Collection;
import java.util.Map;

/**
 * 集合工具类
 */
public class CollectionUtils {

    /**
     * @return 集合为null或没有元素时返回true
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * @return Map为null或没有元素时返回true
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
