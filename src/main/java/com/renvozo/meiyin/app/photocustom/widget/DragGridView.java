/*
 * Lets the user long-press a grid item and drag a floating, enlarged copy of its image over
 * another item to swap the two. dispatchTouchEvent records the press and arms a delayed runnable;
 * once that fires, each move repositions a floating ImageView in the grid's parent, picks the
 * covered item as the target and shrinks it. A repeating runnable scrolls while the finger is near
 * the top or bottom edge. On release the images are exchanged with fade animations, and
 * OnSwapListener gets both positions minus getHeaderViewCount() * 3. The image and background
 * views inside each item are found by the ids given to setImageViewId and setImageBgViewId.
 */
package com.renvozo.meiyin.app.photocustom.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvozo.meiyin.util.NumberFormatUtil;

public class DragGridView extends HeaderGridView {
    /**
     * How long a press must stay inside its item before dragging starts.
     */
    private final static long DRAG_RESPONSE_MILLIS = 300;
    /**
     * The floating copy is drawn this much larger than the pressed image.
     */
    private final static float DRAG_IMAGE_SCALE = 1.14f;
    /**
     * The target item is shrunk to this scale while the floating copy hovers over it.
     */
    private final static float START_SWAP_SCALE = 0.917f;
    private final static long SWAP_ANIMATION_DURATION = 150;
    /**
     * A target counts as covered once the overlap exceeds this share of its visible area.
     */
    private final static float DRAG_IMAGE_INTERSECT_RATIO = 0.5f;

    private ViewGroup mViewGroup;

    private Bitmap mDragBitmap;
    private int mDownX;
    private int mDownY;
    private int moveX;
    private int moveY;
    private int mPoint2ItemTop;
    /**
     * Offset of the finger from the pressed item's top-left corner, kept so the item does not jump
     * under the finger.
     */
    private int mPoint2ItemLeft;
    private int mOffset2Top;
    /**
     * Difference between raw screen coordinates and grid coordinates at the press, used to turn
     * grid coordinates into parent margins.
     */
    private int mOffset2Left;
    private int mStatusHeight;
    /**
     * Finger y values below this border (a quarter of the height) scroll up, and values above
     * mUpScrollBorder (three quarters) scroll down.
     */
    private int mDownScrollBorder;
    private int mUpScrollBorder;

    private boolean isDrag = false;
    /**
     * Adapter position of the pressed item, or -1 when there is none; it is also read by the swap
     * animation's end callback.
     */
    private int mDragPosition = -1;
    /**
     * Target currently shown shrunk, or -1; prepareSwapAnim uses it to restore the old target when
     * the target changes.
     */
    private int mDesPosition = -1;

    private View mStartDragImageView = null;
    private View mStartDragItemView = null;
    private ImageView mDragImageView;
    /**
     * Kept so onSwapItem can cancel the target's shrink animation before it starts its own
     * animations.
     */
    private ViewPropertyAnimator mStartDragAnimator;

    private OnSwapListener mOnSwapListener;

    private static final int speed = 20;
    private Handler mHandler = new Handler();

    private int mImageViewId;

    private int mImageViewBgId;

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mStatusHeight = getStatusHeight(context);
    }

    /**
     * 用于拖拽的镜像
     * param bitmap 镜像
     * param x      触摸点x坐标
     * param y      触摸点y坐标
     */
    private void createDragImage(Bitmap bitmap, int x, int y) {
        // The copy is sized at 1.14 times the pressed image, so 100x80 becomes 114x91 after int
        // truncation.
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams((int) (mStartDragImageView.getWidth() * DRAG_IMAGE_SCALE), (int) (mStartDragImageView.getHeight() * DRAG_IMAGE_SCALE));
        updateLayoutParams(params, x, y);
        // The ImageView is reused while still present; removeDragImage nulls it, so a new one is
        // made for each drag.
        if (mDragImageView == null) {
            mDragImageView = new ImageView(getContext());
        }
        mDragImageView.setVisibility(VISIBLE);
        mDragImageView.setImageBitmap(bitmap);
        // Inserted just after this grid in the parent so it draws above it.
        mViewGroup = (ViewGroup) getParent();
        int index = mViewGroup.indexOfChild(this);
        // The parent must accept FrameLayout.LayoutParams, because onDragItem casts them back.
        if (mDragImageView.getParent() == null) {
            mViewGroup.addView(mDragImageView, index + 1, params);
        }
    }

    /**
     * 获得系统状态栏高度
     */
    private static int getStatusHeight(Context context) {
        // Takes the top of the visible window frame as the status bar height. When that is zero,
        // it reads the status_bar_height resource id by reflection. Any failure is printed and
        // leaves 0. The context must be an Activity because of the cast.
        int statusHeight = 0;
        Rect visibleFrame = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        statusHeight = visibleFrame.top;
        if (0 == statusHeight) {
            Class<?> dimenClass;
            try {
                dimenClass = Class.forName("com.android.internal.R$dimen");
                Object dimenInstance = dimenClass.newInstance();
                int resourceId = NumberFormatUtil.parseInt(dimenClass.getField("status_bar_height").get(dimenInstance).toString());
                statusHeight = context.getResources().getDimensionPixelSize(resourceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusHeight;
    }

    /**
     * 判断ev是否在view中
     */
    private boolean isTouchInItem(View dragView, int x, int y) {
        if (dragView == null) {
            return false;
        }
        // Both the item's bounds and x and y are in grid coordinates. Edges count as inside.
        int leftOffset = dragView.getLeft();
        int topOffset = dragView.getTop();
        if (x < leftOffset || x > leftOffset + dragView.getWidth()) {
            return false;
        }

        if (y < topOffset || y > topOffset + dragView.getHeight()) {
            return false;
        }

        return true;
    }

    /**
     * 处理拖拽事件
     */
    private void onDragItem(int x, int y) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mDragImageView.getLayoutParams();
        // Moves the floating copy under the finger, then re-evaluates the target. The scroll
        // runnable is removed before it is posted, so only one scroll loop runs.
        updateLayoutParams(params, x, y);
        mDragImageView.setLayoutParams(params);
        prepareSwapAnim();
        mHandler.removeCallbacks(mScrollRunnable);
        mHandler.post(mScrollRunnable);
    }

    /**
     * 停止拖拽我们将之前隐藏的item显示出来，并将镜像移除
     */
    private void onStopDrag() {
        if (isDrag) {
            // Shows the pressed item's image again; the child index is the adapter position minus
            // the first visible position.
            View view = findSwapImage(getChildAt(mDragPosition - getFirstVisiblePosition()));
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            removeDragImage();
            isDrag = false;
        }
    }

    private void onSwapItem() {
        // The target is found from the floating copy, so this must run before onStopDrag removes
        // it. Without a drag, getDesPosition gives -1 and nothing happens.
        final int desPosition = getDesPosition();
        final int dragPosition = mDragPosition;
        if (desPosition != -1) {
            View desView = getChildAt(desPosition - getFirstVisiblePosition());
            View desImageView = findSwapImage(desView);
            final View desImageBgView = findSwapImageBg(desView);
            // Both the target's image and its background must be ImageViews. The casts below also
            // assume both drawables are BitmapDrawables.
            if (desImageView == null || desImageBgView == null || !(desImageView instanceof ImageView) || !(desImageBgView instanceof ImageView)) {
                return;
            }
            if (mStartDragAnimator != null) {
                mStartDragAnimator.cancel();
            }
            final ImageView desImageViewView = (ImageView) desImageView;
            final Drawable originBg = desImageBgView.getBackground();
            final ImageView desImageBgViewView = (ImageView) desImageBgView;
            // 几个视图主要是做动画
            mDragImageView.setVisibility(View.INVISIBLE);
            desImageBgViewView.setScaleX(START_SWAP_SCALE);
            desImageBgViewView.setScaleY(START_SWAP_SCALE);
            desImageBgViewView.setVisibility(View.VISIBLE);
            Bitmap bitmap = ((BitmapDrawable) desImageViewView.getDrawable()).getBitmap();
            desImageBgViewView.setBackgroundDrawable(desImageViewView.getDrawable());
            desImageViewView.setScaleX(1);
            desImageViewView.setScaleY(1);
            desImageViewView.setImageBitmap(((BitmapDrawable) mDragImageView.getDrawable()).getBitmap());
            desImageViewView.setAlpha(0);
            AnimatorListenerAdapter swapEnd = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mOnSwapListener != null) {
                        // Fires only after the background fade ends, with positions reduced by
                        // getHeaderViewCount() * 3. The background drawable, scale and alpha are
                        // then restored.
                        mOnSwapListener.onSwap(dragPosition - (getHeaderViewCount() * 3), desPosition - (getHeaderViewCount() * 3));
                    }
                    desImageBgViewView.setBackgroundDrawable(originBg);
                    desImageBgViewView.setScaleX(1);
                    desImageBgViewView.setScaleY(1);
                    desImageBgViewView.setAlpha(1);
                    // Cleared only after the animation, and only if no new press has set it.
                    if (mDragPosition == dragPosition) {
                        mDragPosition = -1;
                    }
                }
            };
            startAlphaAnim(desImageViewView, true, null);
            startAlphaAnim(desImageBgViewView, false, swapEnd);
            if (mStartDragImageView != null) {
                mStartDragImageView.setVisibility(View.VISIBLE);
                if (bitmap != null && mStartDragImageView instanceof ImageView) {
                    mStartDragImageView.setAlpha(0);
                    ((ImageView) mStartDragImageView).setImageBitmap(bitmap);
                    startAlphaAnim(mStartDragImageView, true, null);
                }
            }
        }
    }

    /**
     * 当移动的时候准备交换
     */
    private void prepareSwapAnim() {
        // Acts only when the covered target changes. The previous target is scaled back to 1 and
        // the new one shrunk, so moving from item 4 to item 5 restores 4 and shrinks 5.
        int desPosition = getDesPosition();
        final boolean isPrepare = desPosition != -1;
        if (mDesPosition == -1 && desPosition == -1) {
            return;
        }
        if (mDesPosition == desPosition) {
            return;
        }
        if (mDesPosition != -1) {
            setDragImageScale(mDesPosition - getFirstVisiblePosition(), false);
        }
        mDesPosition = -1;
        if (isPrepare) {
            mDesPosition = desPosition;
            setDragImageScale(mDesPosition - getFirstVisiblePosition(), true);
        }
    }

    /**
     * 移除镜像
     */
    private void removeDragImage() {
        if (mDragImageView != null) {
            mViewGroup.removeView(mDragImageView);
            mDragImageView = null;
        }
    }

    /**
     * 为了动画展示放大或缩小
     * param position
     * param isImportant 是否准备交换，或者取消交换
     */
    private void setDragImageScale(int position, final boolean isImportant) {
        // position is a child index, not an adapter position; callers subtract
        // getFirstVisiblePosition().
        View desView = getChildAt(position);
        View desImageView = findSwapImage(desView);
        final View desImageBgView = findSwapImageBg(desView);
        if (desImageView != null) {
            ViewPropertyAnimator animator = desImageView.animate();
            // When shrinking, the background is hidden at once. When restoring, it reappears only
            // after the scale-up ends, so it never shows behind a shrunk image.
            if (isImportant) {
                mStartDragAnimator = animator;
            }
            animator.scaleY(isImportant ? START_SWAP_SCALE : 1).scaleX(isImportant ? START_SWAP_SCALE : 1).setDuration(SWAP_ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (desImageBgView != null && !isImportant) {
                        desImageBgView.setVisibility(View.VISIBLE);
                    }
                }
            }).start();
        }
        if (desImageBgView != null && isImportant) {
            desImageBgView.setVisibility(View.INVISIBLE);
        }
    }

    private void startAlphaAnim(View desImageView, final boolean alpha, Animator.AnimatorListener swapEnd) {
        desImageView.animate().alpha(alpha ? 1 : 0).setListener(swapEnd).setDuration(SWAP_ANIMATION_DURATION).start();
    }

    private void updateLayoutParams(FrameLayout.LayoutParams params, int x, int y) {
        // Places the enlarged copy so it stays centred on the item's spot, converted to parent
        // margins. With x=250, mPoint2ItemLeft=50, mOffset2Left=0 and width 100, leftMargin =
        // 250-50+0-100*0.14/2 = 193. The top also subtracts the status bar height, because raw
        // coordinates include it.
        params.leftMargin = (int) (x - mPoint2ItemLeft + mOffset2Left - mStartDragImageView.getWidth() * (DRAG_IMAGE_SCALE - 1) / 2);
        params.topMargin = (int) (y - mPoint2ItemTop + mOffset2Top - mStatusHeight - mStartDragImageView.getHeight() * (DRAG_IMAGE_SCALE - 1) / 2);
    }

    @Override
    protected void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        super.attachViewToParent(child, index, params);
        // Refreshes the cached parent that removeDragImage removes the floating copy from.
        mViewGroup = (ViewGroup) getParent();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int) ev.getX();
                mDownY = (int) ev.getY();
                mDragPosition = pointToPosition(mDownX, mDownY);  // 获得触摸处的位置
                // Presses off any item, or on the first getHeaderViewCount() * 3 positions, never
                // arm a drag.
                if (mDragPosition == -1 || mDragPosition < getHeaderViewCount() * 3) {
                    return super.dispatchTouchEvent(ev);
                }
                // 准备进行拖拽
                mHandler.postDelayed(mLongClickRunnable, DRAG_RESPONSE_MILLIS);
                mStartDragItemView = getChildAt(mDragPosition - getFirstVisiblePosition());
                mStartDragImageView = findSwapImage(mStartDragItemView);
                mPoint2ItemTop = mDownY - mStartDragItemView.getTop();
                mPoint2ItemLeft = mDownX - mStartDragItemView.getLeft();
                mOffset2Top = (int) (ev.getRawY() - mDownY);
                mOffset2Left = (int) (ev.getRawX() - mDownX);
                // The scroll borders come from the grid height at the press; with a height of 800,
                // they are 200 and 600.
                mDownScrollBorder = getHeight() / 4;
                mUpScrollBorder = getHeight() * 3 / 4;

                // The snapshot is taken now, while the image is still visible, because the
                // long-press runnable hides it before showing the copy.
                mStartDragImageView.setDrawingCacheEnabled(true);
                mDragBitmap = Bitmap.createBitmap(mStartDragImageView.getDrawingCache());
                mStartDragImageView.destroyDrawingCache();
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = (int) ev.getX();
                moveY = (int) ev.getY();
                // Leaving the pressed item before the delay passes cancels the drag. After the
                // drag starts, the runnable is already done.
                if (!isTouchInItem(mStartDragItemView, moveX, moveY)) {
                    mHandler.removeCallbacks(mLongClickRunnable);
                }
                if (isDrag && mDragImageView != null) {
                    onDragItem(moveX, moveY);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Unlike ACTION_CANCEL, release attempts the swap. Cancel only scales a pending
                // target back to 1.
                onSwapItem();
                mHandler.removeCallbacks(mLongClickRunnable);
                mHandler.removeCallbacks(mScrollRunnable);
                onStopDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(mLongClickRunnable);
                mHandler.removeCallbacks(mScrollRunnable);
                if (mDesPosition != -1) {
                    setDragImageScale(mDesPosition - getFirstVisiblePosition(), false);
                }
                onStopDrag();
                break;
        }
        // Every event still reaches the base grid, so normal scrolling and clicks keep working
        // alongside dragging.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 该Runnable用于判断该位置是否应该向上或向下滚动
     */
    private Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Scrolls 20 pixels every 25 ms while the finger is past a border, and stops the loop
            // otherwise. The target is re-evaluated on each step, because items move under a still
            // finger.
            int speed = 0;
            if (moveY > mUpScrollBorder) {
                speed = 20;
                mHandler.postDelayed(mScrollRunnable, 25);
            } else if (moveY < mDownScrollBorder) {
                speed = -20;
                mHandler.postDelayed(mScrollRunnable, 25);
            } else {
                speed = 0;
                mHandler.removeCallbacks(mScrollRunnable);
            }
            prepareSwapAnim();
            smoothScrollBy(speed, 10);
        }
    };
    private Runnable mLongClickRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides the pressed image and shows the enlarged snapshot at the press point, so the
            // copy appears to lift out of the item.
            isDrag = true;
            mStartDragImageView.setVisibility(View.INVISIBLE);
            createDragImage(mDragBitmap, mDownX, mDownY);
        }
    };

    /**
     * Returns the child with the image id, or the item itself when there is no such child. The
     * found view must be an ImageView because of the cast.
     */
    public View findSwapImage(View view) {
        if (view != null) {
            ImageView result = (ImageView) view.findViewById(mImageViewId);
            if (result != null) {
                return result;
            } else {
                return view;
            }
        }
        return null;
    }

    public View findSwapImageBg(View view) {
        if (view != null) {
            View result = view.findViewById(mImageViewBgId);
            if (result != null) {
                return result;
            } else {
                return view;
            }
        }
        return null;
    }


    public int getDesPosition() {
        if (mDragImageView != null) {
            Rect dragDragRect = new Rect();
            mDragImageView.getGlobalVisibleRect(dragDragRect);
            Rect dragRect = new Rect();
            // Scans children from last to first, skipping the dragged item and hidden images. It
            // returns the first whose visible area is covered by more than half. For a 100x100
            // target, a 60x90 overlap (5400 > 5000) qualifies, but 60x80 (4800) does not.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                if (getFirstVisiblePosition() + i != mDragPosition) {
                    View view = getChildAt(i);
                    view = findSwapImage(view);
                    if (view.getVisibility() == View.VISIBLE) {
                        view.getGlobalVisibleRect(dragRect);
                        Rect rect = new Rect();
                        if (rect.setIntersect(dragDragRect, dragRect)) {
                            if (rect.width() * rect.height() > dragRect.width() * dragRect.height() * DRAG_IMAGE_INTERSECT_RATIO) {
                                return i + getFirstVisiblePosition();
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * 获得拖拽项的位置
     */
    public int getDragPosition() {
        // While no press is recorded, mDragPosition is -1, so this returns a negative value.
        return mDragPosition - (getHeaderViewCount() * 3);
    }

    public void setImageBgViewId(int imageId) {
        mImageViewBgId = imageId;
    }

    public void setImageViewId(int imageId) {
        mImageViewId = imageId;
    }

    public void setOnSwapListener(OnSwapListener listener) {
        this.mOnSwapListener = listener;
    }

    public interface OnSwapListener {
        void onSwap(int oriPosition, int desPosition);
    }

}
