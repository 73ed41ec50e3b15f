/*
 * Draws a drawable through an image matrix made of two parts: a base matrix that fits the drawable
 * into the padded view area per the chosen scale type, and a supplementary matrix holding the
 * user's zoom and pan. Touches go to a pinch/drag detector and to the platform gesture detector;
 * drags, flings and pinches come back through the OnGestureListener methods, which post-multiply
 * the supplementary matrix. After each change, checkMatrixBounds shifts the result so the image is
 * centered when smaller than the view and leaves no gap when larger, and the combined matrix is
 * applied. Animated zooms and flings are posted runnables that repeat each animation frame until
 * done.
 */
package com.renvozo.meiyin.widget.zoomable;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.OverScroller;

import com.renvozo.meiyin.widget.zoomable.gestures.GestureDetector;
import com.renvozo.meiyin.widget.zoomable.gestures.OnGestureListener;

/**
 * 支持双指缩放、拖动、惯性滑动和双击缩放的ImageView
 */
public class PhotoView extends ImageView implements PhotoViewOperation, OnGestureListener {

    private static final float DEFAULT_MIN_SCALE = 1.0f;
    private static final float DEFAULT_MID_SCALE = 1.75f;
    private static final float DEFAULT_MAX_SCALE = 3.0f;
    private static final int ZOOM_DURATION = 200;

    private float mMinScale = DEFAULT_MIN_SCALE;
    private float mMidScale = DEFAULT_MID_SCALE;
    private float mMaxScale = DEFAULT_MAX_SCALE;

    /** 图片适配控件的基础矩阵 */
    private final Matrix mBaseMatrix = new Matrix();
    /** 用户缩放、拖动叠加的矩阵 */
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    /**
     * Scratch buffer reused by getScale to read matrix values.
     */
    private final float[] mMatrixValues = new float[9];

    private ScaleType mScaleType;
    private GestureDetector mScaleDragDetector;
    private android.view.GestureDetector mGestureDetector;
    private OnPhotoTapListener mOnPhotoTapListener;
    private OnViewTapListener mOnViewTapListener;
    private FlingRunnable mCurrentFlingRunnable;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // mScaleType has no initializer, so a value stored by setScaleType while the ImageView
        // constructor runs is kept; FIT_CENTER is the fallback.
        if (mScaleType == null) {
            mScaleType = ScaleType.FIT_CENTER;
        }
        // Calling super bypasses the override, so the view always draws with MATRIX while
        // mScaleType keeps the fitting mode.
        super.setScaleType(ScaleType.MATRIX);
        mScaleDragDetector = new ScaleDragDetector(context);
        mScaleDragDetector.setOnGestureListener(this);
        mGestureDetector = new android.view.GestureDetector(context, new android.view.GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
        mGestureDetector.setOnDoubleTapListener(new DefaultOnDoubleTapListener(this));
    }

    //-------------------------------------------------------------------------------
    // PhotoViewOperation
    //-------------------------------------------------------------------------------
    @Override
    public float getMinimumScale() {
        return mMinScale;
    }

    @Override
    public float getMediumScale() {
        return mMidScale;
    }

    @Override
    public float getMaximumScale() {
        return mMaxScale;
    }

    @Override
    public float getScale() {
        // Reads only the user matrix, so 1 means the fitted size; with no rotation this is the x
        // scale, e.g. sqrt(2² + 0²) = 2.
        mSuppMatrix.getValues(mMatrixValues);
        return (float) Math.sqrt(Math.pow(mMatrixValues[Matrix.MSCALE_X], 2)
                + Math.pow(mMatrixValues[Matrix.MSKEW_Y], 2));
    }

    @Override
    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        // Scales outside the min..max range are ignored without any feedback.
        if (scale < mMinScale || scale > mMaxScale) {
            return;
        }
        if (animate) {
            post(new AnimatedZoomRunnable(getScale(), scale, focalX, focalY));
        } else {
            // Replaces any existing zoom and pan, then the bounds check re-centers or clamps the
            // image.
            mSuppMatrix.setScale(scale, scale, focalX, focalY);
            checkAndDisplayMatrix();
        }
    }

    @Override
    public RectF getDisplayRect() {
        // Runs the bounds correction first; the returned RectF is a shared field that the next
        // call overwrites.
        checkMatrixBounds();
        return getDisplayRect(getDrawMatrix());
    }

    @Override
    public ImageView getImageView() {
        return this;
    }

    @Override
    public OnPhotoTapListener getOnPhotoTapListener() {
        return mOnPhotoTapListener;
    }

    @Override
    public OnViewTapListener getOnViewTapListener() {
        return mOnViewTapListener;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mOnPhotoTapListener = listener;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        mOnViewTapListener = listener;
    }

    //-------------------------------------------------------------------------------
    // ImageView
    //-------------------------------------------------------------------------------
    @Override
    public void setScaleType(ScaleType scaleType) {
        // 实际绘制始终使用MATRIX，这里记录图片的适配方式。
        if (scaleType != null && scaleType != ScaleType.MATRIX && scaleType != mScaleType) {
            mScaleType = scaleType;
            updateBaseMatrix(getDrawable());
        }
    }

    @Override
    public ScaleType getScaleType() {
        return mScaleType;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBaseMatrix(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateBaseMatrix(getDrawable());
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateBaseMatrix(getDrawable());
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        // Only a real size or position change refits, which also resets the user's zoom and pan.
        if (changed) {
            updateBaseMatrix(getDrawable());
        }
        return changed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a drawable the view behaves like a plain ImageView.
        if (getDrawable() == null) {
            return super.onTouchEvent(ev);
        }
        boolean handled = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 先由本控件处理手势，拖到图片边缘时再交还给父控件。
                ViewParent parent = getParent();
                if (parent != null) {
                    // The parent may not intercept until onDrag hands the gesture back at an image
                    // edge.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                cancelFling();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // 缩小到最小比例以下时回弹。
                if (getScale() < mMinScale) {
                    RectF rect = getDisplayRect();
                    if (rect != null) {
                        post(new AnimatedZoomRunnable(getScale(), mMinScale, rect.centerX(), rect.centerY()));
                        handled = true;
                    }
                }
                break;
            default:
                break;
        }
        // Both detectors see every event, with no short-circuit, so each keeps its own tracking
        // state.
        if (mScaleDragDetector.onTouchEvent(ev)) {
            handled = true;
        }
        if (mGestureDetector.onTouchEvent(ev)) {
            handled = true;
        }
        return handled;
    }

    //-------------------------------------------------------------------------------
    // OnGestureListener
    //-------------------------------------------------------------------------------
    @Override
    public void onDrag(float dx, float dy) {
        // Panning is skipped during a pinch, so the image moves only by the pinch's focal scaling.
        if (mScaleDragDetector.isScaling()) {
            return;
        }
        mSuppMatrix.postTranslate(dx, dy);
        checkAndDisplayMatrix();

        // 横向拖到图片边缘时，允许父控件（如ViewPager）拦截触摸事件。
        ViewParent parent = getParent();
        RectF rect = getDisplayRect(getDrawMatrix());
        if (parent != null && rect != null) {
            // After the bounds check, left >= 0 means the image's left edge is showing, and dx >=
            // 1 means the finger moves right, so e.g. a ViewPager can take the swipe to the
            // previous page.
            boolean atLeftEdge = rect.left >= 0 && dx >= 1f;
            boolean atRightEdge = rect.right <= getViewWidth() && dx <= -1f;
            if (atLeftEdge || atRightEdge) {
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        mCurrentFlingRunnable = new FlingRunnable(getContext());
        // The fling works within the padded content size.
        mCurrentFlingRunnable.fling(getViewWidth(), getViewHeight(), (int) velocityX, (int) velocityY);
        post(mCurrentFlingRunnable);
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        // The guard uses the scale before the step, e.g. 2.9 × 1.1 gives 3.19; at or above the
        // maximum only shrinking factors apply.
        if (getScale() < mMaxScale || scaleFactor < 1f) {
            mSuppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            checkAndDisplayMatrix();
        }
    }

    //-------------------------------------------------------------------------------
    // 矩阵计算
    //-------------------------------------------------------------------------------
    protected Matrix getDrawMatrix() {
        // Base first, then the user matrix, so user translations are in view pixels; the returned
        // matrix is a shared field.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    private RectF getDisplayRect(Matrix matrix) {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        // Maps the drawable's intrinsic bounds into view space.
        mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(mDisplayRect);
        return mDisplayRect;
    }

    private int getViewWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getViewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private void updateBaseMatrix(Drawable d) {
        // ImageView的构造方法中可能已回调到这里，此时矩阵尚未创建。
        if (d == null || mBaseMatrix == null) {
            return;
        }
        final float viewWidth = getViewWidth();
        final float viewHeight = getViewHeight();
        final int drawableWidth = d.getIntrinsicWidth();
        final int drawableHeight = d.getIntrinsicHeight();
        mBaseMatrix.reset();
        // When any size is unknown or zero, the base matrix stays identity.
        if (viewWidth > 0 && viewHeight > 0 && drawableWidth > 0 && drawableHeight > 0) {
            final float widthScale = viewWidth / drawableWidth;
            final float heightScale = viewHeight / drawableHeight;
            if (mScaleType == ScaleType.CENTER) {
                mBaseMatrix.postTranslate((viewWidth - drawableWidth) / 2F, (viewHeight - drawableHeight) / 2F);
            } else if (mScaleType == ScaleType.CENTER_CROP) {
                // CENTER_CROP covers the view, e.g. view 400×300 and drawable 200×200: scale
                // max(2, 1.5) = 2, shifted by (0, -50).
                float scale = Math.max(widthScale, heightScale);
                mBaseMatrix.postScale(scale, scale);
                mBaseMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2F, (viewHeight - drawableHeight * scale) / 2F);
            } else if (mScaleType == ScaleType.CENTER_INSIDE) {
                // CENTER_INSIDE never enlarges, capping the scale at 1.
                float scale = Math.min(1.0f, Math.min(widthScale, heightScale));
                mBaseMatrix.postScale(scale, scale);
                mBaseMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2F, (viewHeight - drawableHeight * scale) / 2F);
            } else {
                RectF srcRect = new RectF(0, 0, drawableWidth, drawableHeight);
                RectF dstRect = new RectF(0, 0, viewWidth, viewHeight);
                Matrix.ScaleToFit scaleToFit;
                if (mScaleType == ScaleType.FIT_START) {
                    scaleToFit = Matrix.ScaleToFit.START;
                } else if (mScaleType == ScaleType.FIT_END) {
                    scaleToFit = Matrix.ScaleToFit.END;
                } else if (mScaleType == ScaleType.FIT_XY) {
                    scaleToFit = Matrix.ScaleToFit.FILL;
                } else {
                    // FIT_CENTER, and any type not listed above, uses centered aspect fitting.
                    scaleToFit = Matrix.ScaleToFit.CENTER;
                }
                mBaseMatrix.setRectToRect(srcRect, dstRect, scaleToFit);
            }
        }
        // 换图后恢复到原始比例。
        mSuppMatrix.reset();
        checkAndDisplayMatrix();
    }

    private void checkAndDisplayMatrix() {
        // False only when there is no drawable, in which case the image matrix is not applied.
        if (checkMatrixBounds()) {
            setImageMatrix(getDrawMatrix());
        }
    }

    /**
     * 图片小于控件时居中，大于控件时不留空白
     */
    private boolean checkMatrixBounds() {
        final RectF rect = getDisplayRect(getDrawMatrix());
        if (rect == null) {
            return false;
        }
        final float height = rect.height(), width = rect.width();
        float deltaX = 0, deltaY = 0;
        final int viewHeight = getViewHeight();
        if (height <= viewHeight) {
            // Shorter images are centered, e.g. view 800, image 600 at top 50 gives +50; taller
            // ones are pulled so no gap shows at the top or bottom.
            deltaY = (viewHeight - height) / 2 - rect.top;
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }
        final int viewWidth = getViewWidth();
        if (width <= viewWidth) {
            deltaX = (viewWidth - width) / 2 - rect.left;
        } else if (rect.left > 0) {
            deltaX = -rect.left;
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
        }
        // The correction goes into the user matrix, so it persists into later drags and zooms.
        mSuppMatrix.postTranslate(deltaX, deltaY);
        return true;
    }

    private void cancelFling() {
        if (mCurrentFlingRunnable != null) {
            mCurrentFlingRunnable.cancelFling();
            mCurrentFlingRunnable = null;
        }
    }

    /**
     * Each frame computes the absolute scale for the elapsed time and applies its ratio to the
     * current scale through onScale, so the relative steps still land on the target.
     */
    private class AnimatedZoomRunnable implements Runnable {
        private final float mFocalX, mFocalY;
        private final long mStartTime;
        private final float mZoomStart, mZoomEnd;
        private final AccelerateDecelerateInterpolator mInterpolator = new AccelerateDecelerateInterpolator();

        AnimatedZoomRunnable(float currentZoom, float targetZoom, float focalX, float focalY) {
            mFocalX = focalX;
            mFocalY = focalY;
            mStartTime = System.currentTimeMillis();
            mZoomStart = currentZoom;
            mZoomEnd = targetZoom;
        }

        @Override
        public void run() {
            // Clamped at 1, e.g. 100 ms into a 200 ms zoom gives 0.5, and the interpolator maps
            // 0.5 to 0.5, so halfway.
            float t = Math.min(1f, (System.currentTimeMillis() - mStartTime) * 1f / ZOOM_DURATION);
            t = mInterpolator.getInterpolation(t);
            float scale = mZoomStart + t * (mZoomEnd - mZoomStart);
            float deltaScale = scale / getScale();
            onScale(deltaScale, mFocalX, mFocalY);
            if (t < 1f) {
                // Repeats on each animation frame until the full duration has elapsed.
                postOnAnimation(this);
            }
        }
    }

    /**
     * Scroll coordinates measure how far the image edge sits left of or above the view edge, so
     * moving it is the negated position change.
     */
    private class FlingRunnable implements Runnable {
        private final OverScroller mScroller;
        private int mCurrentX, mCurrentY;

        FlingRunnable(Context context) {
            mScroller = new OverScroller(context);
        }

        void cancelFling() {
            mScroller.forceFinished(true);
        }

        void fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {
            final RectF rect = getDisplayRect();
            if (rect == null) {
                return;
            }
            final int startX = Math.round(-rect.left);
            final int minX, maxX, minY, maxY;
            // E.g. image width 1200, view 400, left -300: start 300, range 0..800; an image that
            // fits pins the range to its start, so that axis does not move.
            if (viewWidth < rect.width()) {
                minX = 0;
                maxX = Math.round(rect.width() - viewWidth);
            } else {
                minX = maxX = startX;
            }
            final int startY = Math.round(-rect.top);
            if (viewHeight < rect.height()) {
                minY = 0;
                maxY = Math.round(rect.height() - viewHeight);
            } else {
                minY = maxY = startY;
            }
            mCurrentX = startX;
            mCurrentY = startY;
            // The fling starts unless the start equals the upper bound on both axes.
            if (startX != maxX || startY != maxY) {
                mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
            }
        }

        @Override
        public void run() {
            // A cancelled or never-started scroller ends the frame loop.
            if (mScroller.isFinished()) {
                return;
            }
            if (mScroller.computeScrollOffset()) {
                final int newX = mScroller.getCurrX();
                final int newY = mScroller.getCurrY();
                // Translates by the previous position minus the new one, since a larger scroll
                // value means the image moves left or up.
                mSuppMatrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
                checkAndDisplayMatrix();
                mCurrentX = newX;
                mCurrentY = newY;
                postOnAnimation(this);
            }
        }
    }

    /**
     * 把触摸事件转换为拖动、惯性滑动和缩放
     */
    private static class ScaleDragDetector implements GestureDetector {
        private final ScaleGestureDetector mScaleDetector;
        private final float mTouchSlop;
        private final float mMinimumVelocity;
        private OnGestureListener mListener;
        private VelocityTracker mVelocityTracker;
        private boolean mIsDragging;
        private float mLastTouchX, mLastTouchY;

        ScaleDragDetector(Context context) {
            final ViewConfiguration configuration = ViewConfiguration.get(context);
            mTouchSlop = configuration.getScaledTouchSlop();
            mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
            mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float scaleFactor = detector.getScaleFactor();
                    if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
                        return false;
                    }
                    if (mListener != null) {
                        mListener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
                    }
                    return true;
                }
            });
        }

        @Override
        public void setOnGestureListener(OnGestureListener listener) {
            mListener = listener;
        }

        @Override
        public boolean isScaling() {
            return mScaleDetector.isInProgress();
        }

        @Override
        public boolean isDragging() {
            return mIsDragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            mScaleDetector.onTouchEvent(ev);
            // 多指时取各触点的中心作为拖动位置。
            float sumX = 0, sumY = 0;
            final int count = ev.getPointerCount();
            final boolean pointerUp = ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP;
            // A pointer going up is left out, e.g. fingers at x 100 and 300 with the second
            // lifting gives 100, so the centroid does not jump.
            final int skipIndex = pointerUp ? ev.getActionIndex() : -1;
            int div = 0;
            for (int i = 0; i < count; i++) {
                if (i == skipIndex) {
                    continue;
                }
                sumX += ev.getX(i);
                sumY += ev.getY(i);
                div++;
            }
            final float x = div > 0 ? sumX / div : ev.getX();
            final float y = div > 0 ? sumY / div : ev.getY();

            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(ev);
                    mLastTouchX = x;
                    mLastTouchY = y;
                    mIsDragging = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    // Changing the pointer count rebases the last position, so the centroid shift
                    // is not taken as a drag.
                    mLastTouchX = x;
                    mLastTouchY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    final float dx = x - mLastTouchX, dy = y - mLastTouchY;
                    if (!mIsDragging) {
                        // The slop check runs until it passes once; the last position is not
                        // updated before that, so the first drag step includes the slop distance.
                        mIsDragging = Math.sqrt((dx * dx) + (dy * dy)) >= mTouchSlop;
                    }
                    if (mIsDragging) {
                        if (mListener != null) {
                            mListener.onDrag(dx, dy);
                        }
                        mLastTouchX = x;
                        mLastTouchY = y;
                    }
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(ev);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    recycleVelocityTracker();
                    break;
                case MotionEvent.ACTION_UP:
                    if (mIsDragging && mVelocityTracker != null) {
                        mLastTouchX = x;
                        mLastTouchY = y;
                        mVelocityTracker.addMovement(ev);
                        // Units of 1000 give pixels per second; velocities are negated because
                        // scroll positions move opposite to the finger.
                        mVelocityTracker.computeCurrentVelocity(1000);
                        final float vX = mVelocityTracker.getXVelocity(), vY = mVelocityTracker.getYVelocity();
                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= mMinimumVelocity && mListener != null) {
                            mListener.onFling(mLastTouchX, mLastTouchY, -vX, -vY);
                        }
                    }
                    recycleVelocityTracker();
                    break;
                default:
                    break;
            }
            // Always true, so PhotoView reports every event as handled while it has a drawable.
            return true;
        }

        /**
         * Released on up or cancel; the next down obtains a new tracker.
         */
        private void recycleVelocityTracker() {
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
        }
    }
}
