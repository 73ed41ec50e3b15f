/*
 * Shared base for the address-choosing list screens. It inflates one layout holding a ListView,
 * registers itself as that list's click listener, and keeps two position fields across
 * instance-state saves. Subclasses call super.onCreateView first and then set their own adapter on
 * mChooseAddressLv, and they call super.onItemClick so the clicked position is recorded before
 * they react to it.
 */
package com.renvozo.meiyin.app.address.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renvozo.meiyin.R;

/**
 * 选择地址fragment 基类
 */
public abstract class ChooseAddressBaseFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String TAG = ChooseAddressBaseFragment.class.getName();

    /**
     * Last clicked row position, 0 until a click or a restore changes it.
     */
    protected int mCurCheckPosition = 0;
    /**
     * Kept across saves with -1 as its default, but this class only saves and restores it and
     * never changes it.
     */
    protected int mShownCheckPosition = -1;

    protected View mChooseAddressContentView = null;
    protected ListView mChooseAddressLv = null;


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a fresh start the bundle is null and the defaults 0 and -1 stay. After a restore, the
        // keys written in onSaveInstanceState bring the positions back.
        if (savedInstanceState != null) {
            mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
            mShownCheckPosition = savedInstanceState.getInt("shownChoice", -1);
        }
        mChooseAddressContentView = inflater.inflate(R.layout.meiyin_choose_address_fragment, container, false);
        mChooseAddressLv = (ListView)mChooseAddressContentView.findViewById(R.id.meiyin_choose_address_lv);
        // Routes every row click to onItemClick, which each subclass overrides.
        mChooseAddressLv.setOnItemClickListener(this);
        return mChooseAddressContentView;
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mCurCheckPosition = position;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateView.
        outState.putInt("curChoice", mCurCheckPosition);
        outState.putInt("shownChoice", mShownCheckPosition);
    }
}
