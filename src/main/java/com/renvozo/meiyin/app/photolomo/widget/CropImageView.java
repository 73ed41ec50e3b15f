/*
 * An image view that lets the user drag and pinch-zoom a photo inside a fixed frame, then crops
 * the framed part to a file off the UI thread. setImageBitmap stores the output size limits, face
 * data and source bitmap, and reaches setImageDrawable, which builds a center-crop matrix unless a
 * saved matrix was supplied. Touch handling shares three matrices: mSavedMatrix holds the state at
 * gesture start, mTempMatrix the gesture result, and mDrawMatrix what drawing, bound checks and
 * face checks read. On release the image snaps back to cover the frame, and TipUserListener is
 * told whether a face is cut off or the resolution is too low, so the listener must be set before
 * any image or touch arrives. saveImageToSdCard snapshots the current geometry and queues cropping
 * and saving on a thread pool whose futures callers can poll.
 */
package com.renvozo.meiyin.app.photolomo.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.FaceDetector;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.TraceLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CropImageView extends AppCompatImageView {

    private static final String TAG = "CropImageView";
    /**
     * Multiplier on the eye distance that gives the vertical half-extent of a face, used by
     * checkFace and drawFace.
     */
    public static final float FACE_VERTICAL_SCALE = 1.8f;
    private static final boolean debugMode = MeiYin.isDebug();
    private static final int NONE_ACTION = -1;
    public static final int SINGLE_ACTION = 0;
    public static final int COUPLE_ACTION = 1;
    /**
     * Snap-back animation length in milliseconds.
     */
    private static final int MOVE_BACK_DURATION = 150;
    /**
     * Scale that makes the drawable cover the layout size; saving divides view sizes by it to get
     * output pixel sizes.
     */
    private float mCenterCropScale;
    /**
     * Maps drawable coordinates to view content coordinates; the only transform onDraw applies.
     */
    private Matrix mDrawMatrix = new Matrix();
    /**
     * Bitmap that is actually cropped on save; its width against the displayed width gives the
     * display scale.
     */
    private Bitmap mSourceBitmap;

    private FaceDetector.Face[] mFace;
    private int mFaceCount;
    private float mCorrectScale;//脸部矩形根据此系数校正大小

    /**
     * Image bounds after the initial center crop, or after a pinch leaves a gap at left or top;
     * its left/top are used as offsets in checkDxDyBounds.
     */
    private RectF mTempRectF;

    private int mLastTouchX;//用来记录上一次触摸事件的位置
    private int mLastTouchY;
    @ColorInt
    private int mBackGroundColor;// 背景色
    private float mOldDist;//记录触摸的两个点的距离
    private PointF mMidPoint = new PointF();//记录缩放的中间点,这里记录中间点是为了知道两个移动点的中间点,才能以此中间点为缩放锚点
    private int mMode = NONE_ACTION;
    private Matrix mSavedMatrix = new Matrix();
    private Matrix mTempMatrix = new Matrix();
    /**
     * Pending correction scale computed during a pinch and applied around the mid point when a
     * finger lifts; 0 means no correction.
     */
    private float mResetScale;

    private TipUserListener mTipUserListener;// 提示监听器
    /**
     * Set by any move in single-finger mode, so a release can tell a tap from a drag.
     */
    private boolean mIsMove;
    private int mDrawableIntrinsicWidth;
    private int mDrawableIntrinsicHeight;


    private boolean mIsVerticalFit;////是否是从上向下铺满（布满高度），否则是从左到右（布满宽度），只在从下到上放大以重新定位初始点有效
    /**
     * Required output short and long sides in pixels; getIsPixTip flags the crop when it would
     * cover fewer source pixels.
     */
    private int mPhotoShort;
    private int mPhotoLong;
    private Paint mMyPaint;


    /**
     * Created together on the first save; this class only appends to the list.
     */
    private List<Future<?>> mFutureList;
    private ExecutorService mExecutorService;
    private OnEditStateChangedListener mOnEditStateChangedListener;
    /**
     * Reused to receive face mid points without allocating per face.
     */
    private PointF mPoint;
    /**
     * True when no saved matrix was given; only then does centerCropImage overwrite mDrawMatrix.
     */
    private boolean mNeedInit;
    /**
     * Set during a drag when the image is larger than the frame on that axis; enables the
     * mTempRectF offset in checkDxDyBounds.
     */
    private boolean mIsCheckRightAndLeft;
    private boolean mIsCheckBottomAndTop;
    private boolean[] mNeedDraw;//每张脸部是否超出边缘

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        // super.onDraw is not called, so the drawable is drawn only through padding plus
        // mDrawMatrix.
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.concat(mDrawMatrix);
        drawable.draw(canvas);

        if (debugMode) {
            drawFace(canvas);
        }

        canvas.restore();
    }

    /**
     * Picks the scale that makes the drawable cover the layout size, comparing aspect ratios by
     * cross-multiplying, then centers the overflow. Example: drawable 400x300 in a 200x200 layout
     * gives 80000 > 60000, scale 200/300 = 0.667, scaled width 266.7, dx = (200 - 266.7) / 2 =
     * -33.3, rounded to -33. Layout params are used rather than measured size, so it works before
     * layout but needs explicit pixel sizes.
     */
    private void centerCropImage() {
        float scale;
        float dx = 0;
        float dy = 0;
        int viewWidth = getLayoutParams().width;
        int viewHeight = getLayoutParams().height;
        if (mDrawableIntrinsicWidth * viewHeight > viewWidth * mDrawableIntrinsicHeight) {
            scale = (float) viewHeight / (float) mDrawableIntrinsicHeight;
            dx = (viewWidth - mDrawableIntrinsicWidth * scale) * 0.5f;
        } else {
            scale = (float) viewWidth / (float) mDrawableIntrinsicWidth;
            dy = (viewHeight - mDrawableIntrinsicHeight * scale) * 0.5f;
        }
        mCenterCropScale = scale;
        if (mNeedInit) {
            mDrawMatrix.setScale(scale, scale);
            mDrawMatrix.postTranslate(Math.round(dx), Math.round(dy));
        }
    }

    /**
     * Returns the translation that closes any gap between image edges and view edges, or null when
     * the image already covers the view. The right check runs after the left one and replaces its
     * dx; bottom likewise replaces top. Example: left at 20 with no axis offset gives dx = -20;
     * with mIsCheckRightAndLeft and mTempRectF.left = 5 it gives -15.
     */
    @Nullable
    private float[] checkDxDyBounds() {
        RectF rectF = getMatrixRectF();
        float dx = 0, dy = 0;
        if (rectF.left > 0.0f) {
            dx = -rectF.left;
            if (mIsCheckRightAndLeft) {
                dx += mTempRectF.left;
            }
        }
        if (rectF.right < getWidth()) {
            dx = getWidth() - rectF.right;
            if (mIsCheckRightAndLeft) {
                dx -= mTempRectF.left;
            }
        }

        if (rectF.top > 0.0f) {
            dy = -rectF.top;
            if (mIsCheckBottomAndTop) {
                dy += mTempRectF.top;
            }
        }
        if (rectF.bottom < getHeight()) {
            dy = getHeight() - rectF.bottom;
            if (mIsCheckBottomAndTop) {
                dy -= mTempRectF.top;
            }
        }
        if (dx == 0.0f && dy == 0.0f) {
            return null;
        }
        return new float[]{dx, dy};
    }

    @SuppressWarnings("all")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Masking strips the pointer index so multi-touch actions match the cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchX = (int) event.getX();
                mLastTouchY = (int) event.getY();
                mMode = SINGLE_ACTION;
                // Moves are applied to this saved state each time, so offsets are measured from
                // the down point and never accumulate.
                mSavedMatrix.set(mDrawMatrix);
                mTipUserListener.setButtonEnable(false);
                mTipUserListener.setClipTipVisibility(false);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (mMode == COUPLE_ACTION) {
                    // Applies the clamp found during the last move. Example: pinching to 4x the
                    // layout width stored 0.75, bringing it back to 3x.
                    if (mResetScale != 0) {
                        mTempMatrix.postScale(mResetScale, mResetScale, mMidPoint.x, mMidPoint.y);
                        mResetScale = 0;
                    }
                    // mTempMatrix holds the last pinch result; mDrawMatrix is refreshed from it
                    // before centering.
                    mDrawMatrix.set(mTempMatrix);

                    //双指操作如果结束后发现边缘里有空隙，就直接弹回去
                    center(true, true);
                    setImageMatrix(mDrawMatrix);
                    invalidate();

                    // 第一次从左上角弹回的时候记录位置
                    if (getMatrixRectF().left > 0.0f || getMatrixRectF().top > 0.0f) {
                        mTempRectF = getMatrixRectF();
                    }
                    setPixTipVisibility(true);
                    mTipUserListener.setButtonEnable(true);
                } else if (mMode == SINGLE_ACTION) {
                    if (mIsMove) {
                        float[] dxdy = checkDxDyBounds();
                        if (dxdy != null) {
                            // The animation re-enables the buttons when it ends; otherwise they
                            // are enabled right away.
                            setAnimation(dxdy);
                        } else {
                            mTempMatrix.postTranslate(0, 0);
                            mDrawMatrix.set(mTempMatrix);
                            setImageMatrix(mDrawMatrix);
                            mTipUserListener.setButtonEnable(true);
                        }
                    } else {
                        mTipUserListener.setButtonEnable(true);
                    }
                }

                // Reported on every up, cancel or pointer-up, even when no gesture was active.
                if (mOnEditStateChangedListener != null) {
                    mOnEditStateChangedListener.onEditStateEnded();
                }

                // After one finger of a pinch lifts, mode is NONE, so the remaining finger does
                // nothing until a new down.
                mIsMove = false;
                mMode = NONE_ACTION;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mMode = COUPLE_ACTION;
                // Baseline distance and matrix are taken when the second finger lands, so the
                // pinch starts from the current view state.
                mOldDist = spacing(event);
                mSavedMatrix.set(mDrawMatrix);
                setMidPoint(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMode == COUPLE_ACTION) {
                    // Rebuilt from the saved matrix each move, so scale is the total ratio since
                    // the pinch began. Example: fingers from 100 to 150 px apart give 1.5.
                    mTempMatrix.set(mSavedMatrix);
                    float newDist = spacing(event);
                    float scale = newDist / mOldDist;
                    mTempMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
                    mDrawMatrix.set(mTempMatrix);
                    setImageMatrix(mDrawMatrix);


                    boolean maxZoomScale = false;
                    //是否超过了最大倍数（3倍）
                    if (mIsVerticalFit) {
                        maxZoomScale = getMatrixRectF().width() / getLayoutParams().width > 3;
                    } else {
                        maxZoomScale = getMatrixRectF().height() / getLayoutParams().height > 3;
                    }

                    //超出最大倍数，下次直接翻滚回最大倍数（3倍）
                    if (scale >= 1 && maxZoomScale) {
                        if (mIsVerticalFit) {
                            mResetScale = (getLayoutParams().width * 3) / getMatrixRectF().width();
                        } else {
                            mResetScale = (getLayoutParams().height * 3) / getMatrixRectF().height();
                        }
                    }
                    //小于屏幕尺寸直接翻滚回宽度不足尺寸。
                    else if (scale <= 1 && ((int) getMatrixRectF().width() <= getLayoutParams().width && (int) getMatrixRectF().height() <= getLayoutParams().height)) {
                        if (mIsVerticalFit) {
                            mResetScale = getLayoutParams().width / getMatrixRectF().width();
                        } else {
                            mResetScale = getLayoutParams().height / getMatrixRectF().height();
                        }
                    } else {
                        mResetScale = 0;
                    }
                    // Resolution tip is refreshed on every pinch step.
                    setPixTipVisibility(true);
                } else if (mMode == SINGLE_ACTION) {
                    mTempMatrix.set(mSavedMatrix);
                    float currX = event.getX();
                    float currY = event.getY();

                    mIsMove = true;
                    // Offset from the down point, applied to the saved matrix.
                    float dx = currX - mLastTouchX;
                    float dy = currY - mLastTouchY;

                    RectF rectF = getMatrixRectF();
                    mIsCheckRightAndLeft = true;
                    mIsCheckBottomAndTop = true;

                    // When the image is no wider than the layout, the left/right snap offset is
                    // turned off.
                    if ((int) rectF.width() <= getLayoutParams().width) {
                        mIsCheckRightAndLeft = false;
                    }
                    if ((int) rectF.height() <= getLayoutParams().height) {
                        mIsCheckBottomAndTop = false;
                    }
                    mTempMatrix.postTranslate(dx, dy);
                    mDrawMatrix.set(mTempMatrix);
                    setImageMatrix(mDrawMatrix);
                }
                break;
            default:
                break;
        }
        // True while a single or pinch gesture is active.
        if (mOnEditStateChangedListener != null) {
            mOnEditStateChangedListener.onEditStateChanged(mMode != NONE_ACTION);
        }
        return true;
    }

    /**
     * Disabling the view makes onTouchEvent return false until the animation ends. Each frame
     * applies the difference between fraction times the total and what was already applied, so the
     * steps sum to the total at fraction 1. Example: deltaX = -20 moves -10 by fraction 0.5 and
     * another -10 by 1.0.
     */
    private void setAnimation(final float[] dxdy) {
        final float deltaX = dxdy[0], deltaY = dxdy[1];
        this.setEnabled(false);
        final ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setFloatValues(0f, 1f);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                CropImageView.this.setEnabled(true);
                mTipUserListener.setButtonEnable(true);
            }
        });
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float lastDx = 0.0f, lastDy = 0.0f;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                float currentDx = deltaX * fraction, currentDy = deltaY * fraction;
                float dx = (currentDx - lastDx), dy = (currentDy - lastDy);
                lastDx += dx;
                lastDy += dy;

                mTempMatrix.postTranslate(dx, dy);
                mDrawMatrix.set(mTempMatrix);
                setImageMatrix(mDrawMatrix);
            }
        });
        valueAnimator.setDuration(MOVE_BACK_DURATION);
        valueAnimator.start();
    }

    /**
     * Needs at least two pointers; uses pointer indexes 0 and 1.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public void setMidPoint(MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        mMidPoint.set(x / 2, y / 2);
    }

    /**
     * Per axis: an image smaller than the layout is centered; otherwise a gap at top/left is
     * closed, else a gap at bottom/right. Example: height 800 in a 600 layout with top at 30 gives
     * deltaY = -30. Only mDrawMatrix changes; callers must call setImageMatrix and invalidate.
     */
    protected void center(boolean horizontal, boolean vertical) {

        float deltaX = 0, deltaY = 0;

        RectF rect = getMatrixRectF();

        if (vertical) {
            float height = rect.height();
            if (height < getLayoutParams().height) {
                deltaY = (getLayoutParams().height - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < getLayoutParams().height) {
                deltaY = getHeight() - rect.bottom;
            }
        }

        if (horizontal) {
            float width = rect.width();
            if (width < getLayoutParams().width) {
                deltaX = (getLayoutParams().width - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < getLayoutParams().width) {
                deltaX = getLayoutParams().width - rect.right;
            }
        }
        mDrawMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Maps the intrinsic bounds through mDrawMatrix into a new RectF each call, so callers may
     * keep the result.
     */
    private RectF getMatrixRectF() {
        Matrix matrix = mDrawMatrix;
        RectF rectF = new RectF();
        rectF.set(0, 0, mDrawableIntrinsicWidth, mDrawableIntrinsicHeight);
        matrix.mapRect(rectF);
        return rectF;
    }

    /**
     * Everything the task needs is captured on the calling thread, so later gestures don't affect
     * a queued crop. mSourceBitmap must already be set.
     */
    public void saveImageToSdCard(final int index, final boolean isA) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
            mFutureList = new ArrayList<>();
        }

        final Matrix matrix = new Matrix(mDrawMatrix);
        final Bitmap sourceBitmap = mSourceBitmap;
        final float centerCropScale = mCenterCropScale;
        final RectF matrixRectF = getMatrixRectF();
        final int viewWidth = getLayoutParams().width;
        final int viewHeight = getLayoutParams().height;
        final boolean isClipTip = getIsClipTip();
        final boolean isPixTip = getIsPixTip();
        Runnable runnable = () -> {
            Bitmap cropBitmap = null;
            Bitmap crop;
            // Displayed width over source width; dividing view offsets by it converts them to
            // source pixels.
            float matrixScale = matrixRectF.width() / sourceBitmap.getWidth();
            // 显示比例小于0.5时先缩放再裁剪，否则先裁剪再缩放
            if (matrixScale < 0.5f) {
                // Small display scale: the source is first scaled to output size (displayed size /
                // centerCropScale), then cropped there. Example: view width 600 with
                // centerCropScale 0.5 gives an output width of 1200.
                crop = Bitmap.createScaledBitmap(sourceBitmap, Math.round(matrixRectF.width() / centerCropScale), Math.round(matrixRectF.height() / centerCropScale), true);
                System.gc();
                cropBitmap = BitmapUtil.cropBitmap(crop, Math.round(-matrixRectF.left / centerCropScale), Math.round(-matrixRectF.top / centerCropScale), Math.round(viewWidth / centerCropScale), Math.round(viewHeight / centerCropScale), mBackGroundColor);
            } else {
                // Otherwise the frame is cropped in source pixels and then scaled to the same
                // output size.
                cropBitmap = BitmapUtil.cropBitmap(sourceBitmap, Math.round(-matrixRectF.left / matrixScale), Math.round(-matrixRectF.top / matrixScale), Math.round(viewWidth / matrixScale), Math.round(viewHeight / matrixScale), mBackGroundColor);
                if (cropBitmap != null) {
                    crop = Bitmap.createScaledBitmap(cropBitmap, Math.round(viewWidth / centerCropScale), Math.round(viewHeight / centerCropScale), true);
                    cropBitmap = crop;
                }
            }

            ImageBean ib = MeiYin.getImageConfig().getImageByIndex(index);
            if (ib != null) {
                String imageCropPath = BitmapUtil.getImageCropPath(ib);
                boolean result = BitmapUtil.saveImage(cropBitmap, imageCropPath, true);
                // On a failed save the ImageBean is left unchanged; isA additionally clears the
                // preview upload url.
                if (result) {
                    ib.setNeedProcess(true);
                    ib.setUploadUrl(null);
                    if (isA) {
                        ib.setPreviewUploadUrl(null);
                    }
                    ib.setCroppedByUser();
                    ib.setCropPath(imageCropPath);
                    ib.setMatrix(matrix);
                    ib.setClipFace(isClipTip);
                    ib.setNotDistinct(isPixTip);
                    ib.updatePhotoOrder();
                }
            }
        };
        try {
            mFutureList.add(mExecutorService.submit(runnable));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when no save was ever requested; otherwise checks every future recorded since the first
     * save.
     */
    public boolean isAllCropTaskDone() {
        if (mFutureList == null) {
            return true;
        }
        boolean isAllDone = true;
        for (Future<?> f : mFutureList) {
            isAllDone &= f.isDone();
        }
        return isAllDone;
    }

    public List<Future<?>> getCropTaskFutureList() {
        return mFutureList;
    }

    public void setPixTipVisibility(boolean isShow) {
        mTipUserListener.setPixTipVisibility(isShow && getIsPixTip());
    }

    /**
     * Scale is the displayed width (truncated) over the source width, so view size / scale is how
     * many source pixels the frame covers. The frame's longer side is compared with mPhotoLong.
     * Example: source 2000 wide shown at 1000 gives 0.5; a 600x800 frame covers 1200x1600, checked
     * as 1600 against mPhotoLong and 1200 against mPhotoShort. A non-positive layout size falls
     * back to the source size.
     */
    public boolean getIsPixTip() {
        float scale = (float) (int) getMatrixRectF().width() / mSourceBitmap.getWidth();
        int viewWidth = getLayoutParams().width > 0 ? getLayoutParams().width : mSourceBitmap.getWidth();
        int viewHeight = getLayoutParams().height > 0 ? getLayoutParams().height : mSourceBitmap.getHeight();
        boolean isPixTip;
        if (viewHeight > viewWidth) {
            isPixTip = Math.round(viewHeight / scale) < mPhotoLong ||
                    Math.round(viewWidth / scale) < mPhotoShort ||
                    mSourceBitmap.getHeight() < mPhotoLong ||
                    mSourceBitmap.getWidth() < mPhotoShort;
        } else {
            isPixTip = Math.round(viewHeight / scale) < mPhotoShort
                    || Math.round(viewWidth / scale) < mPhotoLong
                    || mSourceBitmap.getHeight() < mPhotoShort
                    || mSourceBitmap.getWidth() < mPhotoLong;
        }
        return isPixTip;
    }

    /**
     * True when at least one face is flagged as too close to the frame edge at the current
     * position.
     */
    public boolean getIsClipTip() {
        checkFace();//重新检查是否截取到头，因为被移动了
        boolean isClipTip = false;

        for (int i = 0; i < mFaceCount; i++) {
            if (mNeedDraw[i]) {
                isClipTip = true;
                break;
            }
        }
        return isClipTip;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // Passed to BitmapUtil.cropBitmap when saving.
        mBackGroundColor = color;
    }

    public void setTipUserListener(TipUserListener tipUserListener) {
        mTipUserListener = tipUserListener;
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        mLastTouchX = mLastTouchY = 0;
        // Dereferenced without a check, so drawable must be non-null.
        mDrawableIntrinsicWidth = drawable.getIntrinsicWidth();
        mDrawableIntrinsicHeight = drawable.getIntrinsicHeight();

        centerCropImage();
        // Resets the snap offset rect to the bounds right after center crop.
        mTempRectF = getMatrixRectF();

        //宽度是否填充（宽度同高度一样） 或者 高度是否填充（宽度不填满）
        //Drawable图片宽高比（短边1，长边n）小于于CropImageView向外扩大(Layout参数)的宽高比（短边1，长边n）
        //即图片边较短，x相对y必定缩放更大，即优先填充x，
        mIsVerticalFit = drawable.getIntrinsicWidth() * getLayoutParams().height <
                getLayoutParams().width * drawable.getIntrinsicHeight();
        // Fields above must be set first because the superclass call may trigger drawing that
        // reads them.
        super.setImageDrawable(drawable);
    }

    /**
     * Fields are set before setImageBitmap(pSrc) because that reaches setImageDrawable, whose
     * center crop reads mNeedInit, and setPixTipVisibility needs mSourceBitmap. A non-null pMatrix
     * restores an earlier crop position instead of center cropping. pFace must hold at least
     * pFaceCount entries; mTipUserListener must already be set.
     */
    public void setImageBitmap(Bitmap pSrc, Matrix pMatrix, int pShort, int pLong,
                               FaceDetector.Face[] pFace, int pFaceCount, float correctScale, boolean needDraw, Bitmap pSourceSrc) {
        this.mPhotoShort = pShort;
        this.mPhotoLong = pLong;
        this.mFace = pFace;
        this.mFaceCount = pFaceCount;
        this.mNeedDraw = new boolean[mFaceCount];
        this.mPoint = new PointF();

        // Red stroke paint used only by drawFace in debug mode.
        this.mMyPaint = new Paint();
        mMyPaint.setColor(0xffff0000);
        mMyPaint.setStrokeWidth(2);
        mMyPaint.setStyle(Paint.Style.STROKE);

        this.mCorrectScale = correctScale;
        this.mSourceBitmap = pSourceSrc;
        if (pMatrix != null) {
            mDrawMatrix.set(pMatrix);
            mNeedInit = false;
        } else {
            mNeedInit = true;
        }
        setImageBitmap(pSrc);

        mTipUserListener.setClipTipVisibility(needDraw);
        setPixTipVisibility(true);
    }

    //计算是否截取到头
    private void checkFace() {
        float distanceVertical;
        float distanceHorizontal;
        float eyesDistance;

        for (int i = 0; i < mFaceCount; i++) {
            if (mFace[i] != null) {
                mFace[i].getMidPoint(mPoint);

                RectF rectF = new RectF(0, 0, mPoint.x * mCorrectScale, mPoint.y * mCorrectScale);
                mDrawMatrix.mapRect(rectF);

                eyesDistance = mFace[i].eyesDistance() * mCorrectScale
                        * getMatrixRectF().width() / mDrawableIntrinsicWidth;

                distanceHorizontal = rectF.left + rectF.width();
                distanceVertical = rectF.top + rectF.height();
                float verticalMargin = eyesDistance * FACE_VERTICAL_SCALE;

                // 脸部中心离任一边缘过近即视为截取到头
                mNeedDraw[i] = distanceHorizontal > getLayoutParams().width - eyesDistance
                        || distanceHorizontal < eyesDistance
                        || distanceVertical > getLayoutParams().height - verticalMargin
                        || distanceVertical < verticalMargin;
                if (i == 0 && debugMode) {
                    TraceLog.d("gsy_image_rect", "[CropImageView] rectF.left:" + rectF.left + " distanceHorizontal:" + distanceHorizontal + " rectF.right:" + rectF.right + " distanceVertical:" + distanceVertical
                            + " rectF.width:" + rectF.width() + " rectF.height:" + rectF.height()
                            + " mPoint.x:" + mPoint.x + " mPoint.y:" + mPoint.y);
                }
            }
        }
    }

    /**
     * Called inside the canvas concatenated with mDrawMatrix, so boxes use drawable coordinates:
     * eye distance wide each side, 1.8 times that tall.
     */
    private void drawFace(Canvas pCanvas) {
        float distanceVertical;
        float distanceHorizontal;
        for (int i = 0; i < mFaceCount; i++) {
            if (mFace[i] != null) {
                mFace[i].getMidPoint(mPoint);
                distanceHorizontal = mFace[i].eyesDistance() * mCorrectScale;
                distanceVertical = FACE_VERTICAL_SCALE * distanceHorizontal;
                pCanvas.drawRect(new RectF(mPoint.x * mCorrectScale - distanceHorizontal,
                        mPoint.y * mCorrectScale - distanceVertical,
                        mPoint.x * mCorrectScale + distanceHorizontal,
                        mPoint.y * mCorrectScale + distanceVertical), mMyPaint);
            }
        }
    }


    public void setOnEditStateChangedListener(OnEditStateChangedListener pOnEditStateChangedListener) {
        this.mOnEditStateChangedListener = pOnEditStateChangedListener;
    }

    /**
     * Receives tip visibility and button enable state from gestures and image loading.
     */
    public interface TipUserListener {
        void setClipTipVisibility(boolean pIsShow);

        void setPixTipVisibility(boolean pIsShow);

        void setButtonEnable(boolean pEnable);
    }

    /**
     * onEditStateChanged fires after every touch event; onEditStateEnded on each release or
     * cancel.
     */
    public interface OnEditStateChangedListener {
        void onEditStateChanged(boolean pIsChanged);

        void onEditStateEnded();
    }


}
