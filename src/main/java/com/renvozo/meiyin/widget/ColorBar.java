/*
 * Draws a row of palette swatches with a round thumb on the chosen swatch, and a selector bitmap
 * that floats above the thumb while the user drags. onSizeChanged works out swatch size,
 * horizontal padding and vertical placement from the view size and the layout gravity.
 * onTouchEvent moves and clamps the thumb and selector offsets and switches the status. onDraw
 * reads the swatch under the thumb into currentColor, paints the bar, the thumb and, while
 * seeking, the selector, and reports the color to the listener. Nothing is drawn until
 * onSizeChanged has run.
 */
package com.renvozo.meiyin.widget;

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

import com.renvozo.meiyin.R;

public class ColorBar extends View {

    //相应布局里的属性
    public static final String LAYOUT_GRAVITY = "layout_gravity";
    public static final int DEFAULT_GRAVITY = Gravity.BOTTOM;
    /**
     * Palette shown left to right, one swatch per entry. Index 0 gets a framed swatch in drawBar,
     * and the array length sets the swatch size in onSizeChanged, so adding an entry shrinks every
     * swatch.
     */
    private static final int[] COLORS = {-1, -789517, -3684403,
            -7369068, -16579837, -54507,
            -42466, -27136, -15104,
            -7424, -5313774, -8008375,
            -13448598, -14298466, -16590863,
            -11560193, -11448321, -441475};
    /**
     * Static and shared by every instance; it starts as the fifth palette entry and changes only
     * through setDefaultColor.
     */
    public static int DEFAULT_COLOR = COLORS[4];
    /**
     * STATUS_INIT places the thumb by colorPosition; the other two states place it by the last
     * touch offset.
     */
    private static final int STATUS_INIT = 0;
    private static final int STATUS_SEEK = 1;
    private static final int STATUS_IDLE = 2;
    /**
     * Per instance, so each ColorBar has its own status. Each constructor resets it to STATUS_INIT.
     */
    private int STATUS = STATUS_INIT;

    /**
     * The bar row starts at paddingTop plus the selector bitmap height; only BOTTOM and
     * CENTER/CENTER_VERTICAL gravity set this value, otherwise it stays 0.
     */
    private float paddingTop;
    /**
     * Left edge of swatch 0, chosen in onSizeChanged so that swatch's centre lies at
     * colorSelectorRadius.
     */
    private float horizontalPadding;
    private float thumbPaddingTop;
    private float whiteColorStroke;
    private int width;
    private int currentColor;
    private Paint barPaint;
    /**
     * Palette index used only while STATUS is STATUS_INIT; set by setCurrentColor, 0 by default.
     */
    private int colorPosition;
    private final int colorSelectorHeight;
    private final int colorSelectorWidth;
    private final Bitmap colorSelectorBitmap;
    private Paint colorSelectorPaint;
    /**
     * Selector centre x, copied from the touch x and clamped so the bitmap stays inside the view.
     */
    private int currentColorSelectorOffset;
    /**
     * Thumb centre x after a touch; getCurrentColor turns it into a palette index.
     */
    private int currentThumbOffset;
    private int thumbHeight;
    private final int colorSelectorRadius;
    private float thumbRadius;
    private int gravity = Gravity.BOTTOM;
    private Paint thumbPaint;
    private final int thumbStrokeColor;
    private final int whiteStrokeColor;
    /**
     * Side of one swatch cell in pixels; thumbHeight and thumbRadius are derived from it.
     */
    private float singleColorLumpSize;
    private RectF whiteStrokeRect;
    private RectF whiteRect;
    private HeightHelper mHeightHelper;
    private ColorChangeListener colorChangeListener;

    public ColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        STATUS = STATUS_INIT;
        thumbPaddingTop = getResources().getDisplayMetrics().density * 2;
        whiteColorStroke = getResources().getDisplayMetrics().density * 0.5f;
        // The drawable is cast to BitmapDrawable, so the resource must be a bitmap; its pixel size
        // becomes the selector width, height and radius.
        colorSelectorBitmap = ((BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.meiyin_custom_text_edit_style_color_selector_bg)).getBitmap();
        colorSelectorWidth = colorSelectorBitmap.getWidth();
        colorSelectorHeight = colorSelectorBitmap.getHeight();
        colorSelectorRadius = colorSelectorWidth / 2;
        barPaint = new Paint();
        thumbPaint = new Paint();
        colorSelectorPaint = new Paint();
        thumbStrokeColor = ContextCompat.getColor(getContext(), R.color.meiyin_thumb_bar_stroke);
        whiteStrokeColor = ContextCompat.getColor(getContext(), R.color.meiyin_color_eaeaea);
        // attrs is read directly and must be non-null; the first attribute named layout_gravity
        // replaces the BOTTOM default.
        final int count = attrs.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String attr = attrs.getAttributeName(i);
            if (LAYOUT_GRAVITY.equals(attr)) {
                gravity = attrs.getAttributeIntValue(i, DEFAULT_GRAVITY);
                break;
            }
        }
        invalidate();
    }

    /**
     * Clamps the selector centre to [colorSelectorRadius, width - colorSelectorRadius] so the
     * bitmap is never clipped at either side.
     */
    private void controlColorSelectorOffset() {
        if (currentColorSelectorOffset <= colorSelectorRadius) {
            currentColorSelectorOffset = colorSelectorRadius;
        } else if (currentColorSelectorOffset >= width - colorSelectorRadius) {
            currentColorSelectorOffset = width - colorSelectorRadius;
        }
    }

    /**
     * Clamps the thumb centre to the first and last swatch centres, which keeps the index in
     * getCurrentColor within 0..COLORS.length-1; with the sizes traced in onSizeChanged the range
     * is 30..970, and 970 maps to index 17.
     */
    private void controlThumbOffset() {
        if (currentThumbOffset <= horizontalPadding + thumbRadius) {
            currentThumbOffset = (int) (horizontalPadding + thumbRadius);
        } else if (currentThumbOffset >= width - horizontalPadding - thumbRadius) {
            currentThumbOffset = (int) (width - horizontalPadding - thumbRadius);
        }
    }

    private void drawBar(Canvas canvas) {
        // These rects are built in onSizeChanged, so a draw before the first layout paints no bar.
        if (whiteStrokeRect == null || whiteRect == null) {
            return;
        }
        // Swatch 0 is a stroke-colored rect with the first palette color inset by whiteColorStroke
        // on every side, which leaves a thin frame.
        barPaint.setColor(whiteStrokeColor);
        canvas.drawRect(whiteStrokeRect, barPaint);
        barPaint.setColor(COLORS[0]);
        canvas.drawRect(whiteRect, barPaint);

        // The other swatches use the same geometry as getSingleColorLumpRect: cell i starts at x =
        // i*size + padding and fills the middle third of the cell height below the selector row.
        for (int i = 1; i < COLORS.length; ++i) {
            barPaint.setColor(COLORS[i]);
            canvas.drawRect(i * singleColorLumpSize + horizontalPadding, paddingTop
                    + colorSelectorBitmap.getHeight() + singleColorLumpSize / 3, (i + 1)
                    * singleColorLumpSize + horizontalPadding, paddingTop
                    + colorSelectorBitmap.getHeight() + singleColorLumpSize * 2 / 3, barPaint);
        }

    }

    private void drawColorSelector(Canvas canvas) {
        // DST_OVER puts the filter color behind the bitmap's pixels, so only the transparent or
        // translucent parts of the bitmap take the current color.
        colorSelectorPaint.setColorFilter(new PorterDuffColorFilter(currentColor, PorterDuff.Mode.DST_OVER));
        canvas.drawBitmap(colorSelectorBitmap, null,
                getSelectedColorRect(), colorSelectorPaint);
    }

    private void drawThumb(Canvas canvas) {
        // An outer oval in the stroke color, then an oval inset by whiteColorStroke in the current
        // color, which leaves a thin ring.
        RectF thumbRect = getThumbRect();
        RectF fillRect = getThumbFillRect(thumbRect);
        thumbPaint.setAntiAlias(true);
        thumbPaint.setColor(thumbStrokeColor);
        canvas.drawOval(thumbRect, thumbPaint);
        thumbPaint.setColor(currentColor);
        canvas.drawOval(fillRect, thumbPaint);
    }

    private int getCurrentColor() {
        // Before any touch the index is colorPosition; after one, it is the swatch under the thumb
        // centre, e.g. x=500 gives (500-2.36)/55.28 = 9.0, index 9. The clamping done in
        // onTouchEvent keeps this index in range.
        return STATUS != STATUS_INIT ? COLORS[(int) ((currentThumbOffset - horizontalPadding) / singleColorLumpSize)] : COLORS[colorPosition];
    }

    private RectF getSelectedColorRect() {
        // The selector is as wide as its bitmap and centred on the selector offset; its top is
        // paddingTop - thumbPaddingTop, so its bottom ends thumbPaddingTop above the bar row.
        return new RectF(currentColorSelectorOffset - colorSelectorRadius, paddingTop - thumbPaddingTop,
                currentColorSelectorOffset + colorSelectorRadius, paddingTop - thumbPaddingTop + colorSelectorBitmap.getHeight());
    }

    private RectF getSingleColorLumpRect(int count) {
        return new RectF(count * singleColorLumpSize + horizontalPadding, paddingTop
                + colorSelectorBitmap.getHeight() + singleColorLumpSize / 3, (count + 1)
                * singleColorLumpSize + horizontalPadding, paddingTop
                + colorSelectorBitmap.getHeight() + singleColorLumpSize * 2 / 3);
    }

    private RectF getThumbFillRect(RectF rect) {
        return new RectF(rect.left + whiteColorStroke, rect.top + whiteColorStroke,
                rect.right - whiteColorStroke, rect.bottom - whiteColorStroke);
    }

    private RectF getThumbRect() {
        // After a touch the thumb is a cell-sized box centred on the touch offset; before one, it
        // is the cell of colorPosition.
        return STATUS != STATUS_INIT ? new RectF(currentThumbOffset - thumbRadius, paddingTop
                + colorSelectorBitmap.getHeight(), currentThumbOffset + thumbRadius, paddingTop
                + colorSelectorBitmap.getHeight() + thumbHeight) : getThumbRect(colorPosition);
    }

    private RectF getThumbRect(int position) {
        return new RectF(position * singleColorLumpSize + horizontalPadding,
                paddingTop + colorSelectorBitmap.getHeight(), (position + 1)
                * singleColorLumpSize + horizontalPadding, paddingTop
                + colorSelectorBitmap.getHeight() + thumbHeight);
    }

    private boolean isInsideBarRect(float y) {
        // Only the thumb row counts as a hit, and both bounds are exclusive.
        float startHeight = paddingTop + colorSelectorBitmap.getHeight();
        return y > startHeight && y < startHeight + thumbHeight;
    }

    /**
     * @param defaultColor      可以为形如#00ff00的格式或ff00ff的格式（两种方式均可）
     * @param checkDefaultColor 是否匹配当前调色板
     */
    public static void setDefaultColor(final String defaultColor, final boolean checkDefaultColor) {
        // A missing '#' is added so both documented forms reach Color.parseColor in '#' form, e.g.
        // "00ff00" becomes "#00ff00".
        String newColorString = defaultColor;
        if (defaultColor != null && !defaultColor.startsWith("#")) {
            newColorString = "#" + defaultColor;
        }
        try {
            int color = Color.parseColor(newColorString);
            // With the check, DEFAULT_COLOR changes only when the parsed value equals a palette
            // entry; without it, any parsed value is taken.
            if (checkDefaultColor) {
                if (color != DEFAULT_COLOR) {
                    for (int i = 0; i < COLORS.length; i++) {
                        if (COLORS[i] == color) {
                            DEFAULT_COLOR = color;
                            break;
                        }
                    }
                }
            } else {
                DEFAULT_COLOR = color;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // currentColor is worked out again on every draw, before the thumb and selector read it.
        currentColor = getCurrentColor();
        drawBar(canvas);
        switch (STATUS) {
            case STATUS_INIT:
            case STATUS_IDLE:
                drawThumb(canvas);
                break;
            case STATUS_SEEK:
                drawThumb(canvas);
                drawColorSelector(canvas);
                // The listener is called from onDraw, so it fires once per redraw while seeking,
                // can repeat the same color, and is not called on release.
                if (colorChangeListener != null) {
                    colorChangeListener.onColorChange(currentColor);
                }
                break;
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        // The width minus the selector width is split into 17 steps (COLORS.length - 1), and the
        // first part is integer arithmetic; e.g. w=1000 and selector 60 give 940*18 = 16920, /17 =
        // 995, /18 = 55.28 per swatch.
        singleColorLumpSize = (width - colorSelectorWidth) * COLORS.length / (COLORS.length - 1) * 1.0f / COLORS.length;
        thumbHeight = (int) singleColorLumpSize;
        thumbRadius = singleColorLumpSize / 2;
        // This centres swatch 0 under the selector at its left limit: (60-55.28)/2 = 2.36 puts the
        // first centre at 30 = colorSelectorRadius and the last at 2.36 + 17.5*55.28 ≈ 970 = width
        // - radius.
        horizontalPadding = (colorSelectorWidth - singleColorLumpSize) / 2;
        // The thumb offset resets to the bar's left edge on each resize, which maps to index 0
        // once the status has left STATUS_INIT.
        currentThumbOffset = (int) horizontalPadding;
        int totalHeight = (int) (colorSelectorHeight + thumbHeight + thumbPaddingTop);

        // BOTTOM makes the bar row end at the view's bottom edge, the CENTER variants split the
        // spare height evenly, and any other gravity leaves paddingTop unchanged.
        if (gravity == Gravity.BOTTOM) {
            paddingTop = h - totalHeight + thumbPaddingTop;
        } else if (gravity == Gravity.CENTER || gravity == Gravity.CENTER_VERTICAL) {
            paddingTop = (h - totalHeight) / 2 + thumbPaddingTop;
        }
        whiteStrokeRect = getSingleColorLumpRect(0);
        whiteRect = new RectF(whiteStrokeRect.left + whiteColorStroke, whiteStrokeRect.top
                + whiteColorStroke, whiteStrokeRect.right - whiteColorStroke,
                whiteStrokeRect.bottom - whiteColorStroke);
        // Tells the helper when the bar's bottom edge lands below the view's height.
        if (mHeightHelper != null && (paddingTop + colorSelectorBitmap.getHeight() + thumbHeight) > getHeight()) {
            mHeightHelper.onLackOfHeight();
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only a press inside the thumb row starts a gesture; returning false for the press
            // means the view gets no more events from that gesture.
            if (!isInsideBarRect(event.getY())) {
                return false;
            }
        }
        // Every event, including up and cancel, moves both the thumb and the selector to the touch
        // x before they are clamped.
        currentThumbOffset = (int) event.getX();
        currentColorSelectorOffset = currentThumbOffset;
        controlThumbOffset();
        controlColorSelectorOffset();
        // Down and move show the selector and report colors; up and cancel hide it but keep the
        // thumb where the finger lifted.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                STATUS = STATUS_SEEK;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                STATUS = STATUS_IDLE;
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Stores the index of the first palette entry equal to colorValue; a value not in the palette
     * leaves colorPosition as it was. It affects the thumb only while STATUS is STATUS_INIT, and
     * it does not invalidate the view.
     */
    public void setCurrentColor(int colorValue) {
        for (int i = 0; i < COLORS.length; ++i) {
            int color = COLORS[i];
            if (color == colorValue) {
                this.colorPosition = i;
                return;
            }
        }
    }

    public void setHeightHelper(HeightHelper heightHelper) {
        mHeightHelper = heightHelper;
    }

    public void setOnColorChangerListener(ColorChangeListener listener) {
        colorChangeListener = listener;
    }

    /**
     * Notified from onSizeChanged when the view is too short for the bar.
     */
    public interface HeightHelper {
        void onLackOfHeight();
    }

    /**
     * Receives the palette color under the thumb during a drag.
     */
    public interface ColorChangeListener {
        void onColorChange(int color);
    }
}
