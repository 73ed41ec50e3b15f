/*
 * Bottom-sheet dialog that lists either the coupons or the promotions of one GoodsBean in a
 * RecyclerView, depending on which constructor is used. In coupon mode the rows come from
 * mCouponList, a copy of the bean's couponList. show() and refreshData() refill that copy before
 * notifying the adapter, and they reset the row-expansion and show-logging fields the adapter
 * reads. Tapping a coupon's button posts a GetCouponEvent on the default EventBus. In promotion
 * mode the rows read activityList directly and the coupon-only lists stay null, so each coupon
 * path checks mIsCoupon first.
 */
package com.renvozo.meiyin.app.detail.widget;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.detail.event.GetCouponEvent;
import com.renvozo.meiyin.bean.Coupon;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.PromotionBean;
import com.renvozo.meiyin.util.CouponUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.widget.dialog.MeiyinBottomSheetDialog;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

public class CouponDialog extends MeiyinBottomSheetDialog {

    //优惠券是否展开的标志位
    private ArrayList<Integer> mExpandPositions;
    //优惠券展示是否已经log的标志位
    private boolean mIsLogShowEvent;

    private Activity mActivity;
    //是否是优惠券
    private boolean mIsCoupon, mIsLoginData;
    private GoodsBean mGoodsBean;
    /**
     * Display copy of mGoodsBean.couponList. show() sorts it, refreshData() refills it in the
     * bean's order, and click handlers index it by adapter position.
     */
    public ArrayList<Coupon> mCouponList;

    private RecyclerView mCouponRv;

    /**
     * Promotion mode: mExpandPositions and mCouponList are left null, which works only because the
     * code that touches them checks mIsCoupon first.
     */
    public CouponDialog(@NonNull Activity context, GoodsBean bean) {
        super(context, R.style.MeiYin_Dialog, false);
        this.mActivity = context;
        this.mGoodsBean = bean;
        mIsCoupon = false;
        initDialog();
    }

    /**
     * Coupon mode. Both lists must exist before initDialog() copies couponList into mCouponList.
     * isLogin decides whether a used-up remaining count marks a row as already taken.
     */
    public CouponDialog(@NonNull Activity context, GoodsBean bean, boolean isLogin) {
        super(context, R.style.MeiYin_Dialog, false);
        this.mActivity = context;
        this.mGoodsBean = bean;
        mIsCoupon = true;
        mIsLoginData = isLogin;
        mExpandPositions = new ArrayList<>();
        mCouponList = new ArrayList<>();
        initDialog();
    }

    private void initDialog() {
        View contentView = LayoutInflater.from(mActivity).inflate(R.layout.meiyin_coupon_list_dialog,
                null, false);
        setContentView(contentView);
        setCanceledOnTouchOutside(true);

        Window dialogWindow = getWindow();
        // Without a window the method returns here, before the list and the confirm button are set
        // up.
        if (dialogWindow == null) {
            return;
        }
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The sheet spans the full screen width and sits at the bottom with no window animation.
        lp.width = DimenUtil.SCREEN_WIDTH;
        dialogWindow.setAttributes(lp);

        TextView titleTv = (TextView) contentView.findViewById(R.id.meiyin_coupon_list_title_tv);

        mCouponRv = (RecyclerView) contentView.findViewById(R.id.meiyin_coupon_list_rv);
        mCouponRv.setLayoutManager(new LinearLayoutManager(mActivity));
        if (mIsCoupon) {
            mCouponList.addAll(mGoodsBean.couponList);
            // With more than three rows the list is capped at 360dp so it scrolls; with three or
            // fewer rows it keeps the layout's own height.
            if (mCouponList.size() > 3) {
                mCouponRv.getLayoutParams().height = DimenUtil.dp2px(360f);
            }
            titleTv.setText(mActivity.getString(R.string.meiyin_coupon_dialog_title));
            titleTv.setGravity(Gravity.CENTER_HORIZONTAL);
            mCouponRv.setAdapter(new CouponAdapter());
        } else {
            if (mGoodsBean.activityList.size() > 3) {
                mCouponRv.getLayoutParams().height = DimenUtil.dp2px(360f);
            }
            titleTv.setText(mActivity.getString(R.string.meiyin_promotion));
            mCouponRv.setAdapter(new PromotionAdapter());
        }

        contentView.findViewById(R.id.meiyin_coupon_confirm_tv).setOnClickListener(v -> dismiss());
    }

    /**
     * Only rebinds the rows. Show events are logged in onBindViewHolder while mIsLogShowEvent is
     * true, so each coupon bound again is logged again.
     */
    public void logEvent() {
        if (mIsCoupon) {
            if (mCouponRv.getAdapter() != null) {
                mCouponRv.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public void refreshData() {
        if (mIsCoupon) {
            if (mCouponRv.getAdapter() != null) {
                mExpandPositions.clear();
                // Logging stays off while the rows rebind from this refresh. It is switched back
                // on through post, so it stays off until the message queue reaches that runnable.
                // Unlike show(), this method does not sort the refilled list.
                mIsLogShowEvent = false;
                if (mCouponRv.getAdapter() instanceof CouponAdapter) {
                    mCouponList.clear();
                    mCouponList.addAll(mGoodsBean.couponList);
                }
                mCouponRv.getAdapter().notifyDataSetChanged();
                mCouponRv.post(() -> mIsLogShowEvent = true);
            }
        }
    }

    public void setLoginData(boolean isLoginData) {
        this.mIsLoginData = isLoginData;
    }

    @Override
    public void show() {
        // super.show() runs first, then the list is reset, refilled and sorted. Logging is
        // switched on before notifying, so the rebind logs a show event for each coupon that gets
        // bound.
        super.show();
        if (mIsCoupon && mCouponRv.getAdapter() != null) {
            mExpandPositions.clear();
            mCouponRv.scrollToPosition(0);
            mIsLogShowEvent = true;
            mCouponList.clear();
            mCouponList.addAll(mGoodsBean.couponList);
            // Stable sort that puts claimable coupons (userRemainCount > 0) first and keeps their
            // order otherwise; e.g. counts [0, 2, 0, 5] become [2, 5, 0, 0].
            Collections.sort(mCouponList, (o1, o2) -> {
                int o1CanGet = o1.userRemainCount > 0 ? 1 : 0;
                int o2CanGet = o2.userRemainCount > 0 ? 1 : 0;
                return o2CanGet - o1CanGet;
            });
            mCouponRv.getAdapter().notifyDataSetChanged();
        }
    }

    static class PromotionHolder extends RecyclerView.ViewHolder {
        private TextView mNameTv;
        private TextView mConditionTv;
        private TextView mDateTv;

        public PromotionHolder(View itemView) {
            super(itemView);
            mNameTv =
                    (TextView) itemView.findViewById(R.id.meiyin_coupon_list_promotion_name_tv);
            mConditionTv =
                    (TextView) itemView.findViewById(R.id.meiyin_coupon_list_promotion_description_tv);
            mDateTv =
                    (TextView) itemView.findViewById(R.id.meiyin_coupon_list_promotion_date_tv);
        }
    }

    private class PromotionAdapter extends RecyclerView.Adapter<PromotionHolder> {

        @Override
        public int getItemCount() {
            return mGoodsBean.activityList.size();
        }

        @Override
        public void onBindViewHolder(PromotionHolder holder, int position) {
            // Reads activityList directly, so each rebind shows the bean's current promotions.
            PromotionBean bean = mGoodsBean.activityList.get(position);
            holder.mNameTv.setText(bean.name);
            holder.mConditionTv.setText(bean.conditionTip);
            holder.mDateTv.setText(PromotionBean.getEffectDateString(mActivity, bean));
        }

        @Override
        public PromotionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PromotionHolder(LayoutInflater.from(getContext())
                    .inflate(R.layout.meiyin_coupon_list_promotion_item, parent, false));
        }
    }

    static class CouponHolder extends RecyclerView.ViewHolder {
        //优惠券金额
        private TextView mPriceTv;
        //优惠券折扣
        private TextView mDisCountTv;
        //优惠券使用条件
        private TextView mConditionTv;
        //优惠券的名称
        private TextView mNameTv;
        //优惠券生效日期
        private TextView mDateTv;
        //优惠券的额外限制说明
        private TextView mExtraTv;
        //获取优惠券的按钮
        private TextView mGetCouponTv;
        //展开的按钮
        private View mExtraBtn;
        //优惠券背景
        private View mCouponBgView;

        public CouponHolder(View itemView) {
            super(itemView);
            mPriceTv = (TextView) itemView.findViewById(R.id.meiyin_coupon_list_coupon_price_tv);
            mDisCountTv =
                    (TextView) itemView.findViewById(R.id.meiyin_coupon_list_coupon_discount_tv);
            mConditionTv =
                    (TextView) itemView.findViewById(R.id.meiyin_coupon_list_coupon_condition_tv);
            mNameTv =
                    (TextView) itemView.findViewById(R.id.meiyin_coupon_list_coupon_name_tv);
            mDateTv =
                    (TextView) itemView.findViewById(R.id.meiyin_coupon_list_coupon_date_tv);
            mExtraTv =
                    (TextView) itemView.findViewById(R.id.meiyin_coupon_list_coupon_extra_tv);
            mGetCouponTv = (TextView) itemView.findViewById(R.id.meiyin_coupon_list_coupon_get_tv);
            mExtraBtn = itemView.findViewById(R.id.meiyin_coupon_list_coupon_extra_iv);
            mCouponBgView = itemView.findViewById(R.id.coupon_bg);
        }
    }

    private class CouponAdapter extends RecyclerView.Adapter<CouponHolder> {

        @Override
        public int getItemCount() {
            return mCouponList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull CouponHolder holder, int position) {
            Coupon bean = mCouponList.get(position);
            //曝光示优惠券的埋点
            if (mIsLogShowEvent) {
                MeiYin.logEvent("mtdz_productdetail_cuxiao_show", "优惠券ID", bean.couponId);
            }
            // discountType picks the label. Types 3 and 13 show the raw value with the discount
            // suffix, types 2, 12 and 22 show it with the piece suffix, and any other type formats
            // the value through the price string and hides the suffix view.
            if (bean.discountType == 3 || bean.discountType == 13) {
                holder.mPriceTv.setText(bean.discountValue);
                holder.mDisCountTv.setVisibility(View.VISIBLE);
                holder.mDisCountTv.setText(R.string.meiyin_coupon_discount);
            } else if (bean.discountType == 2 || bean.discountType == 12 || bean.discountType == 22) {
                holder.mPriceTv.setText(bean.discountValue);
                holder.mDisCountTv.setVisibility(View.VISIBLE);
                holder.mDisCountTv.setText(mActivity.getString(R.string.meiyin_coupon_piece));
            } else {
                holder.mPriceTv.setText(mActivity.getString(R.string.meiyin_sku_dialog_price,
                        bean.discountValue));
                holder.mDisCountTv.setVisibility(View.GONE);
            }

            holder.mConditionTv.setText(CouponUtil.getCondition(mActivity, bean));
            holder.mNameTv.setText(bean.name);
            holder.mDateTv.setText(CouponUtil.getEffectDateString(mActivity, bean));
            holder.mExtraTv.setText(mActivity.getString(R.string.meiyin_coupon_use_condition, bean
                    .scopeMessage));
            //普通优惠券的逻辑状态判断
            if (bean.userRemainCount <= 0 && mIsLoginData) {
                holder.mGetCouponTv.setText(R.string.meiyin_coupon_got);
                holder.mGetCouponTv.setEnabled(false);
                holder.mExtraTv.setEnabled(false);
                holder.mCouponBgView
                        .setBackgroundResource(R.drawable.meiyin_coupon_dialog_item_got_big_bg);
            } else {
                holder.mGetCouponTv.setEnabled(true);
                holder.mExtraTv.setEnabled(true);
                holder.mGetCouponTv.setText(R.string.meiyin_coupon_to_get);
                holder.mCouponBgView.setBackgroundResource(R.drawable.meiyin_coupon_dialog_item_big_bg);
            }

            // Expansion is keyed by adapter position, not by coupon, so show() and refreshData()
            // clear it whenever they reload the list.
            if (mExpandPositions.contains(position)) {
                holder.mExtraTv.setVisibility(View.VISIBLE);
                holder.mExtraBtn.setRotation(180);
            } else {
                holder.mExtraTv.setVisibility(View.GONE);
                holder.mExtraBtn.setRotation(0);
            }
        }

        @NonNull
        @Override
        public CouponHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            CouponHolder holder = new CouponHolder(LayoutInflater.from(getContext())
                    .inflate(R.layout.meiyin_coupon_list_coupon_item, parent, false));
            // Listeners are set once per holder and read getAdapterPosition at click time, because
            // a recycled holder gets bound to other rows.
            holder.mGetCouponTv.setOnClickListener(v -> {
                int position = holder.getAdapterPosition();
                Coupon couponBean = mCouponList.get(position);
                // The dialog only posts the request and logs it. Claiming is left to EventBus
                // subscribers, which receive the login flag together with the coupon.
                EventBus.getDefault().post(new GetCouponEvent(mIsLoginData, couponBean));
                MeiYin.logEvent("mtdz_productdetail_cuxiao_lingqu", "优惠券ID", couponBean.couponId);
            });
            holder.mExtraBtn.setOnClickListener(v -> {
                int position = holder.getAdapterPosition();
                // The current visibility, set in onBindViewHolder from mExpandPositions, decides
                // whether this tap expands or collapses the row.
                if (holder.mExtraTv.getVisibility() != View.VISIBLE) {
                    mExpandPositions.add(position);
                    notifyDataSetChanged();
                    // Expanding the last row scrolls to it so that its newly shown extra text can
                    // come into view.
                    if (position == mCouponList.size() - 1) {
                        mCouponRv.smoothScrollToPosition(position);
                    }
                } else {
                    // Integer.valueOf removes by value. For position 5 it removes the element 5,
                    // whereas remove(5) would remove the entry at index 5.
                    mExpandPositions.remove(Integer.valueOf(position));
                    notifyDataSetChanged();
                }
            });
            return holder;
        }
    }
}
