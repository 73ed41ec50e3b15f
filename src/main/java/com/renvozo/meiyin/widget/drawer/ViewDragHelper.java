/*
 * The parent passes onInterceptTouchEvent events to shouldInterceptTouchEvent and onTouchEvent
 * events to processTouchEvent. Both record each pointer's positions, find the child under a
 * finger, and capture it once the Callback agrees. While dragging, dragTo moves the captured view
 * by offsets the Callback clamps. On release the Callback may start a settle, and
 * smoothSlideViewTo starts one too. The OverScroller then runs, and the parent must call
 * continueSettling on each frame until it returns false. The state runs from idle to dragging,
 * then settling, then back to idle, and a captured view exists only outside idle.
 */
package com.renvozo.meiyin.widget.drawer;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

import java.util.Arrays;

/**
 * Drags the children of a ViewGroup with the finger and slides them into place afterwards.
 * Unlike the support library's helper it can be subclassed: the constructor is public and
 * findTopChildUnder, mParentView and mCallback are open to subclasses, so a parent can decide
 * itself which child lies under a touch (DragLayout picks rotated and scaled views that way).
 */
public class ViewDragHelper {

    /**
     * Stands for no active pointer; set by cancel and smoothSlideViewTo.
     */
    private static final int INVALID_POINTER = -1;

    /**
     * No view is being dragged or animated.
     */
    private static final int STATE_IDLE = 0;

    /**
     * A view follows the finger.
     */
    private static final int STATE_DRAGGING = 1;

    /**
     * A view slides to its final position on its own.
     */
    private static final int STATE_SETTLING = 2;

    /**
     * Duration of a settle without velocity that covers no part of the drag range; a full range
     * doubles it.
     */
    private static final int BASE_SETTLE_DURATION = 256; // ms
    /**
     * Cap on each axis's duration, so slow flings and zero drag ranges still finish within 600 ms.
     */
    private static final int MAX_SETTLE_DURATION = 600; // ms

    /**
     * Quintic ease-out: fast at the start, slowing to a stop.
     */
    private static final Interpolator sInterpolator = t -> {
        // The shift to t−1 makes t^5+1 run from 0 at t=0 to 1 at t=1; t=0.5 gives
        // 1−0.03125=0.96875, nearly the whole distance at half the time.
        t -= 1.0f;
        return t * t * t * t * t + 1.0f;
    };

    protected final ViewGroup mParentView;
    protected final Callback mCallback;

    /**
     * Touch slop in pixels, already scaled for the screen density; a move must exceed it before it
     * counts as a drag.
     */
    private final int mTouchSlop;
    /**
     * Fling limits in pixels per second: clampMag turns smaller velocities into 0 and caps larger
     * ones.
     */
    private final float mMaxVelocity;
    private final float mMinVelocity;
    /**
     * Drives every settle with the quintic interpolator; continueSettling reads its current
     * position.
     */
    private final OverScroller mScroller;

    /**
     * One of the STATE_ values, starting at 0 (idle); changed only through setDragState.
     */
    private int mDragState;
    /**
     * The pointer whose moves drive the captured view; INVALID_POINTER while none does.
     */
    private int mActivePointerId = INVALID_POINTER;

    // Per pointer id: where it went down and where it was at the last processed move.
    private float[] mInitialMotionX;
    private float[] mInitialMotionY;
    private float[] mLastMotionX;
    private float[] mLastMotionY;
    /**
     * Bit mask by pointer id of the pointers whose down is recorded; ids 0 and 2 give 0b101 = 5.
     * It decides which array slots may be read.
     */
    private int mPointersDown;

    /**
     * Obtained on the first event after a cancel, and recycled and nulled by cancel.
     */
    private VelocityTracker mVelocityTracker;
    /**
     * The view being dragged or settled; setDragState clears it when the state turns idle.
     */
    private View mCapturedView;
    private boolean mReleaseInProgress;

    /**
     * Posted by continueSettling(true) so the switch to idle comes after the current frame; every
     * setDragState removes it, so a late post cannot undo a newer state.
     */
    private final Runnable mSetIdleRunnable = new Runnable() {
        @Override
        public void run() {
            setDragState(STATE_IDLE);
        }
    };

    /**
     * Receives the drag events and decides what may be dragged and where it may go.
     */
    public abstract static class Callback {

        /**
         * Called after each move of the captured view, with its new left and top and the offsets
         * actually applied.
         */
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
        }

        /**
         * Called before the state turns to dragging, both for callback-approved captures and for
         * direct captureChildView calls.
         */
        public void onViewCaptured(@NonNull View capturedChild, int activePointerId) {
        }

        /**
         * Called when the finger lets go of the captured view. Within this call
         * settleCapturedViewAt may be used to slide the view somewhere.
         */
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
        }

        /**
         * The child index to test at drawing position index, top-most last.
         */
        public int getOrderedChildIndex(int index) {
            // The identity default tests child i at index i; findTopChildUnder starts at the
            // highest index, so the last-added child is hit first.
            return index;
        }

        /**
         * 0 means the child cannot be dragged horizontally by a move that starts past the slop.
         */
        public int getViewHorizontalDragRange(@NonNull View child) {
            return 0;
        }

        /**
         * Same rule as horizontal; with both ranges 0, checkTouchSlop never passes, so a child is
         * captured only by a down in processTouchEvent or by captureChildView.
         */
        public int getViewVerticalDragRange(@NonNull View child) {
            return 0;
        }

        /**
         * Asked before each capture through tryCaptureViewForDrag; true lets pointerId take the
         * child. captureChildView skips it.
         */
        public abstract boolean tryCaptureView(@NonNull View child, int pointerId);

        /**
         * The default 0 pins the left edge at 0 on any horizontal move; an override gets the
         * proposed left (current left + dx) and returns the allowed one.
         */
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            return 0;
        }

        /**
         * The default 0 pins the top edge at 0 on any vertical move.
         */
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            return 0;
        }
    }

    public static ViewDragHelper create(@NonNull ViewGroup forParent, @NonNull Callback cb) {
        return new ViewDragHelper(forParent.getContext(), forParent, cb);
    }

    public ViewDragHelper(@NonNull Context context, @NonNull ViewGroup forParent, @NonNull Callback cb) {
        if (forParent == null) {
            throw new IllegalArgumentException("Parent view may not be null");
        }
        if (cb == null) {
            throw new IllegalArgumentException("Callback may not be null");
        }
        mParentView = forParent;
        mCallback = cb;
        // Slop and fling limits come from this context's ViewConfiguration.
        final ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMaxVelocity = vc.getScaledMaximumFlingVelocity();
        mMinVelocity = vc.getScaledMinimumFlingVelocity();
        mScroller = new OverScroller(context, sInterpolator);
    }

    /**
     * Captures child for dragging by pointerId, whatever tryCaptureView would say.
     */
    public void captureChildView(@NonNull View childView, int activePointerId) {
        // Only a direct child of the tracked parent is accepted; any other view throws.
        if (childView.getParent() != mParentView) {
            throw new IllegalArgumentException("captureChildView: parameter must be a descendant "
                    + "of the ViewDragHelper's tracked parent view (" + mParentView + ")");
        }
        // The callback learns of the capture before the state changes, and it sees the new pointer
        // already active.
        mCapturedView = childView;
        mActivePointerId = activePointerId;
        mCallback.onViewCaptured(childView, activePointerId);
        setDragState(STATE_DRAGGING);
    }

    /**
     * Forgets the pointers of the current gesture. A settling view keeps moving.
     */
    public void cancel() {
        // Leaves the drag state and the captured view untouched.
        mActivePointerId = INVALID_POINTER;
        clearMotionHistory();
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Slides child to (finalLeft, finalTop); continueSettling must then be called on each frame,
     * usually from computeScroll. Returns false when the child is already there.
     */
    public boolean smoothSlideViewTo(@NonNull View child, int finalLeft, int finalTop) {
        // The view is captured without a finger, so no pointer is active.
        mCapturedView = child;
        mActivePointerId = INVALID_POINTER;
        final boolean continueSliding = forceSettleCapturedViewAt(finalLeft, finalTop, 0, 0);
        // setDragState clears the captured view only when the state changes; if the helper was
        // already idle, it is cleared here.
        if (!continueSliding && mDragState == STATE_IDLE && mCapturedView != null) {
            mCapturedView = null;
        }
        return continueSliding;
    }

    /**
     * Needs a captured view. A zero distance aborts any running scroll and turns idle, so a later
     * settle never starts from a leftover animation.
     */
    private boolean forceSettleCapturedViewAt(int finalLeft, int finalTop, int xvel, int yvel) {
        final int startLeft = mCapturedView.getLeft();
        final int startTop = mCapturedView.getTop();
        final int dx = finalLeft - startLeft;
        final int dy = finalTop - startTop;
        if (dx == 0 && dy == 0) {
            mScroller.abortAnimation();
            setDragState(STATE_IDLE);
            return false;
        }
        final int duration = computeSettleDuration(mCapturedView, dx, dy, xvel, yvel);
        // The scroller moves from the current position by (dx, dy); continueSettling applies its
        // values to the view.
        mScroller.startScroll(startLeft, startTop, dx, dy, duration);
        setDragState(STATE_SETTLING);
        return true;
    }

    /**
     * Both velocities are clamped first, so velocities below the fling minimum count as none. The
     * two axis durations are mixed by weight. For dx=300, dy=0 and no velocity, xweight=300/300=1
     * and yweight=0, so the result is the x duration. addedDistance is never 0 here, because a
     * zero move returns before this call.
     */
    private int computeSettleDuration(View child, int dx, int dy, int xvel, int yvel) {
        xvel = clampMag(xvel, (int) mMinVelocity, (int) mMaxVelocity);
        yvel = clampMag(yvel, (int) mMinVelocity, (int) mMaxVelocity);
        final int absDx = Math.abs(dx);
        final int absDy = Math.abs(dy);
        final int absXVel = Math.abs(xvel);
        final int absYVel = Math.abs(yvel);
        final int addedVel = absXVel + absYVel;
        final int addedDistance = absDx + absDy;
        // Each axis counts in proportion to its share of the velocity, or of the distance when
        // there is no velocity on that axis.
        final float xweight = xvel != 0 ? (float) absXVel / addedVel : (float) absDx / addedDistance;
        final float yweight = yvel != 0 ? (float) absYVel / addedVel : (float) absDy / addedDistance;
        // The callback's drag ranges scale only the durations of settles without velocity.
        int xduration = computeAxisDuration(dx, xvel, mCallback.getViewHorizontalDragRange(child));
        int yduration = computeAxisDuration(dy, yvel, mCallback.getViewVerticalDragRange(child));
        return (int) (xduration * xweight + yduration * yweight);
    }

    /**
     * For width 1000 and delta 500 the ratio is 0.5, the influence is sin(0)=0, and the distance
     * is 500. A velocity of 5000 px/s gives 4*round(1000*500/5000)=400 ms, while 2000 px/s gives
     * 1000 ms, which is capped to 600.
     */
    private int computeAxisDuration(int delta, int velocity, int motionRange) {
        if (delta == 0) {
            return 0;
        }
        final int width = mParentView.getWidth();
        final int halfWidth = width / 2;
        // The ratio is capped at 1, so a move longer than the parent's width counts as one full
        // width.
        final float distanceRatio = Math.min(1f, (float) Math.abs(delta) / width);
        final float distance = halfWidth + halfWidth * distanceInfluenceForSnapDuration(distanceRatio);
        int duration;
        velocity = Math.abs(velocity);
        if (velocity > 0) {
            duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
        } else {
            // Without velocity, delta 300 over a range of 600 gives (0.5+1)*256=384 ms. A range of
            // 0 gives float infinity, which casts to the largest int and is capped to 600.
            final float range = (float) Math.abs(delta) / motionRange;
            duration = (int) ((range + 1) * BASE_SETTLE_DURATION);
        }
        return Math.min(duration, MAX_SETTLE_DURATION);
    }

    /**
     * Values whose magnitude is below absMin become 0, and those above absMax keep their sign at
     * absMax. With limits 50 and 8000, 30 gives 0, −9000 gives −8000 and 400 stays 400.
     */
    private int clampMag(int value, int absMin, int absMax) {
        final int absValue = Math.abs(value);
        if (absValue < absMin) {
            return 0;
        }
        if (absValue > absMax) {
            return value > 0 ? absMax : -absMax;
        }
        return value;
    }

    /**
     * The float form used on the VelocityTracker results.
     */
    private float clampMag(float value, float absMin, float absMax) {
        final float absValue = Math.abs(value);
        if (absValue < absMin) {
            return 0;
        }
        if (absValue > absMax) {
            return value > 0 ? absMax : -absMax;
        }
        return value;
    }

    /**
     * Maps a ratio of 0..1 to the sine of ±0.2356 rad, about ±0.233, so the distance spans roughly
     * 0.77 to 1.23 half-widths.
     */
    private float distanceInfluenceForSnapDuration(float f) {
        f -= 0.5f; // center the values about 0.
        f *= 0.3f * (float) Math.PI / 2.0f;
        return (float) Math.sin(f);
    }

    /**
     * Moves the settling view one animation step. With deferCallbacks the switch to idle is
     * posted instead of made during the call. Returns true while settling goes on.
     */
    public boolean continueSettling(boolean deferCallbacks) {
        // Outside settling it does nothing and returns false.
        if (mDragState == STATE_SETTLING) {
            // Advances the scroller to the current time; it returns false once the animation has
            // run out.
            boolean keepGoing = mScroller.computeScrollOffset();
            final int x = mScroller.getCurrX();
            final int y = mScroller.getCurrY();
            // The offsets are taken from the view's actual position, so a view moved elsewhere
            // between frames is brought back onto the path.
            final int dx = x - mCapturedView.getLeft();
            final int dy = y - mCapturedView.getTop();
            if (dx != 0) {
                ViewCompat.offsetLeftAndRight(mCapturedView, dx);
            }
            if (dy != 0) {
                ViewCompat.offsetTopAndBottom(mCapturedView, dy);
            }
            if (dx != 0 || dy != 0) {
                mCallback.onViewPositionChanged(mCapturedView, x, y, dx, dy);
            }
            if (keepGoing && x == mScroller.getFinalX() && y == mScroller.getFinalY()) {
                // The target is reached before the scroller's time is up.
                mScroller.abortAnimation();
                keepGoing = false;
            }
            // When deferred, the state stays settling until the runnable runs, so this call still
            // returns true.
            if (!keepGoing) {
                if (deferCallbacks) {
                    mParentView.post(mSetIdleRunnable);
                } else {
                    setDragState(STATE_IDLE);
                }
            }
        }
        return mDragState == STATE_SETTLING;
    }

    private void dispatchViewReleased(float xvel, float yvel) {
        mReleaseInProgress = true;
        // The callback may start a settle here, which changes the state to settling.
        mCallback.onViewReleased(mCapturedView, xvel, yvel);
        mReleaseInProgress = false;
        // The callback did not start a settle, so the drag simply ends.
        if (mDragState == STATE_DRAGGING) {
            setDragState(STATE_IDLE);
        }
    }

    private void clearMotionHistory() {
        // The arrays do not exist before the first recorded down.
        if (mInitialMotionX == null) {
            return;
        }
        Arrays.fill(mInitialMotionX, 0);
        Arrays.fill(mInitialMotionY, 0);
        Arrays.fill(mLastMotionX, 0);
        Arrays.fill(mLastMotionY, 0);
        mPointersDown = 0;
    }

    private void clearMotionHistory(int pointerId) {
        // Pointers without a recorded down are skipped, which also keeps ids beyond the arrays'
        // length from being indexed.
        if (mInitialMotionX == null || !isPointerDown(pointerId)) {
            return;
        }
        mInitialMotionX[pointerId] = 0;
        mInitialMotionY[pointerId] = 0;
        mLastMotionX[pointerId] = 0;
        mLastMotionY[pointerId] = 0;
        // Clears only this pointer's bit, leaving the other pointers down.
        mPointersDown &= ~(1 << pointerId);
    }

    private void ensureMotionHistorySizeForId(int pointerId) {
        // Grows all four arrays to pointerId+1 on demand. With length 2 and pointer 3, the new
        // length is 4, slots 0 and 1 are copied, and slots 2 and 3 start at 0.
        if (mInitialMotionX == null || mInitialMotionX.length <= pointerId) {
            float[] imx = new float[pointerId + 1];
            float[] imy = new float[pointerId + 1];
            float[] lmx = new float[pointerId + 1];
            float[] lmy = new float[pointerId + 1];
            if (mInitialMotionX != null) {
                System.arraycopy(mInitialMotionX, 0, imx, 0, mInitialMotionX.length);
                System.arraycopy(mInitialMotionY, 0, imy, 0, mInitialMotionY.length);
                System.arraycopy(mLastMotionX, 0, lmx, 0, mLastMotionX.length);
                System.arraycopy(mLastMotionY, 0, lmy, 0, mLastMotionY.length);
            }
            mInitialMotionX = imx;
            mInitialMotionY = imy;
            mLastMotionX = lmx;
            mLastMotionY = lmy;
        }
    }

    private void saveInitialMotion(float x, float y, int pointerId) {
        ensureMotionHistorySizeForId(pointerId);
        // Last equals initial at the down, so the first move's delta is measured from the down
        // point.
        mInitialMotionX[pointerId] = mLastMotionX[pointerId] = x;
        mInitialMotionY[pointerId] = mLastMotionY[pointerId] = y;
        mPointersDown |= 1 << pointerId;
    }

    private void saveLastMotion(MotionEvent ev) {
        final int pointerCount = ev.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            final int pointerId = ev.getPointerId(i);
            // Pointers with no recorded down are skipped; their ids may lie beyond the arrays.
            if (!isValidPointerForActionMove(pointerId)) {
                continue;
            }
            mLastMotionX[pointerId] = ev.getX(i);
            mLastMotionY[pointerId] = ev.getY(i);
        }
    }

    private boolean isPointerDown(int pointerId) {
        // << binds tighter than &, so this tests bit pointerId of the mask.
        return (mPointersDown & 1 << pointerId) != 0;
    }

    private void setDragState(int state) {
        // A pending deferred switch to idle is dropped on every call, whether the state changes or
        // not.
        mParentView.removeCallbacks(mSetIdleRunnable);
        if (mDragState != state) {
            mDragState = state;
            // Turning idle releases the captured view.
            if (mDragState == STATE_IDLE) {
                mCapturedView = null;
            }
        }
    }

    /**
     * Captures toCapture for pointerId if the callback allows it. Returns true when the view is
     * (already) captured by that pointer.
     */
    private boolean tryCaptureViewForDrag(View toCapture, int pointerId) {
        // The same view already held by the same pointer needs no new capture and no second
        // onViewCaptured.
        if (toCapture == mCapturedView && mActivePointerId == pointerId) {
            return true;
        }
        if (toCapture != null && mCallback.tryCaptureView(toCapture, pointerId)) {
            mActivePointerId = pointerId;
            // captureChildView notifies onViewCaptured and sets the state to dragging.
            captureChildView(toCapture, pointerId);
            return true;
        }
        return false;
    }

    /**
     * Decides from the touch events passed to the parent's onInterceptTouchEvent whether the
     * parent should take over the gesture, i.e. whether a drag has begun.
     */
    public boolean shouldInterceptTouchEvent(@NonNull MotionEvent ev) {
        final int action = ev.getActionMasked();
        final int actionIndex = ev.getActionIndex();

        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts from a clean state.
            cancel();
        }
        // After the cancel on a down, a fresh tracker is obtained here, so velocity covers only
        // the current gesture.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();
                final int pointerId = ev.getPointerId(0);
                saveInitialMotion(x, y, pointerId);
                final View toCapture = findTopChildUnder((int) x, (int) y);
                // A touch on a settling view catches it.
                if (toCapture == mCapturedView && mDragState == STATE_SETTLING) {
                    tryCaptureViewForDrag(toCapture, pointerId);
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                final int pointerId = ev.getPointerId(actionIndex);
                final float x = ev.getX(actionIndex);
                final float y = ev.getY(actionIndex);
                saveInitialMotion(x, y, pointerId);
                // While not settling, a second finger only records its position here.
                if (mDragState == STATE_SETTLING) {
                    final View toCapture = findTopChildUnder((int) x, (int) y);
                    if (toCapture == mCapturedView) {
                        tryCaptureViewForDrag(toCapture, pointerId);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // A move that arrives before any down has no start positions to compare against.
                if (mInitialMotionX == null || mInitialMotionY == null) {
                    break;
                }
                final int pointerCount = ev.getPointerCount();
                for (int i = 0; i < pointerCount; i++) {
                    final int pointerId = ev.getPointerId(i);
                    if (!isValidPointerForActionMove(pointerId)) {
                        continue;
                    }
                    final float x = ev.getX(i);
                    final float y = ev.getY(i);
                    // Deltas are taken from where the pointer went down, so the slop is measured
                    // over the whole gesture.
                    final float dx = x - mInitialMotionX[pointerId];
                    final float dy = y - mInitialMotionY[pointerId];

                    final View toCapture = findTopChildUnder((int) x, (int) y);
                    final boolean pastSlop = toCapture != null && checkTouchSlop(toCapture, dx, dy);
                    if (pastSlop) {
                        // A view the callback would not let move is not taken over, so its own
                        // touch handling keeps the gesture.
                        final int oldLeft = toCapture.getLeft();
                        final int targetLeft = oldLeft + (int) dx;
                        final int newLeft = mCallback.clampViewPositionHorizontal(toCapture, targetLeft, (int) dx);
                        final int oldTop = toCapture.getTop();
                        final int targetTop = oldTop + (int) dy;
                        final int newTop = mCallback.clampViewPositionVertical(toCapture, targetTop, (int) dy);
                        // Example: horizontal range 200, vertical range 0, and the clamp returns
                        // the old left because the view is at its limit. The condition holds, and
                        // the loop ends without a capture.
                        final int hDragRange = mCallback.getViewHorizontalDragRange(toCapture);
                        final int vDragRange = mCallback.getViewVerticalDragRange(toCapture);
                        if ((hDragRange == 0 || (hDragRange > 0 && newLeft == oldLeft))
                                && (vDragRange == 0 || (vDragRange > 0 && newTop == oldTop))) {
                            break;
                        }
                    }
                    // A pointer already holds a view, either from earlier or from this loop.
                    if (mDragState == STATE_DRAGGING) {
                        break;
                    }
                    // A capture also needs the callback's consent; on success the loop stops.
                    if (pastSlop && tryCaptureViewForDrag(toCapture, pointerId)) {
                        break;
                    }
                }
                // Last positions are updated even without a capture, so a later drag measures from
                // here.
                saveLastMotion(ev);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerId = ev.getPointerId(actionIndex);
                // Only the lifted pointer's history is dropped; the drag state is not changed
                // here.
                clearMotionHistory(pointerId);
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Pointers and the velocity tracker are reset; a settling view keeps moving.
                cancel();
                break;
            }
        }

        // True once a view is captured, which tells the parent to intercept; the rest of the
        // gesture then goes to processTouchEvent.
        return mDragState == STATE_DRAGGING;
    }

    /**
     * Drags the captured view from the touch events the parent receives in onTouchEvent.
     */
    public void processTouchEvent(@NonNull MotionEvent ev) {
        final int action = ev.getActionMasked();
        final int actionIndex = ev.getActionIndex();

        if (action == MotionEvent.ACTION_DOWN) {
            cancel();
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();
                final int pointerId = ev.getPointerId(0);
                final View toCapture = findTopChildUnder((int) x, (int) y);
                saveInitialMotion(x, y, pointerId);
                // The parent got the down itself, so nothing below took it: the view under the
                // finger is captured at once.
                tryCaptureViewForDrag(toCapture, pointerId);
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                final int pointerId = ev.getPointerId(actionIndex);
                final float x = ev.getX(actionIndex);
                final float y = ev.getY(actionIndex);
                saveInitialMotion(x, y, pointerId);
                // With nothing captured, any child under the second finger may be captured.
                if (mDragState == STATE_IDLE) {
                    final View toCapture = findTopChildUnder((int) x, (int) y);
                    tryCaptureViewForDrag(toCapture, pointerId);
                } else if (isViewUnder(mCapturedView, (int) x, (int) y)) {
                    // A second finger on the dragged view takes the drag over.
                    tryCaptureViewForDrag(mCapturedView, pointerId);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mDragState == STATE_DRAGGING) {
                    // The active pointer must still have a recorded down.
                    if (!isValidPointerForActionMove(mActivePointerId)) {
                        break;
                    }
                    final int index = ev.findPointerIndex(mActivePointerId);
                    final float x = ev.getX(index);
                    final float y = ev.getY(index);
                    // Deltas are taken from the last processed move, so each event adds only the
                    // change since the previous one.
                    final int idx = (int) (x - mLastMotionX[mActivePointerId]);
                    final int idy = (int) (y - mLastMotionY[mActivePointerId]);
                    // dragTo lets the callback clamp the proposed position.
                    dragTo(mCapturedView.getLeft() + idx, mCapturedView.getTop() + idy, idx, idy);
                    saveLastMotion(ev);
                } else {
                    final int pointerCount = ev.getPointerCount();
                    for (int i = 0; i < pointerCount; i++) {
                        final int pointerId = ev.getPointerId(i);
                        if (!isValidPointerForActionMove(pointerId)) {
                            continue;
                        }
                        final float x = ev.getX(i);
                        final float y = ev.getY(i);
                        final float dx = x - mInitialMotionX[pointerId];
                        final float dy = y - mInitialMotionY[pointerId];
                        if (mDragState == STATE_DRAGGING) {
                            break;
                        }
                        final View toCapture = findTopChildUnder((int) x, (int) y);
                        // No clamp test is made here, unlike in shouldInterceptTouchEvent, because
                        // the parent already receives these events itself.
                        if (checkTouchSlop(toCapture, dx, dy) && tryCaptureViewForDrag(toCapture, pointerId)) {
                            break;
                        }
                    }
                    saveLastMotion(ev);
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerId = ev.getPointerId(actionIndex);
                if (mDragState == STATE_DRAGGING && pointerId == mActivePointerId) {
                    // The dragging finger left: another finger still on the view takes over,
                    // otherwise the view is released.
                    int newActivePointer = INVALID_POINTER;
                    final int pointerCount = ev.getPointerCount();
                    for (int i = 0; i < pointerCount; i++) {
                        final int id = ev.getPointerId(i);
                        if (id == mActivePointerId) {
                            continue;
                        }
                        final float x = ev.getX(i);
                        final float y = ev.getY(i);
                        if (findTopChildUnder((int) x, (int) y) == mCapturedView
                                && tryCaptureViewForDrag(mCapturedView, id)) {
                            // tryCaptureViewForDrag made id the active pointer; copying it marks
                            // the hand-over as done.
                            newActivePointer = mActivePointerId;
                            break;
                        }
                    }
                    // No other finger is on the view, so it is released with the current velocity.
                    if (newActivePointer == INVALID_POINTER) {
                        releaseViewForPointerUp();
                    }
                }
                // Cleared after the hand-over, so the lifted pointer's slot is free for reuse.
                clearMotionHistory(pointerId);
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mDragState == STATE_DRAGGING) {
                    // Released with the active pointer's fling velocity; cancel below then resets
                    // the pointers, and any settle the callback started continues.
                    releaseViewForPointerUp();
                }
                cancel();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mDragState == STATE_DRAGGING) {
                    // A cancelled gesture releases with zero velocity, so the callback sees no
                    // fling.
                    dispatchViewReleased(0, 0);
                }
                cancel();
                break;
            }
        }
    }

    /**
     * True when the move (dx, dy) is past the touch slop along an axis the child can be dragged
     * on.
     */
    private boolean checkTouchSlop(View child, float dx, float dy) {
        if (child == null) {
            return false;
        }
        // With both axes draggable, the slop is a circle: for slop 8, dx=dy=6 gives 72 > 64 and
        // passes. With only the horizontal axis, the same move gives |6| ≤ 8 and fails.
        final boolean checkHorizontal = mCallback.getViewHorizontalDragRange(child) > 0;
        final boolean checkVertical = mCallback.getViewVerticalDragRange(child) > 0;
        if (checkHorizontal && checkVertical) {
            return dx * dx + dy * dy > mTouchSlop * mTouchSlop;
        } else if (checkHorizontal) {
            return Math.abs(dx) > mTouchSlop;
        } else if (checkVertical) {
            return Math.abs(dy) > mTouchSlop;
        }
        // With neither axis draggable, no move passes the slop.
        return false;
    }

    private void releaseViewForPointerUp() {
        // Units of 1000 give pixels per second, capped at the maximum fling velocity.
        mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
        // Only the active pointer's velocity counts, and values below the fling minimum become 0.
        final float xvel = clampMag(mVelocityTracker.getXVelocity(mActivePointerId), mMinVelocity, mMaxVelocity);
        final float yvel = clampMag(mVelocityTracker.getYVelocity(mActivePointerId), mMinVelocity, mMaxVelocity);
        dispatchViewReleased(xvel, yvel);
    }

    /**
     * Example: left 100, finger dx 30, and the callback clamps the proposed 130 to 120. The view
     * moves 20, and onViewPositionChanged gets left 120 and dx 20.
     */
    private void dragTo(int left, int top, int dx, int dy) {
        int clampedX = left;
        int clampedY = top;
        final int oldLeft = mCapturedView.getLeft();
        final int oldTop = mCapturedView.getTop();
        // An axis without finger movement keeps its position and is not passed to the callback.
        if (dx != 0) {
            clampedX = mCallback.clampViewPositionHorizontal(mCapturedView, left, dx);
            ViewCompat.offsetLeftAndRight(mCapturedView, clampedX - oldLeft);
        }
        if (dy != 0) {
            clampedY = mCallback.clampViewPositionVertical(mCapturedView, top, dy);
            ViewCompat.offsetTopAndBottom(mCapturedView, clampedY - oldTop);
        }
        if (dx != 0 || dy != 0) {
            final int clampedDx = clampedX - oldLeft;
            final int clampedDy = clampedY - oldTop;
            mCallback.onViewPositionChanged(mCapturedView, clampedX, clampedY, clampedDx, clampedDy);
        }
    }

    /**
     * The bounds are half-open: x equal to the right edge is outside.
     */
    private boolean isViewUnder(View view, int x, int y) {
        if (view == null) {
            return false;
        }
        return x >= view.getLeft()
                && x < view.getRight()
                && y >= view.getTop()
                && y < view.getBottom();
    }

    /**
     * The top-most child of the parent whose bounds hold (x, y), in the order the callback's
     * getOrderedChildIndex gives, or null. Subclasses may pick children another way.
     */
    public View findTopChildUnder(int x, int y) {
        // The test uses layout bounds only, which exclude translation, rotation and scale.
        final int childCount = mParentView.getChildCount();
        // Walks from the highest drawing index down, so the top-most child under the point is
        // found first.
        for (int i = childCount - 1; i >= 0; i--) {
            final View child = mParentView.getChildAt(mCallback.getOrderedChildIndex(i));
            if (x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    /**
     * A pointer is valid for a move only while its down is recorded in the mask.
     */
    private boolean isValidPointerForActionMove(int pointerId) {
        return isPointerDown(pointerId);
    }
}
