/*
 * Lets the user pan and pinch-zoom a photo inside a fixed-size frame, then crops what the frame
 * shows from a larger source bitmap in the background. All geometry lives in imageMatrix. Touch
 * events rebuild it from touchStartMatrix through tempMatrix, and release handlers snap it back so
 * the image covers the frame or sits centered. getMatrixRectF turns it into the on-screen image
 * rect that the tip checks and the crop task read. Layout params and a TipListener must exist
 * before setImageWithFaces, which reads the params and notifies the listener.
 */
package com.renvozo.diy.app.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.FaceDetector;
import android.support.annotation.ColorInt;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.bean.PhotoItem;
import com.renvozo.diy.util.BitmapUtils;
import com.renvozo.diy.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CropImageView extends AppCompatImageView {
    private static final boolean debugEnabled = MeituDiy.isDebug();

    private Matrix imageMatrix = new Matrix();
    private EditStateListener editStateListener;
    private TipListener tipListener;
    /**
     * Detected faces; only the first faceCount entries are read, and null entries are skipped.
     */
    private FaceDetector.Face[] faces;
    private PointF facePoint;
    private Paint facePaint;
    /**
     * One flag per face, rewritten by updateFaceClipState each time getIsClipTip runs.
     */
    private boolean[] faceOutOfBounds;
    private int faceCount;
    /**
     * Factor that turns face detector coordinates into pixels of the displayed drawable; both the
     * clip check and the debug marks multiply by it.
     */
    private float faceScale;
    /**
     * Bitmap that crops are cut from and that getIsPixTip measures; it can differ in size from the
     * drawable, so imageWidth and this bitmap's width are separate scales.
     */
    private Bitmap sourceBitmap;
    private PointF midPoint = new PointF();
    /**
     * Scale correction queued during a pinch and applied about midPoint on release; zero means no
     * correction.
     */
    private float pendingScale;
    private ExecutorService cropExecutor;
    private List<Future<?>> cropFutures;
    /**
     * Fill colour handed to cropBitmap, kept equal to the view background by setBackgroundColor.
     */
    @ColorInt
    private int backgroundColor;
    private int imageHeight;

    public CropImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CropImageView(final Context context) {
        this(context, null);
    }

    public CropImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Copy of imageMatrix at the start of a gesture; each move rebuilds tempMatrix from it, so the
     * gesture is measured from its start rather than summed per event.
     */
    private Matrix touchStartMatrix = new Matrix();
    private Matrix tempMatrix = new Matrix();
    // -1: idle, 0: dragging, 1: pinch zooming
    private int touchMode = -1;
    private int downX, downY;
    /**
     * Set during a drag when the image is no wider (or no taller) than the frame;
     * computeEdgeOffset then aims for baseRect's centered position instead of the frame edge.
     */
    private boolean canHorizontalScroll, canVerticalScroll;
    /**
     * Distance between the first two pointers when the pinch began; move events divide the current
     * span by it.
     */
    private float startSpan;
    /**
     * Image rect at the last fit: taken after a drawable loads, and after a pinch that leaves a
     * gap at the left or top, which means the image was centered inside the frame.
     */
    private RectF baseRect;
    /**
     * True once a drag has moved, so release runs the snap-back check only for real drags.
     */
    private boolean translated;

    public void setOnEditStateChangedListener(EditStateListener l) {
        this.editStateListener = l;
    }

    /**
     * Returning false while disabled lets setAnimation block gestures by disabling the view; all
     * other events are consumed, so the view keeps receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();

                this.touchMode = 0;
                touchStartMatrix.set(imageMatrix);
                // Buttons and the clip tip are hidden while the gesture runs; release paths
                // re-enable the buttons, and the animated snap-back does so only when it ends.
                tipListener.onButtonsEnabledChanged(false);
                tipListener.onClipTipChanged(false);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Pinch release applies the queued clamp, then centerImage closes any gap or
                // centers a smaller image. centerImage edits imageMatrix only, so setImageMatrix
                // must follow before the change is drawn.
                if (touchMode == 1) {
                    if (pendingScale != 0) {
                        tempMatrix.postScale(pendingScale, pendingScale, midPoint.x, midPoint.y);
                        pendingScale = 0;
                    }
                    imageMatrix.set(tempMatrix);
                    this.centerImage(true, true);
                    setImageMatrix(imageMatrix);
                    invalidate();

                    // A positive left or top means the image now sits centered with margins;
                    // keeping that rect lets later drags snap back to it.
                    if (getMatrixRectF().left > 0 || getMatrixRectF().top > 0) {
                        baseRect = getMatrixRectF();
                    }

                    this.setPixTipVisibility(true);
                    tipListener.onButtonsEnabledChanged(true);
                } else if (touchMode == 0 && translated) {
                    float[] ret = computeEdgeOffset();
                    if (ret == null) {
                        tempMatrix.postTranslate(0, 0);
                        imageMatrix.set(tempMatrix);
                        setImageMatrix(imageMatrix);
                        tipListener.onButtonsEnabledChanged(true);
                    } else {
                        setAnimation(ret);
                    }
                } else if (touchMode == 0) {
                    tipListener.onButtonsEnabledChanged(true);
                }

                if (editStateListener != null)
                    editStateListener.onEditTouchReleased();
                translated = false;
                this.touchMode = -1;
                break;
            // Lifting one of two fingers ends the gesture like ACTION_UP; the remaining finger
            // does not start a drag, because touchMode becomes -1 and only ACTION_DOWN sets it
            // back to 0.
            case MotionEvent.ACTION_POINTER_UP:
                if (touchMode == 1) {
                    if (pendingScale != 0) {
                        tempMatrix.postScale(pendingScale, pendingScale, midPoint.x, midPoint.y);
                        pendingScale = 0;
                    }
                    imageMatrix.set(tempMatrix);
                    this.centerImage(true, true);

                    setImageMatrix(imageMatrix);
                    invalidate();

                    if (getMatrixRectF().left > 0 || getMatrixRectF().top > 0) {
                        baseRect = getMatrixRectF();
                    }

                    this.setPixTipVisibility(true);
                    tipListener.onButtonsEnabledChanged(true);
                } else if (touchMode == 0 && translated) {
                    float[] ret = computeEdgeOffset();
                    if (ret == null) {
                        tempMatrix.postTranslate(0, 0);
                        imageMatrix.set(tempMatrix);
                        setImageMatrix(imageMatrix);
                        tipListener.onButtonsEnabledChanged(true);
                    } else {
                        setAnimation(ret);
                    }
                }

                if (editStateListener != null)
                    editStateListener.onEditTouchReleased();
                translated = false;
                this.touchMode = -1;
                break;
            // A second finger switches to pinch mode. Span, midpoint and start matrix are fixed
            // here, so the zoom pivots on the point between the fingers at the moment the pinch
            // began.
            case MotionEvent.ACTION_POINTER_DOWN:
                this.touchMode = 1;
                startSpan = getFingerSpan(event);
                touchStartMatrix.set(imageMatrix);
                this.setMidPoint(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    tempMatrix.set(touchStartMatrix);

                    float newSpan = getFingerSpan(event);
                    // Example: fingers 200 px apart at the start and 300 px apart now give scale
                    // 1.5, applied to the start matrix about midPoint.
                    float scale = newSpan / startSpan;
                    tempMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    imageMatrix.set(tempMatrix);
                    setImageMatrix(imageMatrix);

                    // The limit is checked on the axis the base fit matched to the frame: width
                    // when wideImage is set, height otherwise.
                    boolean overMaxScale;
                    if (wideImage) {
                        overMaxScale = getMatrixRectF().width() / getLayoutParams().width > 3.0f;
                    } else {
                        overMaxScale = getMatrixRectF().height() / getLayoutParams().height > 3.0f;
                    }

                    // Remember the correction to apply on release: clamp to 3x zoom or back to filling the view
                    if (scale >= 1f && overMaxScale) {
                        // Example: frame width 600 and image rect width 2400 (4x) give 3*600/2400
                        // = 0.75, which brings the width back to 1800, i.e. 3x.
                        if (wideImage) {
                            pendingScale = 3 * getLayoutParams().width / getMatrixRectF().width();
                        } else {
                            pendingScale = 3 * getLayoutParams().height / getMatrixRectF().height();
                        }

                    } else if (scale <= 1f && (int) getMatrixRectF().width() <= getLayoutParams().width && (int) getMatrixRectF().height() <= getLayoutParams().height) {
                        // Once the image fits inside the view on both axes, the release correction
                        // scales it back to the base fit on the same axis as above, so it covers
                        // the view again. Example: view 600×800 with wideImage set and an image
                        // rect of 300×500 gives 600/300 = 2, so it settles at 600×1000.
                        pendingScale = wideImage ? getLayoutParams().width / getMatrixRectF().width() : getLayoutParams().height / getMatrixRectF().height();
                    } else {
                        // Within range no correction is queued, so release keeps the pinch as it
                        // is.
                        pendingScale = 0;
                    }

                    this.setPixTipVisibility(true);
                } else if (touchMode == 0) {
                    tempMatrix.set(touchStartMatrix);

                    // Offsets run from the down point and apply to the start matrix, so each move
                    // replaces the previous translation instead of adding to it.
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;

                    translated = true;

                    RectF rectF = getMatrixRectF();
                    canHorizontalScroll = (int) rectF.width() <= getLayoutParams().width;
                    canVerticalScroll = (int) rectF.height() <= getLayoutParams().height;

                    tempMatrix.postTranslate(dx, dy);
                    imageMatrix.set(tempMatrix);

                    setImageMatrix(imageMatrix);
                }
                break;
        }

        if (editStateListener != null)
            editStateListener.onEditTouchStateChanged(touchMode != -1);

        return true;
    }

    /**
     * Maps each face midpoint into view coordinates: the rect from the origin to the scaled
     * midpoint, mapped by the scale-and-translate matrix, has its right edge (left + width) at the
     * midpoint's screen position. A face is flagged when that point lies closer than one on-screen
     * eye distance to the left or right edge, or 1.8 eye distances to the top or bottom. This
     * matches the box drawFaceMarks draws. Example: frame width 600 and on-screen eye distance 50
     * flag an x below 50 or above 550.
     */
    private void updateFaceClipState() {
        for (int i = 0; i < faceCount; i++) {
            FaceDetector.Face f = faces[i];
            if (f != null) {
                f.getMidPoint(facePoint);
                RectF rectF = new RectF(0, 0, facePoint.x * faceScale, facePoint.y * faceScale);
                imageMatrix.mapRect(rectF);

                // Eye distance in screen pixels: drawable pixels times faceScale times the current
                // zoom, where the zoom is displayed width over intrinsic width.
                float distance = f.eyesDistance() * faceScale * getMatrixRectF().width() / imageWidth;

                float distanceHorizontal = rectF.left + rectF.width();
                float distanceVertical = rectF.top + rectF.height();

                faceOutOfBounds[i] = distanceHorizontal > getLayoutParams().width - distance || distanceHorizontal < distance ||
                        distanceVertical > getLayoutParams().height - 1.8f * distance || distanceVertical < 1.8f * distance;

                if (i == 0 && debugEnabled) {
                    Logger.debug("xyz_image_rect", "[CropImageView] rectF.left:" + rectF.left + " distanceHorizontal:" + distanceHorizontal + " rectF.right:" + rectF.right
                            + " distanceVertical:" + distanceVertical + " rectF.width:" + rectF.width() + " rectF.height:" + rectF.height()
                            + " mPoint.x:" + facePoint.x + " mPoint.y:" + facePoint.y);
                }
            }
        }
    }

    /**
     * Needs a TipListener and a source bitmap, because both are used directly.
     */
    public void setPixTipVisibility(boolean pixTipShow) {
        tipListener.onPixTipChanged(pixTipShow && this.getIsPixTip());
    }

    /**
     * Estimates how many source pixels the frame covers. scale is displayed width per source
     * pixel, so frame size over scale is the covered source area. That area is compared with
     * targetLong on the frame's long side and targetShort on its short side. The tip also shows
     * when the whole source is below target. Example: a 600×800 frame with a 1200-wide source
     * shown 600 wide gives scale 0.5 and covers 1200×1600; with targetShort 1500 it returns true.
     */
    public boolean getIsPixTip() {
        float scale = (float) (int) getMatrixRectF().width() / sourceBitmap.getWidth();
        // Non-positive layout sizes, such as MATCH_PARENT, fall back to the source size.
        int width = getLayoutParams().width > 0 ? getLayoutParams().width : sourceBitmap.getWidth();
        int height = getLayoutParams().height > 0 ? getLayoutParams().height : sourceBitmap.getHeight();
        if (height > width) {
            return (Math.round(height / scale) < targetLong) ||
                    (Math.round(width / scale) < targetShort) ||
                    sourceBitmap.getHeight() < targetLong ||
                    sourceBitmap.getWidth() < targetShort;
        } else {
            return (Math.round(height / scale) < targetShort) ||
                    (Math.round(width / scale) < targetLong) ||
                    sourceBitmap.getHeight() < targetShort ||
                    sourceBitmap.getWidth() < targetLong;
        }
    }

    /**
     * Recomputes the face flags first, so the answer follows the current matrix; with zero faces
     * it is false.
     */
    public boolean getIsClipTip() {
        this.updateFaceClipState();
        boolean clip = false;
        for (int i = 0; i < faceCount; i++) {
            if (faceOutOfBounds[i]) {
                clip = true;
                break;
            }
        }
        return clip;
    }

    /**
     * Disabling the view makes onTouchEvent ignore input until the 150 ms glide ends; at that
     * point the view and buttons are re-enabled.
     */
    private void setAnimation(final float[] offset) {
        setEnabled(false);
        final float duration = 150;
        final float offsetXTemp = offset[0];
        final float offsetYTemp = offset[1];
        final ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setFloatValues(0f, 1f);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setEnabled(true);
                tipListener.onButtonsEnabledChanged(true);
            }
        });

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float tempValueX = 0;
            float tempValueY = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Only the change since the last frame is posted onto tempMatrix, so after the
                // last frame (fraction 1) the image has moved by exactly the full offset from
                // where the drag left it.
                float f = animation.getAnimatedFraction();
                float offsetX = offsetXTemp * f;
                float offsetY = offsetYTemp * f;
                float deltaX = offsetX - tempValueX;
                float deltaY = offsetY - tempValueY;
                tempValueX = tempValueX + deltaX;
                tempValueY = tempValueY + deltaY;

                tempMatrix.postTranslate(deltaX, deltaY);
                imageMatrix.set(tempMatrix);

                setImageMatrix(imageMatrix);
            }
        });

        valueAnimator.setDuration((long) duration);
        valueAnimator.start();
    }

    /**
     * Finds how far the dragged image must move to cover the frame again; on an axis where the
     * image is no larger than the frame, the target is baseRect's centered position. On the same
     * axis, the later check overwrites the earlier one. Example: frame 600 wide, image 400 wide
     * with baseRect.left 100, dragged to left -50: right is 350, so offsetX = 600 - 350 - 100 =
     * 150, restoring left 100. Returns null when nothing moves.
     */
    private float[] computeEdgeOffset() {
        RectF rectF = getMatrixRectF();
        float offsetX = 0, offsetY = 0;

        if (rectF.left > 0) {
            offsetX = -rectF.left;
            if (canHorizontalScroll) {
                offsetX += baseRect.left;
            }
        }

        if (rectF.right < getWidth()) {
            offsetX = getWidth() - rectF.right;
            if (canHorizontalScroll) {
                offsetX -= baseRect.left;
            }
        }

        if (rectF.top > 0) {
            offsetY = -rectF.top;
            if (canVerticalScroll) {
                offsetY += baseRect.top;
            }
        }

        if (rectF.bottom < getHeight()) {
            offsetY = getHeight() - rectF.bottom;
            if (canVerticalScroll) {
                offsetY -= baseRect.top;
            }
        }

        if (offsetX == 0 && offsetY == 0) {
            return null;
        } else {
            return new float[]{offsetX, offsetY};
        }
    }

    /**
     * On each requested axis, a smaller image is centered and a larger one is only shifted to
     * close a gap at either edge. Example: frame height 800 and image height 600 at top 50 give
     * deltaY = (800 - 600)/2 - 50 = 50, so the top moves to 100. Only imageMatrix changes; callers
     * apply it with setImageMatrix.
     */
    protected void centerImage(boolean horizontal, boolean vertical) {
        RectF rectF = getMatrixRectF();
        float height = rectF.height();
        float width = rectF.width();
        float deltaX = 0;
        float deltaY = 0;

        if (vertical) {
            float viewHeight = getLayoutParams().height;
            if (height < viewHeight) {
                deltaY = (viewHeight - height) / 2f - rectF.top;
            } else if (rectF.top > 0) {
                deltaY = -rectF.top;
            } else if (rectF.bottom < viewHeight) {
                deltaY = getHeight() - rectF.bottom;
            }
        }

        if (horizontal) {
            float viewWidth = getLayoutParams().width;
            if (width < viewWidth) {
                deltaX = (viewWidth - width) / 2f - rectF.left;
            } else if (rectF.left > 0) {
                deltaX = -rectF.left;
            } else if (rectF.right < viewWidth) {
                deltaX = viewWidth - rectF.right;
            }
        }

        imageMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Distance between pointers 0 and 1; it needs two pointers, which pinch mode has.
     */
    private float getFingerSpan(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public void setMidPoint(MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        midPoint.set(x / 2, y / 2);
    }

    /**
     * Image bounds in view coordinates without padding: the intrinsic size mapped through
     * imageMatrix. Each call builds a new rect, so callers may change it.
     */
    private RectF getMatrixRectF() {
        Matrix m = imageMatrix;
        RectF rect = new RectF();
        rect.set(0, 0, imageWidth, imageHeight);
        m.mapRect(rect);
        return rect;
    }

    /**
     * ImageView's own drawing is skipped: the drawable is drawn with imageMatrix after the padding
     * offset, so this field decides what appears, and the setImageMatrix calls keep the superclass
     * matrix in step.
     */
    @Override
    public void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        if (drawable != null) {
            canvas.save();

            canvas.translate(getPaddingLeft(), getPaddingTop());
            canvas.concat(imageMatrix);

            drawable.draw(canvas);

            if (debugEnabled)
                drawFaceMarks(canvas);

            canvas.restore();
        }
    }

    /**
     * Debug-only outline of each face in drawable coordinates, since the canvas already carries
     * imageMatrix. The box reaches one eye distance each side horizontally and 1.8 vertically, the
     * same box updateFaceClipState tests.
     */
    private void drawFaceMarks(Canvas canvas) {
        for (int i = 0; i < faceCount; i++) {
            FaceDetector.Face f = faces[i];
            if (f != null) {
                f.getMidPoint(facePoint);
                float eyeDistance = f.eyesDistance() * faceScale;
                RectF rectF = new RectF(facePoint.x * faceScale - eyeDistance,
                        facePoint.y * faceScale - 1.8f * eyeDistance,
                        facePoint.x * faceScale + eyeDistance, facePoint.y * faceScale + 1.8f * eyeDistance);
                canvas.drawRect(rectF, facePaint);
            }
        }
    }

    /**
     * Intrinsic size of the current drawable; getMatrixRectF maps it, so it must be set before any
     * rect is computed.
     */
    private int imageWidth;

    /**
     * The drawable and its layout params are read directly, so both must be present with real
     * sizes. The intrinsic size is stored before applyBaseScale and getMatrixRectF use it.
     * baseRect is taken after the base fit, so snap-back aims for the fitted position.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        downY = downX = 0;
        imageWidth = drawable.getIntrinsicWidth();
        imageHeight = drawable.getIntrinsicHeight();

        applyBaseScale();

        baseRect = getMatrixRectF();
        // Cross-multiplied aspect test: true only when the image is strictly narrower in
        // proportion than the frame, a case that applyBaseScale fits by width. Example: a 900×1600
        // image in a 600×800 frame gives 900*800 = 720000 < 600*1600 = 960000.
        wideImage = drawable.getIntrinsicWidth() * getLayoutParams().height < getLayoutParams().width * drawable.getIntrinsicHeight();

        super.setImageDrawable(drawable);
    }

    /**
     * Scale of the base fit; startCropTask divides by it so the output has the frame's size in
     * base-fit pixels.
     */
    private float baseScale;
    private boolean wideImage;
    /**
     * True when no saved matrix was passed; only then does applyBaseScale overwrite imageMatrix.
     */
    private boolean autoFit;

    /**
     * autoFit is decided before setImageBitmap, because applyBaseScale reads it when the drawable
     * is set. A saved matrix is restored as is, and only baseScale, baseRect and wideImage are
     * recomputed. The flag array is sized from faceCount, so faces must hold at least that many
     * entries.
     */
    public void setImageWithFaces(Bitmap bitmap, Matrix m, int targetShort, int targetLong, FaceDetector.Face[] faces, int faceCount, float faceScale, boolean clipTip, Bitmap source) {
        this.targetShort = targetShort;
        this.targetLong = targetLong;
        this.faces = faces;
        this.faceCount = faceCount;
        this.faceOutOfBounds = new boolean[this.faceCount];
        this.facePoint = new PointF();
        this.facePaint = new Paint();
        this.facePaint.setColor(Color.RED);
        this.facePaint.setStrokeWidth(2);
        this.facePaint.setStyle(Paint.Style.STROKE);
        this.faceScale = faceScale;
        this.sourceBitmap = source;

        if (m != null) {
            imageMatrix.set(m);
            autoFit = false;
        } else {
            autoFit = true;
        }
        setImageBitmap(bitmap);

        // The clip tip here follows the caller's flag; the face check itself runs only when
        // getIsClipTip is called.
        this.tipListener.onClipTipChanged(clipTip);
        this.setPixTipVisibility(true);
    }

    /**
     * Target print size in pixels for the short and long sides; getIsPixTip compares covered
     * source pixels against them.
     */
    private int targetShort, targetLong;

    /**
     * Cover fit: scales by the axis that makes the image fill the frame and centers the overflow
     * on the other axis. Example: a 1000×500 image in a 600×800 frame: 1000*800 > 600*500, so
     * scale = 800/500 = 1.6 and offsetX = (600 - 1600)/2 = -500.
     */
    private void applyBaseScale() {
        int iWidth = imageWidth;
        int iHeight = imageHeight;
        int viewWidth = getLayoutParams().width;
        int viewHeight = getLayoutParams().height;

        float scale;
        float offsetX = 0;
        float offsetY = 0;
        if (iWidth * viewHeight > viewWidth * iHeight) {
            scale = (float) viewHeight / (float) iHeight;
            offsetX = (viewWidth - scale * iWidth) * 0.5f;
        } else {
            scale = (float) viewWidth / (float) iWidth;
            offsetY = (viewHeight - scale * iHeight) * 0.5f;
        }
        baseScale = scale;

        if (autoFit) {
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate(Math.round(offsetX), Math.round(offsetY));
        }
    }

    /**
     * True before the first crop is submitted; after that, true only when each submitted future
     * has finished.
     */
    public boolean isAllCropTasksDone() {
        if (cropFutures == null)
            return true;

        boolean done = true;
        for (Future<?> future : cropFutures) {
            done &= future.isDone();
        }
        return done;
    }

    /**
     * Null until the first startCropTask; the activity reads it only after isAllCropTasksDone
     * returned false.
     */
    public List<Future<?>> getCropTaskFutureList() {
        return cropFutures;
    }

    /**
     * Each value the task needs is copied on the calling thread before submission, so moving the
     * image or loading another photo afterwards leaves a queued crop unchanged. The cached pool
     * creates threads as needed, so several crops can run at once.
     */
    public void startCropTask(final int index, final boolean isDimensionChanged) {
        if (cropExecutor == null) {
            cropExecutor = Executors.newCachedThreadPool();
            cropFutures = new ArrayList<>();
        }

        final Matrix finalMatrix = new Matrix(imageMatrix);
        final Bitmap finalSource = sourceBitmap;
        final float finalBaseScale = baseScale;
        final RectF rectF = getMatrixRectF();
        final int finalViewWidth = getLayoutParams().width;
        final int finalViewHeight = getLayoutParams().height;
        final boolean finalClipTip = getIsClipTip();
        final boolean finalPixTip = getIsPixTip();
        // Both branches aim at an output of the frame size divided by baseScale. Example: frame
        // 600×800 with baseScale 0.5 gives 1200×1600. Negative rect offsets become positive crop
        // origins.
        final Runnable cropTask = () -> {
            Bitmap result = null;
            float s = rectF.width() / finalSource.getWidth();
            // When the source is shown strongly shrunk, scale it down first and crop at display resolution
            if (s < 0.5f) {
                // Shrinks the whole source to the displayed rect over baseScale, so rect
                // coordinates over baseScale index it directly, then crops the frame's share.
                Bitmap bitmap = Bitmap.createScaledBitmap(finalSource, Math.round(rectF.width() / finalBaseScale),
                        Math.round(rectF.height() / finalBaseScale), true);
                System.gc();
                result = BitmapUtils.cropBitmap(bitmap, Math.round(-rectF.left / finalBaseScale),
                        Math.round(-rectF.top / finalBaseScale), Math.round(finalViewWidth / finalBaseScale), Math.round(finalViewHeight / finalBaseScale),
                        backgroundColor);

            } else {
                // Otherwise crops at source resolution, where view coordinates over s are source
                // pixels, then resizes to the output size; a null crop leaves result null.
                Bitmap bitmap = BitmapUtils.cropBitmap(finalSource, Math.round(-rectF.left / s), Math.round(-rectF.top / s),
                        Math.round(finalViewWidth / s), Math.round(finalViewHeight / s), backgroundColor);
                if (bitmap != null) {
                    result = Bitmap.createScaledBitmap(bitmap, Math.round(finalViewWidth / finalBaseScale),
                            Math.round(finalViewHeight / finalBaseScale), true);
                }
            }

            // Results are written only when a photo exists at index and the save succeeds;
            // otherwise the item is left unchanged.
            PhotoItem photoItem = MeituDiy.getPhotoManager().getPhoto(index);
            if (photoItem != null) {
                String outputPath = BitmapUtils.getCropOutputPath(photoItem);
                if (BitmapUtils.saveBitmap(result, outputPath, true)) {
                    photoItem.setCropped(true);
                    photoItem.setThumbnail(null);
                    if (isDimensionChanged) {
                        photoItem.setDimension(null);
                    }
                    photoItem.refresh();
                    photoItem.setCroppedPath(outputPath);
                    // The activity passes getCropMatrix back on the next load, so reopening
                    // restores this pan and zoom instead of the auto fit.
                    photoItem.setCropMatrix(finalMatrix);
                    photoItem.setClipTip(finalClipTip);
                    photoItem.setPixTip(finalPixTip);

                    photoItem.notifyChanged();
                }
            }
        };

        try {
            Future<?> future = cropExecutor.submit(cropTask);
            cropFutures.add(future);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        super.setBackgroundColor(backgroundColor);
        this.backgroundColor = backgroundColor;
    }

    public void setTipUserListener(TipListener tipListener) {
        this.tipListener = tipListener;
    }

    /**
     * onEditTouchStateChanged reports after every touch event whether a gesture is in progress.
     * onEditTouchReleased fires on ACTION_UP, ACTION_CANCEL and ACTION_POINTER_UP.
     */
    public interface EditStateListener {
        void onEditTouchStateChanged(boolean touching);

        void onEditTouchReleased();
    }

    /**
     * Callbacks the view calls directly, so a listener must be set before touches or
     * setImageWithFaces.
     */
    public interface TipListener {
        void onPixTipChanged(boolean showing);

        void onClipTipChanged(boolean showing);

        void onButtonsEnabledChanged(boolean enabled);
    }
}
