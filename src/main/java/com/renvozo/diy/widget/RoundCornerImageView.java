/*
 * Draws bitmap drawables as a rounded rectangle filled by a BitmapShader, and leaves every other
 * drawable type to the normal ImageView drawing. The shader stretches the bitmap to the full view
 * size, so scale type and padding have no effect on it. The shader and bounds are built at the
 * first draw and rebuilt only when a different drawable instance appears, so their size comes from
 * that draw.
 */
package com.renvozo.diy.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.renvozo.diy.ResourceIds;

public class RoundCornerImageView extends AppCompatImageView {
    private Paint paint;
    private BitmapShader shader;
    private RectF bounds;
    private float cornerRadiusX;
    private float cornerRadiusY;
    /**
     * Compared by reference on each draw to detect that a new drawable has been set.
     */
    private BitmapDrawable lastDrawable;

    public RoundCornerImageView(Context context) {
        this(context, null);
    }

    public RoundCornerImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.RoundCornerImageView);
            // Styleable index 0 is the horizontal corner radius and index 1 the vertical one;
            // missing values give square corners.
            cornerRadiusX = typedArray.getDimension(0, 0);
            cornerRadiusY = typedArray.getDimension(1, 0);
            typedArray.recycle();
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() instanceof BitmapDrawable) {
            if (lastDrawable != getDrawable()) {
                shader = null;
            }

            lastDrawable = (BitmapDrawable) getDrawable();
            Bitmap bitmap = lastDrawable.getBitmap();
            if (null == bounds || null == shader) {
                bounds = new RectF(0, 0, getWidth(), getHeight());
                // CLAMP repeats edge pixels if the drawn area ever goes past the scaled bitmap.
                shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix matrix = new Matrix();
                // Stretches without keeping the aspect ratio. Example: a 200x100 view and a
                // 400x400 bitmap give scales of 0.5 and 0.25.
                matrix.setScale(getWidth() * 1.0f / bitmap.getWidth(), getHeight() * 1.0f / bitmap.getHeight());
                shader.setLocalMatrix(matrix);
                paint.setShader(shader);
            }
            canvas.drawRoundRect(bounds, cornerRadiusX, cornerRadiusY, paint);
        } else {
            super.onDraw(canvas);
        }
    }
}
