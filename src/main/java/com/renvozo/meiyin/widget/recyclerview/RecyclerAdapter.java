/*
 * Adapter base that keeps a lazily created list of Unique beans and reports each row's id from the
 * bean's getId, while subclasses supply the view holders.
 */
package com.renvozo.meiyin.widget.recyclerview;

import android.support.v7.widget.RecyclerView;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.bean.base.Unique;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerAdapter<BEAN extends Unique, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    private static final String TAG = "RecyclerAdapter";

    private static final boolean debugMode = MeiYin.isDebug();

    private List<BEAN> mList;

    /**
     * The list is created on the first append. Neither this method nor clearList notifies
     * observers, so callers must call the notify methods themselves.
     */
    public void appendList(List<BEAN> list) {
        if (mList == null) {
            mList = new ArrayList<>();
        }

        mList.addAll(list);
    }

    public void clearList() {
        if (mList != null) {
            mList.clear();
        }
    }

    public BEAN getItem(int position) {
        // Throws if nothing has been appended yet, because the list is still null.
        return mList.get(position);
    }

    @Override
    public int getItemCount() {
        if (mList == null) {
            return 0;
        } else {
            return mList.size();
        }
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    public List<BEAN> getList() {
        return mList;
    }
}
