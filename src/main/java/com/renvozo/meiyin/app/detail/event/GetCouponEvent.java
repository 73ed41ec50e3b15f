/*
 * An immutable event pairing a Coupon with a login-state flag; both fields are final and set only
 * in the constructor.
 */
package com.renvozo.meiyin.app.detail.event;

import com.renvozo.meiyin.bean.Coupon;

/**
 * 领取优惠券事件
 * {@link #coupon} 领取到的优惠券
 * {@link #isLoginData} 之前是否已经登录
 */
public class GetCouponEvent {

    public final boolean isLoginData;

    public final Coupon coupon;

    public GetCouponEvent(boolean isLoginData, Coupon coupon) {
        this.isLoginData = isLoginData;
        this.coupon = coupon;
    }
}
