/*
 * Gives each sticker row a thin bottom gap and the first row a top gap, then paints those gaps
 * beneath the items. A white strip covers the left end of every divider, and the space above the
 * first row is filled grey.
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

public class StickerDividerDecoration extends RecyclerView.ItemDecoration
{
	private Paint paint;

	public StickerDividerDecoration()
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
		// 0.5dp under every row forms the divider line; position 0 also gets 15dp above it.
		outRect.bottom = DimenUtil.dp2px(0.5f);
		if (parent.getChildAdapterPosition(view) == 0)
		{
			outRect.top = DimenUtil.dp2px(15);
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

			// Reset on each pass because the first-row branch below switches the paint to grey.
			paint.setColor(Color.WHITE);
			// Covers the first 15dp of the divider gap in white, so the visible line starts inset
			// from the left edge.
			c.drawRect(0, child.getBottom(), DimenUtil.dp2px(15), child.getBottom() + DimenUtil.dp2px(0.5f), paint);

			// Only applies while the first row is on screen and pushed down, that is, before it
			// scrolls past the top.
			if (parent.getChildAdapterPosition(child) == 0 && child.getTop() > 0)
			{
				paint.setColor(parent.getResources().getColor(R.color.meiyin_color_f6f6f6));
				c.drawRect(0, 0, child.getWidth(), child.getTop(), paint);
			}
		}
	}
}
