/*
 * Wraps a BaseRecyclerView in a FrameLayout together with a header and a footer view, hooking both
 * to the list so callers handle one widget. Most setters simply forward to the inner list, while
 * setLayoutManager also hands the manager to the header and footer so they stay in step with the
 * list.
 */
package com.renvozo.diy.app.refresh;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.renvozo.meiyin.widget.recyclerview.BaseRecyclerView;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseAdapter;
import com.renvozo.meiyin.widget.recyclerview.RecyclerViewFooter;
import com.renvozo.meiyin.widget.recyclerview.RecyclerViewHeader;

public class RecyclerViewWithHeaderFooter extends FrameLayout{

    protected BaseRecyclerView recyclerView;
    protected RecyclerViewHeader header;
    protected RecyclerViewFooter footer;

    public RecyclerViewWithHeaderFooter(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewWithHeaderFooter(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The same attrs are passed on, so XML attributes written on this wrapper also reach the
        // inner list.
        recyclerView = new BaseRecyclerView(context, attrs);
        header = new RecyclerViewHeader(context);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height sized to content.
        header.setLayoutParams(new LayoutParams(-1, -2));
        footer = new RecyclerViewFooter(context);
        footer.setLayoutParams(new LayoutParams(-1, -2));

        // Order matters in a FrameLayout: later children draw above earlier ones, so the header
        // and footer sit over the list.
        addView(recyclerView);
        addView(header);
        addView(footer);

        header.attachTo(recyclerView);
        footer.attachTo(recyclerView);
    }

    public BaseRecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setAdapter(RecyclerBaseAdapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void setOnItemClickListener(RecyclerBaseAdapter.OnItemClickListener listener) {
        recyclerView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(RecyclerBaseAdapter.OnItemLongClickListener listener) {
        recyclerView.setOnItemLongClickListener(listener);
    }

    public void setItemAnimator(RecyclerView.ItemAnimator animator) {
        recyclerView.setItemAnimator(animator);
    }

    public RecyclerView.Adapter getAdapter() {
        return recyclerView != null ? recyclerView.getAdapter() : null;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        // Set the manager here rather than through getRecyclerView(), otherwise the header and
        // footer never receive the new manager.
        recyclerView.setLayoutManager(layoutManager);
        header.resetLayoutManager(layoutManager);
        footer.resetLayoutManager(layoutManager);
    }


}
