/*
 * Shows a product's detail section from the GoodsBean passed in the arguments: headings, a single
 * price or a price range, a struck-through market price, the comment count, the first promotion
 * and a horizontal strip of coupons. Coupons flow from mGoodsBean.couponList into
 * GoodsDetailCouponAdapter and a cached CouponDialog. Claiming goes through getCoupon, which
 * either starts a login, claims directly through CouponUtil, or refetches coupon data through
 * requestCouponDataAndGet. The refetch callback swaps couponList on the UI thread and then builds
 * or resets the strip and refreshes the dialog. On resume it may add a ProductCouponDialog child
 * fragment, which reports claims back through onCountUpdate.
 */
package com.renvozo.meiyin.app.detail;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.app.detail.coupon.CouponPreferences;
import com.renvozo.meiyin.app.detail.coupon.ProductCouponDialog;
import com.renvozo.meiyin.app.detail.event.ClickMoreCommentEvent;
import com.renvozo.meiyin.app.detail.event.GetCouponEvent;
import com.renvozo.meiyin.app.detail.event.LoginSuccessEvent;
import com.renvozo.meiyin.app.detail.widget.CouponDialog;
import com.renvozo.meiyin.bean.Coupon;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.CollectionUtils;
import com.renvozo.meiyin.util.CouponUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeiYinGoodsDetailFragment extends MeiYinBaseFragment implements ProductCouponDialog.CouponCountListener {
    /**
     * Sets two flags inherited from MeiYinBaseFragment before any lifecycle method runs; how they
     * are used lives in the base class.
     */
    public MeiYinGoodsDetailFragment() {
        mEventLastLong = true;
        mEventBusOn = true;
    }


    /**
     * Tag under which the ProductCouponDialog child fragment is added, so checkShowCouponDialog
     * can find an earlier popup and remove it before adding another.
     */
    private static final String TAG_COUPON_DIALOG = "tag_coupon_dialog";
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String EXTRA_GOODS_BEAN = "goods_bean";
    private static final String EXTRA_FROM_EFFECT = "is_from_effect";

    /**
     * The product being shown. Its couponList and userCouponList are replaced or appended to in
     * place by the claim and refetch paths.
     */
    private GoodsBean mGoodsBean;
    /**
     * mCouponRv and mCouponAdapter stay null until initCouponLayout inflates the coupon stub, so
     * every later use checks them for null first.
     */
    private RecyclerView mCouponRv;
    private GoodsDetailCouponAdapter mCouponAdapter;
    /**
     * Created on the first tap of the coupon "more" button and reused after that.
     */
    private CouponDialog mCouponDialog;

    /**
     * Inflated at most once: a second ViewStub.inflate throws because the stub has already left
     * its parent.
     */
    private ViewStub mCouponVs;
    private View mCouponDivider;
    /**
     * When true, checkShowCouponDialog removes any coupon popup instead of showing one.
     */
    private boolean mIsFromEffectShop;

    /**
     * The bean is parcelled into the arguments, so a fragment recreated by the system gets the
     * same product back in onCreate.
     */
    public static MeiYinGoodsDetailFragment newInstance(GoodsBean goodsBean, boolean isFromEffectShop) {
        MeiYinGoodsDetailFragment goodsDetailFragment = new MeiYinGoodsDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_GOODS_BEAN, goodsBean);
        args.putBoolean(EXTRA_FROM_EFFECT, isFromEffectShop);
        goodsDetailFragment.setArguments(args);
        return goodsDetailFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // initView dereferences mGoodsBean without a null check, so instances must be created
            // through newInstance.
            mGoodsBean = args.getParcelable(EXTRA_GOODS_BEAN);
            mIsFromEffectShop = args.getBoolean(EXTRA_FROM_EFFECT, false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meiyin_custom_detail_detail_fragment, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        TextView mainHeadingTv = (TextView) view.findViewById(R.id.meiyin_custom_goods_main_heading_tv);
        TextView subHeadingTv = (TextView) view.findViewById(R.id.meiyin_custom_goods_sub_heading_tv);
        TextView priceTv = (TextView) view.findViewById(R.id.meiyin_custom_goods_price_tv);
        TextView photoPieceTv = (TextView) view.findViewById(R.id.meiyin_custom_photo_piece_tv);
        TextView marketPriceTv = (TextView) view.findViewById(R.id.meiyin_custom_goods_market_price_tv);
        TextView commentNumTv = (TextView) view.findViewById(R.id.meiyin_custom_detail_comment_num_tv);
        TextView promotionTv = (TextView) view.findViewById(R.id.meiyin_custom_detail_promotion_tv);
        View commentFl = view.findViewById(R.id.meiyin_custom_detail_comment_fl);
        View promotionLl = view.findViewById(R.id.meiyin_custom_detail_promotion_ll);
        mCouponVs = (ViewStub) view.findViewById(R.id.meiyin_goods_detail_coupon_vs);

        mainHeadingTv.setText(mGoodsBean.mainHeading);
        subHeadingTv.setText(mGoodsBean.subHeading);
        // A single price is shown when min and max are equal (for example 99 and 99). Otherwise a
        // range is shown, such as 59 to 99.
        if (mGoodsBean.priceDesc.maxPrice.equals(mGoodsBean.priceDesc.minPrice)) {
            priceTv.setText(getString(R.string.meiyin_sku_dialog_price, String.valueOf(mGoodsBean.priceDesc.minPrice)));
        } else {
            priceTv.setText(getString(R.string.meiyin_custom_goods_price, String.valueOf(mGoodsBean.priceDesc.minPrice), String.valueOf(mGoodsBean.priceDesc.maxPrice)));
        }

        // Only photo goods get a unit suffix, formatted as "/" followed by goodsUnit.
        if (mGoodsBean.isPhotoLomo()) {
            photoPieceTv.setVisibility(View.VISIBLE);
            photoPieceTv.setText(String.format("/%s", mGoodsBean.priceDesc.goodsUnit));
        }

        marketPriceTv.setText(getString(R.string.meiyin_sku_dialog_price, mGoodsBean.priceDesc.maxMarketPrice));
        // setFlags replaces every paint flag, so anti-aliasing is set again in the same call as
        // the strike-through.
        marketPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        // The comment row needs both a positive count and a non-empty comment list; otherwise it
        // is hidden.
        if (mGoodsBean.commentNum > 0 && mGoodsBean.comments != null && mGoodsBean.comments.size() > 0) {
            // Counts above 999 are replaced by a capped string resource: 1500 shows that string,
            // while 999 still shows "999".
            commentNumTv.setText(mGoodsBean.commentNum > 999 ? getString(R.string.meiyin_comment_num_999) : String.valueOf(mGoodsBean.commentNum));
            commentFl.setOnClickListener(v -> {
                // Taps are dropped while MeiYinBaseActivity.isProcessing(500) reports true, which
                // keeps quick repeat taps from posting the event twice.
                if (!MeiYinBaseActivity.isProcessing(500)) {
                    // Opening the comments is left to whoever handles ClickMoreCommentEvent; this
                    // fragment does not subscribe to it.
                    EventBus.getDefault().post(new ClickMoreCommentEvent());

                    if (TextUtils.equals("sdk", "app")) {
                        Map<String, String> goodsPost = new HashMap<>();
                        goodsPost.put("\u5546\u54c1ID", mGoodsBean.goodsId);
                        goodsPost.put("\u4f4d\u7f6e", "chakan");
                        MeiYin.logEvent("meiyin_productdetail_pinglun", goodsPost);
                    }
                }
            });
        } else {
            commentFl.setVisibility(View.GONE);
        }


        View couponLine1 = view.findViewById(R.id.meiyin_custom_detail_coupon_line_1);
        // Kept as a field because initCouponLayout may run later from the refetch callback and
        // must show this divider then.
        mCouponDivider = view.findViewById(R.id.meiyin_custom_detail_coupon_line_2);
        if (mGoodsBean.activityList != null && mGoodsBean.activityList.size() > 0) {
            promotionLl.setVisibility(View.VISIBLE);
            // Only the first activity's name is displayed. The tap below hands the whole GoodsBean
            // to CouponDialog.
            promotionTv.setText(mGoodsBean.activityList.get(0).name);

            couponLine1.setVisibility(View.VISIBLE);
            promotionLl.setOnClickListener(v -> {
                if (!MeiYinBaseActivity.isProcessing(500) && getActivity() != null) {
                    // Uses the two-argument CouponDialog constructor and makes a new dialog on
                    // each tap, separate from the cached mCouponDialog.
                    new CouponDialog(getActivity(), mGoodsBean).show();
                }
            });
        }
        // If there are no coupons yet, the strip can still be built later by the refetch callback.
        if (!CollectionUtils.isEmpty(mGoodsBean.couponList)) {
            initCouponLayout();
        }
    }

    /**
     * Called from initView and from the refetch callback only while mCouponAdapter is still null,
     * which keeps the stub from being inflated twice.
     */
    private void initCouponLayout() {
        if (CollectionUtils.isEmpty(mGoodsBean.couponList)) {
            return;
        }
        mCouponDivider.setVisibility(View.VISIBLE);
        View couponLayout = mCouponVs.inflate();
        mCouponRv = (RecyclerView) couponLayout.findViewById(R.id.goods_detail_coupon_rv);
        ViewGroup.LayoutParams layoutParams = mCouponRv.getLayoutParams();
        // Narrows the list by 92dp. For example, on a 1080 px wide screen where dp2px(92) gives
        // 276 px, the list is 804 px wide.
        layoutParams.width = DimenUtil.SCREEN_WIDTH - DimenUtil.dp2px(92);

        couponLayout.findViewById(R.id.goods_detail_coupon_more_iv).setOnClickListener(v -> {
            if (!MeiYinBaseActivity.isProcessing(500)) {
                showCouponDialog();
            }
        });


        final LinearLayoutManager layoutManager = new LinearLayoutManager(couponLayout.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mCouponRv.setLayoutManager(layoutManager);
        final View shadowLeft = couponLayout.findViewById(R.id.goods_detail_coupon_shadow_left);
        final View shadowRight = couponLayout.findViewById(R.id.goods_detail_coupon_shadow_right);

        // Edge shadows are wired only for more than two coupons. The right shadow starts visible
        // because the list opens scrolled fully left.
        if (mGoodsBean.couponList.size() > 2) {
            mCouponRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Completely visible positions are used so that a partly clipped end item
                    // still counts as more to scroll. With five coupons, index 4 fully shown hides
                    // the right shadow, and index 0 fully shown hides the left one.
                    int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                    int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    if (firstVisibleItemPosition == 0) {
                        shadowLeft.setVisibility(View.GONE);
                    } else {
                        shadowLeft.setVisibility(View.VISIBLE);
                    }

                    if (lastVisibleItemPosition == mGoodsBean.couponList.size() - 1) {
                        shadowRight.setVisibility(View.GONE);
                    } else {
                        shadowRight.setVisibility(View.VISIBLE);
                    }

                }
            });
            shadowRight.setVisibility(View.VISIBLE);
        }

        // The adapter takes the login state at build time; isLoginData later tells whether its
        // remaining counts are specific to the user.
        mCouponAdapter = new GoodsDetailCouponAdapter(MeiYin.isLogin());
        mCouponRv.setAdapter(mCouponAdapter);
        // Adds 10dp above and 15dp to the right of every item, including the last one.
        mCouponRv.addItemDecoration(new RecyclerView.ItemDecoration() {
            private int vSpace = DimenUtil.dp2px(10);
            private int hSpace = DimenUtil.dp2px(15);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.top = vSpace;
                outRect.right = hSpace;
            }
        });
        mCouponAdapter.setData(mGoodsBean.couponList);
        // Every tap attempts a claim. The click is logged unless the data is login data and no
        // count remains.
        mCouponAdapter.setOnItemClickListener((itemView, position, coupon) -> {
            getCoupon(coupon, mCouponAdapter.isLoginData());
            if (!mCouponAdapter.isLoginData() || coupon.userRemainCount > 0) {
                MeiYin.logEvent("mtdz_productdetail_coupon_click", "\u4f18\u60e0\u5238ID", coupon.couponId);
            }
        });
    }


    /**
     * Four outcomes. Not logged in: log in, then LoginToGetCoupon refetches and claims this id.
     * Logged in with count remaining: claim through CouponUtil. Logged in, none remaining, data
     * not login-specific: refetch with a spinner and claim. Logged in, login data, none remaining:
     * nothing happens.
     */
    private void getCoupon(final Coupon coupon, boolean isLoginData) {
        if (!MeiYin.isLogin()) {
            MeiYin.loginTo(getActivity(), new LoginToGetCoupon(this, coupon.couponId));
        } else {
            if (coupon.userRemainCount > 0) {
                CouponUtil.getCoupon(coupon, new GetCouponCallback(this));
            } else if (!isLoginData) {
                requestCouponDataAndGet(coupon.couponId, true);
            }
        }
    }

    private void getCouponSuccess(Coupon coupon) {
        // Impression logging is switched off for this redraw and back on in the next posted
        // message, so the refresh itself is not logged as a show.
        if (mCouponAdapter != null && mCouponRv != null) {
            mCouponAdapter.setLogShowEvent(false);
            mCouponAdapter.notifyDataSetChanged();
            mCouponRv.post(() -> mCouponAdapter.setLogShowEvent(true));
        }

        if (mCouponDialog != null) {
            mCouponDialog.refreshData();
        }
        if (mGoodsBean.userCouponList == null) {
            mGoodsBean.userCouponList = new ArrayList<>();
        }
        // Appends the claimed coupon without checking whether it is already in the list.
        mGoodsBean.userCouponList.add(coupon);
    }

    /**
     * Static and holding only a weak reference, so a pending claim request does not keep the
     * fragment alive.
     */
    private static class GetCouponCallback implements CouponUtil.GetCouponCallback {
        private final WeakReference<MeiYinGoodsDetailFragment> mWeakReference;

        private GetCouponCallback(MeiYinGoodsDetailFragment fragment) {
            mWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void failed(String msg) {
            MeiYinGoodsDetailFragment fragment = mWeakReference.get();
            // Drops the result if the fragment has been collected or its activity is gone or
            // finishing.
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }

            CustomToast.getInstance().show(msg);
        }

        @Override
        public void success(Coupon coupon, String dateString) {
            MeiYinGoodsDetailFragment fragment = mWeakReference.get();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }

            // The toast joins dateString and the coupon's short validity text with a line break.
            String s = dateString + "\n" + CouponUtil.getEffectDateShortString(fragment.getActivity(), coupon);
            CustomToast.getInstance().show(s);
            // getCouponSuccess touches views, so it is posted to the UI thread.
            fragment.getActivity().runOnUiThread(() -> fragment.getCouponSuccess(coupon));
        }
    }


    /**
     * The dialog captures the adapter's login flag when it is created; later changes reach it
     * through setLoginData and refreshData. Dismissing it turns adapter logging back on and
     * redraws the strip.
     */
    private void showCouponDialog() {
        if (getActivity() == null) {
            return;
        }
        if (mCouponDialog == null) {
            mCouponDialog = new CouponDialog(getActivity(), mGoodsBean, mCouponAdapter.isLoginData());
            mCouponDialog.setOnDismissListener(dialog -> {
                mCouponAdapter.setLogShowEvent(true);
                mCouponAdapter.notifyDataSetChanged();
            });
        }
        mCouponDialog.show();
    }


    @Override
    public void onResume() {
        super.onResume();
        // When the coupon dialog is showing, only its event is logged. Otherwise the strip is
        // redrawn so count changes made elsewhere appear.
        if (mCouponDialog != null && mCouponDialog.isShowing()) {
            mCouponDialog.logEvent();
        } else if (mCouponAdapter != null) {
            mCouponAdapter.notifyDataSetChanged();
        }
        // The automatic popup is considered only while the fragment is not hidden and the coupon
        // dialog is not covering it.
        if (!isHidden()) {
            if (mCouponDialog != null && mCouponDialog.isShowing()) {
                return;
            }
            checkShowCouponDialog();
        }
    }

    /**
     * The popup candidate is the first coupon with userRemainCount above zero; if none has any
     * left, no popup is shown.
     */
    private void checkShowCouponDialog() {
        if (CollectionUtils.isEmpty(mGoodsBean.couponList)) {
            return;
        }

        Coupon showCoupon = null;
        for (Coupon coupon : mGoodsBean.couponList) {
            if (coupon.userRemainCount > 0) {
                showCoupon = coupon;
                break;
            }
        }
        if (showCoupon == null) {
            return;
        }

        // The static flag is consumed here: the first resume after it is set skips the popup and
        // clears it for later resumes.
        if (MeiYinGoodsCustomFragment.sGotoDesign) {
            MeiYinGoodsCustomFragment.sGotoDesign = false;
            return;
        }
        if (showCoupon.userRemainCount <= 0 || mIsFromEffectShop) {
            // commitAllowingStateLoss lets this run from onResume without throwing if the state
            // has already been saved.
            Fragment tag = getChildFragmentManager().findFragmentByTag(TAG_COUPON_DIALOG);
            if (tag != null) {
                getChildFragmentManager().beginTransaction().remove(tag).commitAllowingStateLoss();
            }
        } else {
            CouponPreferences couponPreferences = CouponPreferences.getInstance();
            // CouponPreferences decides per getCouponKey whether a popup may appear, and
            // logShowTime records each showing so later checks can see it. Removing the old popup
            // and adding the new one in one transaction keeps a single fragment under the tag.
            if (couponPreferences.canShowCoupon(mGoodsBean.getCouponKey())) {
                Fragment tag = getChildFragmentManager().findFragmentByTag(TAG_COUPON_DIALOG);
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                if (tag != null) {
                    transaction.remove(tag);
                }
                ProductCouponDialog dialog = ProductCouponDialog.newInstance(showCoupon, mGoodsBean.goodsId);
                transaction.add(dialog, TAG_COUPON_DIALOG).commitAllowingStateLoss();
                couponPreferences.logShowTime(mGoodsBean.getCouponKey());

                Map<String, String> goodsPost = new HashMap<>();
                goodsPost.put("\u5546\u54c1ID", mGoodsBean.goodsId);
                goodsPost.put("\u4f18\u60e0\u5238ID", showCoupon.couponId);
                MeiYin.logEvent("mtdz_productdetail_couponpopup_show", goodsPost);
            }
        }
    }


    /**
     * Called by ProductCouponDialog after a claim. Only the first matching coupon that still has a
     * remaining count is updated.
     */
    @Override
    public void onCountUpdate(String couponId, int count) {
        if (CollectionUtils.isEmpty(mGoodsBean.couponList)) {
            return;
        }

        for (Coupon coupon : mGoodsBean.couponList) {
            if (TextUtils.equals(coupon.couponId, couponId) && coupon.userRemainCount > 0) {
                // Integer.MAX_VALUE zeroes the count; any other value is subtracted, so 3
                // remaining and a count of 1 leaves 2.
                coupon.userRemainCount = count == Integer.MAX_VALUE ? 0 : coupon.userRemainCount - count;
                if (mCouponAdapter != null) {
                    mCouponAdapter.setLoginData(MeiYin.isLogin());
                    mCouponAdapter.notifyDataSetChanged();
                }
                if (mCouponDialog != null) {
                    mCouponDialog.refreshData();
                }
                break;
            }
        }
    }

    /**
     * Delivered on the main thread because getCoupon may start a login or show a spinner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetCoupon(GetCouponEvent event) {
        getCoupon(event.coupon, event.isLoginData);
    }

    @Subscribe
    public void onGetCouponData(LoginSuccessEvent event) {
        // Removing the sticky event keeps it from being delivered again when the fragment
        // registers next time. The refetch here runs without a spinner and claims nothing.
        EventBus.getDefault().removeStickyEvent(event);
        requestCouponDataAndGet(null, false);
    }

    /**
     * After login, coupon data is refetched before the claim, so the claim sees the user's own
     * remaining counts.
     */
    private static class LoginToGetCoupon extends BaseLoginFinishCallback<MeiYinGoodsDetailFragment> {
        private final String mCouponID;

        private LoginToGetCoupon(MeiYinGoodsDetailFragment object, String couponID) {
            super(object);
            mCouponID = couponID;
        }

        @Override
        public void onLoginSuccess(MeiYinGoodsDetailFragment object) {
            MeiYinBaseActivity activity = (MeiYinBaseActivity) object.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            object.requestCouponDataAndGet(mCouponID, true);
        }
    }

    /**
     * A null couponID means refresh only. The ids are joined with commas, so coupons a, b and c
     * send coupon_id=a,b,c.
     */
    private void requestCouponDataAndGet(final String couponID, boolean isShowLoading) {
        if (getActivity() == null) {
            return;
        }
        if (CollectionUtils.isEmpty(mGoodsBean.couponList)) {
            return;
        }
        if (isShowLoading) {
            ((MeiYinBaseActivity) getActivity()).setProgressBarVisible(true, true);
        }
        StringBuilder ids = new StringBuilder();
        for (int i = 0, size = mGoodsBean.couponList.size(); i < size; i++) {
            Coupon coupon = mGoodsBean.couponList.get(i);
            ids.append(coupon.couponId);
            if (i < size - 1) {
                ids.append(",");
            }
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("coupon_id", ids.toString());
        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getGoodsCouponUrl(), params, new CouponListRequestCallback(couponID, isShowLoading));
    }


    /**
     * Gson target for the refetch response; only the coupon_list key is read.
     */
    private static class CouponListData {
        @SerializedName("coupon_list")
        ArrayList<Coupon> couponList;

    }

    /**
     * Inner, not static, so the callback reads and writes the fragment's fields directly.
     */
    private class CouponListRequestCallback extends MeiYinBaseFragment.BaseRequestCallback<CouponListData> {
        private final String mCouponID;
        private final boolean mShowLoading;

        private CouponListRequestCallback(String couponID, boolean showLoading) {
            mCouponID = couponID;
            mShowLoading = showLoading;
        }

        @Override
        protected void onResponseError(int statusCode, String message) {
            super.onResponseError(statusCode, message);
            final MeiYinBaseActivity activity = (MeiYinBaseActivity) getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The spinner is hidden on error even if this request did not show it.
            activity.setProgressBarVisible(false);
        }

        @Override
        protected void onResponseSuccess(CouponListData couponList) {
            final MeiYinBaseActivity activity = (MeiYinBaseActivity) getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (couponList == null) {
                // An unparsable or empty body is handled as an error with status 0.
                onResponseError(0, "");
                return;
            }
            if (mShowLoading) {
                activity.setProgressBarVisible(false);
            }

            // A missing or empty list leaves the current couponList and strip untouched.
            if (couponList.couponList == null || couponList.couponList.isEmpty()) {
                return;
            }
            // Filtering happens before the UI-thread block. Entries with status -10 and no count
            // are removed, and entries with status 0 are appended to userCouponList without a
            // duplicate check.
            for (Iterator<Coupon> iterator = couponList.couponList.iterator(); iterator.hasNext(); ) {
                Coupon coupon = iterator.next();
                if (coupon.status == -10 && coupon.userRemainCount <= 0) {
                    iterator.remove();
                    continue;
                }
                if (coupon.status == 0) {
                    if (mGoodsBean.userCouponList == null) {
                        mGoodsBean.userCouponList = new ArrayList<>();
                    }
                    mGoodsBean.userCouponList.add(coupon);
                }
            }

            activity.runOnUiThread(() -> {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // The first successful refetch builds the strip; later ones reset the existing
                // adapter.
                mGoodsBean.couponList = couponList.couponList;
                if (mCouponAdapter == null) {
                    initCouponLayout();
                } else {
                    // Impressions are logged during the reset only if the adapter was empty. After
                    // the next post, logging turns on unless the coupon dialog is showing.
                    mCouponAdapter.setLogShowEvent(mCouponAdapter.isEmpty());
                    mCouponAdapter.setLoginData(true);
                    mCouponAdapter.resetData(couponList.couponList);
                    mCouponRv.post(() -> mCouponAdapter.setLogShowEvent(mCouponDialog == null || !mCouponDialog.isShowing()));
                    // The pending coupon id is looked up only in this branch, and the match is
                    // claimed with login data true. If it has no count left, getCoupon requests
                    // nothing further.
                    if (!TextUtils.isEmpty(mCouponID)) {
                        for (Coupon coupon : couponList.couponList) {
                            if (TextUtils.equals(coupon.couponId, mCouponID)) {
                                getCoupon(coupon, true);
                                break;
                            }
                        }
                    }
                }
                if (mCouponDialog != null) {
                    // The dialog switches to login-specific counts and redraws from the updated
                    // GoodsBean.
                    mCouponDialog.setLoginData(true);
                    mCouponDialog.refreshData();
                }
            });
        }

        @Override
        protected CouponListData parseServerResponse(String responseStr, Gson gson) {
            // Parses the whole response body into CouponListData with the Gson instance supplied
            // by the base callback.
            return gson.fromJson(responseStr, CouponListData.class);
        }
    }
}
