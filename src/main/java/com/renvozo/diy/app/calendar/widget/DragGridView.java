/*
 * Turns a header grid into a drag-to-swap grid. A press on a non-header cell snapshots its image
 * and arms a 300 ms long press. When that fires, the cell's image hides and an enlarged floating
 * ImageView with the snapshot is added to the parent just above the grid. Moves reposition it,
 * shrink the cell it mostly covers and auto-scroll near the top or bottom quarter. On release the
 * two cells cross-fade for 150 ms, and only then does OnSwapListener get both indices with header
 * cells subtracted.
 */
package com.renvozo.diy.app.calendar.widget;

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
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvozo.diy.util.IntParser;

public class DragGridView extends HeaderGridView {

    private boolean dragging = false;
    /**
     * Raw grid position, header cells included; each header counts as three positions throughout
     * this class.
     */
    private int pressedPosition = AdapterView.INVALID_POSITION;//选中的位置
    /**
     * Cell currently shrunk as the drop target, or INVALID_POSITION.
     */
    private int hoverPosition = AdapterView.INVALID_POSITION;//悬停

    private OnSwapListener swapListener;
    private int downX;
    private int downY;
    private int moveX;
    private int moveY;
    /**
     * rawOffset is the gap between screen and grid coordinates of the touch; offset is the touch
     * point within the pressed cell, so the floating view keeps the point where it was grabbed.
     */
    private int rawOffsetY;
    private int offsetY;
    private int rawOffsetX;
    private int offsetX;
    private int statusBarHeight;

    private ImageView dragView;
    private Bitmap dragBitmap;

    private View pressedImage = null;
    private View pressedItem = null;
    private Handler handler = new Handler();
    /**
     * Runs only if no up, cancel or move out of the pressed cell removed it within 300 ms of the
     * press.
     */
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            dragging = true;
            pressedImage.setVisibility(View.INVISIBLE);
            showDragView(dragBitmap, downX, downY);
        }
    };

    private int scrollDownThreshold;
    private int scrollUpThreshold;
    /**
     * Reposts itself every 25 ms while the finger is in the bottom or top quarter, scrolling 20 px
     * per tick, and stops in the middle band. Example: height 800 gives thresholds 200 and 600, so
     * moveY 650 scrolls down. The hover target is recomputed each tick because scrolling moves
     * cells under a still finger.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            int delta;
            if (moveY > scrollDownThreshold) {
                delta = 20;
                handler.postDelayed(autoScrollRunnable, 25);
            } else if (moveY < scrollUpThreshold) {
                delta = -20;
                handler.postDelayed(autoScrollRunnable, 25);
            } else {
                delta = 0;
                handler.removeCallbacks(autoScrollRunnable);
            }
            updateHoverTarget();
            smoothScrollBy(delta, 10);
        }
    };
    private ViewPropertyAnimator itemAnimator;
    private int imageViewId;
    private ViewGroup parentView;
    private int imageBgViewId;

    public DragGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        statusBarHeight = getStatusBarHeight(context);
    }

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        super.attachViewToParent(child, index, params);
        parentView = (ViewGroup) getParent();
    }

    public void setOnSwapListener(OnSwapListener swapListener) {
        this.swapListener = swapListener;
    }

    public void setImageViewId(int imageViewId) {
        this.imageViewId = imageViewId;
    }

    public void setImageBgViewId(int imageBgViewId) {
        this.imageBgViewId = imageBgViewId;
    }

    /**
     * Falls back to the cell itself when it has no child with the id, so the result is null only
     * for a null cell.
     */
    public View findImageView(View parentView) {
        if (parentView != null) {
            ImageView handleView = parentView.findViewById(imageViewId);
            if (handleView != null) {
                return handleView;
            }
        }
        return parentView;
    }

    public View findBgView(View parentView) {
        if (parentView != null) {
            View handleView = parentView.findViewById(imageBgViewId);
            if (handleView != null) {
                return handleView;
            }
        }
        return parentView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                pressedPosition = pointToPosition(downX, downY);
                // Empty space and header cells pass straight through without arming a drag.
                if (pressedPosition == AdapterView.INVALID_POSITION || pressedPosition < getHeaderViewCount() * 3) {
                    return super.dispatchTouchEvent(ev);
                }
                handler.postDelayed(longPressRunnable, 300);
                // Children are indexed from the first visible position, so the raw position is
                // shifted to a child index.
                pressedItem = getChildAt(pressedPosition - getFirstVisiblePosition());
                pressedImage = findImageView(pressedItem);
                offsetY = downY - pressedItem.getTop();
                offsetX = downX - pressedItem.getLeft();
                rawOffsetY = (int) (ev.getRawY() - downY);
                rawOffsetX = (int) (ev.getRawX() - downX);
                scrollUpThreshold = getHeight() / 4;
                scrollDownThreshold = getHeight() * 3 / 4;
                // The snapshot is taken on every press on a cell, before knowing whether a long
                // press follows.
                pressedImage.setDrawingCacheEnabled(true);
                dragBitmap = Bitmap.createBitmap(pressedImage.getDrawingCache());
                pressedImage.destroyDrawingCache();
                break;
            case MotionEvent.ACTION_UP:
                // animateDrop runs before endDrag because it reads the floating view, which
                // endDrag removes; with no drag, dragView is null, the target is invalid and it
                // returns at once.
                animateDrop();
                handler.removeCallbacks(longPressRunnable);
                handler.removeCallbacks(autoScrollRunnable);
                endDrag();
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = (int) ev.getX();
                moveY = (int) ev.getY();
                // Leaving the pressed cell before the long press fires cancels it, so ordinary
                // scrolling does not start a drag.
                if (!isPointInView(pressedItem, moveX, moveY)) {
                    handler.removeCallbacks(longPressRunnable);
                }
                if (dragging && dragView != null) {
                    moveDragView(moveX, moveY);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the drag without a swap and restores the hovered cell's scale.
                handler.removeCallbacks(longPressRunnable);
                handler.removeCallbacks(autoScrollRunnable);
                if (hoverPosition != AdapterView.INVALID_POSITION) {
                    setItemScaled(hoverPosition - getFirstVisiblePosition(), false);
                }
                endDrag();
                break;
            default:
                break;
        }
        // Every event still reaches the grid, so its own scrolling and clicks keep working.
        return super.dispatchTouchEvent(ev);
    }

    private boolean isPointInView(View view, int x, int y) {
        if (view == null) {
            return false;
        }

        int left = view.getLeft();
        int top = view.getTop();
        // Bounds are in grid coordinates and include the edges.
        if (x < left || x > left + view.getWidth()) {
            return false;
        }
        return y >= top && y <= top + view.getHeight();
    }

    private void showDragView(Bitmap bitmap, int x, int y) {
        // The floating view is 1.14 times the pressed image; index + 1 below places it just above
        // the grid among the parent's children.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (pressedImage.getWidth() * 1.14F), (int) (pressedImage.getHeight() * 1.14F));
        updateDragMargins(params, x, y);
        if (dragView == null) {
            dragView = new ImageView(getContext());
        }
        dragView.setVisibility(View.VISIBLE);
        dragView.setImageBitmap(bitmap);
        parentView = (ViewGroup) getParent();
        int index = parentView.indexOfChild(this);
        if (dragView.getParent() == null) {
            parentView.addView(dragView, index + 1, params);
        }
    }

    private void removeDragView() {
        if (dragView != null) {
            parentView.removeView(dragView);
            dragView = null;
        }
    }

    private void moveDragView(int x, int y) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dragView.getLayoutParams();
        updateDragMargins(params, x, y);
        dragView.setLayoutParams(params);
        updateHoverTarget();
        handler.removeCallbacks(autoScrollRunnable);
        handler.post(autoScrollRunnable);
    }

    /**
     * Adapter index of the pressed cell. Example: with one header and raw position 5 it returns 2.
     */
    public int getDragPosition() {
        return pressedPosition - getHeaderViewCount() * 3;
    }

    private void updateDragMargins(FrameLayout.LayoutParams params, int x, int y) {
        // x - offsetX is the cell's left in grid coordinates, rawOffsetX shifts it to screen
        // coordinates, and half the extra 14% is subtracted to centre the enlarged copy. Example:
        // a 200 px image gives a 228 px copy shifted 14 px left. The top also subtracts the status
        // bar height.
        params.leftMargin = (int) (x - offsetX + rawOffsetX - pressedImage.getWidth() * 0.13999999F / 2);
        params.topMargin = (int) (y - offsetY + rawOffsetY - statusBarHeight - pressedImage.getHeight() * 0.13999999F / 2);
    }

    private void animateDrop() {
        final int desPosition = getDesPosition();
        final int fromPosition = pressedPosition;
        if (desPosition == AdapterView.INVALID_POSITION) {
            return;
        }
        View desView = getChildAt(desPosition - getFirstVisiblePosition());
        View desImageView = findImageView(desView);
        final View desBgView = findBgView(desView);
        if (desImageView == null || desBgView == null) {
            return;
        }
        if (!(desImageView instanceof ImageView) || ! (desBgView instanceof ImageView)) {
            return;
        }
        // Cancels the latest hover scale-down so it does not override the scale reset below.
        if (itemAnimator != null) {
            itemAnimator.cancel();
        }
        final ImageView handleView = (ImageView) desImageView;
        final ImageView bgView = (ImageView) desBgView;
        // The cells look swapped before the data is: the target's background, at hover scale,
        // takes the target's old image and fades out; the target image takes the dragged snapshot
        // and fades in; the pressed cell takes the target's old image and fades in.
        dragView.setVisibility(View.INVISIBLE);
        bgView.setScaleX(0.917F);
        bgView.setScaleY(0.917F);
        bgView.setVisibility(View.VISIBLE);
        final Drawable backgroundDrawable = bgView.getBackground();
        Drawable imageDrawable = handleView.getDrawable();
        final Bitmap imageBitmap = ((BitmapDrawable) imageDrawable).getBitmap();
        bgView.setBackgroundDrawable(imageDrawable);
        handleView.setScaleX(1);
        handleView.setScaleY(1);
        handleView.setImageBitmap(((BitmapDrawable) dragView.getDrawable()).getBitmap());
        handleView.setAlpha(0f);
        AnimatorListenerAdapter animatorListenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Runs only after the 150 ms fade, with adapter indices.
                if (swapListener != null) {
                    swapListener.onSwap(fromPosition - (3 * getHeaderViewCount()), desPosition - (3 * getHeaderViewCount()));
                }
                bgView.setBackgroundDrawable(backgroundDrawable);
                bgView.setScaleX(1);
                bgView.setScaleY(1);
                bgView.setAlpha(1f);
                // Reset only if no new press replaced pressedPosition during the fade.
                if (pressedPosition == fromPosition) {
                    pressedPosition = AdapterView.INVALID_POSITION;
                }
            }
        };
        animateAlpha(handleView, true, null);
        animateAlpha(bgView, false, animatorListenerAdapter);
        if (pressedImage != null) {
            pressedImage.setVisibility(View.VISIBLE);
            if (imageBitmap != null && pressedImage instanceof ImageView) {
                pressedImage.setAlpha(0f);
                ((ImageView) pressedImage).setImageBitmap(imageBitmap);
                animateAlpha(pressedImage, true, null);
            }
        }
    }

    private void animateAlpha(View view, boolean show, Animator.AnimatorListener listener) {
        view.animate().alpha(show ? 1f : 0f).setListener(listener).setDuration(150).start();
    }

    private void updateHoverTarget() {
        int position = getDesPosition();
        boolean isValidPosition = position != AdapterView.INVALID_POSITION;
        // Nothing to do when the target is unchanged, including staying invalid.
        if (hoverPosition == AdapterView.INVALID_POSITION && position == AdapterView.INVALID_POSITION || hoverPosition == position) {
            return;
        }
        if (hoverPosition != AdapterView.INVALID_POSITION) {
            setItemScaled(hoverPosition - getFirstVisiblePosition(), false);
        }

        hoverPosition = AdapterView.INVALID_POSITION;
        if (isValidPosition) {
            hoverPosition = position;
            setItemScaled(hoverPosition - getFirstVisiblePosition(), true);
        }
    }

    /**
     * Hovered cells shrink to 0.917 and hide their background at once; unscaling shows the
     * background only after the 150 ms animation ends.
     */
    private void setItemScaled(int childIndex, final boolean scaled) {
        View view = getChildAt(childIndex);
        View imageView = findImageView(view);
        final View bgView = findBgView(view);
        if (imageView != null) {
            ViewPropertyAnimator animator = imageView.animate();
            if (scaled) {
                // Kept so animateDrop can cancel the latest scale-down.
                itemAnimator = animator;
            }
            animator.scaleY(scaled ? 0.917F : 1)
                    .scaleX(scaled ? 0.917F : 1)
                    .setDuration(150)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            if (bgView != null && !scaled) {
                                bgView.setVisibility(View.VISIBLE);
                            }
                        }
                    })
                    .start();
        }
        if (bgView != null && scaled) {
            bgView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Scans visible children from last to first, skipping the pressed cell and hidden images, and
     * returns the first whose image overlaps the floating view by more than half its own area.
     * Example: a 200 x 200 image needs over 20000 px², so a 150 x 150 overlap (22500) qualifies.
     * If several qualify, the highest index wins.
     */
    public int getDesPosition() {
        if (dragView != null) {
            Rect frame = new Rect();
            dragView.getGlobalVisibleRect(frame);
            Rect item = new Rect();
            int i = getChildCount() - 1;
            while (i >= 0) {
                int position = getFirstVisiblePosition() + i;
                if (position != pressedPosition) {
                    View v = getChildAt(i);
                    v = findImageView(v);
                    if (v.getVisibility() == View.VISIBLE) {
                        v.getGlobalVisibleRect(item);
                        Rect tmp = new Rect();
                        if (tmp.setIntersect(frame, item)) {
                            int area = tmp.width() * tmp.height();
                            float threshold = 0.5f * (float) (item.width() * item.height());
                            if (area > threshold) {
                                return i + getFirstVisiblePosition();
                            }
                        }
                    }
                }
                i--;
            }
        }
        return AdapterView.INVALID_POSITION;
    }

    /**
     * Only a started drag has a hidden cell image and a floating view to undo.
     */
    private void endDrag() {
        if (dragging) {
            View view = findImageView(getChildAt(pressedPosition - getFirstVisiblePosition()));
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            removeDragView();
            dragging = false;
        }
    }

    private static int getStatusBarHeight(Context context) {
        // The visible frame's top is taken as the status bar height; the constructor calls this,
        // so the context must be an Activity.
        Rect frame = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;

        // When that is zero, the system status bar dimension is read by reflection; any failure
        // leaves 0.
        if (statusBarHeight == 0) {
            try {
                Class<?> barClass = Class.forName("com.android.internal.R$dimen");
                Object barObject = barClass.newInstance();
                int height = IntParser.parse(barClass.getField("status_bar_height").get(barObject).toString());
                statusBarHeight = context.getResources().getDimensionPixelSize(height);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return statusBarHeight;
    }

    /**
     * Both indices exclude header cells, matching getDragPosition.
     */
    public interface OnSwapListener {
        void onSwap(int from, int to);
    }
}
