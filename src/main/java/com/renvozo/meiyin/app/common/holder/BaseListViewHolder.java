/*
 * Keeps a list row's root view together with the item and position it currently shows, so a
 * ListView adapter can rebind one holder per recycled view through setData and setPosition.
 */
package com.renvozo.meiyin.app.common.holder;

import android.view.View;

import com.renvozo.meiyin.bean.base.Unique;

/***
 * @描述 ListView的ViewHolder基类
 */
public class BaseListViewHolder<T extends Unique> implements BaseViewHolder<T> {

    public final View itemView;
    /**
     * Item bound to this holder; null until setData is first called.
     */
    private T data;
    /**
     * Starts at 0 and changes only through setPosition; the holder never updates it when the list
     * changes.
     */
    private int position;

    public BaseListViewHolder(View itemView) {
        this.itemView = itemView;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public void setData(T data) {
        this.data = data;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
