package com.renvozo.library.account.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 输入框右侧的对勾，颜色表示输入是否有效。
 */
public class AccountSdkTickView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public AccountSdkTickView(Context context) {
        this(context, null);
    }

    public AccountSdkTickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccountSdkTickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xFFBBBBBB);
    }

    public void setTickColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        paint.setStrokeWidth(Math.min(w, h) / 8f);
        path.reset();
        path.moveTo(left + w * 0.15f, top + h * 0.52f);
        path.lineTo(left + w * 0.42f, top + h * 0.78f);
        path.lineTo(left + w * 0.86f, top + h * 0.25f);
        canvas.drawPath(path, paint);
    }
}
