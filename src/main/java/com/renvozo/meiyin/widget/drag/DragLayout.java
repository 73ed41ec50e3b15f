/*
 * Builds an editing canvas as a FrameLayout: a background image with a customizable area cut out
 * of it, and, shown through that hole, draggable photo, template, sticker and text child views
 * that the user selects, moves, scales and rotates. Setting the background computes mMaskParams
 * and the mCustomizable* rectangle that later placement, sizing and state conversion depend on, so
 * it has to run before photos, stickers, text or templates can be placed; most add paths post
 * themselves when the view has no size yet. Touches go through onInterceptTouchEvent and
 * onTouchEvent into a ViewDragHelper with MyViewDragCallback and a ScaleGestureDetector, which
 * move the selected view, its focus outline and the cancel, drag and edit corner buttons together
 * and show grid and align lines. Per-item data lives in view tags and is read back by
 * getDragViewState into DragViewState lists, which restoreState replays and the static
 * getCustomBitmap and getPreviewBitmap render off-screen with blocking Glide loads.
 */
package com.renvozo.meiyin.widget.drag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewCompat;
import android.support.v7.graphics.Palette;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.locale.EventRecord;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.listener.SkuImageLoadListener;
import com.renvozo.meiyin.bean.CombinationBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.util.function.Predicate;
import com.renvozo.meiyin.util.glide.SimpleBitmapRequestListener;
import com.renvozo.meiyin.widget.drag.config.CustomBitmapConfig;
import com.renvozo.meiyin.widget.drag.config.PreviewBitmapConfig;
import com.renvozo.meiyin.widget.drawer.ViewDragHelper;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * This layout holds draggable stickers, text, a photo and a template. A single selected view can
 * be moved, scaled and rotated through the corner buttons, with align and grid lines shown while
 * dragging.
 *
 * @desc 可拖拽布局
 */
public class DragLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Notified by clearCombinationState and setTemplateInternal when a combination that was marked
     * valid stops being valid, for example after an ordinary sticker or template is added or the
     * combination template is removed.
     */
    public interface CombinationInvalidListener {
        void onCombinationInvalid();
    }

    /**
     * Called at the end of addPhotoInternalImpl's bitmap overload, after the photo view has been
     * added, laid out and queued for focus.
     */
    public interface SetPhotoCallback {
        void onFinish();
    }

    /**
     * Called by setBackgroundImpl once both background layers are drawn and an existing template
     * has been rebuilt; the callback is stored by setBackground.
     */
    public interface SetBackgroundCallback {
        void onFinish();
    }

    /**
     * Host-side state. Only isTextEditAreaVisible is read in this class, to keep the edit corner
     * button hidden while the text editor is open.
     */
    public interface Adapter {
        long getCurrentMaterialEntryId();

        boolean isTextEditAreaVisible();
    }

    /**
     * Receives content, item-count, touch, edit and cancel events. Each call site checks it for
     * null, so the layout also works without a listener.
     */
    public interface OperationListener {
        void onContentChange();

        void onEditText(DragViewState state);

        void onItemCountChange(int count);

        void onTouch(MotionEvent event);

        void onViewCanceled(Category category);
    }

    /**
     * Kind of an item view, stored as a view tag. Only views carrying a category count as saved
     * items, and the Combination values mark items added through setCombination so that later
     * changes can end that combination.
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

    /**
     * Height-to-width ratio of a new text box; addTextImpl and getCustomBitmap compute the same
     * value inline as width / 3.
     */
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
    /**
     * In getCustomBitmap, when pulling online is enabled, a sticker whose total draw scale falls
     * below this value is loaded from its remote URL with the pixel size appended to the query,
     * instead of from the local file.
     */
    private static final float PULL_ONLINE_SCALE_THRESHOLD = 1.0f;
    /**
     * Cache key suffix of the mask bg
     */
    private static final String MASK_BG_CACHE_SUFFIX = "mask_bg";
    /**
     * Paint flags for drawing Bitmap
     */
    private static final int BITMAP_PAINT_FLAGS = Paint.FILTER_BITMAP_FLAG;

    /**
     * Used by setDraggingViewRotation to snap angles to multiples of 90 degrees and to choose the
     * orthogonal outline background.
     */
    private static final int ROTATION_90 = 90;
    private static final int ROTATION_180 = ROTATION_90 * 2;
    private static final float ROTATION_180_FLOAT = 180f;

    /**
     * top space weight and bottom space weight
     */
    private static final float TOP_SPACE_WEIGHT = 1f;
    /**
     * Static, so setBottomSpaceWeight on any instance changes the static
     * getBackgroundBitmapPosition for every caller; each constructor resets it to 2.64. With the
     * top weight of 1, leftover vertical space is split 1 to this weight above and below the
     * background.
     */
    private static float sBottomSpaceWeight;

    /**
     * Its queued callbacks are cleared in onDetachedFromWindow; the view's own post calls use the
     * view's queue, not this handler.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Gates the debug tracing of this class; isCompleteNothing logs unconditionally.
     */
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

    /**
     * Handles two-finger scale and rotate. The constructor lowers its minimum span by reflection
     * on Android N and later.
     */
    private ScaleGestureDetector mScaleDetector;

    /**
     * Drives single-pointer dragging. The anonymous subclass in the constructor replaces hit
     * testing so rotated and scaled children are picked in their untransformed frame.
     */
    private ViewDragHelper mDragHelper;
    private MyViewDragCallback mViewDragCallback;

    /**
     * True between onScaleBegin and onScaleEnd. While set, hit testing returns no child and
     * onViewPositionChanged moves any drag-helper movement back.
     */
    private boolean mIsScaling;

    /**
     * The selected item, or null. The outline, corner buttons, align lines and the focus-text
     * setters all act on it.
     */
    private View mDraggingView;
    private View mFocusOutline;//view的边框
    private SetPhotoCallback mSetPhotoCallback;
    private SetBackgroundCallback mBackgroundCallback;
    private CombinationInvalidListener mCombinationInvalidListener;
    /**
     * Material id of the combination being applied. Asynchronous sticker and template results from
     * another combination compare against it and are dropped; zero disables that filter.
     */
    private volatile int mCurrentCombinationId;
    /**
     * True while the current items came intact from a combination. getState then flags combination
     * items as valid, and the change that ends it fires CombinationInvalidListener once.
     */
    private boolean mHasValidCombination;
    /**
     * The text setters return early when this is null but then modify mDraggingView, so both must
     * refer to the same text view when those setters are called.
     */
    private View mEditingTextView;//正在被编辑的text view

    /**
     * 操作监听对象
     */
    private OperationListener mOperationListener;

    /**
     * Latest event given to onTouchEvent. The scale callbacks read pointer coordinates from it to
     * compute the angle between the first two fingers, which the detector itself does not report.
     */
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
    /**
     * Destination rectangle of the background bitmap in this view, built in setBackgroundImpl from
     * the edges computed by getBackgroundBitmapPosition.
     */
    private Rect mBgRect;

    /**
     * 可定制区域的位置和尺寸
     */
    private int mCustomizableLeft;
    private int mCustomizableTop;
    private int mCustomizableWidth;
    private int mCustomizableHeight;

    /**
     * Every item, outline and line layout gets these as right and bottom margins. Each is minus
     * the screen size times the maximum scale times 100, e.g. a 1080 px wide screen gives -1080 *
     * 3 * 100 = -324000.
     */
    private static final int BOTTOM_MIN_MARGIN = (int) (-DimenUtil.SCREEN_HEIGHT * SCALE_MAX_FACTOR * 100);
    private static final int RIGHT_MIN_MARGIN = (int) (-DimenUtil.SCREEN_WIDTH * SCALE_MAX_FACTOR * 100);

    /**
     * 拖放模式的适配器
     */
    private Adapter mOperationAdapter;

    /**
     * Customizable area in this view's coordinates; drawChild clips every draggable view to it.
     * Null until the first mask layer is created.
     */
    private Rect mMaskRect;

    /**
     * Position and size of the customizable area computed by setBackgroundInternal. getState saves
     * it with the items so a restore can convert them when the area changes.
     */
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

        /**
         * width must be non-zero for the atan; getDragViewInitParam only constructs one when both
         * sides are non-zero. Example: 300 by 400 gives radian atan(400 / 300) ≈ 0.927 and hypot
         * 500.
         */
        private InitParams(int width, int height) {
            this.width = width;
            this.height = height;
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
    /**
     * Full-size bitmap of the background with the customizable area punched out. Items are
     * inserted just below it, so they show only through the hole, and its child index bounds the
     * item range in getItemCount.
     */
    private ImageView mBackground;
    /**
     * Bitmap of the customizable area alone, kept at child index 0 beneath every item; it holds
     * either the background's own pixels under the mask or plain white.
     */
    private ImageView mMaskBg;
    /**
     * Template overlay. With no photo it is an item the user can select and drag; with a photo it
     * is a fixed frame drawn over the photo.
     */
    private ImageView mTemplate;
    /**
     * The single photo item, kept directly above mMaskBg.
     */
    private ImageView mPhoto;
    /**
     * These two URLs are combined with mMaskParams into the identity string stored as the
     * background layers' image path.
     */
    private String mBackgroundMaskUrl;
    private String mBackgroundUrl;
    /**
     * Guards setOutlineVisible; false by default, so the customizable outline is never shown until
     * enabled.
     */
    private boolean mOutlineEnable;
    /**
     * Counter that cycles stickers without a position through the center and the four corners of
     * the customizable area; setBackgroundImpl resets it.
     */
    private int mStickerPosition;
    /**
     * Sum of snap offsets applied while moving away from an align line. Once it exceeds the
     * damping distance, addDraggingViewOffset stops pulling the view back onto the line.
     */
    private int mTotalOffsetY;
    private int mTotalOffsetX;
    private View mVerticalLine;
    private View mHorizontalLine;
    /**
     * Items the user may drag and that drawChild clips to the mask. The template is never in this
     * list.
     */
    private List<View> mDragViews;
    /**
     * First measured, unscaled size of each view, keyed by view id, so drag-button scaling uses
     * the original size even after the view is scaled. A view given a new id gets a fresh entry.
     */
    private SparseArray<InitParams> mDragViewInitParams;
    /**
     * Absolute left, top, width and height of the previous template's show area, captured before a
     * new template is set, so items can be moved from the old area to the new one.
     */
    private int[] mLastTemplateShowAreaCoordinate;

    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the fixed overlay children (outline, corner buttons, grid line, align lines, custom
     * outline, drawing-cache backdrop) and converts the dp constants to pixels. Background, mask
     * layer, photo and template views are created later by the setters.
     */
    public DragLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Half the corner-mark width, used to convert between a button's top-left margin and its
        // center.
        CORNER_MARK_RADIUS = context.getResources().getDimensionPixelSize(R.dimen
                .meiyin_custom_widget_corner_mark_width)
                / 2;
        SCALE_MIN_SIZE = (int) (SCALE_MIN_SIZE_IN_DP * context.getResources().getDisplayMetrics().density);
        DEFAULT_ALIGN_LINE_HEIGHT = (int) context.getResources().getDimension(R.dimen.meiyin_align_line_height) + 3;
        DEFAULT_ALIGN_LINE_EXTENDED_LENGTH = EventRecord.dip2px(context, ALIGN_LINE_EXTENDED_LENGTH_IN_DP);
        DEFAULT_ALIGN_LINE_DAMPING = EventRecord.dip2px(context, DEFAULT_ALIGN_LINE_DAMPING_IN_DP);
        // Reset on every construction, replacing any value an earlier setBottomSpaceWeight call
        // stored in the static field.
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
                // Reads the detector's private minimum span by reflection and reduces it to 60
                // percent, so a pinch with fingers closer together still starts scaling; the int
                // compound assignment truncates, e.g. 100 becomes 60. A missing field only prints
                // the exception.
                Field mMinSpanField = ScaleGestureDetector.class.getDeclaredField("mMinSpan");
                if (mMinSpanField != null) {
                    // Get a private field
                    mMinSpanField.setAccessible(true);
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
        // Hit testing order: drag and cancel buttons first, then children from the top of the
        // stack down, skipping the outline, custom outline, grid line, background, mask layer and
        // a framing template, each tested in its own unrotated frame.
        mDragHelper = new ViewDragHelper(context, this, mViewDragCallback) {

            /**
             * 触点下有效Child选择
             */
            @Override
            public View findTopChildUnder(int x, int y) {
                if (mIsScaling) {
                    return null;
                }
                else {
                    // The drag and cancel buttons are checked before any item so they stay
                    // reachable when they overlap a view; the edit button is found by the child
                    // loop.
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
                        // The template is a hit target only when there is no photo.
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
                        // Example: a child centered at (100, 100) rotated 90 degrees and a touch
                        // at (100, 150) has hypot 50 and angle 90 degrees; subtracting 90 gives 0,
                        // so the point maps to (150, 100) for the bound test.
                        final long rotatePointX = Math.round(Math.cos(radian) * hypot);
                        final long rotatePointY = Math.round(Math.sin(radian) * hypot);
                        // Both offsets are divided by scaleX, shrinking them into the unscaled
                        // frame, so a view at scale 2 accepts touches up to twice its laid-out
                        // half-size from its center.
                        if (isInBound(child, rotatePointX / child.getScaleX() + centerX, rotatePointY / child.getScaleX()
                                + centerY)) {
                            if (DEG) {
                                TraceLog.d("DragLayout:findTopChildUnder", "选中View(id=" + child.getId() + ")");
                            }
                            return child;
                        }
                    }
                }
                // Touching empty space clears the current selection as a side effect of hit
                // testing.
                cancelDraggingFocus();
                return null;
            }
        };
    }

    /**
     * 拖动时靠近对齐线，将拖动中的View吸附到对齐线上
     */
    private void addDraggingViewOffset(int dx, int dy, int alignX, int alignY, int currentX, int currentY) {
        // currentX and currentY are the dragged view's center after this move, alignX and alignY
        // the other view's center, and offset is the jump that would line them up. Approaching
        // compares the distance before the move (current minus d) with the distance now.
        int offsetX = alignX - currentX;
        int offsetY = alignY - currentY;
        // 本次移动是否在靠近对齐线
        boolean approachingX = Math.abs(alignX - (currentX - dx)) > Math.abs(offsetX);
        boolean approachingY = Math.abs(alignY - (currentY - dy)) > Math.abs(offsetY);
        // Snaps only when within the damping distance and not already aligned. Moving toward the
        // line always snaps and resets the sum; moving away keeps snapping only while the summed
        // snaps stay within the damping, which makes the line sticky. Example with 12 px damping:
        // a center 5 px off snaps by 5.
        if (dy != 0 && Math.abs(offsetY) <= DEFAULT_ALIGN_LINE_DAMPING && offsetY != 0
                && (approachingY || Math.abs(mTotalOffsetY) <= DEFAULT_ALIGN_LINE_DAMPING)) {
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

    /**
     * Overload with no element data and fit sizing, i.e. centerCrop false.
     */
    private void addPhotoInternal(String imagePath, DragViewState itemState, boolean showCornerMark,
                                  boolean replacePhoto) {
        addPhotoInternal(imagePath, null, itemState, showCornerMark, replacePhoto, false);
    }

    private void addPhotoInternal(String imagePath, String customElementData, DragViewState itemState,
                                  boolean showCornerMark, boolean replacePhoto, boolean centerCrop) {
        // An image path is required unless this is a replacement; a null path with replacePhoto
        // set removes the current photo further on.
        if (!replacePhoto && TextUtils.isEmpty(imagePath)) {
            return;
        }
        // The photo view is created up front so element data can be tagged on it before the bitmap
        // size is known.
        if (imagePath != null && mPhoto == null) {
            mPhoto = getImageView(null);
        }
        if (mPhoto != null && !TextUtils.isEmpty(customElementData)) {
            setCustomElementData(mPhoto, customElementData);
        }
        // Before the first layout the view has no size, so the work is posted to run once the view
        // has been laid out.
        if (getWidth() != 0 && getHeight() != 0) {
            addPhotoInternalImpl(imagePath, itemState, showCornerMark, replacePhoto, centerCrop);
            return;
        }
        // 布局尚未完成测量，等待布局后再添加
        post(() -> addPhotoInternalImpl(imagePath, itemState, showCornerMark, replacePhoto, centerCrop));
    }

    /**
     * Final step once the bitmap is decoded. When a photo is already showing and replaceLastPhoto
     * is set, the new photo inherits the old one's center, rotation and scale; otherwise it starts
     * invisible and postFocusView shows it. dxy holds the centering offset and is used only
     * without a state.
     */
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
        if (mPhoto != null && mPhoto.getDrawable() != null && replaceLastPhoto) {
            ViewGroup.LayoutParams layoutParams = mPhoto.getLayoutParams();
            // The old layout size, not its scaled size, is passed as the source size, so the
            // inherited center is the old photo's unscaled center.
            int oldWidth = layoutParams != null ? layoutParams.width : 0;
            int oldHeight = layoutParams != null ? layoutParams.height : 0;
            DragViewState lastState = getDragViewState(mPhoto);
            if (lastState != null) {
                finalState = getPhotoInheritState(lastState, oldWidth, oldHeight, photoWidth, photoHeight);
            }
            mPhoto.setImageBitmap(bitmap);
            // A fresh id makes restoreState matching and the init-param cache treat it as a new
            // view.
            mPhoto.setId(ViewIdGenerator.generateViewId());
            // Removed here and re-added below, so a replacement lands in the same stacking slot as
            // a new photo.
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
            mPhoto.setVisibility(View.INVISIBLE);
            if (itemState != null) {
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
        // Without a state, dxy[0] and dxy[1] are the offsets that center the fitted photo inside
        // the customizable area.
        params.leftMargin = finalState == null ? dxy[0] + mCustomizableLeft : finalState.left;
        params.topMargin = finalState == null ? dxy[1] + mCustomizableTop : finalState.top;
        params.rightMargin = RIGHT_MIN_MARGIN;
        params.bottomMargin = BOTTOM_MIN_MARGIN;
        if (!mDragViews.contains(mPhoto)) {
            mDragViews.add(mPhoto);
        }
        // Inserted right above mMaskBg, which keeps the photo under the template and every other
        // item.
        addView(mPhoto, indexOfChild(mMaskBg) + 1, params);
        // Laid out immediately so the view has its final bounds before the posted focus runs and
        // before the next layout pass.
        mPhoto.layout(params.leftMargin, params.topMargin, params.leftMargin + params.width,
                params.topMargin + params.height);
        postFocusView(mPhoto, finalState, showCornerMark, replaced);
        if (DEG) {
            TraceLog.d(TAG, "addPhotoInternal(): layoutParams.leftMargin = " + params.leftMargin
                    + ", layoutParams.topMargin = " + params.topMargin
                    + ", layoutParams.rightMargin = " + params.rightMargin
                    + ", layoutParams.bottomMargin = " + params.bottomMargin);
        }
        if (mSetPhotoCallback != null) {
            mSetPhotoCallback.onFinish();
        }
    }

    /**
     * Works out the display size, then decodes asynchronously and continues in the bitmap overload
     * from the Glide listener. The size comes from the state when its width is non-negative;
     * otherwise the image is fitted into the customizable area and the state's left and top are
     * derived from its relative centerX and centerY.
     */
    private void addPhotoInternalImpl(String imagePath, DragViewState itemState, boolean showCornerMark,
                                      boolean replacePhoto, boolean centerCrop) {
        if (DEG) {
            TraceLog.d(TAG, "addPhotoInternalImpl() called with: imagePath = [" + imagePath + "], itemState = ["
                    + itemState + "], showCornerMark = [" + showCornerMark + "], replacePhoto = [" + replacePhoto
                    + "]");
        }
        // Nothing can be sized before a background has defined the customizable area.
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
            if (itemState != null && itemState.width >= 0) {
                width = itemState.width;
                height = itemState.height;
            }
            else {
                int[] bitmapSize = BitmapUtil.getBitmapWidthAndHeightByUri(imagePath);
                // A -1 from the size probe means the file could not be read; the photo is then
                // silently skipped.
                if (bitmapSize[0] == -1) {
                    return;
                }
                if (bitmapSize[1] == -1) {
                    return;
                }
                int[] photoInitSize = getPhotoInitSize(bitmapSize[0], bitmapSize[1],
                        mCustomizableWidth, mCustomizableHeight, dxy, !centerCrop);
                width = photoInitSize[0];
                height = photoInitSize[1];
                if (itemState != null) {
                    itemState.width = width;
                    itemState.height = height;
                    // Example: area left 100 and width 600, centerX 0.5 and photo width 400 give
                    // left = 100 + 300 - 200 = 200.
                    itemState.left = (int) (mCustomizableLeft + mCustomizableWidth * itemState.centerX - width / 2);
                    itemState.top = (int) (mCustomizableTop + mCustomizableHeight * itemState.centerY - height / 2);
                }
            }
            // Decodes at up to three times the display size so the photo stays sharp when zoomed,
            // capped at 2.25 million pixels. Example: a 1000 by 1000 display asks for 3000 by 3000
            // = 9 million pixels; ratio sqrt(0.25) = 0.5 gives a 1500 by 1500 decode.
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
            // The request uses the application context, and the listener re-enters the bitmap
            // overload with the sizes and offsets captured here.
            RequestBuilder<Bitmap> request = Glide.with(MeiYin.getApplication()).asBitmap().load(imagePath)
                    .listener(new SimpleBitmapRequestListener() {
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
            // A source narrower than the target is loaded at its own size instead of being
            // upscaled by the decoder.
            if (BitmapUtil.getBitmapWidthAndHeightByUri(imagePath)[0] < maxWidth) {
                request.submit();
                return;
            }
            request.submit(maxWidth, maxHeight);
            return;
        }
        // A null path with replacePhoto removes the photo view and forgets it, so
        // isTemplateAsPattern becomes true afterwards.
        if (replacePhoto) {
            if (DEG) {
                TraceLog.d(TAG, "addPhotoInternalImpl(): replacePhoto");
            }
            if (mPhoto != null) {
                mPhoto.setImageBitmap(null);
                if (indexOfChild(mPhoto) != -1) {
                    removeView(mPhoto);
                    mDragViews.remove(mPhoto);
                }
                mPhoto = null;
            }
        }
    }


    /**
     * Defers until the view is laid out. isAutoAdd selects centered placement with initScale, and
     * isRestore forces adding even when the sticker belongs to a different combination.
     */
    private void addSticker(long materialId, String customElementData, String imagePath, DragViewState itemState, String stickerUrl, float initScale, boolean isAutoAdd, boolean isFromDownload, boolean isRestore) {
        if (getWidth() == 0 || getHeight() == 0) {
            post(() -> addStickerImpl(materialId, customElementData, imagePath, itemState, stickerUrl, initScale, isAutoAdd, isFromDownload, isRestore));
            return;
        }

        addStickerImpl(materialId, customElementData, imagePath, itemState, stickerUrl, initScale, isAutoAdd, isFromDownload, isRestore);
    }

    /**
     * Needs a background bitmap and an activity that is not finishing. The size comes from the
     * state unless its width is -1, the marker setCombinationSticker uses for size-from-image;
     * then the image is fitted by getStickerInitSize and the state's left and top are derived from
     * its relative center.
     */
    private void addStickerImpl(long materialId, String customElementData, String imagePath, DragViewState itemState, String stickerUrl, float initScale, boolean isAutoAdd, boolean isFromDownload, boolean isRestore) {
        if (mBackground == null || mBackground.getDrawable() == null || getContext() == null) {
            return;
        }
        Context context = getContext();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        int width;
        int height;
        if (itemState != null && itemState.width != -1) {
            width = itemState.width;
            height = itemState.height;
        } else {
            int[] size = BitmapUtil.getBitmapWidthAndHeightByUri(imagePath);
            if (size[0] == -1) {
                return;
            }
            if (size[1] == -1) {
                return;
            }

            int[] sizeArr = getStickerInitSize(size[0], size[1], mCustomizableWidth, mCustomizableHeight);
            width = sizeArr[0];
            height = sizeArr[1];

            if (itemState != null && itemState.width == -1) {
                itemState.left = (int)(mCustomizableLeft + mCustomizableWidth * itemState.centerX - width/2);
                itemState.top = (int)(mCustomizableTop + mCustomizableHeight * itemState.centerY - height/2);
            }
        }

        // Glide.with(this) ties the request to this view's context, unlike the photo path, which
        // uses the application context.
        RequestBuilder<Bitmap> requestBuilder = Glide.with(this)
            .asBitmap()
            .load(imagePath);

        final int downloadWidth = width;
        final int downloadHeight = height;
        requestBuilder = requestBuilder
            .listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // The sticker is only added from this callback, because the submitted request
                    // has no view target; Glide calls it on its worker thread, the view is changed on the main thread.
                    post(() -> postAddStickerImpl(resource, imagePath, materialId, customElementData, stickerUrl, downloadWidth, downloadHeight, itemState, initScale, isAutoAdd, isFromDownload, isRestore));
                    return false;
                }
            });

        //按三倍大小加载，原图不足时按原图大小加载
        int sizeWidth = width * 3;
        int sizeHeight = height * 3;
        int[] sourceSize = BitmapUtil.getBitmapWidthAndHeightByUri(imagePath);
        int sourceWidth = sourceSize[0];

        if (sourceWidth < sizeWidth) {
            requestBuilder.submit();
        } else {
            requestBuilder.submit(sizeWidth, sizeHeight);
        }
    }

    /**
     * Defers adding until the view has a size.
     */
    private void addText(String extraIdFromMaterialId, DragViewState itemState) {
        if (getWidth() == 0 || getHeight() == 0) {
            post(() -> addTextImpl(extraIdFromMaterialId, itemState));
            return;
        }

        addTextImpl(extraIdFromMaterialId, itemState);
    }

    /**
     * Creates a text item two thirds of the customizable width wide and a third of that high,
     * styled from the state when restoring or with defaults and bold enabled when new. It becomes
     * the editing text view, sits just below the background, and its font size is fitted later in
     * postFocusView.
     */
    private void addTextImpl(String extraIdFromMaterialId, DragViewState itemState) {
        if (mCustomizableWidth == 0 || mCustomizableHeight == 0) {
            return;
        }
        if (mBackground == null || mBackground.getDrawable() == null) {
            return;
        }
        TextView textView = new TextView(getContext());
        textView.setHint(getResources().getString(R.string.meiyin_custom_text_view_hint));
        textView.setHintTextColor(getResources().getColor(DEFAULT_TEXT_HINT_COLOR_ID));
        setItemCategory(textView, Category.Text);
        textView.setTextColor(getResources().getColor(DEFAULT_TEXT_COLOR_ID));
        textView.setGravity(convertAlignmentToGravity(DEFAULT_TEXT_ALIGNMENT));
        textView.setTypeface(Typeface.DEFAULT);

        textView.setIncludeFontPadding(false);
        textView.setId(ViewIdGenerator.generateViewId());
        textView.setVisibility(View.INVISIBLE);
        // Without a state, the first argument is stored as element data; the public addText passes
        // its string argument here.
        setCustomElementData(textView, itemState != null ? itemState.customElementData : extraIdFromMaterialId);

        // Example: a 600 px wide area gives a 400 by 133 box.
        int width = (int)(mCustomizableWidth * 2f/3f);
        int height = (int)(width/3f);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

        if (itemState != null) {
            textView.setText(itemState.text);
            if (!TextUtils.isEmpty(itemState.textFontPath)) {
                // A font file that cannot be loaded leaves the default typeface in place; the
                // exception is only printed.
                try {
                    Typeface typeface = Typeface.create(
                        Typeface.createFromFile(itemState.textFontPath),
                        itemState.textIsBold ? Typeface.BOLD : Typeface.NORMAL);
                    textView.setTypeface(typeface);
                    setTextFontPath(textView, itemState.textFontPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setTextBoldEnable(textView, itemState.textIsBoldEnable);
            setTextFontName(textView, itemState.textFontName);
            setTextBoldName(textView, itemState.textBoldFontName);
            setTextFontUrl(textView, itemState.textFontUrl);
            textView.setTextColor(itemState.textColor);
            textView.setGravity(itemState.textGravity);

            params.leftMargin = itemState.left;
            params.topMargin = itemState.top;

            params.rightMargin = RIGHT_MIN_MARGIN;
            params.bottomMargin = BOTTOM_MIN_MARGIN;
            itemState.viewId = textView.getId();
        } else {
            params.leftMargin = (mCustomizableWidth - width) / 2 + mCustomizableLeft;
            params.topMargin = (mCustomizableHeight - height) / 2 + mCustomizableTop;

            params.rightMargin = RIGHT_MIN_MARGIN;
            params.bottomMargin = BOTTOM_MIN_MARGIN;
            setTextBoldEnable(textView, true);
        }


        // The new text also becomes mEditingTextView, so the focus-text setters act on it.
        mDragViews.add(mEditingTextView = textView);

        // Inserted just below the background, or, when restoring, before the first earlier child
        // whose saved index is higher than this state's.
        int addIndex = indexOfChild(mBackground);
        if (itemState != null) {
            addIndex = getAddIndex(addIndex, itemState.index);
        }
        if(itemState != null){
            // The saved index is tagged so later restores can order other views around this one.
            setItemStateIndex(textView,itemState.index);
        }
        addView(textView, addIndex, params);
        postFocusView(textView, itemState, true);
    }

    /**
     * 以逐步减半的步长调整字号，使文字高度贴近给定的高度
     */
    private static void adjustTextSize(TextView textView, int textWidth, int textHeight) {
        // Searches from 15 px in 4 px steps: grows while the text is shorter than the box and
        // shrinks while taller, halving the step whenever it turns from too tall to too short. It
        // stops when the text is 0 or 1 px short, when the step drops below 1/16, or after about
        // 50 rounds; sizes are truncated to whole pixels before measuring.
        textView.setLineSpacing(0, 1.0f);
        textView.setPadding(0, 0, 0, 0);
        textView.setIncludeFontPadding(false);

        int reverse = 0;
        float currentTextSize = 15f;
        float step = 4f;
        int count = 0;

        int heightOffsetToBase;
        int time;
        while(true) {
            if (reverse > 0) {
                currentTextSize += step;
            } else if (reverse < 0) {
                currentTextSize -= step;
            }


            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) currentTextSize);
            StaticLayout staticLayout = getStaticLayout(textView, textWidth);
            //不足两行时按两倍行高计算
            int currentHeight = staticLayout.getLineCount() < DEFAULT_TEXT_LINE_COUNT ? textView.getLineHeight() * DEFAULT_TEXT_LINE_COUNT: staticLayout.getHeight();

            heightOffsetToBase = textHeight - currentHeight;

            if (heightOffsetToBase > 0 && Math.signum(heightOffsetToBase) == -Math.signum(reverse)) { //方向与上次相反
                step = step/2f;
            }
            //误差在1像素以内或步长过小时结束
            if (heightOffsetToBase == 0 || heightOffsetToBase == 1 || !(step >= 1/16f)) {
                time = count;
                break;
            }

            time = count + 1;
            if (count >= 50) {
                break;
            }
            count = time;
            reverse = heightOffsetToBase;
        }

        if (DEG) {
            TraceLog.d("DragLayout:adjustTextSize", "textSize=" + currentTextSize + ", height=" + textHeight + "，width=" + textWidth + "， heightOffset=" + heightOffsetToBase
                + ", step=" + step + ", time=" + time);
        }
    }

    /**
     * Maps alignment to gravity, always vertically centered. convertGravityToAlignment inverts
     * exactly these three values and maps any other gravity to center.
     */
    public static int convertAlignmentToGravity(Layout.Alignment alignment) {
        switch (alignment) {
            case ALIGN_NORMAL:
                return Gravity.LEFT | Gravity.CENTER_VERTICAL;
            case ALIGN_OPPOSITE:
                return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            case ALIGN_CENTER:
            default:
                return Gravity.CENTER;
        }
    }

    @NonNull
    public static Layout.Alignment convertGravityToAlignment(int gravity) {
        Layout.Alignment alignment;
        if (gravity == (Gravity.LEFT | Gravity.CENTER_VERTICAL)) {
            alignment = Layout.Alignment.ALIGN_NORMAL;
        } else if (gravity == (Gravity.RIGHT | Gravity.CENTER_VERTICAL)) {
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        } else {
            alignment = Layout.Alignment.ALIGN_CENTER;
        }
        return alignment;
    }

    /**
     * Maps item rectangles from one show area to another: shifts by the difference of the area
     * centers and scales by the ratio of their diagonals, with left and top scaled about the old
     * center. Null for any null argument, empty for no items. Example: area 0,0,100,100 to
     * 0,0,200,200 gives scale 2 and shift 50; left 40 width 20 becomes 40 - 10 + 50 = 80 width 40.
     */
    public static List<RectF> convertDragViewStateForTemplate(List<RectF> itemRectFList, RectF oldShowArea, RectF newShowArea) {
        if (itemRectFList == null || oldShowArea == null || newShowArea == null) {
            return null;
        }
        List<RectF> rectFList = new ArrayList<>();
        if (itemRectFList.size() > 0) {
            float oldCenterXOffset = oldShowArea.left + oldShowArea.width() * 0.5f;
            float oldCenterYOffset = oldShowArea.top + oldShowArea.height() * 0.5f;
            float newCenterXOffset = newShowArea.left + newShowArea.width() * 0.5f;
            float newCenterYOffset = newShowArea.top + newShowArea.height() * 0.5f;
            float tx = newCenterXOffset - oldCenterXOffset;
            float ty = newCenterYOffset - oldCenterYOffset;
            double oldChatLength = Math.hypot(oldShowArea.width(), oldShowArea.height());
            double newChatLength = Math.hypot(newShowArea.width(), newShowArea.height());
            float scale = (float) (newChatLength / oldChatLength);
            float scaleLeftOffset;
            float scaleTopOffset;

            for (RectF itemRectF : itemRectFList) {
                RectF modifiedRect = new RectF(itemRectF);
                scaleLeftOffset = (itemRectF.left - oldCenterXOffset) * (scale - 1);
                scaleTopOffset = (itemRectF.top - oldCenterYOffset) * (scale - 1);

                modifiedRect.left += scaleLeftOffset + tx;
                modifiedRect.top += scaleTopOffset + ty;
                modifiedRect.right = modifiedRect.left + itemRectF.width() * scale;
                modifiedRect.bottom = modifiedRect.top + itemRectF.height() * scale;

                rectFList.add(modifiedRect);
            }
        }
        return rectFList;
    }

    /**
     * Collects the visible items except background and template, converts them and applies them in
     * the same child order. Returns false when there is nothing to convert yet, including when the
     * first rectangle has zero width, so handleTemplateShowAreaChange can retry after a post.
     */
    private boolean convertPositionForTemplate(RectF oldShowArea, RectF newShowArea) {
        List<RectF> listBeforeConvert = getItemRectListExcludeTemplate(view -> view.getVisibility() == VISIBLE && view != mBackground);
        if (listBeforeConvert.size() == 0) {
            return false;
        }

        if (listBeforeConvert.get(0).width() == 0) {
            return false;
        }

        List<RectF> listAfterConvert = DragLayout.convertDragViewStateForTemplate(listBeforeConvert, oldShowArea, newShowArea);
        applyConvertedPositionForTemplate(listBeforeConvert, listAfterConvert, view -> view.getVisibility() == VISIBLE && view != mBackground);
        // After the new positions settle, refreshes the outline and buttons of a selection, or
        // just relays the children.
        post(() -> {
            if (mDraggingView != null) {
                focusOnDraggingView();
            } else {
                requestLayout();
            }
        });
        return true;
    }

    /**
     * Copies the view's laid-out position into its margins so the next layout pass keeps it where
     * drag offsets left it; offsets applied with offsetLeftAndRight are otherwise replaced by the
     * margins on relayout.
     */
    private void convertPositionToLayoutParams(View target, View reference) {
        if (DEG) {
            TraceLog.d("DragLayout", "convertPositionToLayoutParams() called with: target = [" + target + "], reference = [" + reference + "]");
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) target.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.leftMargin = reference.getLeft();
            layoutParams.topMargin = reference.getTop();
            layoutParams.rightMargin = RIGHT_MIN_MARGIN;
            layoutParams.bottomMargin = BOTTOM_MIN_MARGIN;
            if (DEG) {
                TraceLog.d("DragLayout", "convertPositionToLayoutParams(): layoutParams.leftMargin = " + layoutParams.leftMargin
                    + ", layoutParams.topMargin = " + layoutParams.topMargin + ", layoutParams.rightMargin = "
                    + layoutParams.rightMargin + ", layoutParams.bottomMargin = " + layoutParams.bottomMargin);
            }
        }
    }

    /**
     * Gives target the on-screen bounds of reference including its scale: the position moves back
     * by half the growth and the size is multiplied by the scale. Example: 100 wide at left 50
     * with scale 1.5 gives left 25 and width 150. Align lines skip the not-laid-out fallback so a
     * zero-size line stays zero.
     */
    private void convertPositionToLayoutParamsWithScale(View target, View reference) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) target.getLayoutParams();
        FrameLayout.LayoutParams referenceParams = (FrameLayout.LayoutParams) reference.getLayoutParams();
        if (layoutParams != null && referenceParams != null) {
            layoutParams.leftMargin = reference.getLeft();
            layoutParams.topMargin = reference.getTop();
            //缩放以中心为基准，扣除缩放产生的偏移
            int scaleOffsetX = (int) (reference.getWidth() * (reference.getScaleX() - 1.0f) / 2.0f);
            int scaleOffsetY = (int) (reference.getHeight() * (reference.getScaleY() - 1.0f) / 2.0f);
            layoutParams.leftMargin -= scaleOffsetX;
            layoutParams.topMargin -= scaleOffsetY;
            layoutParams.rightMargin = RIGHT_MIN_MARGIN;
            layoutParams.bottomMargin = BOTTOM_MIN_MARGIN;
            //尚未布局时使用参考视图的layoutParams尺寸
            int width = reference.getRight() - reference.getLeft();
            layoutParams.width = (int) ((width == 0 && target != mHorizontalLine && target != mVerticalLine
                ? referenceParams.width : width) * reference.getScaleX());
            int height = reference.getBottom() - reference.getTop();
            layoutParams.height = (int) ((height == 0 && target != mHorizontalLine && target != mVerticalLine
                ? referenceParams.height : height) * reference.getScaleY());
        }
    }

    /**
     * Brings the selection forward, shows its outline and puts the cancel button on the outline's
     * top-left corner, the drag button on bottom-right and the edit button on top-right, then
     * relayouts so the new margins apply.
     */
    private void focusOnDraggingView() {
        if (DEG) {
            TraceLog.d("DragLayout", "focusOnDraggingView() called");
        }
        setDraggingViewFront();
        setDraggingViewOutlineVisible(true);
        setCornerMarkLocated(mCancelBtn, true, true);
        setCornerMarkLocated(mDragBtn, false, false);
        setCornerMarkLocated(mEditBtn, false, true);
        requestLayout();
    }

    /**
     * Walks children with the same filter and template exclusion as
     * getItemRectListExcludeTemplate, so entry i of both lists is the same view. Instead of
     * resizing, it keeps the layout size, multiplies the view's scale by the width and height
     * ratios and shifts the layout so the scaled center lands on the converted center.
     */
    private void applyConvertedPositionForTemplate(List<RectF> itemRectFList, List<RectF> itemRectFListModified, Predicate<View> filter) {

        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(!filter.test(child)){
                continue;
            }
            if(child == mTemplate){
                continue;
            }
            RectF dragView = itemRectFList.get(index);
            RectF modifiedRect = itemRectFListModified.get(index);
            MarginLayoutParams childParams = (MarginLayoutParams)child.getLayoutParams();
            float sx = modifiedRect.width()*1.0f / dragView.width();
            float sy = modifiedRect.height() *1.0f/ dragView.height();
            RectF oldRect = new RectF(dragView);

            oldRect.left = modifiedRect.left + dragView.width() / 2 * (sx - 1);
            oldRect.right = oldRect.left + dragView.width();
            childParams.leftMargin = (int) oldRect.left;
            oldRect.top = modifiedRect.top + dragView.height() / 2 * (sy - 1);
            oldRect.bottom = oldRect.top + dragView.height();
            childParams.topMargin = (int) oldRect.top;

            child.setScaleX(child.getScaleX() * sx);
            child.setScaleY(child.getScaleY() * sy);
            child.layout(childParams.leftMargin, childParams.topMargin, (int)(childParams.leftMargin+dragView.width()), (int) (childParams.topMargin+ dragView.height()));
            // The new unscaled layout rectangle is tagged so a later conversion can reuse its
            // exact float values.
            child.setTag(R.id.meiyin_custom_widget_template_show_area_position, oldRect);

            index++;
        }

    }

    /**
     * Refits the photo view to a bitmap of another aspect ratio inside the photo's current bounds,
     * center-crop when ignoreMask is set and fit otherwise, through new layout params. Equal
     * ratios are found by cross-multiplying, e.g. 400x300 and 800x600 give 400 * 600 == 300 * 800,
     * so nothing changes.
     */
    private void checkChangePhotoLayoutParams(Bitmap resource, boolean ignoreMask) {
        if (mPhoto == null) {
            return;
        }
        if (resource == null) {
            return;
        }

        int maxWidth = mPhoto.getWidth();
        int maxHeight = mPhoto.getHeight();

        // A photo that is not laid out yet has zero size and is left alone.
        if (maxWidth > 0 && maxHeight > 0) {
            int rcWidth = resource.getWidth();
            int rcHeight = resource.getHeight();

            //宽高比一致时无需调整
            if (maxWidth * rcHeight == maxHeight * rcWidth) {
                return;
            }

            float ratio;
            int[] offsets = new int[2];
            if (ignoreMask) {
                ratio = BitmapUtil.getCenterCropParams(rcWidth, rcHeight, maxWidth, maxHeight, offsets);
            } else {
                ratio = BitmapUtil.getFitCenterParams(rcWidth, rcHeight, maxWidth, maxHeight, offsets);
            }
            int width = (int) (rcWidth * ratio);
            int height = (int) (rcHeight * ratio);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = mPhoto.getLeft() + offsets[0];
            params.topMargin = mPhoto.getTop() + offsets[1];

            params.rightMargin = RIGHT_MIN_MARGIN;
            params.bottomMargin = BOTTOM_MIN_MARGIN;

            mPhoto.setLayoutParams(params);
        }
    }

    /**
     * Fires the invalid listener only when a valid combination ends, then clears the flag and the
     * id filter.
     */
    private void clearCombinationState() {
        if(mHasValidCombination && mCombinationInvalidListener!=null){
            mCombinationInvalidListener.onCombinationInvalid();
        }
        mHasValidCombination = false;
        mCurrentCombinationId = 0;
    }

    /**
     * 计算背景图按比例缩放后在区域中的位置，竖直方向的剩余空间按sBottomSpaceWeight分配。
     *
     * @param decodedWithBackground     图片的宽高
     * @param imgViewWidth      区域的宽度
     * @param imgViewHeight     区域的高度
     * @param margin            依次写入左、上、右、下边界，长度必须为4
     * @param isFitCenterIsCenterCrop true 为 fit_center，false 为 center_crop
     * @return 缩放比例
     */
    public static float getBackgroundBitmapPosition(int[] decodedWithBackground, int imgViewWidth, int imgViewHeight,
                                                    int[] margin, boolean isFitCenterIsCenterCrop) {
        // A null size returns scale 1 and leaves margin untouched; any other margin length throws.
        if (decodedWithBackground == null) {
            return 1;
        }
        if (margin.length != 4) {
            throw new RuntimeException("bound's length must be 4");
        }
        float scale;
        if (isFitCenterIsCenterCrop) {
            scale = BitmapUtil.getFitCenterParams(decodedWithBackground[0], decodedWithBackground[1], imgViewWidth, imgViewHeight, margin);
        } else {
            scale = BitmapUtil.getCenterCropParams(decodedWithBackground[0], decodedWithBackground[1], imgViewWidth, imgViewHeight, margin);
        }
        // When the fitted image leaves vertical space, it is split 1 to sBottomSpaceWeight above
        // and below. Example: view 1000 high, image scaled to 600: rest 400, top = 400 / 3.64 =
        // 109, bottom edge = 1000 - (400 - 109) = 709.
        if (margin[1] != 0) {
            int decodedScaleHeight = (int) (decodedWithBackground[1] * scale);
            int restheight = imgViewHeight - decodedScaleHeight;
            margin[1] = (int) (restheight * 1f / (sBottomSpaceWeight + TOP_SPACE_WEIGHT));

            margin[3] = imgViewHeight - (restheight - margin[1]);
        } else {
            margin[3] = imgViewHeight - margin[1];
        }
        // margin now holds left, top, right and bottom edges; the right edge mirrors the left
        // offset.
        margin[2] = imgViewWidth - margin[0];
        return scale;

    }

    /**
     * Picks the requested corner of the view's unrotated box from its layout params, or from its
     * laid-out bounds when it has none, then rotates and scales it about the box center.
     * flatCenterY holds twice the center and is halved in the call.
     */
    private static int[] getCornerMarkPosition(View view, boolean isLeftCorner, boolean isTopCorner) {
        int x;
        int y;
        float flatCenterX;
        float flatCenterY;

        if (view.getLayoutParams() != null) {
            FrameLayout.LayoutParams viewLp = (FrameLayout.LayoutParams) view.getLayoutParams();

            x = isLeftCorner ? viewLp.leftMargin : viewLp.leftMargin + viewLp.width;
            y = isTopCorner ? viewLp.topMargin : viewLp.topMargin + viewLp.height;
            flatCenterX = (viewLp.leftMargin + viewLp.leftMargin + viewLp.width) / 2f;
            flatCenterY = (viewLp.topMargin + viewLp.topMargin + viewLp.height);
        } else {
            x = isLeftCorner ? view.getLeft() : view.getRight();
            y = isTopCorner ? view.getTop() : view.getBottom();
            flatCenterX = (view.getLeft() + view.getRight()) / 2f;
            flatCenterY = (view.getTop() + view.getBottom());
        }

        return rotateAndScale(x, y, flatCenterX, flatCenterY / 2, view.getRotation() * Math.PI / 180, view.getScaleX());
    }

    /**
     * Moves saved items from the mask they were saved with to a new mask: shifts by the center
     * difference and scales by the larger of the width and height ratios, scaling left and top
     * about the old center, then recomputes centerX and centerY for the new mask. The saved state
     * must carry a non-null mask.
     */
    public static ItemState convertDragViewState(ItemState itemState, MaskParams maskParams) {
        if(itemState == null || maskParams == null){
            return null;
        }

        List<DragViewState> modifiedItemStateList = new ArrayList<>();
        List<DragViewState> itemStateList = itemState.mItemStates;
        MaskParams prevMaskParams = itemState.mMaskParams;
        if (itemStateList != null && itemStateList.size() > 0) {
            //先求中心点的偏移量，再按scale缩放
            float oldCenterX = prevMaskParams.left + prevMaskParams.width * 0.5f;
            float oldCenterY = prevMaskParams.top + prevMaskParams.height * 0.5f;
            float newCenterX = maskParams.left + maskParams.width * 0.5f;
            float newCenterY = maskParams.top + maskParams.height * 0.5f;
            float tx = newCenterX - oldCenterX;
            float ty = newCenterY - oldCenterY;
            // Example: old mask 400 by 400 and new 600 by 500 give scale max(1.5, 1.25) = 1.5.
            float scale = Math.max(maskParams.width * 1f / prevMaskParams.width, maskParams.height * 1f / prevMaskParams.height);
            float scaleLeftOffset;
            float scaleTopOffset;
            for (DragViewState dragViewState : itemStateList) {
                DragViewState modifiedDragViewState = new DragViewState(dragViewState);

                /*
                当遮罩的宽高比改变，且照片不小于原遮罩时，按照片自身的尺寸重新计算scale
                 */
                if(modifiedDragViewState.category == Category.Photo
                    && maskParams.width * prevMaskParams.height != maskParams.height * prevMaskParams.width
                    && dragViewState.width >= prevMaskParams.width
                    && dragViewState.height >= prevMaskParams.height
                    ) {
                    scale = Math.max(maskParams.width * 1f / modifiedDragViewState.width, maskParams.height * 1f / modifiedDragViewState.height);
                }

                scaleLeftOffset = (modifiedDragViewState.left - oldCenterX) * (scale - 1);
                scaleTopOffset = (modifiedDragViewState.top - oldCenterY) * (scale - 1);

                modifiedDragViewState.left += scaleLeftOffset + tx;
                modifiedDragViewState.top += scaleTopOffset + ty;
                modifiedDragViewState.width *= scale;
                modifiedDragViewState.height *= scale;
                modifiedDragViewState.isFromDownload = dragViewState.isFromDownload;
                modifiedDragViewState.isValidCombination = dragViewState.isValidCombination;

                modifiedDragViewState.centerX = (modifiedDragViewState.left - maskParams.left + modifiedDragViewState.width / 2f) / maskParams.width;
                modifiedDragViewState.centerY = (modifiedDragViewState.top - maskParams.top + modifiedDragViewState.height / 2f) / maskParams.height;

                modifiedItemStateList.add(modifiedDragViewState);
            }
            // The new mask object passed in is marked as converted.
            maskParams.needConvert = false;
        }

        return new ItemState(modifiedItemStateList, maskParams);
    }

    /**
     * Copies size and margins; before KitKat the copy constructor is not used and fields are
     * copied by hand.
     */
    @NonNull
    private FrameLayout.LayoutParams copyParams(FrameLayout.LayoutParams origin) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new FrameLayout.LayoutParams(origin);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(origin.width, origin.height);
        params.leftMargin = origin.leftMargin;
        params.topMargin = origin.topMargin;
        params.rightMargin = origin.rightMargin;
        params.bottomMargin = origin.bottomMargin;
        return params;
    }

    /**
     * 在前childCount个子视图中查找层级大于needZindex的子视图位置，没有找到则返回childCount
     */
    private int getAddIndex(int childCount, int needZindex) {
        int minChildIndex = -1;
        int i = 0;
        for (; i < childCount; i++) {
            View child = getChildAt(i);
            int zIndex = getItemStateIndex(child);
            // Children without a saved index tag report -1 and are skipped.
            if (zIndex < 0) {
                continue;
            }
            if (zIndex > needZindex) {
                if (minChildIndex == -1 || zIndex < minChildIndex) {
                    minChildIndex = i;
                }
            }
        }

        return 0 > minChildIndex ? childCount : minChildIndex;
    }


    /**
     * Renders saved items into an output bitmap, mapping mask pixels to output pixels by
     * outputWidth over mask width. Returns (true, bitmap), (true, null) for a fully transparent
     * result, or (false, null) for a missing or oversized mask, unreadable image or failed load.
     * It blocks on Glide futures, which Glide does not allow on the main thread.
     */
    @NonNull
    public static Pair<Boolean, Bitmap> getCustomBitmap(CustomBitmapConfig config) {

        if (config.maskParams == null) {
            return new Pair<>(false, null);
        }

        MaskParams maskParams = config.maskParams;
        if (maskParams.width > config.dragLayoutWidth || maskParams.height > config.dragLayoutHeight) {
            return new Pair<>(false, null);
        }

        if (maskParams.width == 0 || maskParams.height == 0) {
            return new Pair<>(false, null);
        }


        List<DragViewState> itemStateList = config.itemStateList;

        int maskParamsLeft = maskParams.left;
        int maskParamsTop = maskParams.top;
        int maskParamsWidth = maskParams.width;
        int maskParamsHeight = maskParams.height;


        int outputWidth = config.outputWidth;
        int outputHeight = config.outputHeight;


        if (itemStateList == null) {
            return new Pair<>(false, null);
        }

        // Items are drawn in list order, so later states paint over earlier ones.
        final Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(BITMAP_PAINT_FLAGS);

        // Example: a 500 px wide mask rendered into a 1500 px output gives factor 3.
        float scale = 1.0f * outputWidth / maskParamsWidth;

        RequestOptions requestOptions;
        if (config.isImmediatePriority) {
            requestOptions = new RequestOptions().priority(Priority.IMMEDIATE);
        } else {
            requestOptions = new RequestOptions();
        }

        for (int i = 0; i < itemStateList.size(); i++) {
            DragViewState state = itemStateList.get(i);


            // Photos and stickers without a stored size are sized as when first added: photos
            // center-cropped to the mask, stickers fitted and reduced to two thirds.
            if (Category.Photo.equals(state.category) || Category.Sticker.equals(state.category) || Category.Combination_Sticker.equals(state.category)) {

                final int[] bmpWidthAndHeight = BitmapUtil.getBitmapWidthAndHeightByUri(state.imagePath);
                if (bmpWidthAndHeight[0] <= 0 || bmpWidthAndHeight[1] <= 0) {
                    return new Pair<>(false, null);
                }

                int width = 0;
                int height = 0;
                int left = state.left;
                int top = state.top;
                if (state.category.equals(Category.Photo)) {
                    int[] whArray;
                    if (state.width == 0 || state.height == 0) {
                        int[] leftTop = new int[2];
                        whArray = getPhotoInitSize(
                                bmpWidthAndHeight[0], bmpWidthAndHeight[1], maskParamsWidth,
                                maskParamsHeight, leftTop, true
                        );
                        left = leftTop[0] + maskParamsLeft;
                        top = leftTop[1] + maskParamsTop;
                    } else {
                        whArray = new int[]{state.width, state.height};
                    }
                    width = whArray[0];
                    height = whArray[1];
                } else {
                    int[] whArray;
                    if (state.width == 0 || state.height == 0) {
                        whArray = getStickerInitSize(
                                bmpWidthAndHeight[0], bmpWidthAndHeight[1], maskParamsWidth, maskParamsHeight
                        );
                    } else {
                        whArray = new int[]{state.width, state.height};
                    }
                    width = whArray[0];
                    height = whArray[1];
                }


                // bmpScale converts source pixels to layout pixels, and drawCenter is the item's
                // center relative to the mask's top-left.
                float bmpScale = width * 1.0f / bmpWidthAndHeight[0];

                float drawCenterX = left - maskParamsLeft + width / 2.0f;
                float drawCenterY = top - maskParamsTop + height / 2.0f;

                // 是贴纸且开启了贴纸加载远程大图开关，缩放小于1的情况，则远程拉取大图
                if (Category.Sticker.equals(state.category) && config.isStickerPullOnlineEnable) {
                    if (bmpScale * state.scale * scale < PULL_ONLINE_SCALE_THRESHOLD && !TextUtils.isEmpty(state.imageUrl)) {
                        // The requested width is the pixels the sticker will cover in the output,
                        // e.g. 300 px wide at state scale 0.5 and output factor 0.6 asks for 90.
                        int size = (int) (bmpScale * bmpWidthAndHeight[0] * state.scale * scale);
                        String url = state.imageUrl + "?imageView2/2/w/" + size + "" + "/q/100";

                        Bitmap remoteBitmap;
                        try {
                            remoteBitmap = Glide.with(MeiYin.getApplication()).applyDefaultRequestOptions(requestOptions).asBitmap().load(url).submit().get();
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                            remoteBitmap = null;
                        }

                        if (remoteBitmap != null && !remoteBitmap.isRecycled()) {
                            // The remote bitmap is taken as already at output size, so it is moved
                            // to the item's top-left in output space, shifted inward to keep the
                            // state scale centered, and rotated about the center.
                            Matrix matrix = new Matrix();
                            matrix.postTranslate(
                                    (drawCenterX - width / 2.0f) * scale,
                                    (drawCenterY - height / 2.0f) * scale
                            );
                            matrix.postTranslate(width * (1 - state.scale) / 2 * scale, height * (1 - state.scale) / 2 * scale);
                            matrix.postRotate(state.rotation, (drawCenterX) * scale, (drawCenterY) * scale);
                            canvas.drawBitmap(remoteBitmap, matrix, paint);
                            continue;
                        } else {
                            return new Pair<>(false, null);
                        }
                    }
                }

                RequestBuilder<Bitmap> requestBuilder = Glide.with(MeiYin.getApplication()).applyDefaultRequestOptions(requestOptions).asBitmap().load(state.imagePath);
                float drawWidth = state.scale * width * scale;
                // 原图比要绘制的尺寸小时直接加载原图，否则按绘制尺寸加载
                boolean useSourceSize = bmpWidthAndHeight[0] < drawWidth;

                Bitmap itemBitmap;
                try {
                    if (useSourceSize) {
                        itemBitmap = requestBuilder.submit().get();
                    } else {
                        // When decoding to draw size, width and height are reused as the item's
                        // target size in output pixels.
                        width = (int) (width * state.scale * scale);
                        height = (int) (height * state.scale * scale);
                        itemBitmap = requestBuilder.submit(width, height).get();
                    }
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    itemBitmap = null;
                }

                if (itemBitmap == null || itemBitmap.isRecycled()) {
                    return new Pair<>(false, null);
                }

                Matrix matrix = new Matrix();

                if (useSourceSize) {

                    // Source-size chain: source to layout pixels, move to the item's top-left,
                    // scale by the state about its center, rotate, then map to output pixels.
                    matrix.setScale(bmpScale, bmpScale, 0.0f, 0.0f);
                    matrix.postTranslate(drawCenterX - width / 2.0f, drawCenterY - height / 2.0f);
                    matrix.postScale(state.scale, state.scale, drawCenterX, drawCenterY);
                    matrix.postRotate(state.rotation, drawCenterX, drawCenterY);
                    matrix.postScale(scale, scale, 0.0f, 0.0f);

                    // When the item would be drawn more than twice as wide as the whole output,
                    // the matrix is shrunk by drawWidth over source width into a smaller temporary
                    // bitmap, which is then stretched over the full output.
                    if (drawWidth / outputWidth > 2.0f) {
                        // 内存回收机制，先让图片缩放到自己能显示的范围，按比例计算要显示的大小，把图片放到canvas里面，画到bitmap上

                        float ratio = drawWidth / bmpWidthAndHeight[0];

                        Bitmap bitmapTemp = Bitmap.createBitmap(
                                (int) (1.0f * outputWidth / ratio),
                                (int) (1.0f * outputHeight / ratio), Bitmap.Config.ARGB_8888
                        );

                        Canvas canvasTemp = new Canvas(bitmapTemp);


                        matrix.postScale(1.0f / ratio, 1.0f / ratio, 0.0f, 0.0f);
                        canvasTemp.drawBitmap(itemBitmap, matrix, paint);

                        canvas.drawBitmap(bitmapTemp, null, new Rect(0, 0, outputWidth, outputHeight), paint);
                    } else {


                        canvas.drawBitmap(itemBitmap, matrix, paint);
                    }

                } else {

                    // Decoded-to-size path: the bitmap is already at output scale, so only the
                    // center is converted, then the bitmap is rescaled if Glide returned another
                    // size, translated and rotated.
                    drawCenterX = drawCenterX * scale;
                    drawCenterY = drawCenterY * scale;

                    if (itemBitmap.getWidth() != width && itemBitmap.getHeight() != height) {
                        float itemBitmapScale = (width * 1.0f) / itemBitmap.getWidth();
                        matrix.postScale(itemBitmapScale, itemBitmapScale, 0, 0);
                    }
                    matrix.postTranslate(drawCenterX - width / 2.0f, drawCenterY - height / 2.0f);
                    matrix.postRotate(state.rotation, drawCenterX, drawCenterY);
                    canvas.drawBitmap(itemBitmap, matrix, paint);
                }
            } else if (Category.Template.equals(state.category) || Category.Combination_Template.equals(state.category)) {
                int[] leftTop = {0, 0};
                final int[] bitmapWidthAndHeight = BitmapUtil.getBitmapWidthAndHeightByUri(
                        TextUtils.isEmpty(state.imagePath) ? state.templateMaskUri : state.imagePath
                );
                BitmapUtil.getCenterCropParams(
                        bitmapWidthAndHeight[0], bitmapWidthAndHeight[1], outputWidth, outputHeight, leftTop
                );
                int left = leftTop[0];
                int top = leftTop[1];

                // The rectangle is symmetric: the crop offset is trimmed from both sides.
                Rect rect = new Rect(left, top, outputWidth - left, outputHeight - top);

                if (!TextUtils.isEmpty(state.templateMaskUri)) {
                    Bitmap clipBitmap = null;
                    try {
                        RequestBuilder<Bitmap> requestBuilder = Glide.with(
                                MeiYin.getApplication()
                        ).applyDefaultRequestOptions(requestOptions).asBitmap().load(state.templateMaskUri);
                        clipBitmap = BitmapUtil.getBitmapWidthAndHeightByUri(state.templateMaskUri)[0] < rect.width()
                                ? requestBuilder.submit().get() : requestBuilder.submit(rect.width(), rect.height()).get();
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        clipBitmap = null;
                    }

                    if (clipBitmap != null) {
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                        canvas.drawBitmap(clipBitmap, null, rect, paint);
                        paint.setXfermode(null);
                    }
                }

                if (!TextUtils.isEmpty(state.imagePath)) {
                    Bitmap templateBitmap = null;
                    try {
                        RequestBuilder<Bitmap> requestBuilder = Glide.with(
                                MeiYin.getApplication()
                        ).applyDefaultRequestOptions(requestOptions).asBitmap().load(state.imagePath);
                        templateBitmap = bitmapWidthAndHeight[0] < rect.width()
                                ? requestBuilder.submit().get() : requestBuilder.submit(rect.width(), rect.height()).get();
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                        templateBitmap = null;
                    }

                    if (templateBitmap != null) {
                        canvas.drawBitmap(templateBitmap, null, rect, paint);
                    } else {
                        continue;
                    }
                }
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                paint.setXfermode(null);
            } else if (state.category.equals(Category.Text)) {
                // Rebuilds the text box exactly as addTextImpl sized it relative to the mask, fits
                // the font with adjustTextSize, then lays the text out at output resolution so it
                // stays sharp.
                int viewWidth = (int) (2 * 1.0f / 3 * maskParamsWidth);
                int viewHeight = (int) (1.0f / 3 * viewWidth);

                TextView textView = new TextView(MeiYin.getApplication());
                textView.setIncludeFontPadding(false);
                textView.setText(state.text);
                textView.setGravity(state.textGravity);
                Typeface typeface = null;
                if (!TextUtils.isEmpty(state.textFontPath) && new File(state.textFontPath).exists()) {
                    typeface = Typeface.createFromFile(state.textFontPath);
                    typeface = Typeface.create(typeface, state.textIsBold ? Typeface.BOLD : Typeface.NORMAL);
                } else {

                    typeface = state.textIsBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
                }
                textView.setTypeface(typeface);
                textView.getPaint().setColor(state.textColor);

                adjustTextSize(textView, viewWidth, viewHeight);

                float textSize = textView.getTextSize();
                float tmpScale = state.scale;
                // periodMultiple trims the total scale so the scaled font size is a whole pixel
                // count. Example: font 30 at state scale 1.25 is 37.5; truncated to 37 gives 37 /
                // 37.5 ≈ 0.987.
                float tmpRealTexTSize = textSize * tmpScale;
                float tmpInt = (int) tmpRealTexTSize;

                float periodMultiple = tmpInt / tmpRealTexTSize;

                float allScale = tmpScale * scale * periodMultiple;

                int scaledWidth = (int) (viewWidth * allScale);
                int scaledHeight = (int) (viewHeight * allScale);

                // The text is laid out directly at its output size rather than drawn small and
                // stretched.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * allScale);

                textView.measure(
                        View.MeasureSpec.makeMeasureSpec(scaledWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(scaledHeight, View.MeasureSpec.EXACTLY)
                );
                textView.layout(0, 0, scaledWidth, scaledHeight);

                Bitmap finalTextBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                Canvas textCanvas = new Canvas(finalTextBitmap);

                // Falls back to a StaticLayout when the TextView has not built a layout.
                final Layout layout =
                        textView.getLayout() != null ? textView.getLayout() : new StaticLayout(
                                textView.getText(),
                                textView.getPaint(),
                                scaledWidth,
                                convertGravityToAlignment(textView.getGravity()),
                                1,
                                0,
                                false
                        );

                // y 坐标居中计算，[viewHeight - layout.getHeight()] / 2 序列中的空白部分
                textCanvas.translate(0, (scaledHeight - layout.getHeight()) / 2);

                layout.draw(textCanvas);

                float left = state.left - maskParamsLeft;
                float top = state.top - maskParamsTop;

                float pX = left + viewWidth / 2.0f;
                float pY = top + viewHeight / 2.0f;

                Matrix matrix = new Matrix();

                // reverseScale undoes allScale to return to layout units, then the usual chain
                // applies: move to left and top, scale by the state about the center, rotate, and
                // map to output.
                float reverseScale = 1.0f / allScale;
                matrix.setScale(reverseScale, reverseScale);
                matrix.postTranslate(left, top);
                matrix.postScale(state.scale, state.scale, pX, pY);
                matrix.postRotate(state.rotation, pX, pY);
                matrix.postScale(scale, scale);

                canvas.drawBitmap(finalTextBitmap, matrix, paint);
            }

        }

        Bitmap resultBitmap = bitmap;
        // Optionally cuts the whole result by the product mask, decoded as alpha-only at twice the
        // longer output edge.
        if (config.cropWithMask && config.maskUri != null) {
            int w = Math.max(config.outputWidth, config.outputHeight) * 2;
            final Bitmap bitmapMask = BitmapUtil.loadFileBitmap(MeiYin.getApplication(), config.maskUri, null, Bitmap.Config.ALPHA_8, w);
            if (bitmapMask == null) {
                return new Pair<>(false, null);
            }

            Paint maskPaint = new Paint(BITMAP_PAINT_FLAGS);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            resultBitmap = bitmap;
            Canvas maskCanvas = new Canvas(resultBitmap);
            maskCanvas.drawBitmap(bitmapMask, null, new Rect(0, 0, config.outputWidth, config.outputHeight), maskPaint);
            maskPaint.setXfermode(null);
        }

        // A fully transparent result is reported as success with a null bitmap.
        return new Pair<>(true, isCompleteNothing(resultBitmap) ? null : resultBitmap);
    }

    private String getMaskImageUrl(ImageView template) {
        return (String) template.getTag(R.id.meiyin_custom_widget_template_mask_url);
    }

    /**
     * Item data is kept in view tags; the getters below read it back, most returning null or a
     * default when a tag is absent.
     */
    private String getImagePath(ImageView imageView) {
        if (imageView != null) {
            return (String) imageView.getTag(R.id.meiyin_custom_widget_drag_view_path);
        }

        return null;
    }

    private String getImageUrl(ImageView imageView) {
        return (String) imageView.getTag(R.id.meiyin_custom_widget_sticker_url);
    }


    private String getCustomElementData(View view) {
        Object dataObj = view.getTag(R.id.meiyin_custom_widget_material_parent_id);
        if (dataObj != null) {
            return (String) dataObj;
        }
        return null;
    }

    /**
     * Snapshots an item view: category, download flag and element data from tags, path, material
     * id and template mask data for images, text, font and style for text views, plus laid-out
     * position, size, scale, rotation, id and child index. Empty text returns null so it is not
     * saved; other view types throw.
     */
    private DragViewState getDragViewState(View view) {
        boolean ok = view instanceof ImageView;
        if (!ok && !(view instanceof TextView)) {
            {
                throw new RuntimeException("不是可拖动控件");
            }
        }


        final DragViewState dragViewState = new DragViewState();
        dragViewState.category = getItemCategory(view);
        dragViewState.isFromDownload = isDownloadElement(view);
        dragViewState.customElementData = getCustomElementData(view);
        if (ok) {

            ImageView imageView = (ImageView) view;
            dragViewState.imagePath = getImagePath(imageView);
            dragViewState.materialId = getMaterialId(imageView);
            dragViewState.imageUrl = getImageUrl(imageView);
            if (view == mTemplate) {
                dragViewState.templateMaskUri = getTemplateMaskPath(imageView);
                dragViewState.maskUrl = getMaskImageUrl(imageView);
                int[] maskShowArea = getTemplateMaskShowAreaInfo(imageView);
                if (maskShowArea != null) {
                    dragViewState.templateMaskShowAreaOffset = new int[]{maskShowArea[0], maskShowArea[1]};
                    dragViewState.templateMaskShowAreaSize = new int[]{maskShowArea[2], maskShowArea[3]};
                }
            }
        } else {
            TextView textView = (TextView) view;
            if (TextUtils.isEmpty(textView.getText())) {
                return null;
            }
            dragViewState.text = textView.getText().toString();
            dragViewState.textFontPath = getTextFontPath(textView);
            dragViewState.textColor = textView.getTextColors().getDefaultColor();
            dragViewState.textIsBold = textView.getTypeface().getStyle() == Typeface.BOLD;
            dragViewState.textIsBoldEnable = getTextBoldEnable(textView);
            dragViewState.textBoldFontName = getTextBoldName(textView);
            dragViewState.textFontUrl = getTextBoldUrl(textView);
            dragViewState.textFontName = getTextFontName(textView);
            dragViewState.textGravity = textView.getGravity();
        }

        dragViewState.left = view.getLeft();
        dragViewState.top = view.getTop();
        dragViewState.scale = view.getScaleX();
        dragViewState.width = view.getWidth();
        dragViewState.height = view.getHeight();
        dragViewState.rotation = view.getRotation();
        dragViewState.viewId = view.getId();
        dragViewState.index = indexOfChild(view);

        // centerX and centerY are relative to the customizable area, e.g. left 250 and width 200
        // in an area at left 100 and 600 wide give (250 - 100 + 100) / 600 ≈ 0.417.
        dragViewState.centerX = (dragViewState.left - mCustomizableLeft + dragViewState.width / 2f) / mCustomizableWidth;
        dragViewState.centerY = (dragViewState.top - mCustomizableTop + dragViewState.height / 2f) / mCustomizableHeight;

        return dragViewState;
    }

    /**
     * Returns the cached unscaled size for this view id, caching the current size on first use.
     * Returns null for a null view or one not laid out yet, in which case the drag-button handler
     * does nothing.
     */
    private InitParams getDragViewInitParam(View view) {
        if (view == null) {
            return null;
        }
        int id = view.getId();
        if (mDragViewInitParams.get(id) == null) {
            int height = view.getHeight();
            int width = view.getWidth();
            if (width == 0 || height == 0) {
                return null;
            }
            InitParams initParams = new InitParams(width, height);
            mDragViewInitParams.put(id, initParams);
            return initParams;
        } else {
            return mDragViewInitParams.get(id);
        }
    }


    /**
     * 获取除模板外的view的rect
     */
    @NonNull
    private List<RectF> getItemRectListExcludeTemplate(Predicate<View> filter) {
        // For each matching child except the template, takes its laid-out rectangle, or its
        // layout-param rectangle if it has no size yet. When the child carries a rectangle tagged
        // by an earlier conversion that still contains it within half a pixel, that float
        // rectangle is used, so repeated template changes do not accumulate rounding.
        List<RectF> rectFS = new ArrayList<>();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (filter.test(child) && child != mTemplate) {
                Rect curRect = new Rect();
                curRect.left = child.getLeft();
                curRect.top = child.getTop();

                curRect.right = curRect.left + child.getWidth();
                curRect.bottom = curRect.top + child.getHeight();
                ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) child.getLayoutParams();
                if (layoutParams != null && (curRect.left == curRect.right || curRect.top == curRect.bottom)) {
                    curRect.left = layoutParams.leftMargin;
                    curRect.right = curRect.left + layoutParams.width;
                    curRect.top = layoutParams.topMargin;
                    curRect.bottom = curRect.top + layoutParams.height;
                }

                RectF templateMappingRect =
                        (RectF) child.getTag(R.id.meiyin_custom_widget_template_show_area_position);
                if (templateMappingRect != null) {
                    Rect templateMappingRect2 = new Rect(
                            (int) (templateMappingRect.left - 0.5f),
                            (int) (templateMappingRect.top - 0.5f),
                            (int) (templateMappingRect.right + 0.5f),
                            (int) (templateMappingRect.bottom + 0.5f)
                    );
                    if (templateMappingRect2.contains(curRect)) {
                        rectFS.add(templateMappingRect);
                        if (DEG) {
                            TraceLog.i(
                                    "DragLayout:templateMappingRect", "命中"
                            );
                        }
                    } else {
                        rectFS.add(new RectF(curRect));
                        if (DEG) {
                            TraceLog.v(
                                    "DragLayout:templateMappingRect", "未命中"
                            );
                        }
                    }
                } else {
                    rectFS.add(new RectF(curRect));
                    if (DEG) {
                        TraceLog.v(
                                "DragLayout:templateMappingRect", "未命中"
                        );
                    }
                }

            }
        }
        return rectFS;
    }

    /**
     * Every item image view gets a generated id because ids drive restoreState matching and the
     * init-param cache.
     */
    private ImageView getImageView(Bitmap bitmap) {
        ImageView imageView = new ImageView(getContext());
        imageView.setId(ViewIdGenerator.generateViewId());
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        return imageView;
    }

    private int getItemStateIndex(final View view) {
        // Returns -1 for a null view or one without a saved index tag.
        Integer index = -1;
        Object indexObj = null;
        if (view != null) {
            indexObj = view.getTag(R.id.meiyin_custom_widget_drag_view_state_index);
        }
        if (indexObj != null) {
            index = (Integer) indexObj;
        }
        return index;
    }

    private Category getItemCategory(View view) {
        Category category = null;
        Object categoryObject = null;
        if (view != null) {
            categoryObject = view.getTag(R.id.meiyin_custom_widget_drag_view_category);
        }
        if (categoryObject != null) {
            category = (Category) categoryObject;
        }
        return category;
    }

    /**
     * Maps the mask into layout coordinates: its source offset is scaled by the background scale
     * and added to the background's left and top, and its size is scaled by both the mask's own
     * scale and the background scale. Example: left 40, offset 100 and scale 0.5 give 90; a 400
     * wide mask at 0.8 gives 160.
     */
    public static MaskParams getMaskParams(int[] mask, float scale, float maskScale, int leftToSource, int topToSource, int[] bound) {

        if (DEG) {
            TraceLog.d(
                    "DragLayout",
                    "getMaskParams() called with: mask = [" + Arrays.toString(mask) + "], scale = [" + scale + "], maskScale = [" + maskScale + "], leftToSource = [" + leftToSource + "], topToSource = [" + topToSource + "], bound = [" + Arrays.toString(
                            bound
                    ) + "]"
            );
        }
        int l = bound[0] + (int) (leftToSource * scale);
        int t = bound[1] + (int) (topToSource * scale);
        int w = (int) (mask[0] * maskScale * scale);
        int h = (int) (mask[1] * maskScale * scale);

        return new MaskParams(l, t, w, h);
    }

    /**
     * Angle of (x, y) in radians in (-π, π], matching Math.atan2 except that (0, 0) gives -π/2.
     * With screen coordinates y grows downward, so positive angles turn clockwise on screen.
     * Example: (-1, 1) gives atan(-1) = -π/4, plus π = 3π/4.
     */
    private static double getRadian(double x, double y) {
        if (x == 0) {
            if (y > 0.0) {
                return Math.PI / 2.0;
            } else {
                return -Math.PI / 2.0;
            }
        }
        if (y == 0) {
            if (x > 0) {
                return 0.0;
            } else {
                return Math.PI;
            }
        }
        double tan = Math.atan(1.0 * y / x);
        if (tan < 0.) {
            if (x < 0) {
                tan += Math.PI;
            }
        } else {
            if (x < 0) {
                tan -= Math.PI;
            }
        }
        return tan;
    }

    /**
     * 获取文字排版 StaticLayout
     */
    private static StaticLayout getStaticLayout(TextView mTemplate, int lineWidth) {
        // Measures text as the TextView would wrap it at the given width; before Jelly Bean the
        // spacing multiplier and font padding getters do not exist, so 1 and false are used.
        return new StaticLayout(mTemplate.getText(), mTemplate.getPaint(), lineWidth,
                convertGravityToAlignment(mTemplate.getGravity()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? mTemplate
                        .getLineSpacingMultiplier() : 1, 0,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? mTemplate
                        .getIncludeFontPadding() : false);
    }

    @Nullable
    private static Bitmap getPhotoBitmap(String uri, boolean autoCenterCrop, int reqWidth, int reqHeight) {
        int[] bitmapSize = BitmapUtil.getBitmapWidthAndHeightByUri(uri);
        final int srcWidth = bitmapSize[0];
        final int srcHeight = bitmapSize[1];
        if (srcWidth == -1) {
            return null;
        }
        if (srcHeight == -1) {
            return null;
        }
        int[] bitmapSizeTemp = new int[2];
        int[] initSize = getPhotoInitSize(srcWidth, srcHeight, reqWidth, reqHeight, bitmapSizeTemp, autoCenterCrop);
        reqWidth = initSize[0];
        reqHeight = initSize[1];
        /* 保证清晰度，取3倍尺寸 */
        reqWidth *= 3;
        reqHeight *= 3;
        try {
            return BitmapUtil.loadBitmap(uri, reqWidth, reqHeight);
        } catch (OutOfMemoryError e) {
            try {
                return BitmapUtil.loadBitmap(uri, 1500, 1500);
            } catch (OutOfMemoryError error) {
                return null;
            }
        }
    }

    /**
     * Fits the image into the area and takes two thirds, truncating to whole pixels. Example: with
     * a fit scale of 0.75, an 800 by 400 image becomes 600 by 300 and then 400 by 200.
     */
    public static int[] getStickerInitSize(int width, int height, int reqWidth, int reqHeight) {
        float scale = BitmapUtil.getFitCenterParams(width, height, reqWidth, reqHeight, null);
        width *= scale;
        height *= scale;
        /* 默认贴纸大小 */
        int[] size = new int[2];
        size[0] = (int) (width * 2F / 3F);
        size[1] = (int) (height * 2F / 3F);
        return size;
    }

    /**
     * Scales the source by the center-crop or fit factor returned by BitmapUtil, which also writes
     * the placement offset into bitmapSizeTemp; results are truncated to whole pixels.
     */
    public static int[] getPhotoInitSize(int width, int height, int reqWidth, int reqHeight, int[] bitmapSizeTemp, boolean autoCenterCrop) {
        float scale;
        if (autoCenterCrop) {
            scale = BitmapUtil.getCenterCropParams(width, height, reqWidth, reqHeight, bitmapSizeTemp);
        } else {
            scale = BitmapUtil.getFitCenterParams(width, height, reqWidth, reqHeight, bitmapSizeTemp);
        }
        width *= scale;
        height *= scale;

        int[] size = new int[2];
        size[0] = width;
        size[1] = height;
        return size;
    }

    /**
     * Derives the background placement itself. percentDx and percentDy are percentages of the
     * background's source size, e.g. 25 percent of a 1000 px wide image is a 250 px offset before
     * scaling.
     */
    public static MaskParams getMaskParams(int[] bitmapSize, int[] drawBitmapSize, float scale, double percentDx, double percentDy, boolean drawFromTopLeft, int dragLayoutWidth, int dragLayoutHeight, int[] bitmapSizeTemp) {
        if (bitmapSizeTemp == null) {
            bitmapSizeTemp = new int[4];
        }
        float backgroundBitmapScale = getBackgroundBitmapPosition(bitmapSize, dragLayoutWidth, dragLayoutHeight, bitmapSizeTemp, drawFromTopLeft);
        int maskDx = (int) (percentDx * bitmapSize[0] / 100);
        int maskDy = (int) (percentDy * bitmapSize[1] / 100);
        return getMaskParams(drawBitmapSize, backgroundBitmapScale, scale, maskDx, maskDy, bitmapSizeTemp);
    }

    private long getMaterialId(ImageView image) {
        Object materialId = image.getTag(R.id.meiyin_custom_widget_material_id);
        if (materialId != null) {
            return (Long) materialId;
        }
        return 0L;
    }

    private int[] getTemplateMaskShowAreaInfo(ImageView template) {
        return (int[]) template.getTag(R.id.meiyin_custom_widget_template_show_area_info);
    }

    private Layout.Alignment getTextAlignment(TextView text) {
        // The recorded alignment can differ from the applied gravity while the text is empty,
        // since the setters record without applying then.
        Object alignment = text.getTag(R.id.meiyin_custom_widget_text_alignment);
        if (alignment != null) {
            return (Layout.Alignment) alignment;
        }
        return DEFAULT_TEXT_ALIGNMENT;
    }

    private boolean getTextBold(TextView text) {
        Object bold = text.getTag(R.id.meiyin_custom_widget_text_bold);
        return bold != null && (Boolean) bold;
    }

    private boolean getTextBoldEnable(TextView text) {
        return (Boolean) text.getTag(R.id.meiyin_custom_widget_text_bold_enable);
    }

    private String getTextBoldName(TextView text) {
        return (String) text.getTag(R.id.meiyin_custom_widget_text_bold_name);
    }

    private String getTextBoldUrl(TextView text) {
        return (String) text.getTag(R.id.meiyin_custom_widget_text_font_url);
    }

    private String getTextFontName(TextView text) {
        return (String) text.getTag(R.id.meiyin_custom_widget_text_font_name);
    }

    private String getTextFontPath(TextView text) {
        return (String) text.getTag(R.id.meiyin_custom_widget_text_font);
    }

    /**
     * 模板显示区域变化时，把元素从原区域转换到新区域
     */
    private void handleTemplateShowAreaChange(TemplateInfo info) {
        // The source area is the previous template's show area when one was captured, else the
        // whole customizable area; the destination is the new template's show area or again the
        // whole area. Items are converted only when the two differ, and if nothing is laid out yet
        // the conversion is retried once after a post.
        RectF srcMask;
        if (mLastTemplateShowAreaCoordinate != null && mLastTemplateShowAreaCoordinate.length == 4) {
            srcMask = new RectF(mLastTemplateShowAreaCoordinate[0], mLastTemplateShowAreaCoordinate[1],
                    mLastTemplateShowAreaCoordinate[0] + mLastTemplateShowAreaCoordinate[2],
                    mLastTemplateShowAreaCoordinate[1] + mLastTemplateShowAreaCoordinate[3]);
            if (DEG) {
                TraceLog.d("DragLayout:template:rect", "\u8d77\u59cb\uff1a\u6a21\u677f\u663e\u793a\u533a\u57df srcMask=" + srcMask);
            }
        } else {
            srcMask = new RectF(mMaskParams.left, mMaskParams.top, mMaskParams.left + mMaskParams.width,
                    mMaskParams.top + mMaskParams.height);
            if (DEG) {
                TraceLog.d("DragLayout:template:rect", "\u8d77\u59cb\uff1a\u5546\u54c1\u5b9a\u5236\u533a\u57df srcMask=" + srcMask);
            }
        }
        RectF desMask;
        if (info != null && info.maskShowAreaOffset != null && info.maskShowAreaOffset.length == 2
                && info.maskShowAreaSize != null && info.maskShowAreaSize.length == 2) {
            // The show area is given in template-mask pixels, so the mask's source size is needed
            // to map it onto the template view.
            int[] templateSize = BitmapUtil.getBitmapWidthAndHeightByUri(info.maskUri);
            int[] coordinate = getTemplateShowAreaAbsoluteCoordinate(info, templateSize[0], templateSize[1]);
            desMask = new RectF(coordinate[0], coordinate[1],
                    coordinate[0] + coordinate[2], coordinate[1] + coordinate[3]);
            if (DEG) {
                TraceLog.d("DragLayout:template:rect", "\u76ee\u6807\uff1a\u6a21\u677f\u663e\u793a\u533a\u57df desMask=" + desMask);
            }
        } else {
            desMask = new RectF(mMaskParams.left, mMaskParams.top, mMaskParams.left + mMaskParams.width,
                    mMaskParams.top + mMaskParams.height);
            if (DEG) {
                TraceLog.d("DragLayout:template:rect", "\u76ee\u6807\uff1a\u5546\u54c1\u5b9a\u5236\u533a\u57df desMask=" + desMask);
            }
        }
        if (!srcMask.equals(desMask) && !convertPositionForTemplate(srcMask, desMask)) {
            /* 转换失败时延后重试 */
            post(() -> convertPositionForTemplate(srcMask, desMask));
        }
    }

    /**
     * Tests the view's laid-out, unrotated bounds, left and top inclusive; views that are not
     * visible never match.
     */
    public static boolean isInBound(View view, double x, double y) {
        return view != null && view.getVisibility() == View.VISIBLE && x >= view.getLeft() && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }

    /**
     * Without a photo the template is a pattern item the user can select and drag; with a photo it
     * acts as a fixed frame.
     */
    private boolean isTemplateAsPattern() {
        return mPhoto == null;
    }

    /**
     * Moves only the outline; the dragged view itself is moved by the drag helper or by
     * setDraggingViewOffset.
     */
    private void onDraggingViewOffset(int dx, int dy) {
        ViewCompat.offsetLeftAndRight(mFocusOutline, dx);
        ViewCompat.offsetTopAndBottom(mFocusOutline, dy);
    }

    private void postFocusView(View view, final DragViewState state, boolean checkFocus) {
        postFocusView(view, state, checkFocus, false);
    }

    /**
     * A child counts as a saved item when it is an image or text view with a category tag and is
     * not a corner button, the outline, the background or the mask layer.
     */
    private boolean isStateView(final View widget) {
        return (widget instanceof ImageView || widget instanceof TextView) && widget != mCancelBtn && widget != mDragBtn &&
                widget != mEditBtn && widget != mFocusOutline && widget != mBackground && widget != mMaskBg
                && getItemCategory(widget) != null;
    }

    /**
     * Creates the sticker view from the decoded bitmap, tags its data, places it and inserts it
     * below the background. Combination stickers from a different combination are dropped unless
     * forced by a restore. Placement uses the state, centered with the given scale when
     * randomPosition is set, or else the cycling corner positions.
     */
    private void postAddStickerImpl(Bitmap cachedBitmap, String realPath, long materialId,
                                    String content, String stickerUrl,
                                    int width, int height, DragViewState state,
                                    float scale, boolean randomPosition, boolean isDownloadElement, boolean forceAddToLayout) {
        boolean isCombinationSticker = state != null && state.category == Category.Combination_Sticker;
        if (!forceAddToLayout && isCombinationSticker && mCurrentCombinationId != 0) {
            if (mCurrentCombinationId != materialId) {
                return;
            }
        }
        ImageView sticker = getImageView(cachedBitmap);
        setItemCategory(sticker, isCombinationSticker ? Category.Combination_Sticker : Category.Sticker);
        setCustomElementData(sticker, content);
        setImagePath(sticker, realPath);
        setMaterialId(sticker, materialId);
        setElementIsFromDownload(sticker, isDownloadElement);
        setImageUrl(sticker, stickerUrl);
        sticker.setVisibility(View.INVISIBLE);

        LayoutParams layoutParams;
        layoutParams = new LayoutParams(width, height);
        if (state != null) {
            layoutParams.leftMargin = state.left;
            layoutParams.topMargin = state.top;
            layoutParams.rightMargin = RIGHT_MIN_MARGIN;
            layoutParams.bottomMargin = BOTTOM_MIN_MARGIN;
            state.viewId = sticker.getId();
        } else if (randomPosition) {
            mStickerPosition++;
            layoutParams.leftMargin = mCustomizableLeft + (mCustomizableWidth - width) / 2;
            layoutParams.topMargin = mCustomizableTop + (mCustomizableHeight - height) / 2;
            if (scale > 0) {
                sticker.setScaleX(scale);
                sticker.setScaleY(scale);
            }
        } else {
            // Example: the sixth sticker since the last background has counter 5, and 5 % 5 = 0
            // puts it back in the center.
            switch (mStickerPosition++ % 5) {
                case 0:
                    layoutParams.leftMargin = mCustomizableLeft + (mCustomizableWidth - width) / 2;
                    layoutParams.topMargin = mCustomizableTop + (mCustomizableHeight - height) / 2;
                    break;
                case 1:
                    layoutParams.leftMargin = mCustomizableLeft;
                    layoutParams.topMargin = mCustomizableTop;
                    break;
                case 2:
                    layoutParams.leftMargin = mCustomizableLeft + mCustomizableWidth - width;
                    layoutParams.topMargin = mCustomizableTop;
                    break;
                case 3:
                    layoutParams.leftMargin = mCustomizableLeft;
                    layoutParams.topMargin = mCustomizableTop + mCustomizableHeight - height;
                    break;
                case 4:
                    layoutParams.leftMargin = mCustomizableLeft + mCustomizableWidth - width;
                    layoutParams.topMargin = mCustomizableTop + mCustomizableHeight - height;
                    break;
            }
        }

        mDragViews.add(sticker);
        int bgIndex = indexOfChild(mBackground);
        int index = bgIndex;
        // When restoring, the insert index is the first child with a higher saved index, no later
        // than the saved index itself, and one step lower when the child just below has a higher
        // saved index, to keep siblings ordered by saved index.
        if (state != null) {
            index = getAddIndex(bgIndex, state.index);
        }
        if (state != null) {
            if (state.index < index) {
                index = state.index;
            }
            int stateIndex = getItemStateIndex(getChildAt(index - 1));
            if (stateIndex >= 0) {
                if (state.index < stateIndex) {
                    index--;
                }
            }
            setItemStateIndex(sticker, state.index);
        }
        if (DEG) {
            if (state != null) {
                TraceLog.d("DragLayout:restore:async", "index = " + index + " , bgIndex = " + bgIndex + " , stateIndex = " + state.index);
            }
        }
        addView(sticker, index, layoutParams);
        postFocusView(sticker, state, true);
        // Adding any ordinary sticker ends a combination.
        if (!isCombinationSticker) {
            clearCombinationState();
        }
    }

    private String getTemplateMaskPath(ImageView template) {
        return (String) template.getTag(R.id.meiyin_custom_widget_template_mask_path);
    }

    /**
     * Downscales to 80 by 80 without filtering and compares with an empty bitmap of that size, so
     * the result counts as empty when every sampled pixel is zero.
     */
    private static boolean isCompleteNothing(Bitmap bitmap) {
        int size = 80;
        final Bitmap nothingBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
        final boolean completelyNothing = scaledBitmap.sameAs(nothingBitmap);
        Log.d("DragLayout", "completelyNothing = " + completelyNothing);
        return completelyNothing;
    }

    @Nullable
    public static Bitmap getPreviewBitmap(PreviewBitmapConfig previewBitmapConfig) {
        String skuUri = previewBitmapConfig.skuUri;
        String skuMaskUri = previewBitmapConfig.skuMaskUri;

        int[] skuBitmapSize = BitmapUtil.getBitmapWidthAndHeightByUri(skuUri);
        int skuBitmapWidth = skuBitmapSize[0];
        int skuBitmapHeight = skuBitmapSize[1];
        int[] skuMaskBitmapSize = BitmapUtil.getBitmapWidthAndHeightByUri(skuMaskUri);
        int skuMaskBitmapWidth = skuMaskBitmapSize[0];
        int skuMaskBitmapHeight = skuMaskBitmapSize[1];
        if (skuBitmapWidth <= 0 || skuBitmapHeight <= 0 || skuMaskBitmapWidth <= 0 || skuMaskBitmapHeight <= 0) {
            return null;
        }

        int dragLayoutWidth = previewBitmapConfig.dragLayoutWidth;
        int dragLayoutHeight = previewBitmapConfig.dragLayoutHeight;
        if (dragLayoutWidth == 0) {
            // 没自定义尺寸时图片原大小
            dragLayoutWidth = skuBitmapWidth;
            dragLayoutHeight = skuBitmapHeight;
        }
        int[] bitmapSizeTemp = new int[4];

        float backgroundBitmapScale = getBackgroundBitmapPosition(
                skuBitmapSize, dragLayoutWidth, dragLayoutHeight,
                bitmapSizeTemp, true);
        int bitmapWidth = skuBitmapSize[0];
        int bitmapHeight = skuBitmapSize[1];
        float bitmapPreScale = 1;
        // Limits the longer side to maxSize, e.g. 3000 by 2000 with maxSize 1500 gives pre-scale
        // 0.5 and 1500 by 1000; the mask size is reduced by the same factor.
        if (bitmapWidth > previewBitmapConfig.maxSize || bitmapHeight > previewBitmapConfig.maxSize) {
            if (bitmapWidth > bitmapHeight) {
                bitmapPreScale = 1F * previewBitmapConfig.maxSize / bitmapWidth;
                bitmapWidth = previewBitmapConfig.maxSize;
                bitmapHeight *= bitmapPreScale;
            } else {
                bitmapPreScale = 1F * previewBitmapConfig.maxSize / bitmapHeight;
                bitmapWidth *= bitmapPreScale;
                bitmapHeight = previewBitmapConfig.maxSize;
            }
        }
        int maskDx = (int) (previewBitmapConfig.percentDx * skuBitmapSize[0] / 100.0);
        int maskDy = (int) (previewBitmapConfig.percentDy * skuBitmapSize[1] / 100.0);
        int maskBitmapWidth = (int) (skuMaskBitmapSize[0] * previewBitmapConfig.maskScale * bitmapPreScale);
        int maskBitmapHeight = (int) (skuMaskBitmapSize[1] * previewBitmapConfig.maskScale * bitmapPreScale);
        // With forceUseCustomizableWh the product is drawn at the layout's background scale and
        // the mask takes the exact size the editor used; otherwise the maxSize pre-scale is used
        // for both.
        if (previewBitmapConfig.forceUseCustomizableWh) {
            MaskParams maskParams = getMaskParams(skuMaskBitmapSize, backgroundBitmapScale, previewBitmapConfig.maskScale, maskDx, maskDy, bitmapSizeTemp);
            if (maskParams.width > dragLayoutWidth || maskParams.height > dragLayoutHeight) {
                return null;
            }
            bitmapWidth = (int) (skuBitmapSize[0] * backgroundBitmapScale);
            bitmapHeight = (int) (skuBitmapSize[1] * backgroundBitmapScale);
            maskBitmapWidth = maskParams.width;
            maskBitmapHeight = maskParams.height;
        } else {
            backgroundBitmapScale = bitmapPreScale;
        }

        Bitmap originBitmap = null;
        try {
            originBitmap = Glide.with(MeiYin.getApplication())
                    .asBitmap()
                    .load(skuUri)
                    .submit(bitmapWidth, bitmapHeight)
                    .get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        if (originBitmap == null) {
            return null;
        }
        final Bitmap previewBitmap = originBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (previewBitmap == null) {
            return null;
        }
        final Canvas canvas = new Canvas(previewBitmap);
        Paint paint = new Paint(BITMAP_PAINT_FLAGS);

        Bitmap customBitmap = previewBitmapConfig.customBitmap;
        if (customBitmap == null && !TextUtils.isEmpty(previewBitmapConfig.customBitmapPath)) {
            try {
                customBitmap = Glide.with(BaseApplication.getInstance())
                        .asBitmap()
                        .load(previewBitmapConfig.customBitmapPath)
                        .apply(RequestOptions.centerCropTransform())
                        .submit(maskBitmapWidth, maskBitmapHeight)
                        .get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (customBitmap != null) {
            // Resized to the mask size regardless of the custom image's own aspect ratio.
            Bitmap cropBitmap = Bitmap.createScaledBitmap(customBitmap, maskBitmapWidth, maskBitmapHeight, false);
            if (cropBitmap == null) {
                return null;
            }
            if (!previewBitmapConfig.customCroppedWithMask) {
                Canvas cropCanvas = new Canvas(cropBitmap);
                Rect maskRect = new Rect(0, 0, maskBitmapWidth, maskBitmapHeight);
                final int longEdge = Math.max(maskRect.width(), maskRect.height());
                final Bitmap maskBitmap = BitmapUtil.loadFileBitmap(MeiYin.getApplication(), skuMaskUri, null, Bitmap.Config.ALPHA_8, 2 * longEdge);
                if (maskBitmap == null) {
                    return null;
                }
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                cropCanvas.drawBitmap(maskBitmap, null, maskRect, paint);
                paint.setXfermode(null);
            }

            // The mask offset in source pixels times the chosen scale gives its position on the
            // preview.
            int maskBitmapLeft = (int) (maskDx * backgroundBitmapScale);
            int maskBitmapTop = (int) (maskDy * backgroundBitmapScale);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(cropBitmap, maskBitmapLeft, maskBitmapTop, paint);
        }

        return previewBitmap;
    }

    /**
     * 得到旋转需要修正的角度
     */
    private float getRotationOffset(int[] bitmapSize, float rotation, double radian) {
        // Works on the absolute rotation in degrees. When the rotation modulo 180 lies between the
        // diagonal angle and 180 minus it, the two sizes are swapped in place. Example: diagonal
        // 45 and rotation 60 swap sizes; 60 % 90 = 60 exceeds 45 and is not in the converse range,
        // so 30 is returned.
        double deg = 180.0 * radian / Math.PI;
        float absRotation = Math.abs(rotation);
        if (absRotation % 180 > deg && absRotation % 180 < 180 - deg) {
            // XOR swap exchanges the two entries without a temporary.
            bitmapSize[0] ^= bitmapSize[1];
            bitmapSize[1] ^= bitmapSize[0];
            bitmapSize[0] ^= bitmapSize[1];
        }
        boolean converse = absRotation < 180 - Math.min(deg, 90 - deg)
                && absRotation > 180 - Math.max(deg, 90 - deg);
        float floatOffset = absRotation % 90;
        boolean convertTriangle = floatOffset > deg;
        if (convertTriangle) {
            return converse ? floatOffset : 90 - floatOffset;
        }
        return converse ? 90 - floatOffset : floatOffset;
    }

    /**
     * Scales a show area given in template-image pixels by the template view's layout size and
     * adds its margins. Example: a 1000 px wide image shown 500 wide at left 50 with offset 200
     * and width 400 gives left 150 and width 200.
     */
    private int[] getTemplateShowAreaAbsoluteCoordinate(TemplateInfo info, int templateWidth, int templateHeight) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mTemplate.getLayoutParams();

        int left = info.maskShowAreaOffset[0];
        int top = info.maskShowAreaOffset[1];

        int width = info.maskShowAreaSize[0];
        int height = info.maskShowAreaSize[1];

        int scaleWidth;
        int scaleHeight;

        scaleWidth = (int) ((layoutParams.leftMargin + 1.0f * left / templateWidth * layoutParams.width));
        scaleHeight = (int) ((layoutParams.topMargin + 1.0f * top / templateHeight * layoutParams.height));

        left = scaleWidth;
        top = scaleHeight;

        width = (int) (1.0f * width / templateWidth * layoutParams.width);
        height = (int) (1.0f * height / templateHeight * layoutParams.height);

        return new int[]{left, top, width, height};
    }

    private boolean isDownloadElement(View view) {
        // The download flag is stored as 1 or 0 by setElementIsFromDownload.
        return view.getTag(R.id.meiyin_custom_widget_material_is_download) != null && ((int) view.getTag(R.id.meiyin_custom_widget_material_is_download)) == 1;
    }

    /**
     * 在View布局完成后恢复其缩放旋转状态并决定是否显示角标
     */
    private void postFocusView(View view, DragViewState state, boolean showCornerMark, boolean isInheritItemState) {
        if (DEG) {
            TraceLog.d("DragLayout", "postFocusView() called with: view = [" + view + "], itemState = [" + state + "], showCornerMark = [" + showCornerMark + "], isInheritItemState = [" + isInheritItemState + "]");
        }
        // Runs after the view's layout: applies the saved scale and rotation, fits text to its
        // box, shows the view and either selects it with corner buttons or clears the selection. A
        // new item, an inherited photo state or the last combination sticker is selected; other
        // restored items are not.
        Runnable runnable = () -> {
            if (state != null) {
                if (DEG) {
                    TraceLog.d("DragLayout", "postFocusView(): itemState != null");
                }
                view.setScaleX(state.scale);
                view.setScaleY(state.scale);
                view.setRotation(state.rotation);
                setCornerMarkRotation(state.rotation);
            }
            boolean isTextView = view instanceof TextView;
            if (isTextView) {
                if (DEG) {
                    TraceLog.d("DragLayout", "postFocusView(): view instanceof TextView");
                }
                int width = view.getWidth();
                int height = view.getHeight();
                // 还未完成布局时使用布局参数中的大小
                if (width == 0 && view.getLayoutParams() != null) {
                    width = view.getLayoutParams().width;
                    height = view.getLayoutParams().height;
                }
                adjustTextSize((TextView) view, width, height);
            }
            view.setVisibility(VISIBLE);
            if (showCornerMark && (state == null || isInheritItemState || state.isLastCombinationSticker)) {
                if (DEG) {
                    TraceLog.d("DragLayout", "postFocusView(): \u663e\u793a\u89d2\u6807");
                }
                setDraggingView(view);
                setCornerMarkVisible(true);
                if (isTextView) {
                    mEditBtn.setVisibility(GONE);
                }
                // Selected buttons end upright even though the saved rotation was applied to them
                // above.
                setCornerMarkRotation(0.0F);
            } else {
                setDraggingView(null);
                setCornerMarkVisible(false);
            }
            if (DEG) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                TraceLog.d("DragLayout", "postFocusView(): layoutParams.leftMargin = " + layoutParams.leftMargin + ", layoutParams.topMargin = " + layoutParams.topMargin + ", layoutParams.rightMargin = " + layoutParams.rightMargin + ", layoutParams.bottomMargin = " + layoutParams.bottomMargin);
            }
        };
        // Focus for the sticker flagged as the combination's last runs after a 300 ms delay
        // instead of on the next frame.
        if (state != null && state.isLastCombinationSticker) {
            view.postDelayed(runnable, 300L);
            return;
        }
        view.post(runnable);
    }

    /**
     * Attaches or updates the template view with a copy of the mask layer's params, so it covers
     * exactly the customizable area, and tags its data. It is stacked above the photo, or above
     * the mask layer without a photo, and only a pattern template gets focus handling.
     */
    private void postSetTemplateImpl(TemplateInfo templateInfo, DragViewState state, boolean isCombination) {
        if (mTemplate != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) mMaskBg.getLayoutParams());
            if (DEG) {
                TraceLog.i("DragLayout:template:rect", "\u66f4\u65b0\u6a21\u677f\u4f4d\u7f6e\uff1a[" + params.leftMargin + ", " + params.topMargin + ", " + (params.leftMargin + params.width) + ", " + (params.topMargin + params.height) + "]");
            }
            if (indexOfChild(mTemplate) == -1) {
                if (DEG) {
                    TraceLog.v("DragLayout:template", "setTemplateInternalImpl(): \u6dfb\u52a0\u6a21\u677f");
                }
                // 模板放在照片之上, 没有照片时放在蒙版背景之上
                addView(mTemplate, indexOfChild(indexOfChild(mPhoto) != -1 ? mPhoto : mMaskBg) + 1, params);
            } else {
                if (DEG) {
                    TraceLog.v("DragLayout:template", "setTemplateInternalImpl(): \u66f4\u65b0\u6a21\u677f");
                }
                mTemplate.setLayoutParams(params);
            }
            if (isTemplateAsPattern()) {
                postFocusView(mTemplate, state, true);
            }
            if (state != null) {
                state.viewId = mTemplate.getId();
            }
            setMaterialId(mTemplate, templateInfo.materialId);
            setCustomElementData(mTemplate, templateInfo.customElementData);
            setImageUrl(mTemplate, templateInfo.previewUrl);
            setMaskImageUrl(mTemplate, templateInfo.maskUrl);
            if (!isCombination) {
                clearCombinationState();
            }
            setElementIsFromDownload(mTemplate, templateInfo.isFromDownload);
            int[] maskShowAreaInfo = null;
            if (templateInfo.maskShowAreaOffset != null && templateInfo.maskShowAreaSize != null) {
                maskShowAreaInfo = new int[]{templateInfo.maskShowAreaOffset[0], templateInfo.maskShowAreaOffset[1],
                        templateInfo.maskShowAreaSize[0], templateInfo.maskShowAreaSize[1]};
            }
            setTemplateMaskShowAreaInfo(mTemplate, maskShowAreaInfo);
        }
        // For a template set by the user (no state, no active combination), items are moved from
        // the old show area to the new one.
        if (state == null && !mHasValidCombination) {
            handleTemplateShowAreaChange(templateInfo);
        }
    }

    /**
     * Drops the view from the draggable list and clears any Glide request for it; the caller
     * removes it from the hierarchy.
     */
    private void removeDragView(View view) {
        mDragViews.remove(view);
        Glide.with(MeiYin.getApplication()).clear(view);
    }

    /**
     * Dispatches one saved item to the add path for its category. Photos restore as a replacement
     * with focus allowed, and stickers restore with forced adding so combination filtering does
     * not drop them.
     */
    private void restoreItemState(DragViewState state) {
        if (DEG) {
            TraceLog.d("DragLayout", "restoreItemState() called with: itemState = [" + state + "]");
        }
        switch (state.category) {
            case Template:
            case Combination_Template:
                setTemplateInternal(new TemplateInfo(state.materialId, 0L, state.imagePath, state.templateMaskUri,
                        state.templateMaskShowAreaOffset, state.templateMaskShowAreaSize, state.customElementData,
                        state.imageUrl, state.maskUrl), state);
                return;
            case Photo:
                addPhotoInternal(state.imagePath, state, true, true);
                return;
            case Sticker:
            case Combination_Sticker:
                addSticker(state.materialId, state.customElementData, state.imagePath, state, state.imageUrl, 1.0F,
                        false, state.isFromDownload, true);
                return;
            case Text:
                addText(null, state);
                return;
            default:
                return;
        }
    }

    /**
     * Templates never get align lines. While the dragged view's center is inside the mask area,
     * every other draggable view is checked: the dragged view may snap to its center, and a shared
     * center x or y extends the vertical or horizontal line over both views. A line with no match
     * collapses to zero size.
     */
    private void setAlignLineVisibility(int dx, int dy) {
        if (mAlignLineEnable && getItemCategory(mDraggingView) != Category.Template) {
            if (mMaskBg == null) {
                return;
            }
            Rect bgRect = new Rect();
            int draggingViewCenterX = (mDraggingView.getLeft() + mDraggingView.getRight()) / 2;
            int draggingViewCenterY = (mDraggingView.getTop() + mDraggingView.getBottom()) / 2;
            mMaskBg.getHitRect(bgRect);
            boolean containsDraggingView = bgRect.contains(draggingViewCenterX, draggingViewCenterY);
            int[] bottomRect = null;
            int[] rightRect = null;
            if (containsDraggingView) {
                int draggingViewWidth = (int) (mDraggingView.getWidth() * mDraggingView.getScaleX());
                int draggingViewHeight = (int) (mDraggingView.getHeight() * mDraggingView.getScaleY());
                for (View view : mDragViews) {
                    if (view == mDraggingView) {
                        continue;
                    }
                    int proCenterX = (view.getLeft() + view.getRight()) / 2;
                    int proCenterY = (view.getTop() + view.getBottom()) / 2;
                    addDraggingViewOffset(dx, dy, proCenterX, proCenterY, draggingViewCenterX, draggingViewCenterY);
                    // Centers are read again because addDraggingViewOffset may just have moved the
                    // view.
                    draggingViewCenterX = (mDraggingView.getLeft() + mDraggingView.getRight()) / 2;
                    draggingViewCenterY = (mDraggingView.getTop() + mDraggingView.getBottom()) / 2;
                    boolean sameCenterX = proCenterX == draggingViewCenterX;
                    boolean sameCenterY = proCenterY == draggingViewCenterY;
                    // Only views whose own center lies inside the mask area produce lines.
                    if (bgRect.contains(proCenterX, proCenterY)) {
                        if (sameCenterX || sameCenterY) {
                            if (sameCenterX) {
                                bottomRect = updateLineTopAndBottom(view, bottomRect, draggingViewCenterY, false, proCenterY, draggingViewWidth, draggingViewHeight);
                            }
                            if (sameCenterY) {
                                rightRect = updateLineLeftAndRight(view, rightRect, draggingViewCenterX, false, proCenterX, draggingViewWidth, draggingViewHeight);
                            }
                        }
                    }
                }

                if (bottomRect != null || rightRect != null) {
                    updateAlignLineSize(rightRect, bottomRect, draggingViewCenterX, draggingViewCenterY);
                }
            }
            if (rightRect == null) {
                mHorizontalLine.layout(0, 0, 0, 0);
            }
            if (bottomRect == null) {
                mVerticalLine.layout(0, 0, 0, 0);
            }
        }
    }

    /**
     * 设置背景
     *
     * @param source              背景图片地址
     * @param mask                蒙版图片地址
     * @param backgroundUrl       背景下载地址
     * @param backgroundMaskUrl   蒙版下载地址
     * @param maskScale           蒙版图缩放比例
     * @param sLeft               蒙版在背景中横向偏移的百分比
     * @param sTop                蒙版在背景中纵向偏移的百分比
     * @param isOnSideChange      是否为换面
     * @param setBackgroundInMask 是否在蒙版区域内绘制背景
     */
    private void setBackgroundInternal(String source,
                                       String mask,
                                       String backgroundUrl,
                                       String backgroundMaskUrl,
                                       float maskScale,
                                       double sLeft,
                                       double sTop,
                                       boolean isOnSideChange,
                                       boolean setBackgroundInMask) {
        if (DEG) {
            TraceLog.d("DragLayout", "setBackgroundInternal() called with: source = [" + source + "], mask = [" + mask + "], backgroundUrl = [" + backgroundUrl + "], backgroundMaskUrl = [" + backgroundMaskUrl + "], maskScale = [" + maskScale + "], percentDx = [" + sLeft + "], percentDy = [" + sTop + "], isOnSideChange = [" + isOnSideChange + "], setBackgroundInMask = [" + setBackgroundInMask + "]");
        }
        mBackgroundUrl = backgroundUrl;
        mBackgroundMaskUrl = backgroundMaskUrl;
        /*
        控件大小
         */
        int bgWidth = getWidth();
        // Uses this view's own size, so it has to run after layout; setBackground posts it
        // otherwise.
        int bgHeight = getHeight();
        /*
        获得背景和遮罩图片大小
         */
        int[] downloadBgSize = BitmapUtil.getBitmapWidthAndHeightByUri(source);
        int[] downloadMaskSize = BitmapUtil.getBitmapWidthAndHeightByUri(mask);
        /*
        欲加载的背景的边界
         */
        int[] margin = new int[4];
        /*
        margin中添加背景的位置信息
         */
        float scale = getBackgroundBitmapPosition(downloadBgSize, bgWidth, bgHeight, margin, true);
        /*
        按百分比换算成蒙版在背景图中的偏移
         */
        sLeft = (downloadBgSize[0] * sLeft / 100);
        sTop = (downloadBgSize[1] * sTop / 100);

        // This rectangle becomes the customizable area that every later placement and conversion
        // uses.
        mMaskParams = getMaskParams(downloadMaskSize, scale, maskScale, (int) sLeft, (int) sTop, margin);

        mCustomizableLeft = mMaskParams.left;
        mCustomizableTop = mMaskParams.top;
        mCustomizableWidth = mMaskParams.width;
        mCustomizableHeight = mMaskParams.height;
        if (DEG) {
            TraceLog.d("DragLayout", "setBackgroundInternal(): mCustomizableLeft = " + mCustomizableLeft + ", mCustomizableTop = " + mCustomizableTop + ", mCustomizableWidth = " + mCustomizableWidth + ", mCustomizableHeight = " + mCustomizableHeight);
        }

        // A mask larger than the view or with zero size stops here, before anything is loaded.
        if (mCustomizableWidth > bgWidth || mCustomizableHeight > bgHeight || mCustomizableWidth == 0) {
            return;
        }
        if (mCustomizableHeight == 0) {
            return;
        }
        final Rect resultRect;
        // resultRect is the mask's rectangle in background source pixels, used later to copy the
        // background into the mask layer.
        if (setBackgroundInMask) {
            int left = (int) sLeft;
            int top = (int) sTop;
            int width = downloadMaskSize[0];
            int height = downloadMaskSize[1];
            resultRect = new Rect(left, top, (int) (left + width * maskScale), (int) (top + height * maskScale));
        } else {
            resultRect = null;
        }
        final boolean setBg = setBackgroundInMask;
        // One listener serves both requests, and its callback receives the background and mask
        // bitmaps together.
        SkuImageLoadListener<Bitmap, Bitmap> listener = new SkuImageLoadListener<>(source, mask, null,
                new SkuImageLoadListener.Callback<Bitmap>() {
                    @Override
                    public void onLoadingFailed() {
                    }

                    @Override
                    public void onBothImageDownloaded(int width, int height, Bitmap bitmap, Bitmap mask, String url, String urlMask, int stickerPosition) {
                        if (resultRect != null) {
                            // The loader may decode the background smaller than its source size,
                            // so the source-pixel rect is scaled to the decoded width. Example:
                            // 1000 wide decoded to 500 gives decodedScale = 0.5, and (125, 80, 325, 230)
                            // becomes (63, 40, 163, 115).
                            float decodedScale = 1f * bitmap.getWidth() / downloadBgSize[0];
                            resultRect.set((int) (resultRect.left * decodedScale + 0.5f), (int) (resultRect.top * decodedScale + 0.5f), (int) (resultRect.right * decodedScale + 0.5f), (int) (resultRect.bottom * decodedScale + 0.5f));
                        }
                        setBackgroundImpl(bitmap, mask, margin, isOnSideChange, resultRect, setBg);
                    }
                },
                0,
                Bitmap.class);

        RequestBuilder<Bitmap> backgroundRequest = Glide.with(MeiYin.getApplication()).asBitmap()
                .listener(listener)
                .load(source);
        // Each image loads at original size when narrower than its drawn width, else at the drawn
        // size.
        if (downloadBgSize[0] < margin[2] - margin[0]) {
            backgroundRequest.submit();// 加载原图
        } else {
            backgroundRequest.submit(margin[2] - margin[0], margin[3] - margin[1]);// 加载目标尺寸
        }

        RequestBuilder<Bitmap> maskRequest = Glide.with(MeiYin.getApplication()).asBitmap()
                .listener(listener)
                .load(mask);
        if (downloadMaskSize[0] < mMaskParams.width) {
            maskRequest.submit();// 加载原图
        } else {
            maskRequest.submit(mMaskParams.width, mMaskParams.height);// 加载目标尺寸
        }
    }

    /**
     * Builds both layers: a full-size bitmap of the background with the mask area punched out,
     * added just below the grid line, and a mask-area bitmap at child index 0. Grid and outline
     * take the area's params, the outline style follows the mask layer's colors, and unless this
     * is a side change an existing template is rebuilt.
     */
    private void setBackgroundImpl(Bitmap bgBitmap,
                                   Bitmap maskBitmap,
                                   int[] margin,
                                   boolean isOnSideChange,
                                   Rect resultRect,
                                   boolean setBackgroundInMask) {
        if (DEG) {
            TraceLog.d("DragLayout", "setBackgroundImpl() called with: source = [" + bgBitmap + "], mask = [" + maskBitmap + "], backgroundBound = [" + Arrays.toString(margin) + "], isOnSideChange = [" + isOnSideChange + "], fitCenter = [true], maskBgSrcRect = [" + resultRect + "], setBackgroundInMask = [" + setBackgroundInMask + "]");
        }
        if (mMaskParams == null) {
            return;
        }
        // A new background restarts sticker placement at the center.
        mStickerPosition = 0;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mCustomizableWidth, mCustomizableHeight);
        params.topMargin = mCustomizableTop;
        params.leftMargin = mCustomizableLeft;
        params.rightMargin = RIGHT_MIN_MARGIN;
        params.bottomMargin = BOTTOM_MIN_MARGIN;

        FrameLayout.LayoutParams lp = copyParams(params);
        mGridLine.setLayoutParams(lp);
        mCustomOutline.setLayoutParams(lp);
        if (mBackground != null) {
            mBackground.setImageBitmap(null);
        }
        if (mMaskBg != null) {
            mMaskBg.setImageBitmap(null);
        }
        if (DEG) {
            TraceLog.d("DragLayout", "getWidth()=" + getWidth() + ", getHeight()=" + getHeight() + ", size=" + getWidth() * getHeight() * 8 / 1000 + "KB");
        }
        // The top-left background pixel, made opaque, fills the drawing-cache backdrop; a fully
        // transparent pixel stays transparent.
        int pixel = bgBitmap.getPixel(0, 0);
        if (pixel != 0) {
            pixel = Color.argb(255, Color.red(pixel), Color.green(pixel), Color.blue(pixel));
        }
        mDrawingCacheViewBg.setBackgroundColor(pixel);
        // Identity string stored as the background layer's image path, built from both URLs and
        // the mask rectangle.
        String id = mBackgroundUrl + mBackgroundMaskUrl + mMaskParams;
        Bitmap resultBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint(BITMAP_PAINT_FLAGS);

        mBgRect = new Rect(margin[0], margin[1], margin[2], margin[3]);

        canvas.drawBitmap(bgBitmap, null, mBgRect, paint);

        // 在背景上挖掉可定制区域
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // DST_OUT erases the background wherever the mask is opaque, leaving the hole over the
        // customizable area through which the items below show.
        canvas.drawBitmap(maskBitmap, null, new Rect(mCustomizableLeft, mCustomizableTop, mCustomizableLeft + mCustomizableWidth, mCustomizableTop + mCustomizableHeight), paint);
        paint.setXfermode(null);

        if (mBackground == null) {
            mBackground = getImageView(resultBitmap);
            addView(mBackground, indexOfChild(mGridLine), new FrameLayout.LayoutParams(getWidth(), getHeight()));
        } else {
            mBackground.setImageBitmap(resultBitmap);
            mBackground.setId(ViewIdGenerator.generateViewId());
        }
        setImagePath(mBackground, id);

        if (mCustomizableWidth > getWidth() || mCustomizableHeight > getHeight()) {
            return;
        }
        if (DEG) {
            TraceLog.d("DragLayout", "mCustomizableWidth=" + mCustomizableWidth + ", mCustomizableHeight=" + mCustomizableHeight + ", size=" + mCustomizableWidth * mCustomizableHeight * 8 / 1000 + "KB");
        }

        // The mask layer's identity is the same string with a suffix.
        id = id + "mask_bg";
        resultBitmap = Bitmap.createBitmap(mCustomizableWidth, mCustomizableHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(resultBitmap);
        // With setBackgroundInMask the mask layer shows the background's own pixels under the
        // mask; otherwise it is plain white.
        if (resultRect != null && setBackgroundInMask) {
            canvas.drawBitmap(bgBitmap, resultRect, new Rect(0, 0, mCustomizableWidth, mCustomizableHeight), new Paint(BITMAP_PAINT_FLAGS));
        } else {
            canvas.drawColor(Color.WHITE);
        }

        // 根据蒙版背景的主色选择深色或浅色的虚线轮廓
        try {
            int dominantColor = Palette.from(resultBitmap).generate().getDominantColor(getResources().getColor(R.color.meiyin_white));
            // A light dominant color picks the dark dashed outline and a dark one the light
            // outline; a Palette failure keeps the previous outline.
            boolean white = ColorUtils.calculateLuminance(dominantColor) > 0.5;
            int outlineRes = white ? R.drawable.meiyin_custom_widget_dash_dark_outline : R.drawable.meiyin_custom_widget_dash_light_outline;
            mCustomOutline.setBackgroundResource(outlineRes);
        } catch (Exception e) {
            if (DEG) {
                e.printStackTrace();
            }
        }

        if (mMaskBg == null) {
            mMaskBg = getImageView(resultBitmap);
            // Index 0 keeps the mask layer beneath every item.
            addView(mMaskBg, 0, copyParams(params));
            mMaskRect = new Rect();
        } else {
            mMaskBg.setImageBitmap(resultBitmap);
            mMaskBg.setId(ViewIdGenerator.generateViewId());
            mMaskBg.setLayoutParams(copyParams(params)); // 重新设置layout参数
        }

        setImagePath(mMaskBg, id);
        mMaskRect.set(params.leftMargin, params.topMargin, params.width + params.leftMargin, params.height + params.topMargin);

        if (!isOnSideChange && mTemplate != null) {
            // Rebuilds the template from its current on-screen state against the new mask layer;
            // since a state is passed, no show-area conversion runs.
            setTemplateInternal(mTemplateInfo, getDragViewState(mTemplate));
        }

        if (mBackgroundCallback != null) {
            mBackgroundCallback.onFinish();
        }
    }

    /**
     * Adds each combination sticker at its relative center with width -1 so the size comes from
     * the image. Saved indices count down from background index plus size plus 1, so the first
     * sticker gets the highest index, and only it is flagged to take focus.
     */
    private void setCombinationSticker(long materialId, List<StickerOrTemplateBean> stickers, String customElementData, boolean isFromDownload) {
        int backgroundIndex = indexOfChild(mBackground);
        int size = stickers.size();
        for (int i = 0; i < size; i++) {
            StickerOrTemplateBean bean = stickers.get(i);
            DragViewState state = new DragViewState();
            state.scale = bean.scale;
            state.centerX = bean.centerX;
            state.centerY = bean.centerY;
            state.index = backgroundIndex + size - i + 1;
            state.width = -1;
            state.rotation = bean.rotation;
            state.category = Category.Combination_Sticker;
            state.isLastCombinationSticker = i == 0;
            addSticker(materialId, customElementData, bean.preview, state, null, 1.0F, false, isFromDownload, false);
        }
    }

    /**
     * Centers a corner button on the chosen corner of the rotated, scaled outline by setting its
     * top-left margin one radius up and left; it takes effect on the next layout.
     */
    private void setCornerMarkLocated(View topImage, boolean alignMiddleX, boolean alignMiddleY) {
        int[] position = getCornerMarkPosition(mFocusOutline, alignMiddleX, alignMiddleY);
        if (topImage.getLayoutParams() != null) {
            ((LayoutParams) topImage.getLayoutParams()).leftMargin = position[0] - CORNER_MARK_RADIUS;
            ((LayoutParams) topImage.getLayoutParams()).topMargin = position[1] - CORNER_MARK_RADIUS;
        }
    }

    /**
     * Rotates a point about a center by rotation radians and scales its distance from the center.
     * Example: (110, 100) about (100, 100) at π/2 and scale 2 becomes (100, 120).
     */
    private static int[] rotateAndScale(int cancelX, int cancelY, double cX, double cY, double rotation, double scale) {
        double x = cancelX - cX;
        double y = cancelY - cY;
        double radian = getRadian(x, y);
        double squareRoot = Math.hypot(x, y);

        double radius = radian + rotation;
        int[] outlineXy = new int[2];
        outlineXy[0] = (int) (squareRoot * Math.cos(radius) * scale + cX);
        outlineXy[1] = (int) (squareRoot * Math.sin(radius) * scale + cY);
        return outlineXy;
    }

    private void setCustomElementData(View view, String customElementData) {
        view.setTag(R.id.meiyin_custom_widget_material_parent_id, customElementData);
    }

    private void setCornerMarkRotation(float rotation) {
        mCancelBtn.setRotation(rotation);
        mDragBtn.setRotation(rotation);
        mEditBtn.setRotation(rotation);
    }

    /**
     * Cancel shows unless disabled; drag only for a selection that is not a template; edit only
     * for a selected text when a listener exists and the adapter reports the editor closed, so an
     * adapter is required once a listener is set.
     */
    private void setCornerMarkVisible(boolean isVisible) {
        mCancelBtn.setVisibility(isVisible && mCancelBtnEnable ? VISIBLE : INVISIBLE);
        mDragBtn.setVisibility(isVisible && mDraggingView != null && getItemCategory(mDraggingView) != Category.Template ? VISIBLE : INVISIBLE);// 模板不可以旋转缩放
        mEditBtn.setVisibility(isVisible && mDraggingView instanceof TextView && mOperationListener != null && !mOperationAdapter.isTextEditAreaVisible() ? VISIBLE : INVISIBLE);
    }

    /**
     * Hides the outline when the selection changes or clears, then focuses the new selection;
     * selecting the same view again keeps the outline.
     */
    private void setDraggingView(View draggingView) {
        if (draggingView == null || mDraggingView != draggingView) {
            setDraggingViewOutlineVisible(false);
        }
        mDraggingView = draggingView;
        if (mDraggingView != null) {
            focusOnDraggingView();
        }
    }

    /**
     * Raises the selection among its peers: photos are reordered only against photos, other items
     * only against other items. Each peer is detached and reattached just above the higher of
     * photo and template, or above the mask layer, which leaves the selection above them with the
     * peers' order kept.
     */
    private void setDraggingViewFront() {
        int count = this.getChildCount();
        //记录所有当前可以调整层级的View
        List<View> refrublishList = new ArrayList<>();
        for (int i = count - 1; i >= 0; --i) {
            View child = this.getChildAt(i);
            //只调整可拖动的View
            if (mDragViews.contains(child)) {
                // Drag offsets are written into margins first, because the reattachment triggers a
                // layout that would otherwise move views back.
                convertPositionToLayoutParams(child, child);

                //只记录需要修改的View，先全部移除掉再添加
                if (getItemCategory(mDraggingView) == Category.Photo == (getItemCategory(child)
                        == Category.Photo)) {
                    //只调整与mDraggingView同为照片或同不为照片的View
                    if (child != mDraggingView) {
                        refrublishList.add(child);
                        // super calls skip this class's item-count notification during the
                        // shuffle.
                        super.removeView(child);
                    }
                }
            }
        }
        int size = refrublishList.size();
        for (int i = 0; i < size; i++) {
            int index;
            int photoIdx = indexOfChild(mPhoto);
            int templateIdx = indexOfChild(mTemplate);
            //查找插入的位置：优先放在mPhoto和mTemplate的上方
            if (photoIdx != -1 || templateIdx != -1) {
                index = Math.max(photoIdx, templateIdx);
            } else {
                index = indexOfChild(mMaskBg);
            }
            super.addView(refrublishList.get(i),
                    index + 1, refrublishList.get(i).getLayoutParams());
        }
    }

    private void setViewOffset(View targetView, int dtx, int dty) {
        ViewCompat.offsetLeftAndRight(targetView, dtx);
        ViewCompat.offsetTopAndBottom(targetView, dty);
    }

    private void setDraggingViewOffset(int dtx, int dty) {
        setViewOffset(mDraggingView, dtx, dty);
        onDraggingViewOffset(dtx, dty);
    }

    /**
     * Before showing, sizes the outline to the selection's scaled bounds and matches its rotation.
     */
    private void setDraggingViewOutlineVisible(boolean visible) {
        if (visible) {
            convertPositionToLayoutParamsWithScale(mFocusOutline, mDraggingView);
            mFocusOutline.setRotation(mDraggingView.getRotation());
        }
        mFocusOutline.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Snaps an angle lying up to 3 degrees beyond a multiple of 90, measured away from zero, back
     * to that multiple; e.g. 92 becomes 90, -92 becomes -90, 88 stays. Rotates selection, buttons
     * and outline together and returns the applied angle so callers can detect snapping.
     */
    private float setDraggingViewRotation(float rotation) {
        if (Math.abs(rotation % ROTATION_90) < ROTATION_DAMPING) {
            rotation -= (rotation % ROTATION_90);
        }
        mDraggingView.setRotation(rotation);
        //其他三个按钮跟随mDraggingView旋转
        mEditBtn.setRotation(rotation);
        mCancelBtn.setRotation(rotation);
        mDragBtn.setRotation(rotation);
        mFocusOutline.setRotation(rotation);
        //focus outline旋转角度改变了，背景也要变化
        if (rotation % ROTATION_90 == 0) {
            mFocusOutline.setBackgroundResource(R.drawable.meiyin_custom_layout_focus_outline_orthogonal_bg);
        } else {
            mFocusOutline.setBackgroundResource(R.drawable.meiyin_custom_layout_focus_outline_bg);
        }
        return rotation;
    }

    /**
     * Applies the clamped scale and resizes the outline to match.
     */
    private double setDraggingViewScale(double scale) {
        scale = setViewScale(mDraggingView, scale);
        // mFocusOutline 的宽高在此得到重新设置
        updateOutlineSize(mDraggingView);
        return scale;
    }

    /**
     * Clamps to at most 3; below that, keeps the smaller side at least SCALE_MIN_SIZE pixels and
     * the factor at least 0.2. A view with no size keeps its current scale, raised to 0.2.
     * Example: with a 6 px minimum, a 20 px side asked for 0.05 gets 6 / 20 = 0.3.
     */
    private double setViewScale(View targetView, double scale) {
        if (scale > SCALE_MAX_FACTOR) {
            scale = SCALE_MAX_FACTOR;
        } else {
            int targetViewMinSize = Math.min(targetView.getWidth(), targetView.getHeight());
            if (targetViewMinSize == 0) {
                scale = targetView.getScaleX();
                //不能小于0.2
                if (scale < SCALE_MIN_FACTOR) {
                    scale = SCALE_MIN_FACTOR;
                }
            } else {
                if (scale * targetViewMinSize < SCALE_MIN_SIZE) {
                    scale = SCALE_MIN_SIZE / (float) targetViewMinSize;

                }
                //不能小于0.2
                if (scale < SCALE_MIN_FACTOR) {
                    scale = SCALE_MIN_FACTOR;
                }
            }
        }
        targetView.setScaleX((float) scale);
        targetView.setScaleY((float) scale);
        return scale;
    }

    private void setMaterialId(View target, long id) {
        // Boxed as Long because getMaterialId casts the tag back to Long.
        target.setTag(R.id.meiyin_custom_widget_material_id, (Long) id);
    }

    private void setMaskImageUrl(ImageView target, String url) {
        target.setTag(R.id.meiyin_custom_widget_template_mask_url, url);
    }

    private void setTemplateMaskPath(ImageView imageView, String path) {
        imageView.setTag(R.id.meiyin_custom_widget_template_mask_path, path);
    }

    private void setImageUrl(ImageView imageView, String imageUrl) {
        imageView.setTag(R.id.meiyin_custom_widget_sticker_url, imageUrl);
    }

    private void setItemStateIndex(View target, int index) {
        // Boxed as Integer because getItemStateIndex casts the tag back to Integer.
        target.setTag(R.id.meiyin_custom_widget_drag_view_state_index, (Integer) index);
    }

    private void setElementIsFromDownload(View target, boolean isDownload) {
        // Stored as an int 1 or 0, which isDownloadElement compares with 1.
        target.setTag(R.id.meiyin_custom_widget_material_is_download, isDownload ? 1 : 0);
    }

    private void setItemCategory(View view, Category category) {
        view.setTag(R.id.meiyin_custom_widget_drag_view_category, category);
    }

    private void setTextAlignment(TextView view, Layout.Alignment alignment) {
        view.setTag(R.id.meiyin_custom_widget_text_alignment, alignment);
    }

    private void setTextBold(TextView view, boolean bold) {
        view.setTag(R.id.meiyin_custom_widget_text_bold, bold);
    }

    private void setTextFontPath(TextView view, String path) {
        view.setTag(R.id.meiyin_custom_widget_text_font, path);
    }

    private void setTextFontUrl(TextView view, String url) {
        view.setTag(R.id.meiyin_custom_widget_text_font_url, url);
    }

    private void setTextFontName(TextView view, String fontName) {
        view.setTag(R.id.meiyin_custom_widget_text_font_name, fontName);
    }

    private void setTextBoldName(TextView view, String boldName) {
        view.setTag(R.id.meiyin_custom_widget_text_bold_name, boldName);
    }

    private void setTextBoldEnable(TextView view, boolean boldEnable) {
        view.setTag(R.id.meiyin_custom_widget_text_bold_enable, boldEnable);
    }

    private void setTemplateMaskShowAreaInfo(ImageView imageView, int[] info) {
        imageView.setTag(R.id.meiyin_custom_widget_template_show_area_info, info);
    }

    /**
     * With copyToSelectedTexts false the alignment is recorded even for empty text but applied
     * only to non-empty text; with true it is applied without recording. After a change the text
     * is refitted and the listener told.
     */
    private void setFocusTextAlignment(Layout.Alignment alignment, boolean copyToSelectedTexts) {
        if (mEditingTextView == null) {
            return;
        }
        int newGravity = convertAlignmentToGravity(alignment);
        TextView textView = (TextView) mDraggingView;
        if (!copyToSelectedTexts) {
            setTextAlignment(textView, alignment);
        }

        if (newGravity != textView.getGravity()) {
            //如果文字为空，记录，但是不设置样式
            if (copyToSelectedTexts || !TextUtils.isEmpty(((TextView) mDraggingView).getText())) {
                textView.setGravity(newGravity);
                adjustTextSize(textView, textView.getWidth(), textView.getHeight());
                onContentChange();
            }
        }
    }

    /**
     * Default typefaces are swapped for their bold or regular counterparts, others are recreated
     * with the bold style; recording and applying follow the same rule as alignment.
     */
    private void setFocusTextBold(boolean bold, boolean copyToSelectedTexts) {
        if (mEditingTextView == null) {
            return;
        }
        TextView textView = (TextView) mDraggingView;
        if (!copyToSelectedTexts) {
            setTextBold(textView, bold);
        }
        //如果文字为空，记录，但是不设置样式
        if (copyToSelectedTexts || !TextUtils.isEmpty(((TextView) mDraggingView).getText())) {
            Typeface typeface = textView.getTypeface();
            if (typeface == Typeface.DEFAULT || typeface == Typeface.DEFAULT_BOLD) {
                typeface = bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            } else {
                typeface = Typeface.create(typeface, bold ? Typeface.BOLD : Typeface.NORMAL);
            }
            textView.setTypeface(typeface);
            adjustTextSize(textView, textView.getWidth(), textView.getHeight());
            onContentChange();
        }
    }

    /**
     * Records font path, bold permission, names and URL on the text view, dropping bold when the
     * font has no bold variant, then applies the file typeface keeping bold only when allowed and
     * currently bold. An empty font path applies the default typeface.
     */
    private void setFocusTextFont(String font, String fontName, boolean boldEnabled,
            String boldName, String url,
            boolean copyToOtherTexts) {
        if (mEditingTextView == null) {
            return;
        }
        TextView textView = (TextView) mDraggingView;
        if (!copyToOtherTexts) {
            setTextBoldEnable((TextView) mDraggingView, boldEnabled);
            setTextFontPath(textView, font);
            //取消粗体可用的时候，同时取消粗体
            if (!boldEnabled) {
                setTextBold(textView, false);
            }
            setTextFontUrl(textView, url);
            setTextFontName(textView, fontName);
            setTextBoldName(textView, boldName);
        }
        //如果文字为空，记录，但是不设置样式
        if (copyToOtherTexts || !TextUtils.isEmpty(((TextView) mDraggingView).getText())) {
            Typeface typeface;
            //字体路径为空时使用系统默认字体
            if (TextUtils.isEmpty(font)) {
                //默认字体，有粗体的情况要考虑
                typeface = Typeface.DEFAULT;
                if (boldEnabled && typeface == Typeface.DEFAULT_BOLD) {
                    typeface = Typeface.DEFAULT_BOLD;
                } else {
                    typeface = Typeface.DEFAULT;
                }
            } else {
                typeface = Typeface.createFromFile(font);
                //粗体可用时保留当前的粗体样式
                int style = Typeface.NORMAL;
                if (boldEnabled && textView.getTypeface().getStyle() == Typeface.BOLD) {
                    style = Typeface.BOLD;
                }
                typeface = Typeface.create(typeface, style);
            }
            textView.setTypeface(typeface);
            adjustTextSize(textView, textView.getWidth(), textView.getHeight());
            onContentChange();
        }
    }

    /**
     * Final template step: drops work for a finishing activity or a different combination, reuses
     * or creates the template view with a new id, tags its category and paths, draws the preview
     * into originBitmap inside destRect, and hands over to postSetTemplateImpl. Without a preview
     * uri the mask-only bitmap is used as it is.
     */
    private void setTemplateImpl(final TemplateInfo templateInfo,
            final DragViewState state, final Bitmap originBitmap,
            final Canvas originCanvas, final Rect destRect,
            boolean isFromCombination) {
        //已销毁的界面,不再对界面上的view做变更
        if ((getContext() instanceof Activity && ((Activity) getContext()).isFinishing())
                //过滤掉不属于当前组合的请求
                || isFromCombination && mCurrentCombinationId != 0
                && mCurrentCombinationId != templateInfo.materialId) {
            return;
        }
        if (mTemplate == null) {
            mTemplate = getImageView(originBitmap);
        } else {
            // A new id makes restoreState see the template as a changed view.
            mTemplate.setId(ViewIdGenerator.generateViewId());
        }
        // 在画素材之前把 maskPath 设到view上
        setItemCategory(mTemplate,
                isFromCombination ? Category.Combination_Template : Category.Template);
        setTemplateMaskPath(mTemplate, templateInfo.maskUri);
        setImagePath(mTemplate, templateInfo.uri);

        if (TextUtils.isEmpty(templateInfo.uri)) {
            mTemplate.setImageBitmap(originBitmap);
            postSetTemplateImpl(templateInfo, state, isFromCombination);
        } else {
            RequestBuilder<Bitmap> bitmapRequest = Glide.with(getContext())
                    .asBitmap()
                    .load(templateInfo.uri)
                    .listener(new SimpleBitmapRequestListener() {
                        @Override
                        public void onReady(Bitmap TemplateMaterial) {
                            // A template cleared while loading discards the late result.
                            if (mTemplateInfo == null) {

                                return;
                            } else if (mTemplate == null) {
                                return;
                            }
                            //绘制模板素材
                            originCanvas.drawBitmap(TemplateMaterial, null, destRect,
                                    new Paint(BITMAP_PAINT_FLAGS));
                            mTemplate.setImageBitmap(originBitmap);
                            postSetTemplateImpl(templateInfo, state, isFromCombination);
                        }
                    });
            if (BitmapUtil.getBitmapWidthAndHeightByUri(templateInfo.uri)[0] < destRect.width()) {
                bitmapRequest.submit();
            } else {
                bitmapRequest.submit(destRect.width(), destRect.height());
            }
        }
    }

    private void setTemplateInternal(TemplateInfo templateInfo, DragViewState state) {
        // Derives the combination flag from the state's category.
        setTemplateInternal(templateInfo, state,
                state != null && state.category == Category.Combination_Template);
    }

    private void setTemplateInternal(TemplateInfo templateInfo, DragViewState state,boolean isFromCombination) {
        // Needs a background and a customizable area that fits inside the view; waits for layout
        // when the view has no size. It records the old show area first, then either removes the
        // template or builds an area-sized bitmap and fills it asynchronously.
        if(mCustomizableWidth > getWidth() || mCustomizableHeight > getHeight() || 0 == mCustomizableWidth
                || 0 == mCustomizableHeight || null == mBackground || null == mBackground.getDrawable()){
            if(DEG){
                TraceLog.e("DragLayout:template","setTemplateInternalImpl(): return");
            }
            return;
        }
        if (getWidth() == 0 || getHeight() == 0) {
            if (DEG) {
                TraceLog.d("DragLayout:template","setTemplateInternalImpl(): post()");
            }
            post(() -> setTemplateInternal(templateInfo, state, isFromCombination));
            return;
        }
        updateLastTemplateShowAreaCoordinate();

        // Missing info or no images removes the template and resets the combination state, firing
        // the invalid listener only for a removal with neither info nor state.
        if (templateInfo == null
                || TextUtils.isEmpty(templateInfo.uri) && TextUtils.isEmpty(templateInfo.maskUri)) {
            mTemplateInfo = null;
            if (mTemplate != null) {
                mTemplate.setImageBitmap(null);
            }
            if (indexOfChild(mTemplate) != -1) {
                removeView(mTemplate);
            }
            mTemplate = null;
            postSetTemplateImpl(templateInfo, state, isFromCombination);
            if (templateInfo == null && state == null && mHasValidCombination
                    && mCombinationInvalidListener != null) {
                mCombinationInvalidListener.onCombinationInvalid();
            }
            mHasValidCombination = false;
            mCurrentCombinationId = 0;
            return;
        }
        mTemplateInfo = templateInfo;
        // The template image, or the mask when there is none, decides the center-crop placement of
        // destRect inside the area.
        String url = TextUtils.isEmpty(templateInfo.uri) ? templateInfo.maskUri : templateInfo.uri;
        int[] templateWidthAndHeight = BitmapUtil.getBitmapWidthAndHeightByUri(url);
        int widthInterval;
        int heightInterval;
        int[] centerCropParams = new int[2];
        BitmapUtil
                .getCenterCropParams(templateWidthAndHeight[0], templateWidthAndHeight[1],
                        mCustomizableWidth, mCustomizableHeight, centerCropParams);
        widthInterval = centerCropParams[0];
        heightInterval = centerCropParams[1];
        // destRect is symmetric: the crop intervals are trimmed from both sides.
        Rect destRect = new Rect(widthInterval, heightInterval,
                mCustomizableWidth - widthInterval,
                mCustomizableHeight - heightInterval);

        // Without a mask the bitmap starts transparent; when a photo exists, the strips outside
        // destRect are copied from the mask layer so the frame hides the photo there.
        if (TextUtils.isEmpty(templateInfo.maskUri)) {
            final Bitmap originBitmap = Bitmap.createBitmap(mCustomizableWidth,
                    mCustomizableHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas originCanvas = new Canvas(originBitmap);

            final Paint paint = new Paint(BITMAP_PAINT_FLAGS);
            if (mMaskBg != null) {
                if (!isTemplateAsPattern()) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) mMaskBg.getDrawable();
                    Bitmap maskBitmap = bitmapDrawable.getBitmap();
                    if (widthInterval > 0) {
                        Rect rect = new Rect(0, 0, widthInterval, mCustomizableHeight);
                        originCanvas.drawBitmap(maskBitmap, rect, rect, paint);
                        rect = new Rect(mCustomizableWidth - widthInterval, 0, mCustomizableWidth,
                                mCustomizableHeight);
                        originCanvas.drawBitmap(maskBitmap, rect, rect, paint);
                    } else if (heightInterval > 0) {
                        Rect rect = new Rect(0, 0, mCustomizableWidth, heightInterval);
                        originCanvas.drawBitmap(maskBitmap, rect, rect, paint);
                        rect = new Rect(0, mCustomizableHeight - heightInterval, mCustomizableWidth,
                                mCustomizableHeight);
                        originCanvas.drawBitmap(maskBitmap, rect, rect, paint);
                    }
                }
            }
            setTemplateImpl(templateInfo, state, originBitmap, originCanvas, destRect,
                    isFromCombination);
        } else {
            // With a mask, the mask layer is copied and the template mask punches a hole into the
            // copy with DST_OUT, so the photo beneath shows through where the mask is opaque.
            Bitmap bitmap = ((BitmapDrawable) mMaskBg.getDrawable()).getBitmap()
                    .copy(Bitmap.Config.ARGB_8888, true);
            final Bitmap originBitmap = bitmap;
            final Canvas originCanvas = new Canvas(originBitmap);
            RequestBuilder<Bitmap> bitmapRequest = Glide.with(MeiYin.getApplication())
                    .asBitmap()
                    .load(templateInfo.maskUri)
                    .listener(new SimpleBitmapRequestListener() {
                        @Override
                        public void onReady(Bitmap maskBitmap) {
                            // Results for a removed template or a superseded combination are
                            // dropped.
                            if (mTemplateInfo == null) {
                                return;
                            } else if (isFromCombination
                                    && mCurrentCombinationId != 0
                                    && mTemplateInfo.materialId != mCurrentCombinationId) {
                                return;
                            }

                            if (maskBitmap != null) {
                                //去背底
                                final Paint paint = new Paint(BITMAP_PAINT_FLAGS);
                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                                originCanvas.drawBitmap(maskBitmap, null, destRect, paint);
                                paint.setXfermode(null);
                            }
                            setTemplateImpl(templateInfo, state, originBitmap, originCanvas,
                                    destRect,
                                    isFromCombination);
                        }
                    });
            if (BitmapUtil.getBitmapWidthAndHeightByUri(templateInfo.maskUri)[0] < destRect.width()) {
                bitmapRequest.submit();
            } else {
                bitmapRequest.submit(destRect.width(), destRect.height());
            }
        }
    }

    private void updateLastTemplateShowAreaCoordinate() {
        // Records the current template's show area in layout coordinates before it is replaced;
        // null when there is no template or it has no show area, so the whole customizable area
        // becomes the source.
        if (mTemplateInfo == null) {
            mLastTemplateShowAreaCoordinate = null;
            if (DEG) {
                TraceLog.v("DragLayout:template:rect", "起始模板为空");
            }
            return;
        }
        if (mTemplateInfo.maskShowAreaOffset == null || mTemplateInfo.maskShowAreaSize == null) {
            mLastTemplateShowAreaCoordinate = null;
            if (DEG) {
                TraceLog.v("DragLayout:template:rect", "起始模板显示区域为空");
            }
            return;
        }
        int[] bitmapWidthAndHeightByUri = BitmapUtil
                .getBitmapWidthAndHeightByUri(mTemplateInfo.maskUri);
        int[] coordinate = getTemplateShowAreaAbsoluteCoordinate(mTemplateInfo,
                bitmapWidthAndHeightByUri[0], bitmapWidthAndHeightByUri[1]);
        mLastTemplateShowAreaCoordinate = new int[4];
        System.arraycopy(coordinate, 0, mLastTemplateShowAreaCoordinate, 0,
                mLastTemplateShowAreaCoordinate.length);
        if (DEG) {
            TraceLog.v("DragLayout:template:rect",
                    "起始模板显示区域：" + Arrays.toString(mLastTemplateShowAreaCoordinate));
        }
    }

    /**
     * 计算对齐线的左右端点
     */
    private int[] updateLineLeftAndRight(View target, int[] srcEdge, int sourcePosition,
            boolean withMaskBg, int tx, int ty, int tMinside) {
        // Builds the horizontal align line span. On first use the range is centered on the dragged
        // view's center with half its rotated width, or at least half the mask width when
        // withMaskBg is set; each other view then widens the range to cover its own rotated
        // half-width around its center tx.
        int viewWidth = (int) (target.getWidth() * target.getScaleX());
        int viewHeight = (int) (target.getHeight() * target.getScaleY());
        double scaleDiagonalAngle = Math.atan((double) viewHeight / viewWidth);
        int[] viewSizeInfo = new int[]{viewWidth, viewHeight};
        float targetOffset = getRotationOffset(viewSizeInfo, target.getRotation(),
                scaleDiagonalAngle);
        viewWidth = viewSizeInfo[0];

        int[] leftAndRight;
        if (srcEdge == null) {
            //如果是mDraggingView：计算真正的左右xmin/xmax，区分是否withMaskBg坐标受限
            int[] draggingSizeInfo = new int[]{ty, tMinside};
            double draggingDiagonalAngle = Math
                    .atan((double) tMinside / ty);
            float draggingOffset = getRotationOffset(draggingSizeInfo,
                    mDraggingView.getRotation(), draggingDiagonalAngle);
            //计算真正的左右edge
            int minTxNeeded = (int) (draggingSizeInfo[0]
                    / (2 * Math.cos(Math.PI * draggingOffset / 180)));
            if (withMaskBg && mMaskBg != null) {
                int xmin = sourcePosition - Math.max(mMaskBg.getWidth() / 2, minTxNeeded);
                int xmax = sourcePosition + Math.max(mMaskBg.getWidth() / 2, minTxNeeded);
                leftAndRight = new int[]{xmin, xmax};
            } else {
                leftAndRight = new int[]{sourcePosition - minTxNeeded,
                        sourcePosition + minTxNeeded};
            }
        } else {
            leftAndRight = srcEdge;
        }
        //不是mDraggingView：则比较自己的xmin/xmax与mDraggingView的左右edge，得真正的左右
        if (target != mDraggingView) {
            int minSizeNeeded = (int) (viewWidth
                    / (2 * Math.cos(Math.PI * targetOffset / 180)));
            leftAndRight[0] = Math.min(tx - minSizeNeeded, leftAndRight[0]);
            leftAndRight[1] = Math.max(tx + minSizeNeeded, leftAndRight[1]);
        }
        return leftAndRight;
    }

    /**
     * 更新辅助线的位置和长度
     */
    private void updateAlignLineSize(int[] leftAndRight, int[] topAndBottom,
            int tx, int ty) {
        if (leftAndRight != null) {
            // The horizontal line runs through the dragged center y across the range plus an
            // extension at both ends.
            int top = ty - DEFAULT_ALIGN_LINE_HEIGHT / 2;
            int bottom = ty + DEFAULT_ALIGN_LINE_HEIGHT / 2;
            mHorizontalLine.layout(leftAndRight[0] - DEFAULT_ALIGN_LINE_EXTENDED_LENGTH, top,
                    leftAndRight[1] + DEFAULT_ALIGN_LINE_EXTENDED_LENGTH, bottom);
        }
        if (topAndBottom != null) {
            int realViewWidth = topAndBottom[1] - topAndBottom[0];
            //竖线中心
            int center = (topAndBottom[0] + topAndBottom[1]) / 2;
            // The vertical line is laid out horizontally with the range's length around (tx, range
            // center), then rotated 90 degrees about its own center so it runs vertically through
            // tx.
            int newLeft = tx - realViewWidth / 2 - DEFAULT_ALIGN_LINE_EXTENDED_LENGTH;
            int newRight = tx + realViewWidth / 2 + DEFAULT_ALIGN_LINE_EXTENDED_LENGTH;
            //先按水平方向布局，再旋转90度成为竖线
            mVerticalLine.layout(newLeft, center - DEFAULT_ALIGN_LINE_HEIGHT / 2,
                    newRight, center + DEFAULT_ALIGN_LINE_HEIGHT / 2);
            mVerticalLine.setRotation(90f);
        }
    }

    /**
     * Reports touches to the listener unless they land on a visible cancel button, then, while
     * dragging is enabled, feeds both the scale detector and the drag helper and consumes the
     * event.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mOperationListener != null && mDragEnable && (mCancelBtn == null || !isInBound(mCancelBtn, ev.getX(), ev.getY()))) {
            mOperationListener.onTouch(ev);
        }
        // Stored before the detector runs so onScaleBegin and onScale read this event's pointers.
        mLastMotionEvent = ev;
        if (mDragEnable) {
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
        return bgIndex - maskIndex - 1;
    }

    /**
     * Up and cancel reset the drag helper and let children receive the event; otherwise the helper
     * decides whether to take the gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDragEnable) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                mDragHelper.cancel();
                return false;
            }
            return mDragHelper.shouldInterceptTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Starts a pinch only with a selection and two pointers, recording focus, span, scale,
     * rotation and finger angle as the baseline onScale measures against, and hides the buttons
     * but keeps the outline.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (mDraggingView == null) {
            return false;
        }
        if (mLastMotionEvent.getPointerCount() < 2) {
            return false;
        }
        mIsScaling = true;
        mScaleLastFocusX = (int) detector.getFocusX();
        mScaleLastFocusY = (int) detector.getFocusY();
        mOnScaleBeginSpan = detector.getCurrentSpan();
        mOnScaleBeginScaleFactor = mDraggingView.getScaleX();
        mOnScaleBeginRotation = mDraggingView.getRotation();
        // angle of the line between the first two pointers, in degrees
        mOnScaleBeginRadian = getRadian(mLastMotionEvent.getX(1) - mLastMotionEvent.getX(0),
                mLastMotionEvent.getY(1) - mLastMotionEvent.getY(0)) * 180.0 / Math.PI;
        setCornerMarkVisible(false);
        setDraggingViewOutlineVisible(true);
        return true;
    }

    /**
     * Moves the selection by the focus change, scales it by current span over start span times
     * start scale, and with exactly two pointers rotates it by the change in finger angle.
     * Example: span 200 to 300 at start scale 1 gives 1.5; fingers turning 30 degrees add 30 to
     * the start rotation.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (mDraggingView == null || getItemCategory(mDraggingView) == Category.Template) {
            return false;
        }
        if (mLastMotionEvent.getPointerCount() < 2) {
            return false;
        }
        int dx = (int) detector.getFocusX() - mScaleLastFocusX;
        int dy = (int) detector.getFocusY() - mScaleLastFocusY;
        mScaleLastFocusX = (int) detector.getFocusX();
        mScaleLastFocusY = (int) detector.getFocusY();
        if (dx != 0 || dy != 0) {
            setDraggingViewOffset(dx, dy);
            setAlignLineVisibility(dx, dy);
        }
        setDraggingViewScale(detector.getCurrentSpan() / mOnScaleBeginSpan * mOnScaleBeginScaleFactor);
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

    /**
     * The next capture keeps the current drag distance and damping instead of resetting them.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mIsScaling = false;
        mViewDragCallback.ignoreNextCaptureInitFlag = true;
        if (mDraggingView != null) {
            onContentChange();
        }
    }

    /**
     * Lays the outline around the view's scaled bounds, growing by half the extra size on each
     * side, e.g. 100 wide at scale 1.2 grows 10 px each side.
     */
    private void updateOutlineSize(View view) {
        final float scaleX = view.getScaleX();
        final float scaleY = view.getScaleY();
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
        // Vertical counterpart of updateLineLeftAndRight using heights. The only caller here
        // passes isPhoto false, so the range starts at half the dragged view's rotated height
        // around center.
        int scaledWidth = (int) (view.getWidth() * view.getScaleX());
        int scaledHeight = (int) (view.getHeight() * view.getScaleY());
        double diagonalRadian = Math.atan((double) scaledWidth / scaledHeight);
        int[] size = {scaledWidth, scaledHeight};
        float rotationOffset = getRotationOffset(size, view.getRotation(), diagonalRadian);
        int rotatedHeight = size[1];
        int[] range;
        if (lineRange == null) {
            int[] draggingSize = {draggingWidth, draggingHeight};
            double draggingRadian = Math.atan((double) draggingWidth / draggingHeight);
            float draggingOffset = getRotationOffset(draggingSize, mDraggingView.getRotation(), draggingRadian);
            int halfLength = (int) (draggingSize[1] / (Math.cos(draggingOffset * Math.PI / 180.0) * 2.0));
            if (isPhoto) {
                range = new int[]{center - Math.max(mMaskBg.getHeight() / 2, halfLength),
                        center + Math.max(mMaskBg.getHeight() / 2, halfLength)};
            } else {
                range = new int[]{center - halfLength, center + halfLength};
            }
        } else {
            range = lineRange;
        }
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
            // save and restore keep the clip from affecting the overlays drawn after the item.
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
        // Clears Glide requests for item image views and drops anything queued on mMainHandler.
        super.onDetachedFromWindow();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view instanceof ImageView && getItemCategory(view) != null) {
                Glide.with(MeiYin.getApplication()).clear(view);
            }
        }
        if (mMainHandler != null) {
            mMainHandler.removeCallbacksAndMessages(null);
        }
    }

    public void cancelDraggingFocus() {
        setDraggingView(null);
        setCornerMarkVisible(false);
    }

    /**
     * Reconciles the children with a saved list: a state view whose id and snapshot match a state
     * is detached and reattached later at that state's index; other state views are discarded,
     * with template and photo also cleared through their setters. Unmatched states are rebuilt
     * through restoreItemState. A null list removes every item.
     */
    public void restoreState(List<DragViewState> itemStateList) {
        List<DragViewState> uncoveredStateList = null;
        if (itemStateList != null)
            uncoveredStateList = new ArrayList<>(itemStateList);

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
                        // Empty text views cannot be snapshotted and are discarded.
                        if (viewState == null) continue;
                        // The saved index is copied in before comparing, because the live child
                        // index shifts as earlier views are removed.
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
            removeView(view);
            // Every state view is removed, so the loop index steps back to read the child that
            // moved into this slot.
            i--;
        }

        mCancelBtn.setVisibility(View.INVISIBLE);
        mDragBtn.setVisibility(View.INVISIBLE);
        mEditBtn.setVisibility(View.INVISIBLE);
        mFocusOutline.setVisibility(View.INVISIBLE);

        if (uncoveredStateList == null) {
            return;
        }
        for (DragViewState state : uncoveredStateList) {
            restoreItemState(state);
            if (state.isValidCombination) {
                mHasValidCombination = true;
            }
        }
        // SparseArray iterates keys in ascending order, so kept views are reinserted from the
        // lowest saved index up.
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
        // Keeps the source's center: a source at left 100 and 400 wide has center x 300, so a 600
        // wide photo gets left 0. Rotation, scale, index and id carry over, while the returned
        // width and height stay the source state's.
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

    /**
     * Each add or remove through these overrides reports the new item count to the listener.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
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

    /**
     * The text being edited becomes the selection first so the focus clearing applies to it.
     */
    public void removeDragTextView() {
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

    /**
     * Clears the previous photo's Glide request before a new path replaces it; a null path removes
     * the photo. originPath is stored as element data and needAdjust selects center-crop sizing.
     */
    public void setPhoto(String imagePath, String originPath, boolean init, boolean needAdjust) {
        if (!TextUtils.isEmpty(imagePath) && mPhoto != null && mPhoto.getDrawable() != null) {
            Glide.with(MeiYin.getApplication()).clear(mPhoto);
        }
        addPhotoInternal(imagePath, originPath, null, init, true, needAdjust);
        onContentChange();
    }

    public void addSticker(long materialId, String imagePath, String customElementData, String extraPath, float scale,
                           boolean isDownload, boolean focus) {
        // Forwards to the private overload with no saved state and reports a content change.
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

    /**
     * Snapshots every state view in child order, marking combination items valid while the
     * combination is intact, and pairs them with the current mask params.
     */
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
        mOperationAdapter = operationAdapter;
        if (operationAdapter == null) {
            throw new RuntimeException("operationAdapter 不能为 null");
        }
    }

    public void setCombinationChangedListener(CombinationInvalidListener combinationInvalidListener) {
        mCombinationInvalidListener = combinationInvalidListener;
    }

    /**
     * Runs now when laid out, else after layout; an out-of-memory error in the synchronous part is
     * only printed.
     */
    public void setBackground(String imagePath, String maskPath, String extraPath, String customElementData, float scale,
                              double xOffset, double yOffset, boolean isDownload, boolean focus,
                              SetBackgroundCallback backgroundCallback) {
        mBackgroundCallback = backgroundCallback;
        try {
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

    /**
     * Writes the static field, so it changes vertical placement for every instance and for the
     * static helpers.
     */
    public void setBottomSpaceWeight(float bottomSpaceWeight) {
        sBottomSpaceWeight = bottomSpaceWeight;
    }

    /**
     * Clears the selection and removes every other item, then records the combination as current
     * and valid and adds its template and stickers; stickers wait for a post when the customizable
     * area is still unknown.
     */
    public void setCombination(CombinationBean bean, long entryId) {
        cancelDraggingFocus();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            // photo and template are kept when the combination brings its own template
            if (isStateView(view) && (view != mPhoto || bean.templateBean == null)
                    && (view != mTemplate || bean.templateBean == null)) {
                if (mPhoto == view) {
                    setPhoto(null, null, false, false);
                }
                removeView(view);
                i--;
            }
        }
        // Element data is the combination id for downloads, otherwise entry id, parent id and id
        // joined by bars, e.g. 7|3|42.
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
            if (mCustomizableWidth > 0) {
                setCombinationSticker(bean.id, bean.stickerList, customElementData, bean.isDownload);
            } else {
                post(() -> setCombinationSticker(bean.id, bean.stickerList, customElementData, bean.isDownload));
            }
        }
        onContentChange();
    }

    public void focusOnTextView() {
        // Selects the editing text when it is not already the selection.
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

    /**
     * alpha here is transparency: 0 keeps full opacity and 1 hides the text. Example: 0.25 gives
     * alpha (int)(0.75 * 255) = 191.
     */
    public void setFocusTextAlpha(float alpha) {
        if (mEditingTextView == null) {
            return;
        }
        TextView textView = (TextView) mDraggingView;
        int currentColor = textView.getTextColors().getDefaultColor();
        int newColor = Color.argb((int) ((1f - alpha) * 0xff),
                Color.red(currentColor),
                Color.green(currentColor),
                Color.blue(currentColor));
        textView.setTextColor(newColor);
        onContentChange();
    }

    /**
     * Keeps the text's current alpha and replaces only red, green and blue.
     */
    public void setFocusTextColor(int color) {
        if (mEditingTextView == null) {
            return;
        }
        TextView textView = (TextView) mDraggingView;
        int alpha = Color.alpha(textView.getTextColors().getDefaultColor());
        int newColor = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        textView.setTextColor(newColor);
        onContentChange();
    }

    /**
     * When text first becomes non-empty, the recorded font, bold and alignment are applied; when
     * it becomes empty, default style is applied while the recorded choices stay tagged. The text
     * is then set and refitted.
     */
    public void setFocusTextContent(String text) {
        if (mEditingTextView == null) return;
        focusOnTextView();
        TextView tv = (TextView) mDraggingView;
        Layout.Alignment alignment = DEFAULT_TEXT_ALIGNMENT;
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

    /**
     * 设置图片
     *
     * @param bitmap 图片
     */
    public void setPhotoImage(Bitmap bitmap, boolean onlyMatchSize) {
        // Refits the photo to the new bitmap's aspect ratio before showing it.
        if (mPhoto != null) {
            checkChangePhotoLayoutParams(bitmap, onlyMatchSize);
            mPhoto.setImageBitmap(bitmap);
        }
    }

    public void setPhotoMaterialId(long photoMaterialId, String photoCustomElementData) {
        if (mPhoto != null) {
            setMaterialId(mPhoto, photoMaterialId);
            setCustomElementData(mPhoto, photoCustomElementData);
        }
    }

    public void setPhotoPath(String path) {
        if (mPhoto != null) {
            setImagePath(mPhoto, path);
        }
    }

    public void setSetPhotoCallback(SetPhotoCallback l) {
        mSetPhotoCallback = l;
    }

    public void setTemplate(TemplateInfo info) {
        // A null state makes postSetTemplateImpl move items to the new show area.
        setTemplateInternal(info, null);
        onContentChange();
    }

    /**
     * 贴图或者模板的信息
     */
    public static class TemplateInfo implements Parcelable, Serializable {
        private static final long serialVersionUID = -777856236840532777L;
        /**
         * Identity and show-area fields are final; previewUrl and maskUrl are kept only when
         * either starts with http, otherwise both stay null.
         */
        public final long materialId;
        public final long materialParentId;
        public final String uri;
        public final String maskUri;
        public final int[] maskShowAreaOffset; // 用于计算mask的偏移量.
        public final int[] maskShowAreaSize; // 用于计算mask的宽高.
        public String customElementData;
        public boolean isFromDownload;// 是否来自于下载好的素材
        public String previewUrl;
        public String maskUrl;

        /**
         * Empty info with no images, which setTemplateInternal treats as removing the template.
         */
        private TemplateInfo() {
            this(0, 0, null, null, null, null, null, null, null);
        }

        public TemplateInfo(long materialId, long materialParentId, String uri, String maskUri,
                String maskOffset, String maskSize, boolean isFromDownload,
                String previewUrl,
                String maskUrl) {
            this.materialId = materialId;
            this.materialParentId = materialParentId;
            this.uri = uri;
            this.maskUri = maskUri;
            this.maskShowAreaOffset = transformIntegerArrayString(maskOffset);
            this.maskShowAreaSize = transformIntegerArrayString(maskSize);
            // Default element data is a bar followed by parent id and id, e.g. |3|42;
            // setCombination overwrites it.
            this.customElementData = "|" + materialParentId +
                    "|" + materialId;
            this.isFromDownload = isFromDownload;
            if ((previewUrl != null && previewUrl.startsWith("http")) || (maskUrl != null && maskUrl
                    .startsWith("http"))) {
                this.previewUrl = previewUrl;
                this.maskUrl = maskUrl;
            }
        }

        private TemplateInfo(long materialId, long materialParentId, String uri, String maskUri,
                int[] maskShowAreaOffset, int[] maskShowAreaSize,
                String customElementData, String previewUrl,
                String maskUrl) {
            this.materialId = materialId;
            this.materialParentId = materialParentId;
            this.uri = uri;
            this.maskUri = maskUri;
            this.maskShowAreaOffset = maskShowAreaOffset;
            this.maskShowAreaSize = maskShowAreaSize;
            this.customElementData = customElementData;
            if ((previewUrl != null && previewUrl.startsWith("http")) || (maskUrl != null && maskUrl
                    .startsWith("http"))) {
                this.previewUrl = previewUrl;
                this.maskUrl = maskUrl;
            }
        }

        public TemplateInfo(StickerOrTemplateBean bean, String templateFilePath, String maskFilePath) {
            this(bean.id, bean.parentId, templateFilePath, maskFilePath, bean.maskShowAreaStartOffset,
                    bean.maskShowAreaSize, bean.isFromDownload, bean.preview, bean.mask);
        }

        /**
         * Parses a comma-separated list such as 10,20 into {10, 20}; empty input gives null.
         */
        private static int[] transformIntegerArrayString(String maskOffset) {
            if (TextUtils.isEmpty(maskOffset)) {
                return null;
            } else {
                String[] strings = maskOffset.split(",");
                int[] result = new int[strings.length];
                for (int i = 0; i < strings.length; i++) {
                    result[i] = NumberFormatUtil.parseInt(strings[i]);
                }
                return result;
            }
        }

        public static final Creator<TemplateInfo> CREATOR = new Creator<TemplateInfo>() {
            @Override
            public TemplateInfo createFromParcel(Parcel in) {
                return new TemplateInfo(in);
            }

            @Override
            public TemplateInfo[] newArray(int size) {
                return new TemplateInfo[size];
            }
        };

        /**
         * Reads fields in exactly the order writeToParcel writes them.
         */
        TemplateInfo(Parcel in) {
            this.materialId = in.readLong();
            this.materialParentId = in.readLong();
            this.uri = in.readString();
            this.maskUri = in.readString();
            this.maskShowAreaOffset = in.createIntArray();
            this.maskShowAreaSize = in.createIntArray();
            this.customElementData = in.readString();
            this.isFromDownload = in.readByte() != 0;
            this.previewUrl = in.readString();
            this.maskUrl = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.materialId);
            dest.writeLong(this.materialParentId);
            dest.writeString(this.uri);
            dest.writeString(this.maskUri);
            dest.writeIntArray(this.maskShowAreaOffset);
            dest.writeIntArray(this.maskShowAreaSize);
            dest.writeString(this.customElementData);
            dest.writeByte(isFromDownload ? (byte) 1 : (byte) 0);
            dest.writeString(this.previewUrl);
            dest.writeString(this.maskUrl);
        }
    }

    /**
     * Parcelable bundle of item states and the mask they were laid out in; the mask is written as
     * a Serializable.
     */
    public static class ItemState implements Parcelable {

        public List<DragViewState> mItemStates;
        public MaskParams mMaskParams;

        private ItemState(Parcel in) {
            mItemStates = in.createTypedArrayList(DragViewState.CREATOR);
            mMaskParams = (MaskParams) in.readSerializable();
        }

        public ItemState(List<DragViewState> dragViewStates, @NonNull MaskParams maskParams) {
            mItemStates = dragViewStates;
            this.mMaskParams = maskParams;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(mItemStates);
            dest.writeSerializable(mMaskParams);
        }

        public static final Creator<ItemState> CREATOR = new Creator<ItemState>() {
            @Override
            public ItemState createFromParcel(Parcel in) {
                return new ItemState(in);
            }

            @Override
            public ItemState[] newArray(int size) {
                return new ItemState[size];
            }
        };
    }

    /**
     * 管理拖拽操作回调
     */
    private class MyViewDragCallback extends ViewDragHelper.Callback {
        /**
         * Moves with a total path shorter than this count as a click, e.g. 15 px at density 3.
         */
        final int CLICK_SLOP = (int) (CLICK_SLOP_IN_DP * DimenUtil.DENSITY);//认为移动范围小于此阈值是一次单击
        /**
         * Summed path length of the current gesture; isPositionChanged compares it with the slop.
         */
        int dragDistance;
        /**
         * Offsets accumulated while the rotation is snapped and added to the drag button's
         * position when the next angle and distance are computed.
         */
        int dampingDx;
        int dampingDy;

        boolean ignoreNextCaptureInitFlag;
        boolean isDragViewChanged;

        /**
         * Items are always capturable, the template only as a pattern, and the buttons only while
         * visible.
         */
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return mDragViews.contains(child) || (mTemplate == child && isTemplateAsPattern())
                    || (mCancelBtn == child && mCancelBtn.getVisibility() == VISIBLE)
                    || (mEditBtn == child && mEditBtn.getVisibility() == VISIBLE)
                    || (mDragBtn == child && mDragBtn.getVisibility() == VISIBLE);
        }

        /**
         * Resets counters unless a pinch just ended, selects a captured item and, with align lines
         * on, lays the lines out and shows them; buttons hide during the gesture.
         */
        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            super.onViewCaptured(capturedChild, activePointerId);

            boolean isDragTarget = mDragViews.contains(capturedChild)
                    || (isTemplateAsPattern() && capturedChild == mTemplate);
            if (ignoreNextCaptureInitFlag) {
                ignoreNextCaptureInitFlag = false;
            } else {
                dragDistance = 0;
                dampingDx = 0;
                dampingDy = 0;
                if (isDragTarget) {
                    isDragViewChanged = mDraggingView != capturedChild;
                }
            }

            if (isDragTarget) {
                setDraggingView(capturedChild);
                if (mAlignLineEnable) {
                    setAlignLineVisibility(0, 0);
                    // The lines' current bounds are written into margins so the layout requested
                    // by selection keeps them in place.
                    convertPositionToLayoutParamsWithScale(mHorizontalLine, mHorizontalLine);
                    convertPositionToLayoutParamsWithScale(mVerticalLine, mVerticalLine);
                    mHorizontalLine.setVisibility(VISIBLE);
                    mVerticalLine.setVisibility(VISIBLE);
                }
            }

            setCornerMarkVisible(false);
        }

        private boolean isPositionChanged() {
            return dragDistance >= CLICK_SLOP;
        }

        /**
         * Moving the selection drags the outline and updates align lines; moving the drag button
         * scales and rotates the selection about its center; moving cancel or edit translates the
         * selection with them. While scaling, with no selection, or for a pattern template, the
         * movement is reversed.
         */
        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            if (!mIsScaling && (!isTemplateAsPattern() || changedView != mTemplate
                    && (!(mTemplate != null && changedView == mCancelBtn)))
                    && mDraggingView != null) {

                if (DEG) {
                    TraceLog.v("DragLayout", "onViewPositionChanged() called with: left = [" + left + "], top = [" + top
                            + "], dx = [" + dx + "], dy = [" + dy + "]");
                }

                dragDistance += Math.hypot(dx, dy);

                if (changedView == mDraggingView) {
                    setGridLineVisibility(true);
                    onDraggingViewOffset(dx, dy);
                    setAlignLineVisibility(dx, dy);
                } else {
                    setGridLineVisibility(true);
                    if (changedView == mDragBtn) {
                        // px, py is the selection's center; cx, cy the finger-driven button center
                        // plus damping; rcx, rcy the button center before this move.
                        double px = (mDraggingView.getLeft() + mDraggingView.getRight()) / 2.;
                        double py = (mDraggingView.getTop() + mDraggingView.getBottom()) / 2.;

                        int cx = left + CORNER_MARK_RADIUS + dampingDx;
                        int cy = top + CORNER_MARK_RADIUS + dampingDy;
                        double dcx = cx - px;
                        double dcy = cy - py;
                        double distance = Math.hypot(dcx, dcy);
                        double radian = getRadian(dcx, dcy);

                        int rcx = left + CORNER_MARK_RADIUS - dx;
                        int rcy = top + CORNER_MARK_RADIUS - dy;
                        double drcx = rcx - px;
                        double drcy = rcy - py;
                        double raw = Math.hypot(drcx, drcy);

                        InitParams dragParams = getDragViewInitParam(mDraggingView);
                        if (dragParams == null) {
                            return;
                        }
                        // Scale is the corner's distance from the center over the unscaled
                        // half-diagonal. Example: a 300 by 400 view has half-diagonal 250; a
                        // corner 375 px away asks for scale 1.5.
                        double initR = Math.hypot(dragParams.width / 2f, dragParams.height / 2f);
                        double expectedScale = distance / initR;//如果无阻碍情况下设置到 view 上的比例
                        float preDraggingViewScale = mDraggingView.getScaleX();
                        double actualScale = setDraggingViewScale(expectedScale);//实际设置到 view 上的比例
                        double finalDistance = distance;//最终用到的距离
                        if (actualScale != expectedScale) {
                            finalDistance = actualScale * initR;
                        }

                        // Rotation is the corner's angle minus the unscaled diagonal angle, so the
                        // corner stays under the finger.
                        double expectedRotation = radian - dragParams.radian;
                        double preDraggingViewRotation = mDraggingView.getRotation();
                        float expectedDegrees = (float) (expectedRotation / Math.PI * 180);
                        double actualRotation = setDraggingViewRotation(expectedDegrees);

                        double newX;
                        double newY;
                        // When snapping left the angle unchanged, the corner goes exactly where
                        // the finger is and damping resets; otherwise it goes to the applied angle
                        // and the gap is accumulated in damping.
                        if (actualRotation == expectedDegrees) {
                            newX = Math.cos(radian) * finalDistance;
                            newY = finalDistance * Math.sin(radian);
                            dampingDx = 0;
                            dampingDy = 0;
                        } else {
                            dampingDx += dx;
                            dampingDy += dy;

                            //使用实际旋转度数重新计算偏移量
                            double actualRadian = actualRotation * Math.PI / 180 + dragParams.radian;
                            newX = finalDistance * Math.cos(actualRadian);
                            newY = finalDistance * Math.sin(actualRadian);
                        }

                        // odx, ody is how far the corner actually moves from its previous
                        // position.
                        int odx = (int) (newX - drcx);
                        int ody = (int) (newY - drcy);
                        if (actualRotation != expectedDegrees) {
                            dampingDx -= odx;
                            dampingDy -= ody;
                        }

                        //当前右上角
                        int cornerXBefore = mDraggingView.getRight();
                        int cornerYBefore = mDraggingView.getTop();
                        int[] cornerBefore = rotateAndScale(cornerXBefore, cornerYBefore, (int) px, (int) py, preDraggingViewRotation * Math.PI / 180, preDraggingViewScale);
                        //更新后的右上角
                        int cornerXAfter = mDraggingView.getRight();
                        int cornerYAfter = mDraggingView.getTop();
                        int[] cornerAfter = rotateAndScale(cornerXAfter, cornerYAfter, (int) px, (int) py, mDraggingView.getRotation() * Math.PI / 180, mDraggingView.getScaleX());
                        // The edit button follows the top-right corner's change under the old and
                        // new rotation and scale.
                        setViewOffset(mEditBtn, cornerAfter[0] - cornerBefore[0], cornerAfter[1] - cornerBefore[1]);

                        // The drag button, already moved by dx, dy, is corrected to the applied
                        // corner, and the cancel button moves the opposite way on the opposite
                        // corner.
                        setViewOffset(mDragBtn, odx - dx, ody - dy);
                        setViewOffset(mCancelBtn, -odx, -ody);

                    } else {
                        if (changedView == mCancelBtn) {
                            setDraggingViewOffset(dx, dy);
                            setViewOffset(mDragBtn, dx, dy);
                            setViewOffset(mEditBtn, dx, dy);
                        } else if (changedView == mEditBtn) {
                            setDraggingViewOffset(dx, dy);
                            setViewOffset(mDragBtn, dx, dy);
                            setViewOffset(mCancelBtn, dx, dy);
                        } else {
                            return;
                        }
                        setAlignLineVisibility(dx, dy);
                    }
                }
            } else {
                setViewOffset(changedView, -dx, -dy);
            }
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // No clamping, so items can be dragged anywhere, including outside the view.
            return left;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return top;
        }

        /**
         * Always reports a content change and hides the lines. A release within the click slop is
         * a tap: cancel deletes the selection, edit opens the text editor, tapping the selection
         * or drag button shows the buttons. A real move re-focuses the selection.
         */
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);

            onContentChange();

            hideLines();

            if (!isPositionChanged()) {//位移较小认为是一次单击事件
                if (releasedChild == mCancelBtn) {
                    //取消拖拽
                    setCornerMarkVisible(false);
                    if (mDraggingView != null) {
                        removeView(mDraggingView);
                        removeDragView(mDraggingView);
                        Category category = getItemCategory(mDraggingView);
                        // Deleting the photo also removes the template and, when it came from a
                        // combination, ends that combination.
                        if (category == Category.Photo) {
                            //删除照片时同时删除已有模版
                            if (mTemplate != null && mTemplate.getParent() != null) {
                                Category otherCategory = getItemCategory(mTemplate);
                                if (otherCategory == Category.Combination_Template) {
                                    clearCombinationState();
                                }
                                setTemplate(new TemplateInfo());
                            }
                            setPhoto(null, null, false, false);
                        } else if (category == Category.Combination_Sticker) {
                            clearCombinationState();
                        }
                        // Other items are always reported; text only when it is the text being
                        // edited.
                        if (mOperationListener != null && (getItemCategory(mDraggingView) != Category.Text
                                || mDraggingView == mEditingTextView)) {
                            mOperationListener.onViewCanceled(getItemCategory(mDraggingView));
                        }
                        if (mDraggingView == mEditingTextView) {
                            clearEditingTextView();
                        }

                        setDraggingView(null);
                    }
                } else if (releasedChild == mEditBtn) {//编辑
                    setCornerMarkVisible(true);
                    if (mDraggingView instanceof TextView && mOperationListener != null) {
                        mEditingTextView = mDraggingView;
                        DragViewState textState = getDragViewState(mDraggingView);
                        mEditBtn.setVisibility(INVISIBLE);
                        mOperationListener.onEditText(textState);
                    }
                } else if (releasedChild == mDraggingView) {
                    //点中 contentView
                    focusOnDraggingView();
                    setCornerMarkVisible(true);
                } else if (releasedChild == mDragBtn) {
                    //点中对角标记
                    setCornerMarkVisible(true);
                }
            } else { // position changed
                if (mDraggingView != null) {
                    focusOnDraggingView();
                    setCornerMarkVisible(true);
                }
            }

            // The non-orthogonal outline background is set after every release.
            mFocusOutline.setBackgroundResource(com.renvozo.meiyin.R.drawable.meiyin_custom_layout_focus_outline_bg);
        }

        private void hideLines() {
            setGridLineVisibility(false);
            if (mAlignLineEnable) {
                mHorizontalLine.setVisibility(INVISIBLE);
                mVerticalLine.setVisibility(INVISIBLE);
            }
        }
    }

    public static class MaskParams implements Parcelable, Serializable {
        private static final long serialVersionUID = 1856314123050932170L;
        /**
         * Customizable area in layout pixels. needConvert starts true and is cleared by
         * convertDragViewState; equals and hashCode ignore it.
         */
        public int top;
        public int left;
        public int width;
        public int height;
        public boolean needConvert = true;

        private MaskParams(int left, int top, int width, int height) {
            this.top = top;
            this.left = left;
            this.width = width;
            this.height = height;
        }

        private MaskParams(Parcel in) {
            this.top = in.readInt();
            this.left = in.readInt();
            this.width = in.readInt();
            this.height = in.readInt();
            this.needConvert = in.readByte() != 0;
        }

        /**
         * Copies the rectangle only; needConvert starts true again.
         */
        public static MaskParams copyMaskParams(MaskParams originMaskParams) {
            return originMaskParams != null ? new MaskParams(originMaskParams.left, originMaskParams.top,
                    originMaskParams.width, originMaskParams.height) : null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MaskParams)) {
                return false;
            }

            MaskParams params = (MaskParams) o;

            return top == params.top && left == params.left && width == params.width &&
                    height == params.height;

        }

        @Override
        public int hashCode() {
            int result = top;
            result = 31 * result + left;
            result = 31 * result + width;
            result = 31 * result + height;
            return result;
        }

        @Override
        public String toString() {
            // Concatenates top, left, width and height without separators, e.g. 10, 20, 300, 400
            // gives 1020300400.
            return top + "" + left + width + height;
        }

        public static final Creator<MaskParams> CREATOR = new Creator<MaskParams>() {
            @Override
            public MaskParams createFromParcel(Parcel in) {
                return new MaskParams(in);
            }

            @Override
            public MaskParams[] newArray(int size) {
                return new MaskParams[size];
            }
        };


        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.top);
            dest.writeInt(this.left);
            dest.writeInt(this.width);
            dest.writeInt(this.height);
            dest.writeByte(this.needConvert ? (byte) 1 : (byte) 0);
        }
    }
}
