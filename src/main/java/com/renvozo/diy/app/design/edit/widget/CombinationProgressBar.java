/*
 * Draws a circular progress ring: a track circle plus a white arc that starts at twelve o'clock
 * and sweeps clockwise in proportion to a progress from 0 to 100. setProgress clamps the value and
 * requests a redraw. onDraw sizes both shapes to the smaller side of the view, so the ring sits in
 * the top-left square.
 */
package com.renvozo.diy.app.design.edit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.diy.ResourceIds;
import com.renvozo.diy.util.DensityUtils;

/**
 * 圆形进度条
 *
 */
public class CombinationProgressBar extends View {
	private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint progressPaint;
	private RectF arcBounds;

	private int strokeWidth;
	private int progress;

	public CombinationProgressBar(Context context) {
		this(context, null);
	}

	public CombinationProgressBar(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CombinationProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		trackPaint.setColor(Color.parseColor("#4CFFFFFF"));
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.CombinationProgressBar,
				defStyleAttr, defStyleAttr);
		// The stroke width comes from the first attribute of the styleable set and defaults to 3
		// dp. The track and the arc share the same width.
		strokeWidth = a.getDimensionPixelSize(0, DensityUtils.dpToPx(3.0F));
		a.recycle();
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(strokeWidth);
		progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		progressPaint.setColor(Color.WHITE);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(strokeWidth);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setProgress(int progress) {
		// Out-of-range values are clamped: 150 draws as 100 and -5 draws as 0.
		if (progress < 0) {
			progress = 0;
		} else if (progress > 100) {
			progress = 100;
		}
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int side = Math.min(getWidth(), getHeight());
		int center = side / 2;
		// Insetting by half the stroke keeps the whole stroke inside the square. For example, side
		// 100 and stroke 6 give center 50 and radius 47, and the arc bounds span 3 to 97.
		int radius = center - strokeWidth / 2;
		// Allocated once on the first draw; its bounds follow the current size on every draw.
		if (arcBounds == null) {
			arcBounds = new RectF();
		}
		arcBounds.set(
				strokeWidth / 2,
				strokeWidth / 2,
				side - strokeWidth / 2,
				side - strokeWidth / 2);
		canvas.drawCircle(center, center, radius, trackPaint);
		// Example: progress 25 gives 25 / 100 × 360 = 90 degrees, a quarter ring starting at -90,
		// the top.
		int sweepAngle = (int) (progress / 100f * 360);
		canvas.drawArc(arcBounds, -90, sweepAngle, false, progressPaint);
	}
}
