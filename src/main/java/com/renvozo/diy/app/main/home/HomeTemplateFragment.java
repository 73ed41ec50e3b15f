/*
 * Template-list home tab built on TemplateFragment. It adds a skinnable title image, scroll-to-top
 * through RecyclerScrollController, page tracking on hide and show, and the update checker.
 * newInstance puts the status-bar flag, custom photo path and category id into the arguments.
 * onViewCreated applies the padding and binds the title views. When visible, onResume applies the
 * ready skin, or else the local one. updateCustomImage pushes a new photo path into the arguments,
 * adapter and field, then refreshes.
 */
package com.renvozo.diy.app.main.home;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.diy.app.main.util.RecyclerScrollController;
import com.renvozo.diy.app.main.util.UpdateChecker;
import com.renvozo.diy.app.skin.SkinPreferences;
import com.renvozo.diy.app.skin.delegate.HomeSkinDelegate;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.template.fragment.TemplateFragment;
import com.renvozo.meiyin.util.DimenUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 模板列表
 *
 */
public class HomeTemplateFragment extends TemplateFragment {

    private UpdateChecker updateChecker = new UpdateChecker(this);
    private FrameLayout templateContainer;
    private ImageView skinHomeTitle;
    private ImageView defaultTitle;

    @Override
    protected String getPageName() {
        return "template-list-home";
    }

    @Override
    protected boolean shouldTrackPage() {
        // Base tracking applies only while visible; a hidden tab is tracked through
        // onHiddenChanged when shown.
        return super.shouldTrackPage() && !isHidden();
    }

    public static HomeTemplateFragment newInstance(boolean vacateStatusBar,String customPicPath, String categoryId) {
        Bundle args = new Bundle();
        args.putBoolean("arg_extra_vacate_status_bar", vacateStatusBar);
        args.putString("custom_photo_path",customPicPath);
        args.putString("category_id",categoryId);
        HomeTemplateFragment fragment = new HomeTemplateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPicturePicked(String path) {
        MainActivity.launchWithPhoto(getContext(), path);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // Unlike HomeGoodsFragment, there is no pause flag, so every hide or show stops or
            // starts tracking.
            MeiYin.stopTrackPage(getPageName());
            MobclickAgent.onPageEnd(getPageName());
        } else {
            MeiYin.startTrackPage(getPageName());
            MobclickAgent.onPageStart(getPageName());
        }
        updateChecker.onVisibilityChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateChecker.start();
        // The ready skin takes priority and is applied with false, the local skin with true; a
        // hidden fragment applies neither.
        if (!isHidden() && SkinPreferences.getInstance().isSkinReady()) {
            new HomeSkinDelegate(skinHomeTitle, false).apply();
        } else if (!isHidden() && SkinPreferences.getInstance().isLocalSkinReady()) {
            new HomeSkinDelegate(skinHomeTitle, true).apply();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        updateChecker.stop();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_template, container, false);
    }

    /**
     * Attached in onViewCreated and detached in onDestroy; it stays null before the view exists,
     * so scrollUp and onDestroy check for it.
     */
    private RecyclerScrollController scrollController;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null && getArguments().getBoolean("arg_extra_vacate_status_bar", false)) {
            // When requested, the status bar height becomes top padding so content starts below
            // the status bar.
            view.setPadding(0, DimenUtil.STATUS_BAR_HEIGHT, 0, 0);
        }
        scrollController = RecyclerScrollController.attach(mRecyclerView);

        //顶部标题
        templateContainer = (FrameLayout) view.findViewById(R.id.meiyin_template_goods_list_layout);
        skinHomeTitle = (ImageView) view.findViewById(R.id.meiyin_skin_home_title);
        defaultTitle = (ImageView) view.findViewById(R.id.meiyin_default_title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (scrollController != null) {
            scrollController.detach();
        }
    }

    @Override
    protected ViewGroup getViewContainer() {
        return templateContainer;
    }

    public void showDefaultTitle(){
        // Only skinHomeTitle is checked, but defaultTitle is bound at the same step in
        // onViewCreated, so both exist together.
        if(isAdded() && skinHomeTitle != null){
            defaultTitle.setVisibility(View.VISIBLE);
            skinHomeTitle.setVisibility(View.GONE);
        }
    }


    @Override
    public void reportLog() {
        // Same once-per-stretch guard as HomeGoodsFragment.reportShow, using the base class's
        // mHasReported; home type 1 marks this tab, and mHasHidden decides whether the toggle show
        // is reported.
        if (!mHasReported) {
            MeiYin.logEvent("mtdz_tabhost_show");
            Map<String, String> map = new HashMap<>(1);
            map.put("首页类型", String.valueOf(1));
            MeiYin.logEvent("mtdz_tabpage_home", map);

            if (mHasHidden) {
                mToggleDelegate.reportToggleShow(true);
            }
            mHasReported = true;
        }
    }

    @Override
    public void scrollUp() {
        if (scrollController != null) {
            scrollController.scrollToTopIfNeeded();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mToggleDelegate != null) {
            mToggleDelegate.onSaveInstanceState(outState);
        }
    }

    public void updateCustomImage(String path) {
        if (getArguments() != null) {
            // Writing the path back into the arguments keeps it for a recreated fragment. The
            // adapter and field are updated before onRefresh reloads the list.
            getArguments().putString("custom_photo_path",path);
        }
        if (mAdapter != null) {
            mAdapter.setCustomPicPath(path);
        }
        this.mCustomImagePath = path;
        onRefresh();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (mToggleDelegate != null) {
            mToggleDelegate.onViewStateRestored(savedInstanceState);
        }
    }

    //更新标题
    public void applyTitleState(boolean isOfficial) {
        // Hides the default title and applies the skin with the given flag, doing nothing until
        // the title views are bound.
        if(isAdded() && skinHomeTitle != null){
            defaultTitle.setVisibility(View.GONE);
            new HomeSkinDelegate(skinHomeTitle, isOfficial).apply();
        }
    }

}
