/*
 * Shows the account tab: the login state, order-status badges, the download, designer and coupon
 * counts, and entries that open web pages or activities. onViewCreated binds the views and sends
 * their clicks to onClick. onStart refreshes the login UI and then calls pullData. For a logged-in
 * account, pullData requests order counts asynchronously and counts downloaded effects on a
 * background thread. OrderCountRequestCallback parses the JSON into OrderInfo with Gson and
 * applies the counts on the UI thread, after checking that the fragment is still attached.
 * Login-gated entries pass callbacks that act only on login success and only while the activity is
 * alive.
 */
package com.renvozo.diy.app.main.about;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.app.designer.MyDesignerActivity;
import com.renvozo.diy.app.effect.EffectManagerActivity;
import com.renvozo.diy.app.setting.SettingsActivity;
import com.renvozo.library.account.open.MTAccount;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.MeiYinInitializer;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.app.config.ConfigActivity;
import com.renvozo.meiyin.app.config.event.AccountProfileEvent;
import com.renvozo.meiyin.app.database.EffectRepository;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.constant.ConstantWeb;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.webview.utils.UiThreadUtils;
import com.umeng.analytics.MobclickAgent;
import org.greenrobot.eventbus.EventBus;

/**
 * One onClick serves every bound view; it tells them apart by comparing the clicked view with the
 * stored fields, so each field must be bound in onViewCreated before clicks arrive.
 */
public class AboutMeFragment extends MeiYinBaseFragment implements View.OnClickListener {

    /**
     * Fixed at class load to the value of MeiYin.isDebug(); the literal true leaves it unchanged,
     * and the suppression silences the warning about that.
     */
    @SuppressWarnings("PointlessBooleanExpression")
    private static final boolean debug = MeiYin.isDebug() && true;
    private static final String TAG = "AboutMeFragment";

    private TextView moreOrder;
    private ViewGroup unpaidLayout;
    private TextView unpaidCount;
    private ViewGroup undeliveryLayout;
    private TextView undeliveryCount;
    private ViewGroup receiveLayout;
    private TextView unreceivedCount;
    private ViewGroup uncommentLayout;
    private TextView uncommentCount;

    private TextView downloadCount;
    private ViewGroup downloadLayout;
    private TextView designerCount;
    private ViewGroup designerLayout;
    private TextView couponCount;
    private ViewGroup couponLayout;

    private ViewGroup myAddressLayout;
    private ViewGroup helperCenterLayout;
    private ViewGroup aboutUsLayout;
    private TextView moreSettings;

    private ImageView loginButton;

    private ViewGroup loginLayout;
    private ImageView accountAvatar;
    private TextView accountName;
    /**
     * lastClickTime and clickCount track the hidden tap sequence; onPause and onHiddenChanged
     * reset clickCount so a sequence cannot carry over after leaving the page.
     */
    private long lastClickTime;
    private int clickCount;

    public AboutMeFragment() {
    }

    public static AboutMeFragment newInstance() {
        return new AboutMeFragment();
    }

    /**
     * Picks the profile layout or the login button from MTAccount.isLogin(). When logged in but
     * getUserInfo() returns null, the layout is shown but the name and avatar keep whatever they
     * held before. The final static call runs in both branches.
     */
    private void refreshLoginStatus() {
        if (MTAccount.isLogin()) {
            loginLayout.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);

            MeiYinInitializer.UserInfo info = MeiYin.getUserInfo();
            if (info != null) {
                accountName.setText(info.name);
                TraceLog.d(TAG, "[AboutMeFragment] refreshLogInOutStatus(): userInfoName = " + info.name);
                TraceLog.d(TAG, "[AboutMeFragment] refreshLogInOutStatus(): avatar = " + info.avatar);

                // with(this) ties the load to the fragment's lifecycle; the placeholder shows
                // while loading, and dontTransform skips Glide's scaling transformation.
                Glide.with(this)
                     .load(info.avatar)
                     .apply(new RequestOptions().placeholder(R.drawable.default_avatar_bg).dontTransform())
                     .into(accountAvatar);
            }

        } else {
            loginLayout.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);

            // Clears the previous account's name and avatar so they do not stay visible after
            // logout.
            accountName.setText("");
            accountAvatar.setImageBitmap(null);
        }
        MeituDiy.clearCurrentActivity();
    }

    /**
     * Starts a new thread on each call so the repository count runs off the main thread. It
     * returns early if the activity is gone, because the repository is built from getActivity().
     */
    private void refreshDownloadCount() {
        new Thread(() -> {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            final int effectCount = EffectRepository.getInstance(getActivity()).getDownloadEffectCount();
            // The view is touched only on the UI thread; the count is captured in a final local
            // for the posted lambda.
            UiThreadUtils.runOnUiThread(() -> downloadCount.setText(String.valueOf(effectCount)));
        }).start();
    }

    @Override
    protected String getPageName() {
        return "about-me";
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive after the fragment detaches would otherwise pass a null activity to
        // the launchers below.
        if (!isAdded()) {
            return;
        }
        // url stays null in the branches that act directly, so they end at the isEmpty check;
        // order, coupon and address branches set it and reach the shared launch at the end.
        String url = null;
        // loginTo receives a ProfileLoginCallback, whose success handler posts an
        // AccountProfileEvent.
        if (v == accountName || v == accountAvatar) {
            MeiYin.loginTo(getActivity(), new ProfileLoginCallback(AboutMeFragment.this));
        } else if (v == loginButton) {
            // Login is started only when not already logged in, and the null callback means
            // nothing follows it.
            if (!MeiYin.isLogin()) {
                MeiYin.login(getActivity(), null);
            }
        } else if (v == downloadLayout) {
            if (isAdded()) {
                EffectManagerActivity.start(getActivity());
            }
        } else if (v == designerLayout) {
            MeiYin.loginTo(getActivity(), new DesignerLoginCallback(AboutMeFragment.this));
        } else if (v == helperCenterLayout) {
            // The help and about pages are launched here with the fifth argument false and return
            // early. The pages launched at the end pass true in that position.
            url = ConstantWeb.getHelpSupportUrl();
            WebLaunchUtils.launch(getActivity(), url, false, false, false, null, false);
            return;
        } else if (v == aboutUsLayout) {
            url = ConstantWeb.getAboutMeituUrl();
            WebLaunchUtils.launch(getActivity(), url, false, false, false, null, false);
            return;
        } else if (v == moreSettings) {
            MeiYin.loginTo(getActivity(), new SettingsLoginCallback(AboutMeFragment.this));
        } else if (v == moreOrder) {
            url = ConstantWeb.getOrderListUrl();
        } else if (v == unpaidLayout) {
            url = ConstantWeb.getOrderListNotPaidUrl();
        } else if (v == undeliveryLayout) {
            url = ConstantWeb.getOrderListMakingUrl();
        } else if (v == receiveLayout) {
            url = ConstantWeb.getOrderListShippedUrl();
        } else if (v == uncommentLayout) {
            url = ConstantWeb.getOrderListWaitEvaluationUrl();
        } else if (v == couponLayout) {
            url = ConstantWeb.getMyCouponUrl();
        } else if (v == myAddressLayout) {
            url = ConstantWeb.getAddressManageUrl();
        }
        // Also reached by views that set no url, such as the designer, settings and login
        // branches, which have already acted.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Shared launch for the order lists, coupons and address pages.
        WebLaunchUtils.launch(getActivity(), url, false, false, true, null, false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_me, container, false);
    }

    /**
     * Hiding and showing within the tab host does not pause the fragment, so page tracking is
     * started and stopped here in pairs. clickCount is reset on hide.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) { // show
            MeiYin.logEvent("mtdz_tabhost_show");
            MeiYin.logEvent("mtdz_tabpage_user");
            MeiYin.startTrackPage(getPageName());
            MobclickAgent.onPageStart(getPageName());
        } else { // hide
            clickCount = 0;
            MeiYin.stopTrackPage(getPageName());
            MobclickAgent.onPageEnd(getPageName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        clickCount = 0;
    }

    /**
     * Show events are logged only while visible. When logged out, it hides the four order badges
     * and sets the designer and coupon counts to "0", so a previous account's numbers are cleared,
     * for example after logging out elsewhere and returning. The download count still refreshes,
     * since it is read locally.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            MeiYin.logEvent("mtdz_tabhost_show");
            MeiYin.logEvent("mtdz_tabpage_user");
            MobclickAgent.onPageStart(getPageName());
        }

        if (!MeiYin.isLogin()) {
            unpaidCount.setVisibility(View.GONE);
            undeliveryCount.setVisibility(View.GONE);
            unreceivedCount.setVisibility(View.GONE);
            uncommentCount.setVisibility(View.GONE);
            refreshDownloadCount();
            designerCount.setText("0");
            couponCount.setText("0");
            refreshLoginStatus();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Login UI is refreshed on every start, before pullData. pullData returns without a
        // request unless MTAccount.isLogin() is true, the same check refreshLoginStatus uses to
        // choose its layout.
        refreshLoginStatus();
        pullData();
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        moreOrder = view.findViewById(R.id.about_more_order);
        unpaidLayout = view.findViewById(R.id.about_unpaid_layout);
        unpaidCount = view.findViewById(R.id.about_unpaid_count);
        undeliveryLayout = view.findViewById(R.id.about_undelivery_layout);
        undeliveryCount = view.findViewById(R.id.about_undelivery_count);
        receiveLayout = view.findViewById(R.id.about_receive_layout);
        unreceivedCount = view.findViewById(R.id.about_unreceived_count);
        uncommentLayout = view.findViewById(R.id.about_uncomment_layout);
        uncommentCount = view.findViewById(R.id.about_uncomment_count);

        moreOrder.setOnClickListener(this);
        unpaidLayout.setOnClickListener(this);
        undeliveryLayout.setOnClickListener(this);
        receiveLayout.setOnClickListener(this);
        uncommentLayout.setOnClickListener(this);

        downloadCount = view.findViewById(R.id.about_download_count);
        downloadLayout = view.findViewById(R.id.about_download_layout);
        designerCount = view.findViewById(R.id.about_designer_count);
        designerLayout = view.findViewById(R.id.about_designer_layout);
        couponCount = view.findViewById(R.id.about_coupon_count);
        couponLayout = view.findViewById(R.id.about_coupon_layout);

        downloadLayout.setOnClickListener(this);
        designerLayout.setOnClickListener(this);
        couponLayout.setOnClickListener(this);

        myAddressLayout = view.findViewById(R.id.about_my_address_layout);
        helperCenterLayout = view.findViewById(R.id.about_helper_center_layout);
        aboutUsLayout = view.findViewById(R.id.about_us_layout);
        moreSettings = view.findViewById(R.id.about_more_settings);

        myAddressLayout.setOnClickListener(this);
        helperCenterLayout.setOnClickListener(this);
        aboutUsLayout.setOnClickListener(this);
        moreSettings.setOnClickListener(this);

        loginButton = view.findViewById(R.id.about_login_button);

        loginLayout = view.findViewById(R.id.about_login_layout);
        accountAvatar = view.findViewById(R.id.about_account_avatar);
        accountName = view.findViewById(R.id.about_account_name);

        loginButton.setOnClickListener(this);
        accountAvatar.setOnClickListener(this);
        accountName.setOnClickListener(this);

        downloadCount.setText("0");
        designerCount.setText("0");
        couponCount.setText("0");

        // Four quick taps (each within 500 ms) open the test configuration screen.
        view.findViewById(R.id.main_test_config_iv).setOnClickListener(v -> {
            // Trace from a fresh start: the first tap finds a gap of 500 ms or more and resets the
            // count to 0. The next four taps, each within 500 ms of the one before, raise it to 4,
            // so the config screen opens on the fifth tap and the count resets to 0.
            long now = System.currentTimeMillis();
            if (now - lastClickTime < 500) {
                clickCount++;
                if (clickCount >= 4) {
                    clickCount = 0;
                    ConfigActivity.launch(getContext());
                }
            } else {
                clickCount = 0;
            }
            // Updated on every tap, so each gap is measured from the previous tap, not from the
            // start of the sequence.
            lastClickTime = now;
        });
    }

    @Override
    protected void pullData() {
        // No request is made when logged out; onResume resets the displays in that case.
        if (!MTAccount.isLogin()) {
            return;
        }
        // Asynchronous GET with null parameters. The callback's updateCounts posts to the UI
        // thread itself, so the thread the response arrives on does not matter.
        HttpClientUtil.getInstance().requestGetASync(
                ConstantApi.getOrderListInfoUrl(),
                null,
                new OrderCountRequestCallback(),
                false);
        // Here the download count refreshes only for a logged-in account; onResume covers the
        // logged-out case.
        refreshDownloadCount();
    }

    @Override
    protected boolean shouldTrackPage() {
        // Suppressed while hidden so a background tab records no page time; onHiddenChanged
        // handles the show and hide transitions.
        return super.shouldTrackPage() && !isHidden();
    }

    /**
     * Unlike the other two login callbacks, this one is public and static. The fragment given to
     * the constructor goes to BaseLoginFinishCallback, and onLoginSuccess casts the referent it
     * receives back to AboutMeFragment.
     */
    public static class DesignerLoginCallback extends BaseLoginFinishCallback {

        public DesignerLoginCallback(AboutMeFragment reference) {
            super(reference);
        }

        @Override
        public void onLoginSuccess(Object referent) {
            openDesigner((AboutMeFragment) referent);
        }

        public void openDesigner(AboutMeFragment aboutMeFragment) {
            // Login can complete after the user has left, so the designer screen starts only from
            // a live, non-finishing activity.
            if (aboutMeFragment.getActivity() != null && !aboutMeFragment.getActivity().isFinishing()) {
                MyDesignerActivity.start(aboutMeFragment.getActivity());
            }
        }
    }

    /**
     * Opens settings only after a successful login, with the same live-activity check as the
     * designer callback.
     */
    private class SettingsLoginCallback extends BaseLoginFinishCallback {

        public SettingsLoginCallback(AboutMeFragment reference) {
            super(reference);
        }

        @Override
        public void onLoginSuccess(Object referent) {
            openSettings((AboutMeFragment) referent);
        }

        public void openSettings(AboutMeFragment aboutMeFragment) {
            if (aboutMeFragment.getActivity() != null && !aboutMeFragment.getActivity().isFinishing()) {
                SettingsActivity.start(aboutMeFragment.getActivity());
            }
        }
    }

    /**
     * On login success it posts an AccountProfileEvent carrying the activity to the default
     * EventBus; the profile action is left to the event's subscribers.
     */
    private class ProfileLoginCallback extends BaseLoginFinishCallback {

        ProfileLoginCallback(AboutMeFragment reference) {
            super(reference);
        }

        @Override
        public void onLoginSuccess(Object referent) {
            openProfile((AboutMeFragment) referent);
        }

        public void openProfile(AboutMeFragment aboutMeFragment) {
            if (aboutMeFragment.getActivity() != null && !aboutMeFragment.getActivity().isFinishing()) {
                EventBus.getDefault().post(new AccountProfileEvent(aboutMeFragment.getActivity()));
            }
        }
    }

    /**
     * Inner class, so updateCounts can read the fragment's badge views. parseServerResponse
     * returns an OrderInfo typed as Object, which onResponseSuccess casts back.
     */
    private class OrderCountRequestCallback extends BaseRequestCallback {

        @Override
        protected Object parseServerResponse(String statusResult, Gson gson) {
            return parseOrderInfo(statusResult, gson);
        }

        @Override
        protected void onResponseSuccess(Object response) {
            updateCounts((OrderInfo) response);
        }

        protected OrderInfo parseOrderInfo(String statusResult, Gson gson) {
            // Gson maps fields through @SerializedName, and absent keys keep Java defaults. For
            // example, {"coupon_num":3} gives couponNum 3, subDesignerNum 0 and a null
            // tradeStatus.
            return gson.fromJson(statusResult, OrderInfo.class);
        }

        protected void updateCounts(OrderInfo orderInfo) {
            UiThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips a null parse result, a gone activity or a detached fragment, because
                    // the response can arrive after the page has left the screen.
                    if (orderInfo == null) {
                        return;
                    }
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    if (!isAdded()) {
                        return;
                    }

                    // A null tradeStatus leaves the badges as they were, while the designer and
                    // coupon counts are still written, as 0 when their keys are absent.
                    if (orderInfo.tradeStatus != null) {
                        setBadgeCount(unpaidCount, orderInfo.tradeStatus.notPaid);
                        setBadgeCount(undeliveryCount, orderInfo.tradeStatus.making);
                        setBadgeCount(unreceivedCount, orderInfo.tradeStatus.shipped);
                        setBadgeCount(uncommentCount, orderInfo.tradeStatus.waitEvaluation);
                    }
                    designerCount.setText(String.valueOf(orderInfo.subDesignerNum));
                    couponCount.setText(String.valueOf(orderInfo.couponNum));

                }

                // Examples: 150 becomes "99+", which is longer than two characters, so it is drawn
                // at 7.5 dip; 5 becomes "5" at 9 dip and is visible; 0 hides the badge.
                private void setBadgeCount(TextView labelTv, int count) {
                    String countString = formatCount(count);
                    labelTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, countString.length() > 2 ? 7.5f : 9);
                    labelTv.setText(countString);
                    labelTv.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
                }

                private String formatCount(int count) {
                    return count > 99 ? "99+" : String.valueOf(count);
                }
            });
        }
    }

    /**
     * Expected JSON shape:
     * {"trade_status_num":{"NOT_PAID":n,"MAKING":n,"SHIPPED":n,"WAIT_EVALUATION":n},"coupon_num":n,"sub_designer_num":n}.
     */
    static class OrderInfo {
        @SerializedName("trade_status_num")
        TradeStatusNum tradeStatus;
        @SerializedName("coupon_num")
        int couponNum;
        @SerializedName("sub_designer_num")
        int subDesignerNum;

        static class TradeStatusNum {
            @SerializedName("NOT_PAID")
            int notPaid;
            @SerializedName("MAKING")
            int making;
            @SerializedName("SHIPPED")
            int shipped;
            @SerializedName("WAIT_EVALUATION")
            int waitEvaluation;
        }
    }
}
