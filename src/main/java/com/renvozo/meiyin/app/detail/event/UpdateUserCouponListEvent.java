/*
 * An immutable event carrying one Coupon, stored as a final field at construction.
 */
package com.renvozo.meiyin.app.detail.event;

import com.renvozo.meiyin.bean.Coupon;

/**
 * 刷新用户优惠券列表
 */
public class UpdateUserCouponListEvent {

    public final Coupon coupon;

    public UpdateUserCouponListEvent(Coupon coupon){
        this.coupon = coupon;
    }
}
