/*
 * Hosts the user's downloaded materials as three list fragments (combination, sticker, template)
 * in a ViewPager with sliding tabs. The shared select-all and delete buttons forward their clicks
 * to whichever fragment is current. Selecting a page puts that fragment into edit mode and takes
 * the others out, so only the visible list reacts to the shared buttons. The pages list and the
 * titles list are indexed together and must stay in the same order.
 */
package com.renvozo.diy.app.effect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.renvozo.diy.app.effect.fragment.CombinationFragment;
import com.renvozo.diy.app.effect.fragment.MaterialListFragment;
import com.renvozo.diy.app.effect.fragment.StickerFragment;
import com.renvozo.diy.app.effect.fragment.TemplateFragment;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.widget.slidingtab.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EffectManagerActivity extends MeiYinBaseActivity implements View.OnClickListener{

    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;

    private List<MaterialListFragment> pages;
    /**
     * Tab titles by position, in the same order as the fragments added to pages.
     */
    private List<String> titles = Arrays.asList("组合", "贴纸", "模板");
    protected TextView selectAllView;
    protected TextView deleteView;

    public static void start(Context context) {
        Intent intent = new Intent(context, EffectManagerActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected String getPageName() {
        return "effect-manage";
    }

    /**
     * Forwards the click to the current page's fragment; any exception from it is caught and
     * printed.
     */
    @Override
    public void onClick(View view) {
        try {
            MaterialListFragment page = pages.get(viewPager.getCurrentItem());
            page.onClick(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_download);

        initToolBar(R.id.meiyin_toolbar, getResources().getString(R.string.my_download_title));

        tabLayout = (SlidingTabLayout) findViewById(R.id.meiyin_tab_layout);
        viewPager = (ViewPager) findViewById(R.id.meiyin_view_pager);

        tabLayout.setupWithViewPager(viewPager);

        pages = new ArrayList<>();
        pages.add(CombinationFragment.newInstance());
        pages.add(StickerFragment.newInstance());
        pages.add(TemplateFragment.newInstance());

        // A limit of 2 keeps both neighbours of any page alive, so with three pages every fragment
        // stays loaded.
        viewPager.setOffscreenPageLimit(2);
        // The adapter hands out the instances prebuilt in pages rather than creating new
        // fragments.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            @Nullable
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the selected fragment enters edit mode, and every other one exits it.
                try {
                    for (int i = 0; i < pages.size(); i++) {
                        if (position == i) {
                            pages.get(position).enterEditMode();
                        } else {
                            pages.get(i).exitEditMode();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        selectAllView = (TextView) findViewById(R.id.meiyin_select_all);
        deleteView = (TextView) findViewById(R.id.meiyin_delete);

        selectAllView.setOnClickListener(this);
        deleteView.setOnClickListener(this);

        // Page 0 is shown first, so it enters edit mode here, matching what onPageSelected does
        // for later pages.
        pages.get(0).enterEditMode();
    }
}
