/*
 * Shows a goods's coupons in a RecyclerView, one inflated item per Coupon. Each item shows the
 * coupon's condition text and its discount value, with a unit placed before or after the value
 * according to the discount type. The item's background marks a coupon as already claimed only
 * when the list came from logged-in data and the user has none left. Binding also logs a
 * coupon-show event unless the caller turns that off through setLogShowEvent.
 */
package com.renvozo.meiyin.app.detail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.bean.Coupon;
import com.renvozo.meiyin.util.CouponUtil;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseAdapter;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;

public class GoodsDetailCouponAdapter extends RecyclerBaseAdapter<Coupon> {

    /**
     * 是否是登录后的优惠券数据
     */
    private boolean isLoginData;
    /**
     * 是否需要Log优惠券展示事件
     */
    private boolean isLogShowEvent = true;

    public GoodsDetailCouponAdapter(boolean isLoginData) {
        this.isLoginData = isLoginData;
    }

    @Override
    protected RecyclerBaseHolder<Coupon> getViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.meiyin_goods_detail_coupon_item, parent, false);
        return new CouPonHolder(itemView);
    }

    public boolean isLoginData() {
        return isLoginData;
    }

    public void setLogShowEvent(boolean logShowEvent) {
        isLogShowEvent = logShowEvent;
    }

    public void setLoginData(boolean loginData) {
        isLoginData = loginData;
    }

    private class CouPonHolder extends RecyclerBaseHolder<Coupon> {
        private final TextView mConditionTv;
        private final TextView mTitleTv;
        private final TextView mUnit1;
        private final TextView mUnit2;

        public CouPonHolder(View itemView) {
            super(itemView);
            mConditionTv = (TextView) itemView.findViewById(R.id.item_goods_detail_coupon_condition_tv);
            mTitleTv = (TextView) itemView.findViewById(R.id.item_goods_detail_coupon_title_tv);
            mUnit1 = (TextView) itemView.findViewById(R.id.item_goods_detail_coupon_unit_1_tv);
            mUnit2 = (TextView) itemView.findViewById(R.id.item_goods_detail_coupon_unit_2_tv);
        }

        @Override
        public void bindData(Coupon coupon, int position) {
            mConditionTv.setText(CouponUtil.getCondition4GoodsDetail(itemView.getContext(), coupon));
            mTitleTv.setText(coupon.discountValue);

            // 按优惠类型决定单位文字显示在数值前还是数值后
            if (coupon.discountType == 3 || coupon.discountType == 13) {
                // Types 3 and 13 show the discount unit after the value, types 2, 12 and 22 show
                // the piece unit after it, and any other type shows the price sign before it. The
                // unused unit view is cleared every time because holders are reused and would
                // otherwise keep text from a coupon bound earlier.
                mUnit2.setText(R.string.meiyin_coupon_discount);
                mUnit1.setText(null);
            } else if (coupon.discountType == 2 || coupon.discountType == 12 || coupon.discountType == 22) {
                mUnit2.setText(R.string.meiyin_coupon_piece);
                mUnit1.setText(null);
            } else {
                mUnit1.setText(R.string.meiyin_sku_dialog_price_char);
                mUnit2.setText(null);
            }

            // The normal background is used whenever the data did not come from a logged-in user.
            // For logged-in data, a coupon with userRemainCount 0 gets the claimed background,
            // while a count of 1 keeps the normal one.
            if (coupon.userRemainCount > 0 || !isLoginData) {
                itemView.setBackgroundResource(R.drawable.meiyin_goods_detail_coupon_bg);
            } else {
                itemView.setBackgroundResource(R.drawable.meiyin_goods_detail_coupon_got_bg);
            }

            if (isLogShowEvent) {
                MeiYin.logEvent("mtdz_productdetail_coupon_show", "优惠券ID", coupon.couponId);
            }

        }
    }
}
