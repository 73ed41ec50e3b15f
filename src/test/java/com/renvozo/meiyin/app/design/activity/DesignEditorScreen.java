package com.renvozo.meiyin.app.design.activity;

import android.content.Intent;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvozo.meiyin.app.design.edit.adapters.MaterialViewPagerAdapter;
import com.renvozo.testing.StandIns;

/** What the design editor tests share: the launch intent as the editor gets it, its tabs and material pages. */
final class DesignEditorScreen {
    private DesignEditorScreen() {
    }

    /** The intent as the started activity gets it from the system: written to a parcel and read back. */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(DesignLaunchParams.class.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /** The list of the material pager's current page. */
    static RecyclerView page(ViewPager pager) {
        Object current = ((MaterialViewPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getTag() == current) {
                return (RecyclerView) pager.getChildAt(i);
            }
        }
        return null;
    }

    static void tab(MeiYinDesignActivity editor, String name) throws Exception {
        StandIns.settle(600);
        ((View) find(editor.getWindow().getDecorView(), name).getParent()).performClick();
        StandIns.settle(600);
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
