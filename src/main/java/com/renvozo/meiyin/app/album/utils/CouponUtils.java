/*
 * Picks the best promotion and the best coupon for an order of a given picture count, and totals
 * the largest discount that has no threshold. The constructor copies the unit price and takes both
 * lists from a GoodsBean. Each public method then skips entries whose end or finish time, in epoch
 * seconds, has passed, and folds the rest pairwise through compareActive, compareCoupon or
 * getMaxDenominationActive. A price is pictureCount times mUnitPrice, and amounts of the "zhang"
 * type are multiplied by mUnitPrice so they can be weighed against plain amounts. A 0.00001f term
 * is added to such float products so rounding does not push a value just below a limit it equals.
 */
package com.renvozo.meiyin.app.album.utils;

import com.renvozo.meiyin.bean.Coupon;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.PromotionBean;
import com.renvozo.meiyin.util.NumberFormatUtil;

import java.util.ArrayList;

public class CouponUtils {
    /**
     * Kept as the same list objects the GoodsBean holds; when a list is null or empty,
     * calculateFitActive and calculateFitCoupon return null and getMaxNoCondition adds nothing
     * from it.
     */
    private ArrayList<Coupon> mCouponList;
    private ArrayList<PromotionBean> mActivityList;
    /**
     * Price of one picture; every price-based condition and every "zhang" conversion is scaled by
     * it.
     */
    private float mUnitPrice;

    /**
     * A promotion whose condition equals this is gated by cdMinAmount pictures; any other
     * condition value, null included, is gated by cdMinCost against the order price.
     */
    private static final String CONDITION_MIN_PIC_AMOUNT = "min_pic_amount";
    public static final String DENOMINATION_TYPE_ZHANG = "zhang";

    /**
     * Coupon discountType codes used by compareCoupon and getMaxNoCondition. Codes starting with
     * ZHANG test pictureCount against discountLimit, codes starting with YUAN test the order
     * price, and NO_CONDITION codes test nothing. Codes ending in ZHANG have their discountValue
     * multiplied by mUnitPrice, and codes ending in YUAN use it as it is.
     */
    public static final int NO_CONDITION_DISCOUNT_YUAN = 1;
    public static final int NO_CONDITION_DISCOUNT_ZHANG = 2;
    public static final int YUAN_DISCOUNT_YUAN = 11;
    public static final int YUAN_DISCOUNT_ZHANG = 12;
    public static final int ZHANG_DISCOUNT_YUAN = 21;
    public static final int ZHANG_DISCOUNT_ZHANG = 22;

    /**
     * The unit price is a float copied here, so a later change to the GoodsBean price is not seen,
     * while the two lists are shared with it.
     */
    public CouponUtils(GoodsBean goodsBean) {
        this.mUnitPrice = goodsBean.getUnitPrice();
        this.mCouponList = goodsBean.userCouponList;
        this.mActivityList = goodsBean.activityList;
    }

    /**
     * 比较两个活动：A不满足条件时返回B；A满足而B不满足时返回A；
     * 两个都满足时，选取减免总额更大的
     */
    private PromotionBean compareActive(int pictureCount, PromotionBean activityA, PromotionBean activityB) {
        // When A fails its own condition, B is returned without testing B, so the result can still
        // be unusable; calculateFitActive re-tests the final winner for this reason. Example at
        // unit price 2.5 with 4 pictures: the price is 10.00001, so an A needing 3 pictures and a
        // B needing a cost of 10 both pass and go to getMaxDenominationActive.
        if (CONDITION_MIN_PIC_AMOUNT.equals(activityA.condition)) {
            if (activityA.cdMinAmount <= pictureCount) {
                if (!CONDITION_MIN_PIC_AMOUNT.equals(activityB.condition)) {
                    float priceB = mUnitPrice * pictureCount + 0.00001f;
                    if (activityB.cdMinCost <= priceB) {
                        return getMaxDenominationActive(activityA, activityB);
                    } else {//B不满足价格条件
                        return activityA;
                    }
                } else {
                    if (activityB.cdMinAmount > pictureCount) {//B不满足条件
                        return activityA;
                    } else {
                        return getMaxDenominationActive(activityA, activityB);
                    }
                }
            } else {
                return activityB;
            }
        } else {
            float priceA = pictureCount * mUnitPrice + 0.00001f;
            if (activityA.cdMinCost <= priceA) {
                if (CONDITION_MIN_PIC_AMOUNT.equals(activityB.condition)) {
                    if (activityB.cdMinAmount > pictureCount) {
                        return activityA;
                    } else {
                        return getMaxDenominationActive(activityA, activityB);
                    }
                } else {
                    if (activityB.cdMinCost <= priceA) {
                        return getMaxDenominationActive(activityA, activityB);
                    } else {
                        return activityA;
                    }
                }
            } else {
                return activityB;
            }
        }
    }

    /**
     * When the two denomination types differ, the "zhang" one is multiplied by mUnitPrice; when
     * they match, the raw denominations are compared. A wins only when strictly larger, so ties
     * return B. Example at unit price 2.5: an A of type zhang with denomination 1 becomes 2.50001
     * and loses to a plain B of 3.
     */
    private PromotionBean getMaxDenominationActive(PromotionBean activityA, PromotionBean activityB) {
        if (DENOMINATION_TYPE_ZHANG.equals(activityA.denominationType)) {
            if (DENOMINATION_TYPE_ZHANG.equals(activityB.denominationType)) {
                if (activityA.denomination > activityB.denomination) {
                    return activityA;
                }
            } else {
                if (activityA.denomination * mUnitPrice + 0.00001f > activityB.denomination) {
                    return activityA;
                }
            }
        } else {
            if (DENOMINATION_TYPE_ZHANG.equals(activityB.denominationType)) {
                if (activityA.denomination > activityB.denomination * mUnitPrice + 0.00001f) {
                    return activityA;
                }
            } else {
                if (activityA.denomination > activityB.denomination) {
                    return activityA;
                }
            }
        }
        return activityB;
    }

    /**
     * 在能提交的情况下计算最优的活动方案
     */
    public PromotionBean calculateFitActive(int pictureCount) {
        // The current time is in epoch seconds, the unit endTime is compared in; an activity whose
        // endTime equals now still counts.
        long currentTs = System.currentTimeMillis() / 1000;
        PromotionBean optimalActive = null;
        if (mActivityList != null && mActivityList.size() > 0) {
            for (int index = 0; index < mActivityList.size(); index++) {
                if (mActivityList.get(index).endTime >= currentTs) {//活动必须未过期
                    // The first unexpired activity becomes the seed without any test of its
                    // condition.
                    if (optimalActive == null) {
                        optimalActive = mActivityList.get(index);
                    } else {
                        optimalActive = compareActive(pictureCount, optimalActive, mActivityList.get(index));
                    }
                }
            }
        }
        //这里也有可能是不满足条件的
        if (optimalActive != null) {
            // The winner is tested again because compareActive can hand back one whose condition
            // is unmet. Example: a single unexpired activity needing 5 pictures, with pictureCount
            // 3, is seeded directly in the loop and rejected here with null.
            if (CONDITION_MIN_PIC_AMOUNT.equals(optimalActive.condition)) {
                if (optimalActive.cdMinAmount <= pictureCount) {
                    return optimalActive;
                } else {
                    return null;
                }
            } else {
                float totalCost = pictureCount * mUnitPrice + 0.00001f;
                // Written as a negated greater-than, so a cdMinCost equal to the price passes.
                if (!(optimalActive.cdMinCost > totalCost)) {
                    return optimalActive;
                } else {
                    return null;
                }
            }
        }
        return optimalActive;
    }

    /**
     * The running winner starts as null, and each unexpired coupon goes through compareCoupon,
     * which already drops coupons whose condition is unmet. The result therefore needs no re-test
     * and is null when no coupon qualifies.
     */
    public Coupon calculateFitCoupon(int pictureCount) {
        long currentTs = System.currentTimeMillis() / 1000;
        Coupon optimalCoupon = null;
        if (mCouponList != null && mCouponList.size() > 0) {
            for (int inedx = 0; inedx < mCouponList.size(); inedx++) {
                if (mCouponList.get(inedx).finishTime >= currentTs) {//优惠券必须未过期
                    optimalCoupon = compareCoupon(pictureCount, optimalCoupon, mCouponList.get(inedx));
                }
            }
        }
        return optimalCoupon;
    }

    /**
     * 比较两张优惠券，返回满足使用条件且减免更大的一张，都不满足时返回null
     */
    private Coupon compareCoupon(int pictureCount, Coupon couponA, Coupon couponB) {
        // Each coupon is scored by a switch that sets its flag only when the coupon's condition
        // holds for pictureCount, and stores its value as a plain amount. A null coupon, or a
        // discountType matching none of the six codes, leaves the flag false, so that coupon
        // counts as unusable.
        float totalDenominationA = 0;
        float totalDenominationB = 0;
        boolean shoudReturnA = false;
        boolean shouldReturnB = false;

        if (couponA != null) {
            switch (couponA.discountType) {
                case CouponUtils.ZHANG_DISCOUNT_ZHANG:
                    if (pictureCount >= NumberFormatUtil.parseFloat(couponA.discountLimit)) {
                        shoudReturnA = true;
                        totalDenominationA = NumberFormatUtil.parseFloat(couponA.discountValue) * mUnitPrice + 0.00001f;
                    }
                    break;
                case CouponUtils.ZHANG_DISCOUNT_YUAN:
                    if (pictureCount >= NumberFormatUtil.parseFloat(couponA.discountLimit)) {
                        shoudReturnA = true;
                        totalDenominationA = NumberFormatUtil.parseFloat(couponA.discountValue);
                    }
                    break;
                case CouponUtils.YUAN_DISCOUNT_ZHANG:
                    if (pictureCount * mUnitPrice + 0.00001f >= NumberFormatUtil.parseFloat(couponA.discountLimit)) {
                        shoudReturnA = true;
                        totalDenominationA = NumberFormatUtil.parseFloat(couponA.discountValue) * mUnitPrice + 0.00001f;
                    }
                    break;
                case CouponUtils.YUAN_DISCOUNT_YUAN:
                    if (pictureCount * mUnitPrice + 0.00001f >= NumberFormatUtil.parseFloat(couponA.discountLimit)) {
                        shoudReturnA = true;
                        totalDenominationA = NumberFormatUtil.parseFloat(couponA.discountValue);
                    }
                    break;
                case CouponUtils.NO_CONDITION_DISCOUNT_YUAN:
                    shoudReturnA = true;
                    totalDenominationA = NumberFormatUtil.parseFloat(couponA.discountValue);
                    break;
                case CouponUtils.NO_CONDITION_DISCOUNT_ZHANG:
                    shoudReturnA = true;
                    totalDenominationA = NumberFormatUtil.parseFloat(couponA.discountValue) * mUnitPrice + 0.00001f;
                    break;
            }
        }

        if (couponB != null) {
            switch (couponB.discountType) {
                case CouponUtils.ZHANG_DISCOUNT_ZHANG:
                    if (pictureCount >= NumberFormatUtil.parseFloat(couponB.discountLimit)) {
                        shouldReturnB = true;
                        totalDenominationB = NumberFormatUtil.parseFloat(couponB.discountValue) * mUnitPrice + 0.00001f;
                    }
                    break;
                case CouponUtils.ZHANG_DISCOUNT_YUAN:
                    if (pictureCount >= NumberFormatUtil.parseFloat(couponB.discountLimit)) {
                        shouldReturnB = true;
                        totalDenominationB = NumberFormatUtil.parseFloat(couponB.discountValue);
                    }
                    break;
                case CouponUtils.YUAN_DISCOUNT_ZHANG:
                    if (pictureCount * mUnitPrice + 0.00001f >= NumberFormatUtil.parseFloat(couponB.discountLimit)) {
                        shouldReturnB = true;
                        totalDenominationB = NumberFormatUtil.parseFloat(couponB.discountValue) * mUnitPrice + 0.00001f;
                    }
                    break;
                case CouponUtils.YUAN_DISCOUNT_YUAN:
                    if (pictureCount * mUnitPrice + 0.00001f >= NumberFormatUtil.parseFloat(couponB.discountLimit)) {
                        shouldReturnB = true;
                        totalDenominationB = NumberFormatUtil.parseFloat(couponB.discountValue);
                    }
                    break;
                case CouponUtils.NO_CONDITION_DISCOUNT_YUAN:
                    shouldReturnB = true;
                    totalDenominationB = NumberFormatUtil.parseFloat(couponB.discountValue);
                    break;
                case CouponUtils.NO_CONDITION_DISCOUNT_ZHANG:
                    shouldReturnB = true;
                    totalDenominationB = NumberFormatUtil.parseFloat(couponB.discountValue) * mUnitPrice + 0.00001f;
                    break;
            }
        }

        // A is returned only when it qualifies and B does not, or when both qualify and A's value
        // is strictly larger. Ties, or an unusable A with a usable B, return B, and null comes
        // back only when neither qualifies. Example at unit price 2: a type-22 coupon of 2 scores
        // 4.00001 and beats a type-11 coupon of 4.
        if (shoudReturnA) {
            if (!shouldReturnB) {
                return couponA;
            } else {
                if (totalDenominationA > totalDenominationB) {
                    return couponA;
                }
            }
        } else {
            if (!shouldReturnB) {
                return null;
            }
        }

        return couponB;
    }

    /**
     * 获得最大的无门槛满减
     */
    public int getMaxNoCondition() {
        // The result is in the unit of "zhang": plain amounts are divided by mUnitPrice before
        // they are added, and the sum is truncated to an int.
        long currentTs = System.currentTimeMillis() / 1000;
        PromotionBean maxNoConditionActive = null;
        Coupon maxNoConditionCoupon = null;
        if (mActivityList != null && mActivityList.size() > 0) {
            for (int i = 0; i < mActivityList.size(); i++) {
                // Keeps only unexpired activities whose own threshold is zero, meaning cdMinAmount
                // for the picture-count condition and cdMinCost for any other.
                if (mActivityList.get(i).endTime >= currentTs
                        && (CONDITION_MIN_PIC_AMOUNT.equals(mActivityList.get(i).condition) ? mActivityList.get(i).cdMinAmount == 0 : mActivityList.get(i).cdMinCost == 0)) {
                    //过滤掉其它类型的活动以及不是无门槛的张数和价格
                    if (maxNoConditionActive == null) {
                        maxNoConditionActive = mActivityList.get(i);
                    } else {
                        maxNoConditionActive = getMaxDenominationActive(maxNoConditionActive, mActivityList.get(i));
                    }
                }
            }
        }

        if (mCouponList != null && mCouponList.size() > 0) {
            for (int i = 0; i < mCouponList.size(); i++) {
                // Keeps coupons whose parsed discountLimit is exactly zero, whatever their
                // discountType.
                if (mCouponList.get(i).finishTime >= currentTs
                        && NumberFormatUtil.parseFloat(mCouponList.get(i).discountLimit) == 0) {//过滤掉非无门槛的优惠券
                    if (maxNoConditionCoupon == null) {
                        maxNoConditionCoupon = mCouponList.get(i);
                    } else {
                        // A pictureCount of 0 is enough because every coupon here has a zero
                        // limit, so each type's test holds (0 >= 0, and 0.00001 >= 0 for the
                        // price-based ones).
                        maxNoConditionCoupon = compareCoupon(0, maxNoConditionCoupon, mCouponList.get(i));
                    }
                }
            }
        }

        float discount = 0;

        if (maxNoConditionActive != null) {
            // Example at unit price 2: an activity with a plain denomination of 3 adds 1.5, and a
            // type-12 coupon of value 1 adds 1, so the total is 2.5 and 2 is returned.
            discount += DENOMINATION_TYPE_ZHANG.equals(maxNoConditionActive.denominationType) ? maxNoConditionActive.denomination : maxNoConditionActive.denomination / mUnitPrice;
        }

        if (maxNoConditionCoupon != null) {
            switch (maxNoConditionCoupon.discountType) {
                case CouponUtils.ZHANG_DISCOUNT_ZHANG:
                case CouponUtils.YUAN_DISCOUNT_ZHANG:
                case CouponUtils.NO_CONDITION_DISCOUNT_ZHANG:
                    discount += NumberFormatUtil.parseFloat(maxNoConditionCoupon.discountValue);
                    break;
                case CouponUtils.ZHANG_DISCOUNT_YUAN:
                case CouponUtils.YUAN_DISCOUNT_YUAN:
                case CouponUtils.NO_CONDITION_DISCOUNT_YUAN:
                    discount += NumberFormatUtil.parseFloat(maxNoConditionCoupon.discountValue) / mUnitPrice;
                    break;
            }
        }

        return (int) discount;
    }
}
