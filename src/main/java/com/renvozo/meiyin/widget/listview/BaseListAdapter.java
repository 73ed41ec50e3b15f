/*
 * Backs a ListView with a list of Unique beans that only grows by appending, and reuses row views
 * through their tag. getView calls onCreateViewHolder only when no recycled view is passed in. It
 * stores the new holder in the view's tag and in mViewHolderList, then gives the holder its item
 * and position before calling onBindViewHolder. findViewHolder searches the created holders by the
 * id of the data each one currently shows.
 */
package com.renvozo.meiyin.widget.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.common.holder.BaseListViewHolder;
import com.renvozo.meiyin.bean.base.Unique;
import com.renvozo.meiyin.util.TraceLog;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<BEAN extends Unique, VH extends BaseListViewHolder<BEAN>>
    extends BaseAdapter {

  private static final String TAG = "BaseListAdapter";
  private static final boolean debug = MeiYin.isDebug();

  private List<BEAN> mList;
  /**
   * Gains one entry per newly created row view and is never cleared.
   */
  private List<VH> mViewHolderList = new ArrayList<>();

  /**
   * The list is created on the first append, so getCount reports 0 until then.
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

  /**
   * Returns the first created holder whose current data has this id, or null. Because recycled
   * holders are rebound, a holder that has moved to another item no longer matches its old id.
   */
  public VH findViewHolder(int id) {
    for (VH holder : mViewHolderList) {
      if (holder.getData().getId() == id) {
        return holder;
      }
    }
    return null;
  }


  @Override
  public int getCount() {
    if (mList == null) {
      return 0;
    }
    return mList.size();
  }

  @Override
  public BEAN getItem(int i) {
    // A position at or past the size yields null, which getView logs in debug builds instead of
    // binding.
    if (i < mList.size()) {
      return mList.get(i);
    }
    return null;
  }

  @Override
  public long getItemId(int i) {
    return getItem(i).getId();
  }

  public List<BEAN> getList() {
    return mList;
  }

  @Override
  public View getView(int position, View view, ViewGroup viewGroup) {
    View convertView = view;
    VH viewHolder;

    if (convertView == null) {
      viewHolder = onCreateViewHolder(viewGroup, getItemViewType(position));
      convertView = viewHolder.itemView;
      convertView.setTag(viewHolder);

      mViewHolderList.add(viewHolder);
    } else {
      // A recycled view carries the holder that was set as its tag when the view was created.
      viewHolder = (VH) convertView.getTag();
    }
    BEAN item = getItem(position);
    if (item != null) {
      // Data and position are set before onBindViewHolder, so the subclass can read them from the
      // holder.
      viewHolder.setData(item);
      viewHolder.setPosition(position);
      onBindViewHolder(viewHolder, position);
    } else if (debug) {
      TraceLog.e(TAG, "item == null");
    }

    return convertView;
  }

  protected abstract void onBindViewHolder(VH holder, int position);

  protected abstract VH onCreateViewHolder(ViewGroup parent, int viewType);
}
