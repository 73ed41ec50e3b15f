package com.renvozo.meiyin.widget.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.renvozo.library.util.locale.EventRecord;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.util.glide.SimpleBitmapRequestListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @desc 可拖拽布局
 */
public class DragLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    public interface CombinationInvalidListener {
        void onCombinationInvalid();
    }

    public interface SetPhotoCallback {
        void onFinish();
    }

    public interface SetBackgroundCallback {
        void onFinish();
    }

    /**
     * This supplies the current material entry id and whether the text edit area is showing.
     */
    public interface Adapter {
        long getCurrentMaterialEntryId();

        boolean isTextEditAreaVisible();
    }

    public interface OperationListener {
        void onContentChange();

        void onEditText(DragViewState state);

        void onItemCountChange(int count);

        void onTouch(MotionEvent event);

        void onViewCanceled(Category category);
    }

    /**
     * The kind of item a child holds, set on each view through setItemCategory.
     */
    public enum Category {
        Sticker,
        Photo,
        Template,
        Text,
        Style,
        Combination_Sticker,
        Combination_Template
    }

    private static final String TAG = "DragLayout";

    // 适应模板尺寸时，是否居中裁剪照片
    public static final boolean TEMPLATE_CENTER_CROP_CUSTOMIZABLE = true;
    // 是否开启中心对齐
    private static final boolean ALIGN_CENTER_ENABLE = false;
    // 是否开启旋转
    private static final boolean ROTATION_ENABLE = true;

    public static final float TEXT_DEFAULT_RATIO = 1 / 3f;
    // 默认文字宽度占可定制区域宽度的比例
    public static final float TEXT_DEFAULT_WIDTH_RATIO = 2 / 3f;

    // 默认对齐线Damping
    private static final int DEFAULT_ALIGN_LINE_DAMPING_IN_DP = 4; // DP
    // 对齐线延伸长度
    private static final int ALIGN_LINE_EXTENDED_LENGTH_IN_DP = 13; // DP
    // View可以被缩小到的最小尺寸
    private static final int SCALE_MIN_SIZE_IN_DP = 2; // DP
    //缩放最小
    private static final float SCALE_MIN_FACTOR = 0.2f;
    //缩放最大
    private static final float SCALE_MAX_FACTOR = 3f;
    //旋转角度Damping（值越大Damping效果越发明显）
    private static final int ROTATION_DAMPING = 3;
    //点击Slop
    private static final int CLICK_SLOP_IN_DP = 5;
    //是否再次点击时清除焦点
    private static final boolean CLEAR_FOCUS_WHEN_CLICK_AGAIN = false;
    private static final float PULL_ONLINE_SCALE_THRESHOLD = 1.0f;
    /**
     * Cache key suffix of the mask bg
     */
    private static final String MASK_BG_CACHE_SUFFIX = "mask_bg";
    /**
     * Paint flags for drawing Bitmap
     */
    private static final int BITMAP_PAINT_FLAGS = Paint.FILTER_BITMAP_FLAG;

    private static final int ROTATION_90 = 90;
    private static final int ROTATION_180 = ROTATION_90 * 2;
    private static final float ROTATION_180_FLOAT = 180f;

    /**
     * top space weight and bottom space weight
     */
    private static final float TOP_SPACE_WEIGHT = 1f;
    /**
     * This is static and written in every constructor, so it is shared by all instances.
     */
    private static float sBottomSpaceWeight;

    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    private static final boolean DEG = MeiYin.isDebug();

    /**
     * 默认文字色值(黑色)
     */
    private static final int DEFAULT_TEXT_COLOR_ID = R.color.meiyin_black;

    /**
     * 默认文字提示色值
     */
    private static final int DEFAULT_TEXT_HINT_COLOR_ID = R.color.meiyin_custom_text_hint;

    /**
     * 选择区域角标半径
     */
    private final int CORNER_MARK_RADIUS;

    /**
     * View可以被缩小到的最小尺寸
     */
    private final int SCALE_MIN_SIZE;

    /**
     * 对齐线高度
     */
    private int DEFAULT_ALIGN_LINE_HEIGHT;

    /**
     * 对齐线长度扩展极限值
     */
    private int DEFAULT_ALIGN_LINE_EXTENDED_LENGTH;

    /**
     * 对齐线Damping大小
     */
    private int DEFAULT_ALIGN_LINE_DAMPING;

    /**
     * 默认文字对齐方式
     */
    public static final Layout.Alignment DEFAULT_TEXT_ALIGNMENT = Layout.Alignment.ALIGN_CENTER;

    private ScaleGestureDetector mScaleDetector;

    private ViewDragHelper mDragHelper;
    private MyViewDragCallback mViewDragCallback;

    private boolean mIsScaling;

    private View mDraggingView;
    private View mFocusOutline;//view的边框
    private SetPhotoCallback mSetPhotoCallback;
    private SetBackgroundCallback mBackgroundCallback;
    private CombinationInvalidListener mCombinationInvalidListener;
    private volatile int mCurrentCombinationId;
    private boolean mHasValidCombination;
    private View mEditingTextView;//正在被编辑的text view

    /**
     * 操作监听对象
     */
    private OperationListener mOperationListener;

    private MotionEvent mLastMotionEvent;

    /**
     * 缩放过程中的中点坐标
     */
    private int mScaleLastFocusX;
    private int mScaleLastFocusY;

    //是否开启网格线
    private boolean mGridLineEnable = true;
    //是否开启对齐线
    private boolean mAlignLineEnable = true;
    //是否允许取消
    private boolean mCancelBtnEnable = true;
    //是否开启拖动
    private boolean mDragEnable = true;

    /**
     * 网格线
     */
    private View mGridLine;
    private Rect mBgRect;

    /**
     * 可定制区域的位置和尺寸
     */
    private int mCustomizableLeft;
    private int mCustomizableTop;
    private int mCustomizableWidth;
    private int mCustomizableHeight;

    /**
     * Large negative right and bottom margins keep FrameLayout from shrinking a child to fit, so a
     * photo can be sized and placed well past the layout's edges. At a screen height of 1920 this
     * is -1920 × 3 × 100 = -576000.
     */
    private static final int BOTTOM_MIN_MARGIN = (int) (-DimenUtil.SCREEN_HEIGHT * SCALE_MAX_FACTOR * 100);
    private static final int RIGHT_MIN_MARGIN = (int) (-DimenUtil.SCREEN_WIDTH * SCALE_MAX_FACTOR * 100);

    /**
     * 拖放模式的适配器
     */
    private Adapter mOperationAdapter;

    private Rect mMaskRect;

    private MaskParams mMaskParams;

    /**
     * 模板的信息
     */
    private TemplateInfo mTemplateInfo;

    /**
     * 默认行数
     */
    private static final int DEFAULT_TEXT_LINE_COUNT = 2;

    /**
     * 初始化尺寸信息
     */
    private static class InitParams {
        final int width;
        final int height;
        final double radian;
        final double hypot;

        private InitParams(int width, int height) {
            this.width = width;
            this.height = height;
            // radian is the angle of the diagonal and hypot its length. A 300×400 view gives hypot
            // 500 and radian atan(4/3) ≈ 0.927. A width of 0 yields atan(Infinity) = π/2, or NaN
            // when the height is also 0.
            this.radian = Math.atan(1.0 * height / width);
            this.hypot = Math.hypot(width, height);
        }
    }

    private View mCustomOutline;  //自定义区域的outline
    private float mOnScaleBeginSpan;//缩放开始时，两指的距离
    private float mOnScaleBeginScaleFactor;//缩放开始时，目标view的scale
    private double mOnScaleBeginRadian;//缩放开始时的弧度
    private float mOnScaleBeginRotation;//缩放开始时，view被旋转的角度
    private View mDrawingCacheViewBg;
    private ImageView mCancelBtn;//取消按钮
    private ImageView mDragBtn;//拖拽按钮
    private ImageView mEditBtn;//编辑按钮
    private ImageView mBackground;
    private ImageView mMaskBg;
    private ImageView mTemplate;
    private ImageView mPhoto;
    private String mBackgroundMaskUrl;
    private String mBackgroundUrl;
    private boolean mOutlineEnable;
    private int mStickerPosition;
    private int mTotalOffsetY;
    private int mTotalOffsetX;
    private View mVerticalLine;
    private View mHorizontalLine;
    private List<View> mDragViews;
    private SparseArray<InitParams> mDragViewInitParams;
    private int[] mLastTemplateShowAreaCoordinate;

    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The radius is half the corner mark's width in pixels.
        CORNER_MARK_RADIUS = context.getResources().getDimensionPixelSize(R.dimen
                .meiyin_custom_widget_corner_mark_width)
                / 2;
        // 2 dp at density 3 gives 6 px.
        SCALE_MIN_SIZE = (int) (SCALE_MIN_SIZE_IN_DP * context.getResources().getDisplayMetrics().density);
        // The line height is the dimension plus 3 px.
        DEFAULT_ALIGN_LINE_HEIGHT = (int) context.getResources().getDimension(R.dimen.meiyin_align_line_height) + 3;
        DEFAULT_ALIGN_LINE_EXTENDED_LENGTH = EventRecord.dip2px(context, ALIGN_LINE_EXTENDED_LENGTH_IN_DP);
        DEFAULT_ALIGN_LINE_DAMPING = EventRecord.dip2px(context, DEFAULT_ALIGN_LINE_DAMPING_IN_DP);
        sBottomSpaceWeight = 2.64f;
        inflate(context, R.layout.meiyin_custom_widget, this);
        mFocusOutline = findViewById(R.id.meiyin_custom_layout_focus_outline);
        mCancelBtn = findViewById(R.id.meiyin_custom_layout_cancel_btn);
        mDragBtn = findViewById(R.id.meiyin_custom_layout_drag_btn);
        mEditBtn = findViewById(R.id.meiyin_custom_layout_edit_btn);
        mGridLine = findViewById(R.id.meiyin_custom_layout_grid_line);
        mHorizontalLine = findViewById(R.id.meiyin_custom_layout_horizontal_line);
        mVerticalLine = findViewById(R.id.meiyin_custom_layout_vertical_line);
        mCustomOutline = findViewById(R.id.meiyin_custom_layout_custom_area_outline);
        mDrawingCacheViewBg = findViewById(R.id.meiyin_custom_layout_drawing_cache_view_bg);

        // 7.0及以上，焦点边框使用软件绘制
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mFocusOutline.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mDragViews = new ArrayList<>();
        mDragViewInitParams = new SparseArray<>();

        mScaleDetector = new ScaleGestureDetector(context, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // mMinSpan is a private framework field read by reflection. If it is missing or
                // inaccessible the exception is caught and the detector keeps its default span.
                Field mMinSpanField = ScaleGestureDetector.class.getDeclaredField("mMinSpan");
                if (mMinSpanField != null) {
                    // Get a private field
                    mMinSpanField.setAccessible(true);
                    // The compound assignment narrows back to int, so a span of 100 becomes 60 and
                    // 25 becomes 15.
                    int minSpan = mMinSpanField.getInt(mScaleDetector);
                    if (minSpan > 0) {
                        minSpan *= 0.6f; //sets minimum span.
                        mMinSpanField.setInt(mScaleDetector, minSpan);
                    }
                }
            } catch (IllegalAccessException | NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        mViewDragCallback = new MyViewDragCallback();
        mDragHelper = new ViewDragHelper(context, this, mViewDragCallback) {

            /**
             * 触点下有效Child选择
             */
            @Override
            public View findTopChildUnder(int x, int y) {
                // While a pinch is in progress no child is returned, so ViewDragHelper cannot
                // start a drag at the same time.
                if (mIsScaling) {
                    return null;
                }
                else {
                    // The drag and cancel buttons are tested before any content, so they win over
                    // the focused view they sit on.
                    if (isInBound(mDragBtn, x, y)) {
                        if (DEG) {
                            TraceLog.d("DragLayout:findTopChildUnder", "选中拖动按钮");
                        }
                        return mDragBtn;
                    }
                    else if (isInBound(mCancelBtn, x, y)) {
                        if (DEG) {
                            TraceLog.d("DragLayout:findTopChildUnder", "选中取消按钮");
                        }
                        return mCancelBtn;
                    }

                    // Children are walked from the top of the drawing order down, so the topmost
                    // view under the finger wins. Outlines, grid, background and mask are skipped
                    // so they never take the drag.
                    for (int i = mParentView.getChildCount() - 1; i >= 0; i--) {
                        final View child = mParentView.getChildAt(mCallback.getOrderedChildIndex(i));
                        if (child == mFocusOutline) {
                            continue;
                        }
                        if (child == mCustomOutline) {
                            continue;
                        }
                        if (child == mGridLine) {
                            continue;
                        }
                        if (child == mBackground) {
                            continue;
                        }
                        // The template can only be picked up when it is used as a pattern.
                        if (child == mTemplate && !isTemplateAsPattern()) {
                            continue;
                        }
                        if (child == mMaskBg) {
                            continue;
                        }

                        // 旋转后View的中心坐标不变
                        final int centerX = (child.getLeft() + child.getRight()) / 2;
                        final int centerY = (child.getTop() + child.getBottom()) / 2;

                        // 原始点距离中点的距离
                        final double hypot = Math.hypot(x - centerX, y - centerY);
                        // 将触点绕中点反向旋转，还原到未旋转的坐标系
                        final double radian = getRadian(x - centerX, y - centerY)
                                - child.getRotation() * Math.PI / 180;
                        final long rotatePointX = Math.round(Math.cos(radian) * hypot);
                        final long rotatePointY = Math.round(Math.sin(radian) * hypot);
                        // Dividing by the scale undoes the view's scaling about its centre. The
                        // same scaleX is used for both axes.
                        if (isInBound(child, rotatePointX / child.getScaleX() + centerX, rotatePointY / child.getScaleX()
                                + centerY)) {
                            if (DEG) {
                                TraceLog.d("DragLayout:findTopChildUnder", "选中View(id=" + child.getId() + ")");
                            }
                            return child;
                        }
                    }
                }
                // A touch that hits nothing drops the current focus.
                cancelDraggingFocus();
                return null;
            }
        };
    }

    /**
     * 拖动时靠近对齐线，将拖动中的View吸附到对齐线上
     */
    private void addDraggingViewOffset(int dx, int dy, int alignX, int alignY, int currentX, int currentY) {
        // This snaps the view onto an alignment line. An axis snaps only if it moved, its distance
        // to the line is non-zero and within DEFAULT_ALIGN_LINE_DAMPING, and either this move
        // brings it closer or the snaps added so far stay within the damping. At density 3 the
        // damping is 12 px, so a view 10 px away that moves closer jumps 10 px onto the line.
        // Moving away, it stops snapping once mTotalOffset exceeds the damping, which lets it be
        // pulled loose.
        int offsetX = alignX - currentX;
        int offsetY = alignY - currentY;
        // 本次移动是否在靠近对齐线
        boolean approachingX = Math.abs(alignX - (currentX - dx)) > Math.abs(offsetX);
        boolean approachingY = Math.abs(alignY - (currentY - dy)) > Math.abs(offsetY);
        if (dy != 0 && Math.abs(offsetY) <= DEFAULT_ALIGN_LINE_DAMPING && offsetY != 0
                && (approachingY || Math.abs(mTotalOffsetY) <= DEFAULT_ALIGN_LINE_DAMPING)) {
            // The focus outline gets the same offset so it stays on top of the view.
            ViewCompat.offsetTopAndBottom(mDraggingView, offsetY);
            ViewCompat.offsetTopAndBottom(mFocusOutline, offsetY);
            if (approachingY) {
                mTotalOffsetY = 0;
            }
            else {
                mTotalOffsetY += offsetY;
            }
        }
        if (dx != 0 && Math.abs(offsetX) <= DEFAULT_ALIGN_LINE_DAMPING && offsetX != 0
                && (approachingX || Math.abs(mTotalOffsetX) <= DEFAULT_ALIGN_LINE_DAMPING)) {
            ViewCompat.offsetLeftAndRight(mDraggingView, offsetX);
            ViewCompat.offsetLeftAndRight(mFocusOutline, offsetX);
            if (approachingX) {
                mTotalOffsetX = 0;
            }
            else {
                mTotalOffsetX += offsetX;
            }
        }
    }

    private void addPhotoInternal(String imagePath, DragViewState itemState, boolean showCornerMark,
                                  boolean replacePhoto) {
        addPhotoInternal(imagePath, null, itemState, showCornerMark, replacePhoto, false);
    }

    private void addPhotoInternal(String imagePath, String customElementData, DragViewState itemState,
                                  boolean showCornerMark, boolean replacePhoto, boolean centerCrop) {
        // A null or empty path is ignored unless replacing. A replace with a null path goes on to
        // clear the photo.
        if (!replacePhoto && TextUtils.isEmpty(imagePath)) {
            return;
        }
        // The view is created before the asynchronous load so custom element data can be attached
        // right away.
        if (imagePath != null && mPhoto == null) {
            mPhoto = getImageView(null);
        }
        if (mPhoto != null && !TextUtils.isEmpty(customElementData)) {
            setCustomElementData(mPhoto, customElementData);
        }
        if (getWidth() != 0 && getHeight() != 0) {
            addPhotoInternalImpl(imagePath, itemState, showCornerMark, replacePhoto, centerCrop);
            return;
        }
        // 布局尚未完成测量，等待布局后再添加
        post(() -> addPhotoInternalImpl(imagePath, itemState, showCornerMark, replacePhoto, centerCrop));
    }

    private void addPhotoInternalImpl(String imagePath, Bitmap bitmap, DragViewState itemState,
                                      boolean showCornerMark, boolean replaceLastPhoto, int photoWidth,
                                      int photoHeight, int[] dxy) {
        DragViewState finalState = itemState;
        if (DEG) {
            TraceLog.d(TAG, "addPhotoInternal() called with: imagePath = [" + imagePath + "], bitmap = [" + bitmap
                    + "], itemState = [" + itemState + "], showCornerMark = [" + showCornerMark
                    + "], replaceLastPhoto = [" + replaceLastPhoto + "], photoWidth = [" + photoWidth
                    + "], photoHeight = [" + photoHeight + "], dxy = [" + Arrays.toString(dxy) + "]");
        }
        boolean replaced;
        // Only a photo that already shows an image is replaced. Its old layout size is used to
        // carry the previous state over to the new size.
        if (mPhoto != null && mPhoto.getDrawable() != null && replaceLastPhoto) {
            ViewGroup.LayoutParams layoutParams = mPhoto.getLayoutParams();
            int oldWidth = layoutParams != null ? layoutParams.width : 0;
            int oldHeight = layoutParams != null ? layoutParams.height : 0;
            DragViewState lastState = getDragViewState(mPhoto);
            if (lastState != null) {
                finalState = getPhotoInheritState(lastState, oldWidth, oldHeight, photoWidth, photoHeight);
            }
            mPhoto.setImageBitmap(bitmap);
            // The replaced photo gets a new id, so lookups by the previous id no longer match it.
            mPhoto.setId(ViewIdGenerator.generateViewId());
            // It is removed here and added back below, so it always ends up just above mMaskBg.
            removeView(mPhoto);
            if (DEG) {
                TraceLog.d(TAG, "addPhotoInternal(): 之前有照片，转化后照片的state为" + finalState);
            }
            replaced = true;
        }
        else {
            if (DEG) {
                TraceLog.d(TAG, "addPhotoInternal(): 之前没有照片");
            }
            if (mPhoto == null) {
                mPhoto = getImageView(bitmap);
            }
            else {
                mPhoto.setImageBitmap(bitmap);
            }
            // A newly added photo starts hidden.
            mPhoto.setVisibility(View.INVISIBLE);
            if (itemState != null) {
                // The caller's state is given the photo's id.
                itemState.viewId = mPhoto.getId();
            }
            replaced = false;
        }
        setItemCategory(mPhoto, Category.Photo);
        setImagePath(mPhoto, imagePath);
        if (finalState != null) {
            if (finalState.materialId != 0L) {
                setMaterialId(mPhoto, finalState.materialId);
            }
            if (!TextUtils.isEmpty(finalState.customElementData)) {
                setCustomElementData(mPhoto, finalState.customElementData);
            }
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(photoWidth, photoHeight);
        // Without a state, the photo sits at the dxy offset inside the customizable area.
        params.leftMargin = finalState == null ? dxy[0] + mCustomizableLeft : finalState.left;
        params.topMargin = finalState == null ? dxy[1] + mCustomizableTop : finalState.top;
        params.rightMargin = RIGHT_MIN_MARGIN;
        params.bottomMargin = BOTTOM_MIN_MARGIN;
        // A replaced photo is already listed, so it is not added twice.
        if (!mDragViews.contains(mPhoto)) {
            mDragViews.add(mPhoto);
        }
        addView(mPhoto, indexOfChild(mMaskBg) + 1, params);
        // Laying out immediately gives the view valid bounds for hit testing before the next
        // layout pass.
        mPhoto.layout(params.leftMargin, params.topMargin, params.leftMargin + params.width,
                params.topMargin + params.height);
        postFocusView(mPhoto, finalState, showCornerMark, replaced);
        if (DEG) {
            TraceLog.d(TAG, "addPhotoInternal(): layoutParams.leftMargin = " + params.leftMargin
                    + ", layoutParams.topMargin = " + params.topMargin
                    + ", layoutParams.rightMargin = " + params.rightMargin
                    + ", layoutParams.bottomMargin = " + params.bottomMargin);
        }
        // This runs after every placement, whether a replace or a first add.
        if (mSetPhotoCallback != null) {
            mSetPhotoCallback.onFinish();
        }
    }

    private void addPhotoInternalImpl(String imagePath, DragViewState itemState, boolean showCornerMark,
                                      boolean replacePhoto, boolean centerCrop) {
        if (DEG) {
            TraceLog.d(TAG, "addPhotoInternalImpl() called with: imagePath = [" + imagePath + "], itemState = ["
                    + itemState + "], showCornerMark = [" + showCornerMark + "], replacePhoto = [" + replacePhoto
                    + "]");
        }
        // Until the customizable area has a size, no photo can be placed.
        if (mCustomizableWidth == 0 || mCustomizableHeight == 0) {
            return;
        }
        if (imagePath != null) {
            if (DEG) {
                TraceLog.d(TAG, "addPhotoInternalImpl(): imagePath != null");
            }
            final int[] dxy = new int[2];
            int width;
            int height;
            // A non-negative saved width means the stored size is reused. Otherwise the size is
            // worked out from the image file.
            if (itemState != null && itemState.width >= 0) {
                width = itemState.width;
                height = itemState.height;
            }
            else {
                int[] bitmapSize = BitmapUtil.getBitmapWidthAndHeightByUri(imagePath);
                // -1 in either dimension means the size could not be read, and the photo is not
                // added.
                if (bitmapSize[0] == -1) {
                    return;
                }
                if (bitmapSize[1] == -1) {
                    return;
                }
                // getPhotoInitSize fills dxy with the offset inside the customizable area. That
                // offset is used later when there is no state.
                int[] photoInitSize = getPhotoInitSize(bitmapSize[0], bitmapSize[1],
                        mCustomizableWidth, mCustomizableHeight, dxy, !centerCrop);
                width = photoInitSize[0];
                height = photoInitSize[1];
                if (itemState != null) {
                    itemState.width = width;
                    itemState.height = height;
                    // centerX and centerY are fractions of the customizable area. With left 100,
                    // width 600, centerX 0.5 and photo width 200, left becomes 100 + 300 - 100 =
                    // 300.
                    itemState.left = (int) (mCustomizableLeft + mCustomizableWidth * itemState.centerX - width / 2);
                    itemState.top = (int) (mCustomizableTop + mCustomizableHeight * itemState.centerY - height / 2);
                }
            }
            // Decoding targets three times the display size, the same factor as SCALE_MAX_FACTOR.
            int maxWidth = (int) (width * 3.0f);
            int maxHeight = (int) (height * 3.0f);
            int pixels = maxWidth * maxHeight;
            // 解码尺寸不超过225万像素
            if (pixels > 2250000) {
                double ratio = Math.sqrt(2250000f / pixels);
                maxWidth = (int) (maxWidth * ratio);
                maxHeight = (int) (maxHeight * ratio);
            }
            if (DEG) {
                TraceLog.d(TAG, "addPhotoInternalImpl(): maxWidth = " + maxWidth + ", maxHeight = " + maxHeight);
            }
            final int photoWidth = width;
            final int photoHeight = height;
            RequestBuilder<Bitmap> request = Glide.with(MeiYin.getApplication()).asBitmap().load(imagePath)
                    .a(new SimpleBitmapRequestListener() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target,
                                                    boolean isFirstResource) {
                            if (DEG) {
                                TraceLog.d(TAG, "addPhotoInternalImpl(): onLoadFailed()");
                            }
                            if (e != null) {
                                e.printStackTrace();
                            }
                            return false;
                        }

                        @Override
                        public void onReady(Bitmap bitmap) {
                            if (DEG) {
                                TraceLog.d(TAG, "addPhotoInternalImpl(): addPhotoInternal()");
                            }
                            addPhotoInternalImpl(imagePath, bitmap, itemState, showCornerMark, replacePhoto,
                                    photoWidth, photoHeight, dxy);
                        }
                    });
            // The file's size is read again here. A source narrower than maxWidth is requested
            // through c() with no target size; otherwise the request goes through a(maxWidth,
            // maxHeight).
            if (BitmapUtil.getBitmapWidthAndHeightByUri(imagePath)[0] < maxWidth) {
                request.c();
                return;
            }
            request.a(maxWidth, maxHeight);
            return;
        }
        // A replace with a null path removes the current photo and forgets it, so the next add
        // creates a new view.
        if (replacePhoto) {
            if (DEG) {
                TraceLog.d(TAG, "addPhotoInternalImpl(): replacePhoto");
            }
            if (mPhoto != null) {
                mPhoto.setImageBitmap(null);
                // The photo is only removed from the layout and the drag list if it is currently
                // attached.
                if (indexOfChild(mPhoto) != -1) {
                    removeView(mPhoto);
                    mDragViews.remove(mPhoto);
                }
                mPhoto = null;
            }
        }
    }
}
