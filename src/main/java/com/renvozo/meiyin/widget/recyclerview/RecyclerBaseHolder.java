/*
 * Base view holder that binds a bean through bindData and forwards clicks and long-clicks on its
 * root view to one listener, along with its adapter position. The $ helpers look up child views by
 * id, with the cast chosen by the caller's target type.
 */
package com.renvozo.meiyin.widget.recyclerview;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class RecyclerBaseHolder<BEAN> extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    private OnItemClickAndLongClickListener mOnItemClickListener;

    protected View mItemView;

    public RecyclerBaseHolder(View itemView) {
        super(itemView);

        mItemView = itemView;

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public abstract void bindData(BEAN data, int position);

    protected <T extends View> T $(@IdRes int resId) {
        return $(mItemView, resId);
    }

    protected <T extends View> T $(@NonNull View view, @IdRes int id) {

        // The cast is unchecked, so a wrong target type fails with ClassCastException where the
        // result is assigned, and a missing id yields null.
        return (T) view.findViewById(id);
    }


    @Override
    public void onClick(View v) {
        // getAdapterPosition is negative while the item has no adapter position, such as after
        // removal, so those clicks are ignored.
        if (mOnItemClickListener != null && getAdapterPosition() >= 0) {
            mOnItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (mOnItemClickListener != null && getAdapterPosition() >= 0) {
            return mOnItemClickListener.onLongClick(v, getAdapterPosition());
        }

        return false;
    }

    public void setOnItemClickAndLongClickListener(OnItemClickAndLongClickListener onItemClickAndLongClickListener) {
        mOnItemClickListener = onItemClickAndLongClickListener;
    }

    public interface OnItemClickAndLongClickListener {
        void onItemClick(View view, int position);

        boolean onLongClick(View view, int position);
    }
}
