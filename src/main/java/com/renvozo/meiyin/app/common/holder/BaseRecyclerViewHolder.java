/*
 * Base RecyclerView holder that keeps one bound item of a Unique type and gives typed view
 * lookups. Adapters store the item with setData and read it back with getData; the holder does
 * nothing else with it. The two $ helpers search either the item view or a given view by id.
 */
package com.renvozo.meiyin.app.common.holder;

import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvozo.meiyin.bean.base.Unique;

/***
 * @描述 RecyclerView.ViewHolder基类
 */
public class BaseRecyclerViewHolder<T extends Unique> extends RecyclerView.ViewHolder implements BaseViewHolder<T> {
    private T data;

    public BaseRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    //-------------------------------------------------------------------------------
    // 工具方法
    //-------------------------------------------------------------------------------
    protected <T extends View> T $(@IdRes int id) {
        return itemView.findViewById(id);
    }

    protected <T extends View> T $(View view, @IdRes int id) {
        return view.findViewById(id);
    }

    //-------------------------------------------------------------------------------
    // 基础功能实现
    //-------------------------------------------------------------------------------
    @Override
    public T getData() {
        return data;
    }

    @Override
    public void setData(T data) {
        this.data = data;
    }

}
