/*
 * Shows the home page as a web view and adds analytics, a toggle image run by ToggleViewDelegate,
 * and an update checker that runs between resume and pause. A home URL arrives as a sticky
 * SetHomeUrlEvent. onSetHomeUrl turns it into mLoadUrl and calls refreshView. refreshView adds a
 * timestamp before the base class loads the page, or, when no URL is known yet, shows the refresh
 * spinner and requests configs. Page tracking starts 250 ms after onStart and stops in onStop. The
 * show report runs 250 ms after onResume and is guarded by hasReported, so it is logged once per
 * visible stretch. On API 23+, scrolling past 175 dp posts FlagHolder events.
 */
package com.renvozo.diy.app.main.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.diy.app.main.event.FlagHolder;
import com.renvozo.diy.app.main.util.UpdateChecker;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.main.event.SetHomeUrlEvent;
import com.renvozo.meiyin.app.template.delegate.ToggleViewDelegate;
import com.renvozo.meiyin.app.web.base.fragments.MeiYinMtFamilyFragment;
import com.renvozo.meiyin.constant.ConstantWeb;
import com.renvozo.meiyin.util.AppUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.TraceLog;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 首页商品
 *
 */
public class HomeGoodsFragment extends MeiYinMtFamilyFragment implements ToggleViewDelegate.LogEventListener, ToggleViewDelegate.PicturePickedListener {

    /**
     * Read once when the class loads; it only gates the TraceLog calls in refreshView and
     * onSetHomeUrl.
     */
    private static final boolean DEBUG = MeiYin.isDebug();

    private ToggleViewDelegate toggleDelegate;
    /**
     * Started in onResume, stopped in onPause, and told of each hidden change in onHiddenChanged.
     */
    private UpdateChecker updateChecker = new UpdateChecker(this);
    /**
     * Set only by markNeedsReport and never cleared here, so once set, every later reportShow also
     * reports the toggle show.
     */
    private boolean needsReport;
    /**
     * Becomes true after reportShow logs. It is cleared in onStop and by markNeedsReport so the
     * next visible stretch logs again.
     */
    private boolean hasReported;

    /**
     * Once pauseTracking sets this, onHiddenChanged stops starting and ending page tracking,
     * though onStart and onStop still do; nothing here clears it.
     */
    private boolean trackingPaused = false;

    private ImageView toggleView;

    @Override
    public int getNpeMarginTop() {
        return 0;
    }

    @Override
    protected String getPageName() {
        return "goods-list-home";
    }

    @Override
    protected boolean shouldTrackPage() {
        return false;
    }

    public static HomeGoodsFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putBoolean("arg_extra_hide_toolbar", true);
        args.putString("arg_default_link_url", url);

        HomeGoodsFragment fragment = new HomeGoodsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initView(View view) {
        toggleView = (ImageView) view.findViewById(R.id.toggleTemplate);
        // The delegate owns the toggle image, and this fragment receives the delegate's log events
        // and picked pictures through the two listeners set below.
        toggleDelegate = ToggleViewDelegate.create(toggleView, this, "h5_home");
        toggleDelegate.setLogEventListener(this);
        toggleDelegate.setPicturePickedListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int distanceY = DimenUtil.dp2px(175.0F);
            mWebView.setOnScrollChangedListener((scrollX, scrollY, oldl, oldt) -> {
                // Events fire only when the scroll crosses the threshold, not on every scroll. For
                // example, with a 525 px threshold, moving from 500 to 530 posts true, 530 to 600
                // posts nothing, and 600 to 400 posts false.
                if (oldt < distanceY && scrollY >= distanceY) {
                    EventBus.getDefault().post(new FlagHolder(true));
                } else if (oldt >= distanceY && scrollY < distanceY) {
                    EventBus.getDefault().post(new FlagHolder(false));
                }
            });
        }
    }

    @Override
    public void onPicturePicked(String path) {
        MainActivity.launchWithPhoto(getContext(), path);
    }

    /**
     * Logs the tab show and the home-type event at most once until hasReported is reset by onStop
     * or markNeedsReport.
     */
    public void reportShow() {
        if (!hasReported) {
            MeiYin.logEvent("mtdz_tabhost_show");
            Map<String, String> map = new HashMap<>(1);
            // This fragment logs 0 for this key; HomeTemplateFragment logs 1.
            map.put("首页类型", String.valueOf(0));
            MeiYin.logEvent("mtdz_tabpage_home", map);

            if (needsReport) {
                toggleDelegate.reportToggleShow(true);
            }
            hasReported = true;
        }
    }

    public void pauseTracking() {
        this.trackingPaused = true;
    }

    /**
     * Resetting hasReported lets the next reportShow log again, this time with the toggle show
     * included.
     */
    public void markNeedsReport() {
        needsReport = true;
        hasReported = false;
    }

    public void scrollToTop() {
        executeJavascript("window.goTop()", null);
    }

    /**
     * Runs 250 ms after being posted, so it checks visibility and attachment again, since either
     * may have changed in the meantime.
     */
    private Runnable reportRunnable = () -> {
        if (!isHidden() && isAdded()) {
            reportShow();
        }
    };

    /* ******************************** callback ******************************** */
    @Override
    public void onResume() {
        super.onResume();
        updateChecker.start();
        // Removing the pending runnable first keeps repeated quick resumes down to a single queued
        // report.
        toggleView.removeCallbacks(reportRunnable);
        toggleView.postDelayed(reportRunnable, 250);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tracking starts here only for a visible fragment; a hidden one starts tracking from
        // onHiddenChanged when it is shown.
        if (!isHidden()) {
            toggleView.removeCallbacks(trackRunnable);
            toggleView.postDelayed(trackRunnable, 250);
        }
    }

    private Runnable trackRunnable = () -> {
        if (!isHidden() && isAdded()) {
            MeiYin.startTrackPage(getPageName());
            MobclickAgent.onPageStart(getPageName());
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Ends tracking only if visible, matching the condition in onStart. Clearing hasReported
        // makes the next resume report the show again.
        if (!isHidden()) {
            MeiYin.stopTrackPage(getPageName());
            MobclickAgent.onPageEnd(getPageName());
        }
        hasReported = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The delegate is null if the view was never created, because it is made in initView.
        if (toggleDelegate != null) {
            toggleDelegate.destroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (toggleDelegate != null) {
            toggleDelegate.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (toggleDelegate != null) {
            toggleDelegate.onViewStateRestored(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (toggleDelegate != null) {
            toggleDelegate.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops any pending report or track runnable so neither runs after the fragment leaves its
        // activity.
        toggleView.removeCallbacks(reportRunnable);
        toggleView.removeCallbacks(trackRunnable);
    }

    @Override
    public void onLogEvent(boolean show, Map<String, String> params) {
        // The show flag only chooses between the show and click event names; params are passed on
        // as given.
        MeiYin.logEvent(show ? "mtdz_tabpage_home_guide_to_native_show" : "mtdz_tabpage_home_guide_to_native_click", params);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // While tracking is paused, hiding and showing leave page tracking untouched in both
            // directions.
            if (!trackingPaused) {
                MeiYin.stopTrackPage(getPageName());
                MobclickAgent.onPageEnd(getPageName());
            }
        } else {
            if (!trackingPaused) {
                MeiYin.startTrackPage(getPageName());
                MobclickAgent.onPageStart(getPageName());
            }
        }
        // The update checker is told about visibility even while tracking is paused.
        updateChecker.onVisibilityChanged(hidden);
    }

    @Override
    public void onRefresh() {
        // Reloads first; the haptic feedback ignores the view's own haptic setting and is skipped
        // when there is no view.
        pullData();
        if (getView() != null) {
            getView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        updateChecker.stop();
    }

    @Override
    public void refreshView(Activity activity) {
        // A finishing activity gets nothing, not even the config request.
        if (activity.isFinishing()) return;
        if (!TextUtils.isEmpty(mLoadUrl)) {
            if ("meiyin".equals(Uri.parse(mLoadUrl).getScheme())) {
                String urlParam = Uri.parse(mLoadUrl).getQueryParameter("url");
                mLoadUrl = TextUtils.isEmpty(urlParam) || !urlParam.contains("://") ? ConstantWeb.getAbsoluteUrl(urlParam) : urlParam;
            }
            Uri uri = Uri.parse(mLoadUrl);
            String timeParam = uri.getQueryParameter("timestamp");
            // The timestamp is added only when absent. Because mLoadUrl keeps it, later refreshes
            // reuse the first timestamp rather than adding a new one.
            if (TextUtils.isEmpty(timeParam)) {//加时间戳
                Uri.Builder builder = uri.buildUpon();
                builder.appendQueryParameter("timestamp", String.valueOf(System.currentTimeMillis()));
                mLoadUrl = builder.toString();
            }
            if (DEBUG)
                TraceLog.d("HomeGoodsFragment", "refreshView() called with: mLoadUrl = [" + mLoadUrl + "]");
            super.refreshView(activity);
            if (toggleDelegate != null) {
                toggleDelegate.init();
            }
        } else {
            // With no URL, the spinner is turned on unless it is already refreshing or the base is
            // loading, and configs are requested.
            if (!mSwipeRefreshLayout.isRefreshing() && !mMtFamilyLoading) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
            AppUtil.requestConfigs();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onSetHomeUrl(SetHomeUrlEvent event) {
        // The sticky event is removed at once so it is handled a single time and not delivered
        // again on a later registration.
        EventBus.getDefault().removeStickyEvent(event);
        if (getActivity() == null || getActivity().isFinishing()) return;
        if (DEBUG)
            TraceLog.v("HomeGoodsFragment", "setUrl(): mLoadUrl=" + mLoadUrl + "  set url:" + event.url);
        // When offline this only stops the spinner; the URL is still stored and processed below.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {//网络异常
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
        if (TextUtils.isEmpty(event.url)) {
            // An empty event URL falls back to the default goods-list home URL, which then always
            // triggers refreshView.
            mLoadUrl = ConstantWeb.getGoodsListHomeUrl();
        } else {
            Uri uri = Uri.parse(event.url);
            String urlParam = uri.getQueryParameter("url");
            // Same meiyin rewrite as in refreshView: the inner url is used only if it is non-empty
            // and contains "://", otherwise it is made absolute.
            if ("meiyin".equals(uri.getScheme()))
                event.url = !TextUtils.isEmpty(urlParam) && urlParam.contains("://") ? urlParam : ConstantWeb.getAbsoluteUrl(urlParam);
            // If a URL was already set, the new one is only stored without reloading and is used
            // the next time refreshView runs; only the first URL loads right away.
            if (!TextUtils.isEmpty(mLoadUrl)) {
                mLoadUrl = event.url;
                return;
            } else {
                mLoadUrl = event.url;
            }
        }
        refreshView(getActivity());
    }

}
