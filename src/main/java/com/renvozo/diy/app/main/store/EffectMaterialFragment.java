/*
 * Hosts the effect material store as three tabs in a ViewPager, combination at 0, sticker at 1 and
 * template at 2, each backed by its own list fragment. The starting tab comes from the arguments,
 * and a CountHolder event can switch tabs later, both by matching type ids. Analytics follow
 * visibility: a tab selection logs that tab's show event, and onResume and onHiddenChanged log the
 * page events, start or stop page tracking and ask the current tab's list to report its visible
 * items. Tab titles are the string resources that both the tab listener and logPageEvents compare
 * against.
 */
package com.renvozo.diy.app.main.store;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.diy.app.main.event.CountHolder;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.bean.EffectMaterialType;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.widget.slidingtab.SlidingTabLayout;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 特效素材（组合、贴纸、模板）列表
 */
public class EffectMaterialFragment extends MeiYinBaseFragment {

    /**
     * Kept so the CountHolder handler and logPageEvents can read or move the current page; null
     * before the view exists.
     */
    private ViewPager viewPager;
    private EffectTabPagerAdapter pagerAdapter;

    /**
     * selectEffectType is a material type id, not a page index; onViewCreated maps it to a page.
     */
    public static EffectMaterialFragment newInstance(boolean vacateStatusBar, int selectEffectType) {
        EffectMaterialFragment fragment = new EffectMaterialFragment();
        Bundle args = new Bundle();
        args.putBoolean("arg_extra_vacate_status_bar", vacateStatusBar);
        args.putInt("arg_extra_select_effect_type", selectEffectType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the base-class event flags before any lifecycle callback, as CombinationListFragment
     * does.
     */
    public EffectMaterialFragment() {
        mEventLastLong = true;
        mEventBusOn = true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_effect_material, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle extras = getArguments();
        // The requested tab is read whenever arguments are present; otherwise selectType
        // stays -1.
        int selectType = extras != null ? extras.getInt("arg_extra_select_effect_type", -1) : -1;
        // Only when asked does the spacer view at the top grow to the status bar height; otherwise
        // it keeps its layout height.
        if (extras != null && extras.getBoolean("arg_extra_vacate_status_bar", false)) {
            int statusBarHeight = DimenUtil.STATUS_BAR_HEIGHT;
            view.findViewById(R.id.effect_material_status_bar_space).getLayoutParams().height = statusBarHeight;
        }

        SlidingTabLayout tabLayout = (SlidingTabLayout) view.findViewById(R.id.effect_material_list_stl);
        viewPager = (ViewPager) view.findViewById(R.id.effect_material_list_vp);
        // A limit of 4 with only 3 pages keeps all three list fragments alive, so switching tabs
        // does not recreate them.
        viewPager.setOffscreenPageLimit(4);
        pagerAdapter = new EffectTabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Compares the tab text with the same resources getPageTitle returns, so the show event
        // ids stay tied to the titles.
        tabLayout.addOnTabSelectedListener(new SlidingTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(SlidingTabLayout.Tab tab) {
                // A tab without text, or with text matching none of the three titles, logs
                // nothing.
                if (tab.getText() == null) {
                    return;
                }
                String eventId = "";
                if (getString(R.string.meiyin_material_combination).contentEquals(tab.getText())) {
                    eventId = "mtdz_storepage_combo_show";
                } else if (getString(R.string.meiyin_material_sticker).contentEquals(tab.getText())) {
                    eventId = "mtdz_storepage_sticker_show";
                } else if (getString(R.string.meiyin_material_template).contentEquals(tab.getText())) {
                    eventId = "mtdz_storepage_template_show";
                } else {
                    return;
                }

                MeiYin.logEvent(eventId);
            }

            @Override
            public void onTabUnselected(SlidingTabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(SlidingTabLayout.Tab tab) {

            }
        });

        // Type ids map to pages 2, 1 and 0; a missing argument (-1) or an unknown id leaves the
        // pager on its default first page.
        if (selectType == EffectMaterialType.TEMPLATE.getTypeId()) {
            viewPager.setCurrentItem(2);
        } else if (selectType == EffectMaterialType.STICKER.getTypeId()) {
            viewPager.setCurrentItem(1);
        } else if (selectType == EffectMaterialType.COMBINATION.getTypeId()) {
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * Switches tabs from anywhere that posts a CountHolder whose count is a material type id; the
     * guard drops events that arrive before the pager exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEffectSelectChange(CountHolder countHolder) {
        if (viewPager == null) {
            return;
        }
        if (countHolder.count == EffectMaterialType.TEMPLATE.getTypeId()) {
            viewPager.setCurrentItem(2);
        } else if (countHolder.count == EffectMaterialType.STICKER.getTypeId()) {
            viewPager.setCurrentItem(1);
        } else if (countHolder.count == EffectMaterialType.COMBINATION.getTypeId()) {
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * Keeps each created page in a field, so logPageEvents can reach the list fragment behind the
     * current tab.
     */
    private class EffectTabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Each stays null until getItem creates that page, which is why logPageEvents checks for
         * null first.
         */
        TemplateListFragment templateFragment;
        StickerListFragment stickerFragment;
        CombinationListFragment combinationFragment;

        private EffectTabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * Makes each page at most once and returns the cached instance after that; positions other
         * than 0 to 2 are never asked for, since getCount is 3.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    if (combinationFragment == null) {
                        combinationFragment = CombinationListFragment.newInstance();
                    }
                    return combinationFragment;
                case 1:
                    if (stickerFragment == null) {
                        stickerFragment = StickerListFragment.newInstance();
                    }
                    return stickerFragment;
                case 2:
                    if (templateFragment == null) {
                        templateFragment = TemplateListFragment.newInstance();
                    }
                    return templateFragment;
            }
            return null;
        }

        /**
         * These titles are what the tab listener and logPageEvents match, so changing one string
         * changes which event is logged.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.meiyin_material_combination);
                case 1:
                    return getString(R.string.meiyin_material_sticker);
                case 2:
                    return getString(R.string.meiyin_material_template);
            }
            return "";
        }
    }

    @Override
    protected String getPageName() {
        return "effect-tab";
    }

    /**
     * Page tracking also stops while the fragment is hidden.
     */
    @Override
    protected boolean shouldTrackPage() {
        return super.shouldTrackPage() && !isHidden();
    }

    /**
     * A hide or show without a pause or resume is handled here, so both trackers are started or
     * stopped to follow visibility.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            logPageEvents();

            MeiYin.startTrackPage(getPageName());
            MobclickAgent.onPageStart(getPageName());
        } else {
            MeiYin.stopTrackPage(getPageName());
            MobclickAgent.onPageEnd(getPageName());
        }
    }

    /**
     * Logs the tab host events, then the current tab's show event, then has that tab's list
     * fragment log its visible rows.
     */
    private void logPageEvents() {
        MeiYin.logEvent("mtdz_tabhost_show");
        MeiYin.logEvent("mtdz_tabpage_effects");
        // Does nothing beyond the two host events before the view and adapter exist.
        if (viewPager != null && pagerAdapter != null) {
            CharSequence title = pagerAdapter.getPageTitle(viewPager.getCurrentItem());
            if (title == null) {
                return;
            }
            String eventId = "";
            if (getString(R.string.meiyin_material_combination).contentEquals(title)) {
                eventId = "mtdz_storepage_combo_show";
                MeiYin.logEvent(eventId);
                if (pagerAdapter.combinationFragment != null) {
                    pagerAdapter.combinationFragment.reportVisibleItems();
                }
            } else if (getString(R.string.meiyin_material_sticker).contentEquals(title)) {
                eventId = "mtdz_storepage_sticker_show";
                MeiYin.logEvent(eventId);
                if (pagerAdapter.stickerFragment != null) {
                    pagerAdapter.stickerFragment.reportVisibleItems();
                }
            } else if (getString(R.string.meiyin_material_template).contentEquals(title)) {
                eventId = "mtdz_storepage_template_show";
                MeiYin.logEvent(eventId);
                if (pagerAdapter.templateFragment != null) {
                    pagerAdapter.templateFragment.reportVisibleItems();
                }
            }
        }
    }

    /**
     * After a resume, events and page timing start only when the fragment is not hidden; a hidden
     * fragment is left to onHiddenChanged.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!isHidden()) {
            logPageEvents();
            MobclickAgent.onPageStart(getPageName());
        }
    }

    /**
     * Ends the page timing started in onResume, under the same not-hidden condition so start and
     * end stay paired.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (!isHidden()) {
            MobclickAgent.onPageEnd(getPageName());
        }
    }
}
