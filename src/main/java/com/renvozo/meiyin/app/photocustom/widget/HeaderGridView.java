package com.renvozo.meiyin.app.photocustom.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView that shows header views above its items. Each header fills a whole row: it sits in the
 * first cell of the row, stretched to the grid's width, and the other cells of that row are empty
 * placeholders. A header therefore takes getNumColumns() adapter positions, e.g. with one header
 * and three columns the first item of the wrapped adapter is at grid position 3.
 */
public class HeaderGridView extends GridView {

    private final List<FrameLayout> mHeaderViews = new ArrayList<>();

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds a header row above the items. Headers added before setAdapter are wrapped in at
     * setAdapter; headers added later show at once if the adapter is already wrapped.
     */
    public void addHeaderView(View v) {
        FrameLayout container = new FullWidthLayout(getContext());
        container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(v);
        mHeaderViews.add(container);
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewGridAdapter) {
            ((HeaderViewGridAdapter) adapter).notifyDataSetChanged();
        }
    }

    public int getHeaderViewCount() {
        return mHeaderViews.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mHeaderViews.size() > 0 && adapter != null) {
            HeaderViewGridAdapter wrapper = new HeaderViewGridAdapter(adapter);
            // Before the first measure the grid reports no column count, so one column is assumed
            // until onMeasure has worked it out.
            wrapper.setNumColumns(getNumColumns());
            super.setAdapter(wrapper);
        } else {
            super.setAdapter(adapter);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewGridAdapter) {
            ((HeaderViewGridAdapter) adapter).setNumColumns(getNumColumns());
        }
    }

    /**
     * Holds one header view and measures itself to the grid's inner width instead of one column's
     * width, so the header spans the whole row.
     */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int targetWidth = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            // While the grid itself is still unmeasured its width is 0, and the column's spec is
            // kept.
            if (targetWidth > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Puts the header rows in front of the wrapped adapter's items and forwards everything else to
     * it with the position shifted by the header rows.
     */
    private class HeaderViewGridAdapter extends BaseAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;
        private int mNumColumns = 1;
        private int mObserverCount;

        private final DataSetObserver mWrappedObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        HeaderViewGridAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        void setNumColumns(int numColumns) {
            if (numColumns < 1) {
                numColumns = 1;
            }
            // A new column count changes how many positions the headers take, so the grid must
            // reread the count.
            if (mNumColumns != numColumns) {
                mNumColumns = numColumns;
                notifyDataSetChanged();
            }
        }

        private int getHeaderPositionCount() {
            return mHeaderViews.size() * mNumColumns;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            if (mObserverCount++ == 0) {
                mAdapter.registerDataSetObserver(mWrappedObserver);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            if (--mObserverCount == 0) {
                mAdapter.unregisterDataSetObserver(mWrappedObserver);
            }
        }

        @Override
        public int getCount() {
            return getHeaderPositionCount() + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            int headerPositions = getHeaderPositionCount();
            if (position < headerPositions) {
                return null;
            }
            return mAdapter.getItem(position - headerPositions);
        }

        @Override
        public long getItemId(int position) {
            int headerPositions = getHeaderPositionCount();
            if (position < headerPositions) {
                return -1;
            }
            return mAdapter.getItemId(position - headerPositions);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mHeaderViews.isEmpty() && mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int headerPositions = getHeaderPositionCount();
            if (position < headerPositions) {
                return false;
            }
            return mAdapter.isEnabled(position - headerPositions);
        }

        @Override
        public int getItemViewType(int position) {
            int headerPositions = getHeaderPositionCount();
            // Header cells are never recycled into item cells.
            if (position < headerPositions) {
                return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
            }
            return mAdapter.getItemViewType(position - headerPositions);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerPositions = getHeaderPositionCount();
            if (position < headerPositions) {
                FrameLayout header = mHeaderViews.get(position / mNumColumns);
                if (position % mNumColumns == 0) {
                    return header;
                }
                // The rest of a header row is filled with invisible cells as tall as the header,
                // so the next row starts below the header.
                View placeholder = convertView != null ? convertView : new View(parent.getContext());
                placeholder.setVisibility(View.INVISIBLE);
                placeholder.setMinimumHeight(header.getMeasuredHeight());
                return placeholder;
            }
            return mAdapter.getView(position - headerPositions, convertView, parent);
        }
    }
}
