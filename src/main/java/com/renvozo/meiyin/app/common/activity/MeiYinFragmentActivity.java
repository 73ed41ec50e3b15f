/*
 * Activity base that hosts a single Fragment of type F in the container of its layout. onCreate
 * reuses a fragment already in that container and calls newInstance only when none is found.
 */
package com.renvozo.meiyin.app.common.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;

/**
 * Fragment一共仅一个的界面.
 * 此类仅能用于{@link Fragment}数量仅一个的情况.
 *
 * @param <F> 子类Fragment.
 * @see MeiYinBaseActivity
 */
public abstract class MeiYinFragmentActivity<F extends Fragment> extends MeiYinBaseActivity {

    private static final String TAG = MeiYinFragmentActivity.class.getSimpleName();
    private static final boolean debugMode = MeiYin.isDebug();

    protected F mFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.meiyin_fragment_activity);

        FragmentManager fm = getSupportFragmentManager();

        // After the activity is recreated, the FragmentManager restores the earlier fragment into
        // the container, so looking it up first keeps a second instance from being added; the cast
        // to F is unchecked.
        mFragment = (F) fm.findFragmentById(R.id.meiyin_fragment_container);

        if (mFragment == null) {
            mFragment = newInstance();

            fm.beginTransaction()
                .add(R.id.meiyin_fragment_container, mFragment)
                .commit();
        }
    }

    /**
     * 返回此{@link MeiYinFragmentActivity}所显示的{@link Fragment}实例.
     *
     * @return 此{@link MeiYinFragmentActivity}所显示的{@link Fragment}实例.
     */
    protected abstract F newInstance();

}
