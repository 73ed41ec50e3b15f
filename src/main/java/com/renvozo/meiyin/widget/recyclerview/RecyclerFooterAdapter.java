/*
 * Adapter base that appends one load-more footer row after a list of Unique beans and keeps the
 * footer type hidden from subclasses. getItemCount adds the footer slot. getItemViewType,
 * onCreateViewHolder and onBindViewHolder send the last position to the footer methods and every
 * other position to the hooks ending in 2, which subclasses implement. The default footer holder
 * is remembered when created so callers can change its state later.
 */
package com.renvozo.meiyin.widget.recyclerview;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.bean.base.Unique;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerFooterAdapter<BEAN extends Unique, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected static final int TYPE_FOOTER = 102;
    /**
     * The row id reported for the footer row, which is -102.
     */
    protected static final int ID_FOOTER = TYPE_FOOTER * -1;

    private LoadFooterViewHolder defaultFooterHolder;

    private List<BEAN> mList;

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

    public LoadFooterViewHolder getDefaultFooterHolder() {
        return defaultFooterHolder;
    }

    protected abstract
    @StringRes
    int getFooterNoMoreStringId();

    public BEAN getItem(int position) {
        // Returns null for the footer position or any out-of-range position instead of throwing.
        if (position < 0 || position >= mList.size()) {
            return null;
        } else {
            return mList.get(position);
        }
    }

    @Override
    public int getItemCount() {
        int count = getListSize();

        // The footer appears only when the list has items: three items give a count of four, while
        // an empty list gives zero and no footer.
        return isFooterShown() && count != 0 ? count + 1 : count;
    }

    @Override
    public final long getItemId(int position) {
        if (getItemViewType(position) != TYPE_FOOTER) {
            // Non-footer positions always index into the list, so the id comes from the bean at
            // that position.
            return mList.get(position).getId();
        } else {
            return ID_FOOTER;
        }
    }

    @Override
    public final int getItemViewType(int position) {
        // With three items the count is four, so position 3 is the footer and positions 0 to 2 go
        // to getItemViewType2. If getItemViewType2 returns TYPE_FOOTER, creating and binding treat
        // that row as a footer.
        if (isFooterShown() && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        } else {
            return getItemViewType2(position);
        }
    }

    protected int getItemViewType2(int position) {
        return super.getItemViewType(position);
    }

    public List<BEAN> getList() {
        return mList;
    }

    public int getListSize() {
        return mList == null ? 0 : mList.size();
    }

    public boolean isFooterShown() {
        return true;
    }

    protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_FOOTER) {
            onBindFooterViewHolder(holder);
        } else {
            // This unchecked cast holds because onCreateViewHolder2 created the holder for this
            // non-footer type.
            onBindViewHolder2((VH) holder, position);
        }
    }

    public abstract void onBindViewHolder2(VH holder, int position);

    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent) {
        LoadFooterViewHolder holder = new LoadFooterViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.meiyin_common_recycler_item_default_footer, parent, false),
                System.identityHashCode(this),
                parent.getContext().getString(getFooterNoMoreStringId()));

        // Fewer than four items at creation time shows the no-more text, and otherwise the
        // load-more prompt. The choice is made once per created holder, since the default footer
        // bind does nothing.
        if (getListSize() < 4) {
            holder.showNoMore();
        } else {
            holder.showLoadMore();
        }

        return holder;
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            RecyclerView.ViewHolder viewHolder = onCreateFooterViewHolder(parent);
            if (viewHolder instanceof LoadFooterViewHolder) {
                // Only the newest footer holder is kept, and a subclass footer of another type
                // leaves the previous reference unchanged.
                defaultFooterHolder = (LoadFooterViewHolder) viewHolder;
            }
            return viewHolder;
        } else {
            return onCreateViewHolder2(parent, viewType);
        }
    }

    public abstract VH onCreateViewHolder2(ViewGroup parent, int viewType);

    /**
     * 直接重置
     */
    public void resetList(List<BEAN> data) {
        this.mList = data;
        notifyDataSetChanged();
    }

}
