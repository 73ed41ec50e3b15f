/*
 * Draws a horizontal strip of eighteen fixed color swatches, with a handle bitmap above it and a
 * round thumb in the same row as the swatches, and lets the user drag along the strip to pick a
 * color. onSizeChanged derives all the geometry from the view width, the handle bitmap size and
 * the layout gravity, so nothing is drawn or hit-tested correctly before it runs. onTouchEvent
 * only stores the finger x and a touch state, then invalidates. onDraw maps the thumb x back to a
 * swatch index, draws, and reports the color to the listener while a drag is in progress. A static
 * default color can be set from a hex string, but only to a palette value.
 */
package com.renvozo.diy.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.renvozo.diy.R;

public class ColorBar extends View {
    public interface ColorChangeListener {
        void onColorChanged(int color);
    }

    public interface HeightListener {
        void onNotEnoughHeight();
    }

    /**
     * Packed ARGB palette; the array order sets the left-to-right swatch positions, and index 4
     * seeds the default color.
     */
    private static final int[] colors = new int[]{-1, -789517, -3684403,
            -7369068, -16579837, -54507,
            -42466, -27136, -15104,
            -7424, -5313774, -8008375,
            -13448598, -14298466, -16590863,
            -11560193, -11448321, -441475};
    /**
     * Static, so it is shared by every instance; setDefaultColor only ever replaces it with
     * another palette entry.
     */
    public static int defaultColor = colors[4];
    /**
     * 0 means idle: the thumb fills the cell at selectedIndex. 1 means the finger is down or
     * moving: the thumb follows the finger, the handle is drawn and the listener fires. 2 means
     * released: the thumb stays at the last finger x.
     */
    private int touchState = 0;

    private final int thumbStrokeColor;

    private final int backgroundColor;

    /**
     * Reassigned at the start of every onDraw from the touch state, so any value written elsewhere
     * is overwritten before it is drawn.
     */
    private int currentColor;
    private final PorterDuffColorFilter colorFilter;
    /**
     * Only BOTTOM, CENTER and CENTER_VERTICAL position the bar; any other gravity leaves barTop at
     * 0, the top of the view.
     */
    private int gravity = Gravity.BOTTOM;

    private final Bitmap handleBitmap;
    private final int bitmapWidth;
    private final int bitmapHalfWidth;
    private final int bitmapHeight;

    private Paint swatchPaint;
    private Paint thumbPaint;
    private Paint selectedPaint;

    private int viewWidth;
    private int selectedCenterX;  // 选中颜色中心点 x 坐标
    private int selectedIndex;  // 上次选中颜色的索引

    /**
     * Horizontal center of the thumb while touched, clamped so the whole circle stays inside the
     * strip; thumbWidth is the thumb diameter and row height.
     */
    private int thumbX, thumbWidth;
    private float thumbRadius;
    private float swatchWidth, swatchStartX, barTop;
    private float density2;
    private float density05;

    private ColorChangeListener colorListener;
    private HeightListener heightListener;

    private RectF firstSwatchRect, firstSwatchInset;

    public ColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        touchState = 0;
        // Two dp and half a dp in pixels: the gap between the handle and the swatch row, and the
        // width of the ring around the thumb and the first swatch.
        density2 = getResources().getDisplayMetrics().density * 2;
        density05 = getResources().getDisplayMetrics().density * 0.5f;

        // The cast requires this drawable to be a BitmapDrawable; the bitmap's width and height
        // feed every later size calculation.
        handleBitmap = ((BitmapDrawable) ContextCompat.getDrawable(getContext(),
                R.drawable.meiyin_custom_text_edit_style_color_selector_bg)).getBitmap();
        bitmapWidth = handleBitmap.getWidth();
        bitmapHeight = handleBitmap.getHeight();
        bitmapHalfWidth = bitmapWidth / 2;

        swatchPaint = new Paint();
        thumbPaint = new Paint();
        selectedPaint = new Paint();

        colorFilter = new PorterDuffColorFilter(currentColor, PorterDuff.Mode.DST_OVER);

        thumbStrokeColor = ContextCompat.getColor(getContext(), R.color.meiyin_thumb_bar_stroke);
        backgroundColor = ContextCompat.getColor(getContext(), R.color.meiyin_color_eaeaea);

        // Reads layout_gravity from the raw attribute set, so attrs must be non-null; the only
        // constructor is the inflation one, and the first match ends the scan.
        int count = attrs.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String name = attrs.getAttributeName(i);
            if ("layout_gravity".equals(name)) {
                gravity = attrs.getAttributeIntValue(i, Gravity.BOTTOM);
                break;
            }
        }

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        // The integer division by 17 happens before the float conversion. Example: width 1080 and
        // bitmap 60 give 1020*18/17 = 1080, and 1080/18 = 60 per swatch, so with swatchStartX 0
        // the eighteen swatches span exactly 1080.
        swatchWidth = (viewWidth - bitmapWidth) * colors.length / (colors.length - 1) * 1.0f / colors.length;
        thumbWidth = (int) swatchWidth;
        thumbRadius = swatchWidth / 2;
        // Centers the first swatch cell under a handle placed at x 0; with equal bitmap and swatch
        // widths this is 0.
        swatchStartX = (bitmapWidth - swatchWidth) / 2;
        thumbX = (int) swatchStartX;

        // The row height is the handle, plus the thumb diameter, plus the two-dp gap. For BOTTOM,
        // barTop + bitmapHeight + thumbWidth works out to h, so the thumb touches the view's
        // bottom edge.
        int barHeight = (int) (bitmapHeight + thumbWidth + density2);
        switch (gravity) {
            case Gravity.BOTTOM:
                barTop = h - barHeight + density2;
                break;
            case Gravity.CENTER:
            case Gravity.CENTER_VERTICAL:
                barTop = (h - barHeight) / 2 + density2;
                break;
            default:
                break;
        }

        // Cached because the first swatch alone gets a half-dp frame in backgroundColor around its
        // color; drawSwatches draws nothing until these exist.
        firstSwatchRect = getSwatchRect(0);
        firstSwatchInset = insetRect(firstSwatchRect);

        // Checked only here, so a listener registered after the last size change is not told until
        // the next resize.
        if (heightListener != null) {
            float barBottom = barTop + handleBitmap.getHeight() + thumbWidth;
            if (barBottom > getHeight()) {
                heightListener.onNotEnoughHeight();
            }
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setOnColorChangerListener(ColorChangeListener listener) {
        this.colorListener = listener;
    }

    public void setHeightHelper(HeightListener listener) {
        this.heightListener = listener;
    }

    /**
     * Only an exact palette match changes the selection; any other color keeps the previous index.
     * No redraw is requested, and selectedIndex is shown only while touchState is 0.
     */
    public void setCurrentColor(int color) {
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == color) {
                selectedIndex = i;
                break;
            }
        }
    }

    /**
     * A string without a leading hash gets one, so "a1b2c3" becomes "#a1b2c3". Strings that
     * parseColor rejects are caught and printed, and values outside the palette are ignored.
     */
    public static void setDefaultColor(String color) {
        if (color != null && !color.startsWith("#")) {
            color = "#" + color;
        }

        try {
            int parseColor = Color.parseColor(color);
            if (parseColor != defaultColor) {
                boolean foundColor = false;
                for (int c : colors) {
                    if (c == parseColor) {
                        foundColor = true;
                        break;
                    }
                }

                if (foundColor) {
                    defaultColor = parseColor;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the stroke-colored oval first, then the current color inset by half a dp, which leaves
     * a thin ring.
     */
    private void drawThumb(Canvas canvas) {
        RectF base = getThumbRect();
        RectF insert = insetRect(base);

        thumbPaint.setAntiAlias(true);

        thumbPaint.setColor(thumbStrokeColor);
        canvas.drawOval(base, thumbPaint);

        thumbPaint.setColor(currentColor);
        canvas.drawOval(insert, thumbPaint);
    }

    /**
     * DST_OVER puts the filter color behind the bitmap's pixels, so only the handle's transparent
     * areas show the current color.
     */
    private void drawSelectedColor(Canvas canvas) {
        selectedPaint.setColorFilter(new
                PorterDuffColorFilter(currentColor, PorterDuff.Mode.DST_OVER));
        canvas.drawBitmap(handleBitmap, null, getSelectedColorRect(), selectedPaint);
    }

    /**
     * Swatches occupy the middle third of the thumb row: from swatchWidth/3 to 2*swatchWidth/3
     * below the handle.
     */
    private void drawSwatches(Canvas canvas) {
        if (firstSwatchRect != null && firstSwatchInset != null) {
            swatchPaint.setColor(backgroundColor);
            canvas.drawRect(firstSwatchRect, swatchPaint);

            swatchPaint.setColor(colors[0]);
            canvas.drawRect(firstSwatchInset, swatchPaint);

            for (int i = 1; i < colors.length; i++) {
                swatchPaint.setColor(colors[i]);
                canvas.drawRect(
                        swatchStartX + swatchWidth * i,
                        barTop + handleBitmap.getHeight() + swatchWidth / 3.0f,
                        swatchStartX + swatchWidth * (i + 1),
                        barTop + handleBitmap.getHeight() + swatchWidth * 2.0f / 3,
                        swatchPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is filtered by y. Rejecting it means the rest of the gesture is not
        // delivered, and once a gesture is accepted, moves at any height keep tracking.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float touchY = event.getY();
            if (!isInBarY(touchY)) return false;
        }

        // The thumb and the handle both follow the raw finger x, but each is clamped to its own
        // range.
        thumbX = selectedCenterX = (int) event.getX();
        clampThumbX();
        clampSelectedX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                touchState = 1;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchState = 2;
                break;

            default:
                break;
        }

        invalidate();
        return true;
    }

    /**
     * Both comparisons are strict, so a touch exactly on the row's top or bottom edge is rejected.
     */
    private boolean isInBarY(float touchY) {
        float startY = barTop + handleBitmap.getHeight();
        float endY = startY + thumbWidth;
        return touchY > startY && touchY < endY;
    }

    // 约束 thumb 范围
    private void clampThumbX() {
        // Keeps the circle within the strip. With swatchStartX 0, radius 30 and width 1080, thumbX
        // ends up in the range 30 to 1050.
        if (thumbX <= thumbRadius + swatchStartX) {
            thumbX = (int) (thumbRadius + swatchStartX);
        } else if (thumbX >= viewWidth - swatchStartX - thumbRadius) {
            thumbX = (int) (viewWidth - swatchStartX - thumbRadius);
        }
    }

    /**
     * Keeps the whole handle bitmap inside the view horizontally.
     */
    private void clampSelectedX() {
        if (selectedCenterX <= bitmapHalfWidth) {
            selectedCenterX = bitmapHalfWidth;
        } else if (selectedCenterX >= viewWidth - bitmapHalfWidth) {
            selectedCenterX = viewWidth - bitmapHalfWidth;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Must run before drawing, because drawThumb and drawSelectedColor both read currentColor.
        currentColor = getCurrentColor();
        drawSwatches(canvas);

        switch (touchState) {
            case 0:
                drawThumb(canvas);
                break;

            case 1:
                drawThumb(canvas);
                drawSelectedColor(canvas);

                // Fires on every redraw while touched, so the same color can be reported many
                // times during one drag.
                if (colorListener != null) {
                    colorListener.onColorChanged(currentColor);
                }
                break;

            case 2:
                drawThumb(canvas);
                break;

            default:
                break;
        }
        super.onDraw(canvas);
    }

    private int getCurrentColor() {
        if (touchState != 0) {
            // Truncates to a cell index. With the example geometry, a thumbX of 30 gives 0 and a
            // thumbX of 1050 gives 1050/60 = 17, the last entry.
            int colorIndex = (int) ((thumbX - swatchStartX) / swatchWidth);
            return colors[colorIndex];
        }

        return colors[selectedIndex];
    }

    /**
     * While touched, the thumb is a circle centered on the finger; when idle, it fills the whole
     * cell at selectedIndex.
     */
    private RectF getThumbRect() {
        if (touchState != 0) {
            return new RectF(thumbX - thumbRadius,
                    barTop + handleBitmap.getHeight(),
                    thumbX + thumbRadius,
                    barTop + handleBitmap.getHeight() + thumbWidth);
        }

        return getThumbRectAt(selectedIndex);
    }

    private RectF insetRect(RectF base) {
        return new RectF(base.left + density05,
                base.top + density05,
                base.right - density05,
                base.bottom - density05);
    }

    /**
     * The handle ends two dp above barTop + bitmapHeight, which is where the swatch row starts,
     * leaving that gap between them.
     */
    private RectF getSelectedColorRect() {
        return new RectF(selectedCenterX - bitmapHalfWidth,
                barTop - density2,
                selectedCenterX + bitmapHalfWidth,
                barTop - density2 + handleBitmap.getHeight());
    }

    /**
     * Uses the same geometry as the loop in drawSwatches, so the cached first rect lines up with
     * the other swatches.
     */
    private RectF getSwatchRect(int index) {
        return new RectF(swatchStartX + swatchWidth * index,
                barTop + handleBitmap.getHeight() + swatchWidth / 3.0f,
                swatchStartX + swatchWidth * (index + 1),
                barTop + handleBitmap.getHeight() + swatchWidth * 2.0f / 3);
    }

    private RectF getThumbRectAt(int index) {
        return new RectF(swatchStartX + swatchWidth * index,
                barTop + handleBitmap.getHeight(),
                swatchStartX + swatchWidth * (index + 1),
                barTop + handleBitmap.getHeight() + thumbWidth);
    }
}
