/*
 * Base list adapter that answers a list view's count, item and id queries from a held list of
 * items and leaves view creation to subclasses. Subclasses reach the context, and the inflater
 * built from it in the constructor, through the protected getters. Arrays are copied into a
 * growable list, but a given list is kept by reference, so appends write into it.
 */
package com.renvozo.meiyin.app.album.common.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class SimpleListAdapter<T> extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<T> mData;

    public SimpleListAdapter(Context context, List<T> data) {
        super();
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.mData = data;
    }

    public SimpleListAdapter(Context context, T[] data) {
        this(context, data == null ? null : new ArrayList<T>(Arrays.asList(data)));
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows nothing instead of failing.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever the data changes.
        return position;
    }

    public void setData(List<T> data) {
        mData = data;
    }

    public void setData(T[] data) {
        setData(new ArrayList<T>(Arrays.asList(data)));
    }

    public void appendData(List<T> data) {
        // Needs a non-null list that can grow. The array overloads store a growable copy.
        mData.addAll(data);
    }

    public void appendData(T[] data) {
        appendData(Arrays.asList(data));
    }

    public List<T> getData() {
        return mData;
    }

    protected final LayoutInflater getInflater() {
        return mInflater;
    }
}
