/*
 * Forwards dp-to-px conversion to EventRecord in the locale package.
 */
package com.renvozo.library.util.device;

/**
 * dp 换算
 */
public class EventRecord {

    public static int dip2px(float dp) {
        return com.renvozo.library.util.locale.EventRecord.dip2px(dp);
    }
}
