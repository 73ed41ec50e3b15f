package com.renvozo.meiyin.widget.drag;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.load.PageItem;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.bean.CombinationBean;
import com.renvozo.meiyin.util.TraceLog;
import java.util.ArrayList;
import java.util.List;

public class DragLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    public static final Layout.Alignment DEFAULT_TEXT_ALIGNMENT;

    public interface Adapter {
        long getCurrentMaterialEntryId();

        boolean isTextEditAreaVisible();
    }

    public interface OperationListener {
        void onContentChange();

        void onItemCountChange(int currentItemCount);

        void onViewCanceled(Category category);

        void onEditText(DragViewState textViewState);

        void onTouch(MotionEvent event);
    }

    public interface CombinationInvalidListener {
        void onCombinationInvalid();
    }

    public interface SetBackgroundCallback {
        void onFinish();
    }

    public enum Category {
        Sticker,
        Photo,
        Template,
        Text,
        Style,
        Combination_Sticker,
        Combination_Template
    }

    private static float sBottomSpaceWeight = 0f;

    private static final boolean DEG;

    private boolean mHasValidCombination;
    private SetBackgroundCallback mBackgroundCallback;
    private SetPhotoCallback mSetPhotoCallback;
    private View mEditingTextView;

    private View mDraggingView;
    private ImageView mPhoto;
    private ImageView mTemplate;

    private boolean mDragEnable = true;

    private boolean mIsScaling;
    private ViewDragHelper mDragHelper;
    private ScaleGestureDetector mScaleDetector;
    private MotionEvent mLastMotionEvent;

    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    private int mCustomizableTop;
    private int mCustomizableLeft;
    private int mCustomizableWidth;
    private int mCustomizableHeight;

    private OperationListener mOperationListener;
    private Adapter mOperationAdapter;
    private CombinationInvalidListener mCombinationInvalidListener;

    private ImageView mMaskBg;

    private ImageView mCancelBtn;

    private ImageView mEditBtn;

    private ImageView mBackground;

    private ImageView mDragBtn;

    private boolean mGridLineEnable = true;
    private boolean mAlignLineEnable = true;
    private View mGridLine;
    private View mCustomOutline;
    private boolean mOutlineEnable;

    private int mScaleLastFocusX;
    private int mScaleLastFocusY;
    private float mOnScaleBeginSpan;
    private float mOnScaleBeginScaleFactor;
    private double mOnScaleBeginRadian;
    private float mOnScaleBeginRotation;
    private Rect mMaskRect;
    private Rect mBgRect;

    private View mFocusOutline;

    private MaskParams mMaskParams;
    private volatile int mCurrentCombinationId;
    private List<View> mDragViews;
    private MyViewDragCallback mViewDragCallback;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that land on the cancel button are not reported to the listener; every other
        // touch is reported only while dragging is enabled.
        if (mOperationListener != null && mDragEnable && (mCancelBtn == null || !isInBound(mCancelBtn, ev.getX(), ev.getY()))) {
            mOperationListener.onTouch(ev);
        }
        // Stored before the scale detector runs, so onScaleBegin and onScale read pointer
        // positions from this same event.
        mLastMotionEvent = ev;
        if (mDragEnable) {
            // The scale detector sees the event before the drag helper, so the scale state is
            // current when the drag helper is called.
            mScaleDetector.onTouchEvent(ev);
            mDragHelper.processTouchEvent(ev);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /*
     * get item count containing photos,texts and stickers and so on
     */
    public int getItemCount() {
        int bgIndex = indexOfChild(mBackground);
        int maskIndex = indexOfChild(mMaskBg);
        if (bgIndex < 0) return 0;
        // Items sit between the mask and the background in child order. With the mask at index 2
        // and the background at 6 this gives 3. With no mask (index -1) and the background at 3 it
        // also gives 3.
        return bgIndex - maskIndex - 1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDragEnable) {
            int action = ev.getActionMasked();
            // The drag helper is reset on up and cancel, and the gesture is not intercepted, so no
            // drag state carries over into the next gesture.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                mDragHelper.cancel();
                return false;
            }
            return mDragHelper.shouldInterceptTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (mDraggingView == null) {
            return false;
        }
        // A scale gesture only starts with a dragging view and at least two pointers down.
        if (mLastMotionEvent.getPointerCount() < 2) {
            return false;
        }
        mIsScaling = true;
        mScaleLastFocusX = (int) detector.getFocusX();
        mScaleLastFocusY = (int) detector.getFocusY();
        mOnScaleBeginSpan = detector.getCurrentSpan();
        // These are the baselines for onScale. Scale and rotation are always computed from them,
        // never added up per event.
        mOnScaleBeginScaleFactor = mDraggingView.getScaleX();
        mOnScaleBeginRotation = mDraggingView.getRotation();
        // angle of the line between the first two pointers, in degrees
        mOnScaleBeginRadian = getRadian(mLastMotionEvent.getX(1) - mLastMotionEvent.getX(0),
                mLastMotionEvent.getY(1) - mLastMotionEvent.getY(0)) * 180.0 / Math.PI;
        setCornerMarkVisible(false);
        setDraggingViewOutlineVisible(true);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Templates are never moved, scaled or rotated by pinching.
        if (mDraggingView == null || getItemCategory(mDraggingView) == Category.Template) {
            return false;
        }
        if (mLastMotionEvent.getPointerCount() < 2) {
            return false;
        }
        // The focus point is truncated to int, so movement under one pixel between events is
        // dropped. The last focus is still updated.
        int dx = (int) detector.getFocusX() - mScaleLastFocusX;
        int dy = (int) detector.getFocusY() - mScaleLastFocusY;
        mScaleLastFocusX = (int) detector.getFocusX();
        mScaleLastFocusY = (int) detector.getFocusY();
        if (dx != 0 || dy != 0) {
            setDraggingViewOffset(dx, dy);
            setAlignLineVisibility(dx, dy);
        }
        // Scale is relative to the start of the gesture. For example, a begin span of 200 px, a
        // begin scale of 1.5 and a current span of 300 px give 2.25.
        setDraggingViewScale(detector.getCurrentSpan() / mOnScaleBeginSpan * mOnScaleBeginScaleFactor);
        // Rotation follows only when exactly two pointers are down. The offset is the change in
        // angle of the line between the first two pointers since the gesture began.
        if (mLastMotionEvent.getPointerCount() == 2) {
            float firstX = mLastMotionEvent.getX(0);
            float firstY = mLastMotionEvent.getY(0);
            double degreeOffset = getRadian(mLastMotionEvent.getX(1) - firstX, mLastMotionEvent.getY(1) - firstY) * 180.0
                    / Math.PI - mOnScaleBeginRadian;
            if (DEG) {
                TraceLog.v("DragLayout", "onScale: degreeOffset=" + degreeOffset);
            }
            setDraggingViewRotation((float) (mOnScaleBeginRotation + degreeOffset));
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mIsScaling = false;
        // This flag is set after every scale gesture, even when no view is being dragged.
        mViewDragCallback.ignoreNextCaptureInitFlag = true;
        if (mDraggingView != null) {
            onContentChange();
        }
    }

    private void updateOutlineSize(View view) {
        final float scaleX = view.getScaleX();
        final float scaleY = view.getScaleY();
        // The outline grows by half the extra scaled size on each side. For example, a width of
        // 100 and scaleX 1.5 give hSpace 25. A scale below 1 makes hSpace negative, which shrinks
        // the outline.
        int hSpace = (int) (view.getWidth() * (scaleX - 1) / 2f);
        int vSpace = (int) (view.getHeight() * (scaleY - 1) / 2f);
        mFocusOutline.layout(
                view.getLeft() - hSpace,
                view.getTop() - vSpace,
                view.getRight() + hSpace,
                view.getBottom() + vSpace);
    }

    /**
     * Extends the given line range so that it also covers the rotated extent of the view.
     * When no range is given, a new one is built around center from the dragging view's size.
     */
    private int[] updateLineTopAndBottom(View view, int[] lineRange, int center, boolean isPhoto, int viewCenter,
                                         int draggingWidth, int draggingHeight) {
        int scaledWidth = (int) (view.getWidth() * view.getScaleX());
        int scaledHeight = (int) (view.getHeight() * view.getScaleY());
        double diagonalRadian = Math.atan((double) scaledWidth / scaledHeight);
        int[] size = {scaledWidth, scaledHeight};
        // getRotationOffset may rewrite size, so the rotated height is read back from size after
        // the call.
        float rotationOffset = getRotationOffset(size, view.getRotation(), diagonalRadian);
        int rotatedHeight = size[1];
        int[] range;
        if (lineRange == null) {
            int[] draggingSize = {draggingWidth, draggingHeight};
            double draggingRadian = Math.atan((double) draggingWidth / draggingHeight);
            float draggingOffset = getRotationOffset(draggingSize, mDraggingView.getRotation(), draggingRadian);
            // Half of the rotated extent: height / (2 * cos(offset in degrees)). As the offset
            // nears 90 degrees this grows without bound.
            int halfLength = (int) (draggingSize[1] / (Math.cos(draggingOffset * Math.PI / 180.0) * 2.0));
            if (isPhoto) {
                // For the photo the line always reaches at least half the mask height on each side
                // of center.
                range = new int[]{center - Math.max(mMaskBg.getHeight() / 2, halfLength),
                        center + Math.max(mMaskBg.getHeight() / 2, halfLength)};
            } else {
                range = new int[]{center - halfLength, center + halfLength};
            }
        } else {
            // A given range is widened in place and returned, so the caller's array changes too.
            range = lineRange;
        }
        // The dragging view itself never widens an existing range.
        if (view != mDraggingView) {
            int halfLength = (int) (rotatedHeight / (Math.cos(rotationOffset * Math.PI / 180.0) * 2.0));
            range[0] = Math.min(viewCenter - halfLength, range[0]);
            range[1] = Math.max(viewCenter + halfLength, range[1]);
        }
        return range;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // drag views are clipped to the mask area
        boolean clipToMask = mMaskRect != null && mDragViews.contains(child);
        if (clipToMask) {
            // The save and restore are paired under the same condition, so the clip never leaks to
            // later children.
            canvas.save();
            canvas.clipRect(mMaskRect.left, mMaskRect.top, mMaskRect.right, mMaskRect.bottom);
        }
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (clipToMask) {
            canvas.restore();
        }
        return result;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            // Image loads are released only for image views that have an item category.
            if (view instanceof ImageView && getItemCategory(view) != null) {
                PageItem.with(MeiYin.getApplication()).clear(view);
            }
        }
        if (mMainHandler != null) {
            // Pending main-handler work is dropped so it cannot run against a detached layout.
            mMainHandler.removeCallbacksAndMessages(null);
        }
    }

    public void cancelDraggingFocus() {
        setDraggingView(null);
        setCornerMarkVisible(false);
    }

    public void restoreState(List<DragViewState> itemStateList) {
        List<DragViewState> uncoveredStateList = null;
        if (itemStateList != null)
            uncoveredStateList = new ArrayList<>(itemStateList);

        // Views that match a state are taken out here and re-added at their saved index after the
        // uncovered states are rebuilt.
        SparseArray<View> addLaterMap = new SparseArray<>();

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (!isStateView(view))
                continue;
            // view id 相同，state 也相同则认为这个 view 能够被保持
            boolean viewCovered = false;
            if (itemStateList != null) {
                for (DragViewState state : itemStateList) {
                    if (state.viewId == view.getId()) {
                        // 需要先更新一次 state.index 再 equals，否则 index 不相同，永远不会相同
                        DragViewState viewState = getDragViewState(view);
                        if (viewState == null) continue;
                        viewState.index = state.index;
                        if (state.equals(viewState)) {
                            viewCovered = true;
                            uncoveredStateList.remove(state);
                            addLaterMap.put(state.index, view);
                            break;
                        }
                    }
                }
            }
            if (!viewCovered) {
                removeDragView(view);
                if (view == mTemplate) {
                    if (DEG) {
                        TraceLog.v("DragLayout:template", "恢复状态：移除模板");
                    }
                    setTemplateInternal(null, new DragViewState());
                } else if (view == mPhoto) {
                    addPhotoInternal(null, null, false, true);
                }
            }
            // Every state view is removed, matched or not. The i-- keeps the loop from skipping
            // the next child.
            removeView(view);
            i--;
        }

        mCancelBtn.setVisibility(View.INVISIBLE);
        mDragBtn.setVisibility(View.INVISIBLE);
        mEditBtn.setVisibility(View.INVISIBLE);
        mFocusOutline.setVisibility(View.INVISIBLE);

        // With a null list, the layout is only cleared and nothing is rebuilt.
        if (uncoveredStateList == null) {
            return;
        }
        for (DragViewState state : uncoveredStateList) {
            restoreItemState(state);
            if (state.isValidCombination) {
                mHasValidCombination = true;
            }
        }
        // SparseArray iterates in ascending key order, so lower indexes are inserted first. This
        // keeps each later index in range.
        for (int i = 0; i < addLaterMap.size(); i++) {
            View part = addLaterMap.valueAt(i);
            addView(part, addLaterMap.keyAt(i));
        }
    }

    public void setOutlineVisible(boolean visible) {
        if (mOutlineEnable) {
            mCustomOutline.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * @return the position of center of customize view, 0->x, 1->y
     */
    public int[] getCustomizableCenter() {
        // Integer division: a width of 301 from left 10 gives x 160.
        return new int[]{
                mCustomizableLeft + mCustomizableWidth / 2,
                mCustomizableTop + mCustomizableHeight / 2
        };
    }

    public String getPhotoPath() {
        return mPhoto != null ? getImagePath(mPhoto) : null;
    }

    public void setImagePath(ImageView imageView, String imagePath) {
        imageView.setTag(com.renvozo.meiyin.R.id.meiyin_custom_widget_drag_view_path, imagePath);
    }

    /**
     * 返回一个用于继承的 photo state，这个 state 的新属性会修正到和原 state 现在的状态一样的位置和大小。
     *
     * @param src 源 state，继承这个 state 的位置和大小。
     * @param srcWidth 源 state 显示内容的原始图片的宽
     * @param srcHeight 源 state 显示内容的原始图片的高
     * @param newWidth 要继承的 state 的新属性对应的原始图片宽
     * @param newHeight 要继承的 state 的新属性对应的原始图片高
     * @return 和源 state 相同位置和大小的 state
     */
    public DragViewState getPhotoInheritState(DragViewState src, int srcWidth, int srcHeight, int newWidth, int newHeight) {
        // The new state keeps the center of the source. Example: left 100 and srcWidth 200 give
        // centerX 200. A newWidth of 300 then gives left 50. With a customizable left of 0 and
        // width of 400, xOffset is (50 + 150) / 400 = 0.5, which is the center as a fraction of
        // the customizable area.
        final int centerX = src.left + srcWidth / 2;
        final int centerY = src.top + srcHeight / 2;
        int left = centerX - newWidth / 2;
        int top = centerY - newHeight / 2;
        float xOffset = (left - mCustomizableLeft + newWidth / 2f) / mCustomizableWidth;
        float yOffset = (top - mCustomizableTop + newHeight / 2f) / mCustomizableHeight;
        return new DragViewState(0L, null, null, null, null, null, null, null, null, 0,
                false, false, 0, Category.Photo, left, top, src.rotation, src.scale, src.index,
                src.viewId, src.width, src.height, false, src.effectType,
                null, null, null, null, null, xOffset, yOffset, false);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The two-argument addView used by restoreState also passes through here, so every
        // insertion reports the new item count.
        super.addView(child, index, params);
        onItemCountChange();
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
        onItemCountChange();
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        onItemCountChange();
    }

    public void removeDragTextView() {
        // The editing text view becomes the dragging view first, so the removal and the focus
        // reset act on the same view.
        mDraggingView = mEditingTextView;
        removeView(mDraggingView);
        removeDragView(mDraggingView);
        cancelDraggingFocus();
    }

    public boolean isPhotoNotNull() {
        return mPhoto != null;
    }

    public void initPhoto(String imagePath, boolean needAdjust) {
        setPhoto(imagePath, null, true, needAdjust);
    }

    public void setPhoto(String imagePath, String originPath, boolean init, boolean needAdjust) {
        // The old photo image is released only when a new non-empty path replaces a photo that
        // already shows a drawable.
        if (!TextUtils.isEmpty(imagePath) && mPhoto != null && mPhoto.getDrawable() != null) {
            PageItem.with(MeiYin.getApplication()).clear(mPhoto);
        }
        addPhotoInternal(imagePath, originPath, null, init, true, needAdjust);
        onContentChange();
    }

    public void addSticker(long materialId, String imagePath, String customElementData, String extraPath, float scale,
                           boolean isDownload, boolean focus) {
        addSticker(materialId, imagePath, customElementData, null, extraPath, scale, isDownload, focus, false);
        onContentChange();
    }

    public void addText(String text) {
        addText(text, null);
        onContentChange();
    }

    public void onItemCountChange() {
        if (mOperationListener != null) {
            mOperationListener.onItemCountChange(getItemCount());
        }
    }

    public void onContentChange() {
        if (mOperationListener != null) {
            mOperationListener.onContentChange();
        }
    }

    public Rect getBgRect() {
        return mBgRect;
    }

    public int getDragTextViewCenterY() {
        if (mEditingTextView == null) {
            return -1;
        }
        return (mEditingTextView.getTop() + mEditingTextView.getBottom()) / 2;
    }

    public ItemState getState() {
        if (DEG) {
            TraceLog.d("DragLayout:copy", "getState()");
        }
        List<DragViewState> viewStateList = new ArrayList<>();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (!isStateView(view))
                continue;
            DragViewState state = getDragViewState(view);
            if (state != null) {
                if (mHasValidCombination && (state.category == Category.Combination_Template || state.category == Category.Combination_Sticker)) {
                    state.isValidCombination = true;
                }
                viewStateList.add(state);
                if (DEG)
                    TraceLog.i("DragLayout", "[saveViewState]:imageSavedState = " + state.toString());
            }
        }
        return new ItemState(viewStateList, mMaskParams);
    }


    public OperationListener getOperationListener() {
        return mOperationListener;
    }

    public void setOperationListener(OperationListener operationListener) {
        mOperationListener = operationListener;
    }

    public void setOperationAdapter(Adapter operationAdapter) {
        // The field is assigned before the null check, so a null adapter is still stored when the
        // exception is thrown.
        mOperationAdapter = operationAdapter;
        if (operationAdapter == null) {
            throw new RuntimeException("operationAdapter 不能为 null");
        }
    }

    public void setCombinationChangedListener(CombinationInvalidListener combinationInvalidListener) {
        mCombinationInvalidListener = combinationInvalidListener;
    }

    public void setBackground(String imagePath, String maskPath, String extraPath, String customElementData, float scale,
                              double xOffset, double yOffset, boolean isDownload, boolean focus,
                              SetBackgroundCallback backgroundCallback) {
        mBackgroundCallback = backgroundCallback;
        try {
            // The size must be known before the background can be placed. Until the first layout
            // the work is posted instead.
            if (getWidth() != 0 && getHeight() != 0) {
                setBackgroundInternal(imagePath, maskPath, extraPath, customElementData, scale, xOffset, yOffset,
                        isDownload, focus);
                return;
            }
            // not laid out yet, wait for the layout pass
            post(() -> setBackgroundInternal(imagePath, maskPath, extraPath, customElementData, scale, xOffset,
                    yOffset, isDownload, focus));
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    public void setBottomSpaceWeight(float bottomSpaceWeight) {
        // The weight is static, so it applies to every DragLayout instance.
        sBottomSpaceWeight = bottomSpaceWeight;
    }

    public void setCombination(CombinationBean bean, long entryId) {
        cancelDraggingFocus();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            // photo and template are kept when the combination brings its own template
            if (isStateView(view) && (view != mPhoto || bean.templateBean == null)
                    && (view != mTemplate || bean.templateBean == null)) {
                if (mPhoto == view) {
                    // The photo is cleared through setPhoto before its view is removed.
                    setPhoto(null, null, false, false);
                }
                removeView(view);
                i--;
            }
        }
        // Downloaded combinations are keyed by id alone. Others use "entryId|parentId|id", so
        // entry 5, parent 7 and id 9 give "5|7|9".
        String customElementData = bean.isDownload ? String.valueOf(bean.id) : entryId + "|" + bean.parentId + "|" + bean.id;
        mHasValidCombination = true;
        mCurrentCombinationId = bean.id;
        if (bean.templateBean != null) {
            TemplateInfo templateInfo = new TemplateInfo(bean.id, bean.parentId, bean.templateBean.preview,
                    bean.templateBean.mask, bean.templateBean.maskShowAreaStartOffset,
                    bean.templateBean.maskShowAreaSize, bean.isDownload, null, null);
            templateInfo.customElementData = customElementData;
            setTemplateInternal(templateInfo, null, true);
        }
        if (bean.stickerList != null) {
            // Stickers are placed relative to the customizable area. If its width is not known
            // yet, they are added after the next layout.
            if (mCustomizableWidth > 0) {
                setCombinationSticker(bean.id, bean.stickerList, customElementData, bean.isDownload);
            } else {
                post(() -> setCombinationSticker(bean.id, bean.stickerList, customElementData, bean.isDownload));
            }
        }
        onContentChange();
    }

    public void focusOnTextView() {
        if (mEditingTextView != mDraggingView) {
            mDraggingView = mEditingTextView;
            focusOnDraggingView();
            setCornerMarkVisible(true);
        }
    }

    public void setFocusTextFont(int materialId, String zipUrl, String fontPath, String fontName,
                                 boolean boldEnable, String boldName, String boldUrl) {
        if (mEditingTextView != null) {
            setMaterialId(mEditingTextView, materialId);
            setCustomElementData(mEditingTextView, zipUrl);
        }
        setFocusTextFont(fontPath, fontName, boldEnable, boldName, boldUrl, false);
    }

    public void setFocusTextBold(boolean bold) {
        setFocusTextBold(bold, false);
    }

    public void setFocusTextAlignment(Layout.Alignment alignment) {
        setFocusTextAlignment(alignment, false);
    }

    public void setFocusTextAlpha(float alpha) {
        if (mEditingTextView == null) {
            return;
        }
        // The check is on the editing view, but the cast is on the dragging view. Both are
        // expected to be the same TextView.
        TextView textView = (TextView) mDraggingView;
        int currentColor = textView.getTextColors().getDefaultColor();
        // The argument is transparency, not opacity. 0 gives alpha 255, 0.25 gives 191 and 1 gives
        // 0. RGB is kept.
        int newColor = Color.argb((int) ((1f - alpha) * 0xff),
                Color.red(currentColor),
                Color.green(currentColor),
                Color.blue(currentColor));
        textView.setTextColor(newColor);
        onContentChange();
    }

    public void setFocusTextColor(int color) {
        if (mEditingTextView == null) {
            return;
        }
        TextView textView = (TextView) mDraggingView;
        // Only the RGB of the new color is used. The current alpha is kept.
        int alpha = Color.alpha(textView.getTextColors().getDefaultColor());
        int newColor = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        textView.setTextColor(newColor);
        onContentChange();
    }

    public void setFocusTextContent(String text) {
        if (mEditingTextView == null) return;
        focusOnTextView();
        TextView tv = (TextView) mDraggingView;
        Layout.Alignment alignment = DEFAULT_TEXT_ALIGNMENT;
        // When text first appears in an empty view, the stored font, bold and alignment settings
        // are applied again. When the text is cleared, they reset to the defaults.
        if (TextUtils.isEmpty(tv.getText()) && !TextUtils.isEmpty(text)) {
            setFocusTextFont(getTextFontPath(tv), getTextFontName(tv),
                    getTextBoldEnable(tv), getTextBoldName(tv), getTextBoldUrl(tv), true);
            setFocusTextBold(getTextBold(tv), true);
            setFocusTextAlignment(getTextAlignment(tv), true);
        } else if (!TextUtils.isEmpty(tv.getText()) && TextUtils.isEmpty(text)) {
            setFocusTextFont(null, null, true, null, null, true);
            setFocusTextBold(false, true);
            setFocusTextAlignment(alignment, true);
        }
        tv.setText(text);
        // The size is refitted using the view's current width and height, which are not yet
        // measured for the new text.
        adjustTextSize(tv, tv.getWidth(), tv.getHeight());
    }

    public void clearEditingTextView() {
        mEditingTextView = null;
    }

    public void clearSetPhotoCallback() {
        mSetPhotoCallback = null;
    }

    public boolean hasSetPhotoCallback() {
        return mSetPhotoCallback != null;
    }

    public void setGridLineVisibility(boolean visible) {
        if (mGridLineEnable) {
            mGridLine.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    public MaskParams getMaskParams() {
        return mMaskParams;
    }

    public void setDragEnable(boolean enable) {
        mDragEnable = enable;
    }

    public void setGridLineEnable(boolean enable) {
        mGridLineEnable = enable;
    }

    public void setAlignLineEnable(boolean enable) {
        mAlignLineEnable = enable;
    }

    public void setOutlineEnable(boolean enable) {
        mOutlineEnable = enable;
    }
}
