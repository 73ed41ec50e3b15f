/*
 * Static screen that SplashActivity places after the guide is dismissed. It only inflates
 * fragment_refuse, and the activity's delayed launch then moves on to the main screen.
 */
package com.renvozo.diy.app.splash.guide;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;

public class RefuseFragment extends MeiYinBaseFragment {

    public static Fragment newInstance() {
        return new RefuseFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_refuse, container, false);
    }
}
