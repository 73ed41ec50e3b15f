/*
 * Keeps one process-wide guide view, its animator set and a flag saying whether the guide should
 * be shown. initShowGuideView sets that flag from a count stored in the "template" preferences
 * table, and init stores the view and animator and marks the manager ready. hideGuideView does
 * nothing until init has run. After that it clears the flag and stops and hides the view. destroy
 * drops both references and clears the ready mark, so later hide calls are ignored until init runs
 * again.
 */
package com.renvozo.meiyin.app.template;

import android.animation.AnimatorSet;
import android.view.View;

import com.renvozo.library.util.io.SpUtils;
import com.renvozo.meiyin.MeiYin;

public final class GuideViewManager {
    private static final String TAG = "GuideViewManager";
    private static boolean DEBUG = MeiYin.isDebug();

    private View mGuideView;
    private AnimatorSet mGuideViewAnimator;
    private boolean mShowGuideView;
    /**
     * Volatile, so a value written by init or destroy on one thread is seen by a later
     * isInitialized read on another.
     */
    private volatile boolean mInitialized = false;

    private GuideViewManager() {
    }

    /**
     * The holder class is initialized on the first call, and the JVM runs that initialization
     * once, so every caller gets the same instance.
     */
    public static GuideViewManager getInstance() {
        return GuideViewManagerHolder.INSTANCE;
    }

    /**
     * 是否执行过初始化操作
     *
     * @return 已完成初始化操作
     */
    private boolean isInitialized() {
        return mInitialized;
    }

    /**
     * 销毁引导相关类
     */
    public void destroy() {
        if (mGuideViewAnimator != null) {
            mGuideViewAnimator.cancel();
        }
        mGuideViewAnimator = null;
        mGuideView = null;
        mInitialized = false;
    }

    /**
     * 隐藏引导视图
     */
    public void hideGuideView() {
        if (!isInitialized()) {
            return;
        }
        // The flag is cleared even when no view was given, so isShowGuideView reports false
        // afterwards.
        mShowGuideView = false;
        if (mGuideView != null) {
            // The view is set GONE only when an animator was also passed to init; with a null
            // animator the view keeps its visibility.
            if (mGuideViewAnimator != null) {
                mGuideViewAnimator.cancel();
                mGuideView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 初始化引导相关类
     *
     * @param guideView         引导视图
     * @param guideViewAnimator 引导动画
     */
    public void init(View guideView, AnimatorSet guideViewAnimator) {
        mGuideView = guideView;
        mGuideViewAnimator = guideViewAnimator;
        mInitialized = true;
    }

    /**
     * 初始化引导页显示 是否需要显示引导页，如果次数超过4次，则不显示
     */
    public boolean initShowGuideView() {
        // The guide shows while the stored count is below 5: a count of 4 gives true, 5 gives
        // false, and a missing key reads as 0, giving true.
        mShowGuideView = SpUtils.getInt(TemplateUtil.SHARED_PREFERENCE_TABLE_NAME, "guide_count",
                0) < 5;
        return mShowGuideView;
    }

    /**
     * 是否展示引导视图
     */
    public boolean isShowGuideView() {
        return mShowGuideView;
    }

    private static final class GuideViewManagerHolder {
        private static final GuideViewManager INSTANCE = new GuideViewManager();
    }
}
