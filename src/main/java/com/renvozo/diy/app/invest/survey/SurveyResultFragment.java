/*
 * Uploads the user's survey scores for findId and shows the returned ideas in a three-column grid
 * beneath a collapsing header image. Arguments read in onAttach feed pullData, which
 * onActivityCreated triggers along with loading the header image; replies arrive through
 * IdeaListCallback and DiscountCallback, each constructed with this fragment. Scrolling the
 * AppBarLayout maps its offset to an alpha that fades the title bar to white, swaps the white and
 * black back icons, darkens the title and switches the status bar icon colour, with the last alpha
 * kept for onResume. The coupon button requests a discount, logging in first when needed, and
 * proceedToNextIdea hands the next queued idea to the host or finishes the activity.
 */
package com.renvozo.diy.app.invest.survey;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.diy.app.invest.InvestCouponQueue;
import com.renvozo.diy.app.invest.InvestStatusManager;
import com.renvozo.diy.app.invest.adapter.FindResultAdapter;
import com.renvozo.diy.app.invest.adapter.FindResultDecoration;
import com.renvozo.diy.app.invest.callback.DiscountCallback;
import com.renvozo.diy.app.invest.callback.IdeaListCallback;
import com.renvozo.diy.app.invest.model.DiscountInfo;
import com.renvozo.diy.app.invest.model.IdeaItem;
import com.renvozo.diy.app.invest.model.IdeaListResult;
import com.renvozo.diy.app.invest.request.CouponRequest;
import com.renvozo.diy.app.invest.request.UploadScoreRequest;
import com.renvozo.diy.app.invest.dialog.CouponDialogFragment;
import com.renvozo.diy.app.main.find.bean.IdeaBean;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.util.CollectionUtils;
import com.renvozo.meiyin.util.Debug;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;
import com.renvozo.webview.utils.UiThreadUtils;

public class SurveyResultFragment extends MeiYinBaseFragment
        implements View.OnClickListener {
    /**
     * Guards the trace logging in the app bar offset listener.
     */
    private static final boolean debugEnabled = Debug.DEG;

    private RecyclerView recyclerView;
    private TextView couponButton;

    private AppBarLayout appBar;
    private ViewGroup titleBar;
    private ViewGroup shadowBar;
    private ImageView topImage;
    private ImageView backBlack;
    private ImageView backWhite;
    private TextView titleLabel;

    private OnIdeaSelectedListener listener;
    private String findId;
    /**
     * Passed unchanged to UploadScoreRequest together with findId.
     */
    private String scores;
    private String imageUrl;

    /**
     * Last alpha applied by applyScrollAlpha, from 0 (transparent bar) to 255 (opaque white);
     * onResume restores the status bar flags from it.
     */
    private int currentAlpha;

    public static SurveyResultFragment newInstance(String findId, String scores, String imageUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("arg_group_scores", scores);
        bundle.putString("arg_find_id", findId);
        bundle.putString("arg_image_url", imageUrl);
        SurveyResultFragment fragment = new SurveyResultFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Below 200 the bar is still mostly transparent over the header, so light icons stay; from 200
     * up the bar is nearly white and the light-status-bar flag requests dark icons. The isAdded
     * check is needed because getActivity() is null when detached.
     */
    private void updateSystemUi(int alpha) {
        if (alpha < 200) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isAdded()) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isAdded()) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    /**
     * alpha (0 to 255) drives the bar background, shadow and back icon cross-fade; percent (0 to
     * 1) drives the title grey, e.g. percent 0.5 gives 255 - 216 * 0.5 = 147, so the title runs
     * from white at 0 to grey 0x27 at 1.
     */
    private void applyScrollAlpha(int alpha, float percent) {
        // whole app bar
        int totalColor = Color.argb(alpha, 0xff, 0xff, 0xff);
        titleBar.setBackgroundColor(totalColor);

        // black shadow
        final Drawable background = shadowBar.getBackground();
        // The shadow fades opposite to the bar: alpha 0 leaves it fully visible, 255 hides it.
        final int shadowAlpha = 255 - alpha;
        background.setAlpha(shadowAlpha);
        shadowBar.setBackgroundDrawable(background);

        // app title
        final int minGray = 0x27;
        int gray = (int) (255 - (255 - minGray) * percent);
        int titleColor = Color.argb(0xff, gray, gray, gray);
        titleLabel.setTextColor(titleColor);

        // back image view
        backWhite.setAlpha(shadowAlpha);
        backBlack.setAlpha(alpha);

        // system ui
        updateSystemUi(alpha);

        currentAlpha = alpha;
    }

    /**
     * Ignored when detached. Takes the next idea from the shared InvestCouponQueue; with no next
     * idea or no host listener the activity finishes instead.
     */
    public void proceedToNextIdea() {
        if (!isAdded()) {
            return;
        }

        IdeaBean next = InvestCouponQueue.getInstance().next();

        if (next != null && listener != null) {
            listener.onIdeaSelected(next);
        } else {
            getActivity().finish();
        }
    }

    public void showError(int code, String msg) {
        setProgressBarVisible(false);
        setEmptyDataTipVisible(false);
        setNetworkErrorVisible(true);

        CustomToast.getInstance().show(msg);
    }

    /**
     * A null result toasts a network error and re-enables the coupon button that onClick disabled;
     * this runs before the isAdded check. commitAllowingStateLoss lets the dialog be added even if
     * the reply lands after state was saved, where commit would throw.
     */
    public void showCouponDialog(DiscountInfo result) {
        if (result == null) {
            CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
            couponButton.setEnabled(true);
            return;
        }

        if (!isAdded()) {
            return;
        }

        CouponDialogFragment fragment = CouponDialogFragment.newInstance(result);
        getChildFragmentManager()
                .beginTransaction()
                .add(fragment, "tag_coupon_dialog")
                .commitAllowingStateLoss();
    }

    /**
     * A null response or list is shown as an error with code -1. An empty list shows the empty tip
     * and returns before any adapter is set.
     */
    public void showResult(IdeaListResult result) {
        if (result == null || result.resultData == null) {
            showError(-1, "");
            return;
        }

        setProgressBarVisible(false);
        setNetworkErrorVisible(false);
        setEmptyDataTipVisible(false);

        FindResultAdapter adapter = new FindResultAdapter();

        if (CollectionUtils.isEmpty(result.resultData)) {
            setEmptyDataTipVisible(true);
            return;
        }

        // 占位
        IdeaItem placeHolder = new IdeaItem();
        placeHolder.localLikeFlag = 1;
        result.resultData.add(0, placeHolder);

        // 额外添加三个空 Item
        for (int i = 0; i < 3; i++) {
            IdeaItem item = new IdeaItem();
            item.localLikeFlag = 2;
            result.resultData.add(item);
        }

        adapter.appendList(result.resultData);

        recyclerView.setAdapter(adapter);

        // Reached only when results were shown, not on the error or empty paths.
        InvestStatusManager.getInstance().completeInvest();
    }

    /**
     * Called from onClick and from the login callback; the login path does not disable the coupon
     * button first.
     */
    public void requestCoupon() {
        new CouponRequest(findId).execute(new DiscountCallback(this));
    }

    /**
     * Every code toasts; 5000002 and 60002 also move on to the next idea after 1000 ms, and -100
     * shows the fixed network toast in place of msg.
     */
    public void onRequestFailed(int code, String msg) {
        switch (code) {
            default:
                CustomToast.getInstance().show(msg);
                break;
            case 5000002:
            case 60002:
                CustomToast.getInstance().show(msg);
                // If the fragment leaves during the delay, the isAdded check in proceedToNextIdea
                // turns the call into a no-op.
                UiThreadUtils.postDelayed(() -> proceedToNextIdea(), 1000L); // 延迟加载下一项
                break;
            case -100:
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                break;
        }
    }

    @Override
    public int getEmptyDataLayoutId() {
        return R.layout.invest_empty_layout;
    }

    @Override
    protected String getPageName() {
        return "explore-survey-result";
    }

    @Override
    protected ViewGroup getViewContainer() {
        return getView() == null ? null : (ViewGroup) getView().findViewById(R.id.npe_layout);
    }

    /**
     * pullData runs here, after onAttach has set findId and scores; the header image loads in
     * parallel with a placeholder shown until it arrives.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pullData();

        Glide.with(this).load(imageUrl)
                .apply(new RequestOptions().dontTransform().placeholder(R.drawable.investigate_result_default_ic))
                .into(topImage);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnIdeaSelectedListener){
            listener = (OnIdeaSelectedListener) context;
        }

        // newInstance sets all three of these arguments.
        findId = getArguments().getString("arg_find_id");
        imageUrl = getArguments().getString("arg_image_url");
        scores = getArguments().getString("arg_group_scores");
    }

    @Override
    public void onClick(View v) {
        if (!isAdded()) {
            return;
        }

        if (v == couponButton) {
            // Logged-out users go through login first; on success the callback requests the coupon
            // for the fragment it holds, skipping a null one.
            if (!MeiYin.isLogin()) {
                MeiYin.login(getActivity(), new BaseLoginFinishCallback<SurveyResultFragment>(this) {
                    @Override
                    public void onLoginSuccess(SurveyResultFragment fragment) {
                        if (fragment != null) {
                            fragment.requestCoupon();
                        }
                    }
                });

                return;
            }

            // Disabled to block repeat requests; showCouponDialog re-enables it only when the
            // reply is null.
            couponButton.setEnabled(false);

            requestCoupon();
        } else if (v == backBlack || v == backWhite) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_result, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged on every resume, so each return to this screen counts as another show.
        MeiYin.logEvent("mtdz_tabpage_explore_survey_result_show", "调查ID", findId);
        // Restores the status bar icon colour for the current scroll position, since the window
        // flags are shared with the activity.
        updateSystemUi(currentAlpha);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.meiyin_recycler_view);

        couponButton = view.findViewById(R.id.meiyin_goto_coupon);
        couponButton.setOnClickListener(this);

        // Position 0 spans all three columns while every other item takes one, so the header is
        // full width and ideas sit three to a row.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        // 第一项占3列，其它占1列
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                if (i == 0) {
                    return 3;
                } else {
                    return 1;
                }
            }
        };
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new FindResultDecoration());

        topImage = view.findViewById(R.id.meiyin_top_image);

        appBar = view.findViewById(R.id.find_top_bar_container);
        titleBar = view.findViewById(R.id.meiyin_custom_title_bar);
        shadowBar = view.findViewById(R.id.meiyin_custom_shadow);
        titleLabel = view.findViewById(R.id.meiyin_custom_title);
        backBlack = view.findViewById(R.id.meiyin_custom_back_black);
        backWhite = view.findViewById(R.id.meiyin_custom_back_white);
        appBar.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
            if (debugEnabled) {
                TraceLog.d("ResultFragment", "[ResultFragment] onViewCreated(): verticalOffset = " + verticalOffset);
            }

            // gap is the scroll distance over which the bar fades: total range minus a 56 dp bar
            // and the status bar height (0 before Lollipop). E.g. total 400 px, status bar 60 px
            // and 56 dp = 168 px give gap 172; offset -86 gives percent 0.5 and alpha 127.
            final int total = appBar.getTotalScrollRange();
            final int statusHeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? DimenUtil.STATUS_BAR_HEIGHT : 0;
            final int gap = total - (DimenUtil.dp2px(56) + statusHeight);

            // Fully expanded, the bar is transparent and the shadow and white back icon fully
            // visible.
            if (verticalOffset == 0) {
                applyScrollAlpha(0, 0);
            } else {
                final int absOffset = -verticalOffset;

                // Past the gap the bar is clamped to opaque, so alpha never exceeds 255 and
                // percent never exceeds 1.
                if (absOffset >= gap) {
                    applyScrollAlpha(255, 1);
                } else {
                    final float percent = absOffset * 1f / gap;
                    final int alpha = (int) (255 * percent);
                    applyScrollAlpha(alpha, percent);
                }
            }
        });
        backBlack.setOnClickListener(this);
        backWhite.setOnClickListener(this);

        // Side padding of 15 dp always; top padding by the status bar height only on Lollipop and
        // later, matching statusHeight in the offset listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shadowBar.setPadding(DimenUtil.dp2px(15), DimenUtil.STATUS_BAR_HEIGHT, DimenUtil.dp2px(15), 0);
        } else {
            shadowBar.setPadding(DimenUtil.dp2px(15), 0, DimenUtil.dp2px(15), 0);
        }
    }

    /**
     * Resets to the loading state and uploads scores for findId; IdeaListCallback is constructed
     * with this fragment for the reply.
     */
    @Override
    protected void pullData() {
        setProgressBarVisible(true);
        setNetworkErrorVisible(false);
        setEmptyDataTipVisible(false);

        new UploadScoreRequest(findId, scores).execute(new IdeaListCallback(this));
    }

    /**
     * Receives the next queued idea from proceedToNextIdea, which checks for null before calling
     * it.
     */
    public interface OnIdeaSelectedListener {
        void onIdeaSelected(@NonNull IdeaBean ideaBean);
    }
}
