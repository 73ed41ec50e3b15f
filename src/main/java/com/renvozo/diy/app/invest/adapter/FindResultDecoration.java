/*
 * Spaces a three-column grid in which adapter position 0 is a header and items from position 1 on
 * are counted from zero. Column 0 gets the 15dp left edge, column 2 gets the 15dp right edge,
 * column 1 gets 8dp on each side, and rows after the first get a 10dp top gap.
 */
package com.renvozo.diy.app.invest.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvozo.meiyin.util.DimenUtil;

/**
 * 三列网格间距，第一项（标题）不设间距
 */

public class FindResultDecoration extends RecyclerView.ItemDecoration{

    @Override
    public void getItemOffsets(Rect outRect, View view, final RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        final int position = parent.getChildAdapterPosition(view);
        int spacing = DimenUtil.dp2px(15f);
         // This check also catches NO_POSITION (-1) for views being removed.
         if (position < 1) {
             return;
         }
        int index = position - 1;

        // For example, position 5 gives index 4, which is column 1 in row 1: 8dp on each side and
        // 10dp on top.
        int col = index % 3;
        if (col == 0) {
            outRect.left = spacing;
            outRect.right = DimenUtil.dp2px(1f);
        }
        if (col == 1) {
            outRect.left = DimenUtil.dp2px(8f);
            outRect.right = DimenUtil.dp2px(8f);
        }
        if (col == 2) {
            outRect.left = DimenUtil.dp2px(1f);
            outRect.right = spacing;
        }
        int row = index / 3;
        outRect.top = row == 0 ? 0 : DimenUtil.dp2px(10f);
    }
}
