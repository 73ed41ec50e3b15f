/*
 * Gives each ViewPager page a horizontal RecyclerView, and the subclass picks that view's adapter
 * for each page. The page with category -2 always reuses one RecyclerView, while other pages take
 * views from a pool of up to three that destroyItem refills. instantiateItem tags each view with
 * its page bean and position, so getItemPosition can tell the pager which pages to rebuild after
 * the page list changes. A single item decoration, created on first use, is shared by all the
 * views.
 */
package com.renvozo.meiyin.app.design.edit.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.Pools;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.design.edit.model.MaterialPageBean;
import com.renvozo.meiyin.app.design.edit.widget.MaterialItemDecoration;
import com.renvozo.meiyin.util.CollectionUtils;
import com.renvozo.meiyin.util.DeviceUtil;
import com.renvozo.meiyin.widget.CustomLinearLayoutManager;

import java.util.List;

/**
 * 素材分类viewPager的contentAdapter
 */
public abstract class MaterialViewPagerAdapter<M> extends PagerAdapter {
    /**
     * Holds at most three released views; acquire returns null when it is empty, and a new view is
     * inflated then.
     */
    private Pools.Pool<RecyclerView> mContentViewPools = new Pools.SynchronizedPool<>(3);
    private List<MaterialPageBean<M>> mPageBeans;
    RecyclerView mHotRecyclerView; //热门素材recyclerView,在viewPage中重复使用,不保存到资源池中
    /**
     * Spacing is 10dp converted to pixels in the constructor, and one decoration instance is added
     * to every RecyclerView.
     */
    RecyclerView.ItemDecoration mItemDecoration;
    int mDecorationSpacing;

    MaterialViewPagerAdapter(List<MaterialPageBean<M>> pageBeans) {
        mPageBeans = pageBeans;
        mDecorationSpacing = DeviceUtil.dip2px(10.0F);
    }

    private RecyclerView newRecyclerViewInstance(ViewGroup parent) {
        RecyclerView recyclerView = (RecyclerView) LayoutInflater.from(parent.getContext()).inflate(R.layout.meiyin_design_edit_material_pager_item, parent, false);
        recyclerView.setLayoutManager(getLayoutManager(parent.getContext()));
        // With a view cache of zero, items that scroll off go straight to the recycled view pool
        // and are rebound when they come back.
        recyclerView.setItemViewCacheSize(0);
        return recyclerView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        //mContentViewPools里会对相同的recyclerView进行回收
        if (object instanceof RecyclerView && object != mHotRecyclerView) {
            mContentViewPools.release((RecyclerView) object);
        }
    }

    @Override
    public int getCount() {
        if (mPageBeans == null) {
            return 0;
        }
        return mPageBeans.size();
    }

    public MaterialPageBean<M> getItem(int position) {
        // Out-of-range positions fall back to page 0, so the list must hold at least one page.
        if (position < 0 || position >= mPageBeans.size()) {
            position = 0;
        }
        return mPageBeans.get(position);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // notifyDataSetChanged()调用时修改mPageBeans，不用调用adapter的刷新View方法
        if (object instanceof View) {
            View view = (View) object;
            if (view.getTag() != null) {
                //先根据先控件tag获取在mPageBeans的index
                int index = mPageBeans.indexOf(view.getTag());
                // 比较其在当前在mPageBeans的index是否和控件本身的index相对，不相同则表示该控件已经不需要显示,
                // 其index的tag已在instantiateItem中重新设置为新的值
                if (index == (int) view.getTag(R.id.meiyin_custom_material_view_pager_pos)) {
                    return index;
                }
            }
        }
        return POSITION_NONE;
    }

    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        return new CustomLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
    }

    protected abstract RecyclerView.Adapter getRecyclerViewAdapter(MaterialPageBean<M> pageBean);

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        MaterialPageBean pageBean = mPageBeans.get(position);
        if (mItemDecoration == null) {
            mItemDecoration = new MaterialItemDecoration(mDecorationSpacing);
        }

        RecyclerView recyclerView;
        //热门素材列表复用同一个recyclerView,其他列表在缓存池中取
        if (pageBean.categoryId == -2) {
            if (mHotRecyclerView == null) {
                mHotRecyclerView = newRecyclerViewInstance(container);
                // The decoration is added only when a view is created; reused and pooled views
                // already carry it.
                mHotRecyclerView.addItemDecoration(mItemDecoration);
            }
            recyclerView = mHotRecyclerView;
        } else {
            recyclerView = mContentViewPools.acquire();
            if (recyclerView == null) {
                recyclerView = newRecyclerViewInstance(container);
                recyclerView.addItemDecoration(mItemDecoration);
            }
        }
        container.addView(recyclerView);
        //index的tag用于getItemPosition方法
        recyclerView.setTag(pageBean);
        recyclerView.setTag(R.id.meiyin_custom_material_view_pager_pos, position);
        // The adapter is set on every instantiate because a pooled view may have shown a different
        // page before.
        recyclerView.setAdapter(getRecyclerViewAdapter(mPageBeans.get(position)));
        return recyclerView;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    public void updateHotData(List<M> datas) {
        if (!CollectionUtils.isEmpty(mPageBeans) && !CollectionUtils.isEmpty(datas)) {
            // Appends to page 0's list in place, so an adapter holding that same list sees the new
            // items after the notify; nothing happens when either list is empty.
            mPageBeans.get(0).materialList.addAll(datas);
            if (mHotRecyclerView != null && mHotRecyclerView.getAdapter() != null) {
                mHotRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
}
