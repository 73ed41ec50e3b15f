/*
 * Limits how often each coupon's popup may appear, using timestamps kept in a private
 * SharedPreferences file. canShowCoupon compares the current time with the last time logShowTime
 * stored for that coupon id. It reads the interval from configuration on every call. Callers
 * record a show with logShowTime so that later checks are throttled.
 */
package com.renvozo.meiyin.app.detail.coupon;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.config.ConfigActivity;

public class CouponPreferences {
    private static final String COUPON_PREFERENCES = "coupon_preferences";
    private static final String COUPON_SHOW_PREFIX = "coupon_show_";
    public static final long ONE_DAY = 24 * 60 * 60 * 1000;
    /**
     * This value is public and mutable, and every canShowCoupon call overwrites it with the
     * interval just read.
     */
    public static long COUPON_SHOW_INTERVAL = ONE_DAY;

    private SharedPreferences mPreferences;


    private CouponPreferences() {
        mPreferences = MeiYin.getApplication().getSharedPreferences(COUPON_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static CouponPreferences getInstance() {
        return CouponPreferencesHolder.INSTANCE;
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialization makes that creation thread-safe.
     */
    private static class CouponPreferencesHolder {
        private static CouponPreferences INSTANCE = new CouponPreferences();
    }

    /**
     * 获取 优惠券唯一key
     */
    private String getKey(String couponId) {
        return COUPON_SHOW_PREFIX + couponId;
    }

    /**
     * 是否可以弹出优惠券
     *
     * @param couponId 不同couponId，用不同key区分
     * @return true 表示未曾弹出过，或者距上次弹出已超过间隔时间。
     */
    public boolean canShowCoupon(String couponId) {
        // A coupon never shown reads 0, so the difference is the full epoch time in milliseconds
        // and the check passes.
        long preTime = mPreferences.getLong(getKey(couponId), 0);
        int intervalTime = ConfigActivity.getShowCouponInterval();
        // Configuration gives minutes. For example, 30 becomes 1,800,000 ms, while 0 or a negative
        // value falls back to 86,400,000 ms.
        COUPON_SHOW_INTERVAL = intervalTime <= 0 ? ONE_DAY : intervalTime * 60 * 1000L; // 间隔时间默认为1天ms
        return System.currentTimeMillis() - preTime >= COUPON_SHOW_INTERVAL;
    }

    /**
     * 记录优惠券的 弹出时间
     */
    public void logShowTime(String couponId) {
        // apply updates the in-memory value at once and writes to disk asynchronously.
        mPreferences.edit().putLong(getKey(couponId), System.currentTimeMillis()).apply();
    }

}
