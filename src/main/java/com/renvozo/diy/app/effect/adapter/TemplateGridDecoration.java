/*
 * Spaces a four-column grid so all gutters come out even, and adds a deeper gap above the first
 * row. It then paints the gaps: white around every cell, plus a grey band and a white strip above
 * the first row. The column comes from adapter position modulo 4, and onDraw repeats the same
 * offset table as getItemOffsets, so both must change together.
 */
package com.renvozo.diy.app.effect.adapter;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.DimenUtil;

public class TemplateGridDecoration extends RecyclerView.ItemDecoration
{
	private Paint paint;

	public TemplateGridDecoration()
	{
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		super.getItemOffsets(outRect, view, parent, state);
		int itemPosition = parent.getChildAdapterPosition(view);
		// Left plus right is 18.75dp for every column, so cells keep equal widths. Neighbouring
		// offsets add up to 15dp (3.75+11.25, 7.5+7.5, 11.25+3.75), which matches the 15dp outer
		// edges. A position of -1 gives -1 here and takes the last-column branch.
		int modPosition = itemPosition % 4;
		if (modPosition == 0)
		{
			outRect.left = DimenUtil.dp2px(15);
			outRect.right = DimenUtil.dp2px(3.75f);
		}
		else if (modPosition == 1)
		{
			outRect.left = DimenUtil.dp2px(11.25f);
			outRect.right = DimenUtil.dp2px(7.5f);
		}
		else if (modPosition == 2)
		{
			outRect.left = DimenUtil.dp2px(7.5f);
			outRect.right = DimenUtil.dp2px(11.25f);
		}
		else
		{
			outRect.left = DimenUtil.dp2px(3.75f);
			outRect.right = DimenUtil.dp2px(15);
		}
		outRect.bottom = DimenUtil.dp2px(15);
		// Positions 0–3 form the first row, and they get 30dp above them.
		if (itemPosition < 4)
		{
			outRect.top = DimenUtil.dp2px(30);
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
	{
		super.onDraw(c, parent, state);
		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View child = parent.getChildAt(i);
			int itemPosition = parent.getChildAdapterPosition(child);

			// Matches the 15dp bottom offset, so the white fill below each cell covers the whole
			// gap.
			int space = DimenUtil.dp2px(15);
			int left, right;
			int modPosition = itemPosition % 4;
			if (modPosition == 0)
			{
				left = DimenUtil.dp2px(15);
				right = DimenUtil.dp2px(3.75f);
			}
			else if (modPosition == 1)
			{
				left = DimenUtil.dp2px(11.25f);
				right = DimenUtil.dp2px(7.5f);
			}
			else if (modPosition == 2)
			{
				left = DimenUtil.dp2px(7.5f);
				right = DimenUtil.dp2px(11.25f);
			}
			else
			{
				left = DimenUtil.dp2px(3.75f);
				right = DimenUtil.dp2px(15);
			}

			// Draws three white rects: the left and right gaps, each running from the cell top
			// through the gap below, and the gap under the cell.
			paint.setColor(Color.WHITE);
			c.drawRect(child.getLeft() - left, child.getTop(), child.getLeft(),
					child.getTop() + child.getHeight() + space, paint);
			c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + space, paint);
			c.drawRect(child.getRight(), child.getTop(), child.getRight() + right,
					child.getTop() + child.getHeight() + space, paint);

			if (itemPosition < 4)
			{
				// The first row's 30dp top gap is split in two: grey from top-30 to top-15, and
				// white from top-15 to the cell.
				int superSpace = DimenUtil.dp2px(15);
				int topSpace = DimenUtil.dp2px(15);
				paint.setColor(parent.getResources().getColor(R.color.meiyin_color_f6f6f6));
				c.drawRect(child.getLeft() - left, child.getTop() - topSpace - superSpace, child.getRight() + right,
						child.getTop() - superSpace, paint);
				// Restored before the next rect; the next loop pass also resets the colour at its
				// start.
				paint.setColor(Color.WHITE);
				c.drawRect(child.getLeft() - left, child.getTop() - topSpace, child.getRight() + right,
						child.getTop(), paint);
			}
		}
	}
}
