package com.renvozo.meiyin.widget.drag;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.util.TraceLog;
import java.io.Serializable;
import java.util.List;

/**
 * This layout holds draggable stickers, text, a photo and a template. A single selected view can
 * be moved, scaled and rotated through the corner buttons, with align and grid lines shown while
 * dragging.
 */
public class DragLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    private static final boolean DEG;

    private List<View> mDragViews;
    private View mEditingTextView;
    private OperationListener mOperationListener;
    private SetPhotoCallback mSetPhotoCallback;
    /**
     * 正在调整中的view
     */
    private View mDraggingView;
    private ImageView mDragBtn;
    private ImageView mCancelBtn;
    private ImageView mEditBtn;
    private View mHorizontalLine;
    private View mVerticalLine;
    private View mFocusOutline;
    private boolean mIsScaling;
    private boolean mAlignLineEnable = true;
    private MaskParams mMaskParams;
    private ImageView mPhoto;
    private ImageView mTemplate;
    private final int CORNER_MARK_RADIUS;

    /**
     * 设置图片
     *
     * @param bitmap 图片
     */
    public void setPhotoImage(Bitmap bitmap, boolean onlyMatchSize) {
        // The layout params are adjusted before the bitmap is set. Nothing happens when there is
        // no photo view.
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
        // Listeners are told about the change only after the template has been applied.
        setTemplateInternal(info, null);
        onContentChange();
    }

    public interface CombinationInvalidListener {
        void onCombinationInvalid();
    }

    public interface SetPhotoCallback {
        void onFinish();
    }

    public interface SetBackgroundCallback {
        void onFinish();
    }

    public interface Adapter {
        long getCurrentMaterialEntryId();

        boolean isTextEditAreaVisible();
    }

    public interface OperationListener {
        void onEditText(DragViewState textState);

        void onViewCanceled(Category category);

        void onTouch(MotionEvent event);

        void onContentChange();

        void onItemCountChange(int count);
    }

    public enum Category {
        Sticker, Photo, Template, Text, Style, Combination_Sticker, Combination_Template
    }

    /**
     * 贴图或者模板的信息
     */
    public static class TemplateInfo implements Parcelable, Serializable {
        private static final long serialVersionUID = -777856236840532777L;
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
         * This makes an empty template: ids are 0, and paths, mask arrays and customElementData
         * are null. Because a boolean cannot be null, the call resolves to the private int[]
         * constructor.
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
            // Parent id 12 and id 34 give "|12|34". This value replaces any earlier one, while the
            // Parcel constructor restores whatever was written.
            this.customElementData = "|" + materialParentId +
                    "|" + materialId;
            this.isFromDownload = isFromDownload;
            // Both URLs are kept when either one starts with "http", so a non-http value survives
            // next to an http one. Otherwise both stay null.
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
         * An empty or null input gives null. "10,20" gives {10, 20}. String.split drops trailing
         * empty parts, so "10,20," also gives two values.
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
         * Fields must be read in exactly the order writeToParcel writes them.
         */
        TemplateInfo(Parcel in) {
            this.materialId = in.readLong();
            this.materialParentId = in.readLong();
            this.uri = in.readString();
            this.maskUri = in.readString();
            // A null array written with writeIntArray comes back as null here.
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

    public static class ItemState implements Parcelable {

        public List<DragViewState> mItemStates;
        public MaskParams mMaskParams;

        /**
         * MaskParams travels through Serializable here, not Parcelable, so its serialVersionUID
         * has to stay stable.
         */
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
         * This is the click threshold in pixels, scaled by screen density.
         */
        final int CLICK_SLOP = (int) (5 * DimenUtil.DENSITY);//认为移动范围小于此阈值是一次单击
        int dragDistance;
        int dampingDx;
        int dampingDy;

        boolean ignoreNextCaptureInitFlag;
        boolean isDragViewChanged;

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Buttons can be grabbed only while visible, and the template only in pattern mode.
            return mDragViews.contains(child) || (mTemplate == child && isTemplateAsPattern())
                    || (mCancelBtn == child && mCancelBtn.getVisibility() == VISIBLE)
                    || (mEditBtn == child && mEditBtn.getVisibility() == VISIBLE)
                    || (mDragBtn == child && mDragBtn.getVisibility() == VISIBLE);
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            super.onViewCaptured(capturedChild, activePointerId);

            boolean isDragTarget = mDragViews.contains(capturedChild)
                    || (isTemplateAsPattern() && capturedChild == mTemplate);
            // This flag is consumed once. For that capture, the drag distance, the damping and
            // isDragViewChanged are carried over from the previous capture instead of being reset.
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
                    convertPositionToLayoutParamsWithScale(mHorizontalLine, mHorizontalLine);
                    convertPositionToLayoutParamsWithScale(mVerticalLine, mVerticalLine);
                    mHorizontalLine.setVisibility(VISIBLE);
                    mVerticalLine.setVisibility(VISIBLE);
                }
            }

            // Corner marks stay hidden while a drag is in progress. onViewReleased shows them
            // again.
            setCornerMarkVisible(false);
        }

        private boolean isPositionChanged() {
            return dragDistance >= CLICK_SLOP;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // With && binding tighter than ||, this means: in pattern mode the template and the
            // cancel button are held in place, and nothing moves while a pinch is scaling or when
            // no view is being dragged.
            if (!mIsScaling && (!isTemplateAsPattern() || changedView != mTemplate
                    && (!(mTemplate != null && changedView == mCancelBtn)))
                    && mDraggingView != null) {

                if (DEG) {
                    TraceLog.v("DragLayout", "onViewPositionChanged() called with: left = [" + left + "], top = [" + top
                            + "], dx = [" + dx + "], dy = [" + dy + "]");
                }

                // The compound assignment truncates to int at each step. A diagonal step of (1, 1)
                // adds 1, not 1.414, so the total can undercount slightly.
                dragDistance += Math.hypot(dx, dy);

                if (changedView == mDraggingView) {
                    setGridLineVisibility(true);
                    onDraggingViewOffset(dx, dy);
                    setAlignLineVisibility(dx, dy);
                } else {
                    setGridLineVisibility(true);
                    if (changedView == mDragBtn) {
                        // The drag button works as a rotate-and-scale handle. The center of the
                        // dragging view is the pivot, and the handle center's distance and angle
                        // from it give the new scale and rotation.
                        double px = (mDraggingView.getLeft() + mDraggingView.getRight()) / 2.;
                        double py = (mDraggingView.getTop() + mDraggingView.getBottom()) / 2.;

                        int cx = left + CORNER_MARK_RADIUS + dampingDx;
                        int cy = top + CORNER_MARK_RADIUS + dampingDy;
                        double dcx = cx - px;
                        double dcy = cy - py;
                        double distance = Math.hypot(dcx, dcy);
                        double radian = getRadian(dcx, dcy);

                        // This is where the handle center sat before the helper applied dx, dy. It
                        // is the base that odx and ody are measured from.
                        int rcx = left + CORNER_MARK_RADIUS - dx;
                        int rcy = top + CORNER_MARK_RADIUS - dy;
                        double drcx = rcx - px;
                        double drcy = rcy - py;
                        double raw = Math.hypot(drcx, drcy);

                        InitParams dragParams = getDragViewInitParam(mDraggingView);
                        // Without init params no transform is applied, and the handle keeps the
                        // move the helper gave it.
                        if (dragParams == null) {
                            return;
                        }
                        double initR = Math.hypot(dragParams.width / 2f, dragParams.height / 2f);
                        // initR is half the diagonal of the view's initial size. For an initial
                        // 200x100 view, initR is about 111.8, so a handle distance of 223.6 gives
                        // a scale of 2.
                        double expectedScale = distance / initR;//如果无阻碍情况下设置到 view 上的比例
                        float preDraggingViewScale = mDraggingView.getScaleX();
                        double actualScale = setDraggingViewScale(expectedScale);//实际设置到 view 上的比例
                        double finalDistance = distance;//最终用到的距离
                        // When the scale is clamped, the handle is placed at the distance that
                        // matches the scale actually applied, so it stays on the view's corner.
                        if (actualScale != expectedScale) {
                            finalDistance = actualScale * initR;
                        }

                        // The view's own diagonal angle is subtracted so that a handle lying on
                        // the initial diagonal means zero rotation.
                        double expectedRotation = radian - dragParams.radian;
                        double preDraggingViewRotation = mDraggingView.getRotation();
                        float expectedDegrees = (float) (expectedRotation / Math.PI * 180);
                        double actualRotation = setDraggingViewRotation(expectedDegrees);

                        double newX;
                        double newY;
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

                        // This is the offset from the handle's previous center to where it should
                        // now be. The helper has already moved the handle by dx, dy, so only the
                        // difference is applied to it.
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
                        setViewOffset(mEditBtn, cornerAfter[0] - cornerBefore[0], cornerAfter[1] - cornerBefore[1]);

                        setViewOffset(mDragBtn, odx - dx, ody - dy);
                        // The cancel button is moved by the opposite offset, which mirrors the
                        // handle through the view's center.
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
                            // Any other captured view gets no offset and no align-line update.
                            return;
                        }
                        setAlignLineVisibility(dx, dy);
                    }
                }
            } else {
                // This undoes the move ViewDragHelper just made, so views that are not allowed to
                // move stay where they were.
                setViewOffset(changedView, -dx, -dy);
            }
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return left;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return top;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            super.onViewReleased(releasedChild, xvel, yvel);

            // This runs on every release, including releases that count as a click.
            onContentChange();

            hideLines();

            // The gesture counts as a click when the accumulated movement is under CLICK_SLOP,
            // which is 5 dp. At a density of 3 that is 15 px.
            if (!isPositionChanged()) {//位移较小认为是一次单击事件
                if (releasedChild == mCancelBtn) {
                    //取消拖拽
                    setCornerMarkVisible(false);
                    if (mDraggingView != null) {
                        removeView(mDraggingView);
                        removeDragView(mDraggingView);
                        Category category = getItemCategory(mDraggingView);
                        // Deleting the photo also replaces the template with an empty
                        // TemplateInfo. If the template belongs to a combination, the combination
                        // state is cleared first.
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
                        // A text view's removal is reported only when it is the one being edited.
                        // Every other category is always reported.
                        if (mOperationListener != null && (getItemCategory(mDraggingView) != Category.Text
                                || mDraggingView == mEditingTextView)) {
                            mOperationListener.onViewCanceled(getItemCategory(mDraggingView));
                        }
                        if (mDraggingView == mEditingTextView) {
                            clearEditingTextView();
                        }

                        // This is cleared last because every earlier step reads mDraggingView.
                        setDraggingView(null);
                    }
                } else if (releasedChild == mEditBtn) {//编辑
                    setCornerMarkVisible(true);
                    // Only text views open the editor, and only when a listener is set. The edit
                    // button stays hidden while editing.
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
        public int top;
        public int left;
        public int width;
        public int height;
        public boolean needConvert = true;

        /**
         * The arguments are in left, top order, but the fields and the Parcel use top first.
         */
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
         * The copy does not carry needConvert over and always starts with it set to true. A null
         * input gives null.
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
            // needConvert is left out of equality and of the hash.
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
            // The values are joined with no separator, so top 1 and left 23 read the same as top
            // 12 and left 3. The leading "" keeps the ints from being added together.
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


        /**
         * The write order here must match the Parcel constructor: top, left, width, height, then
         * needConvert.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.top);
            dest.writeInt(this.left);
            dest.writeInt(this.width);
            dest.writeInt(this.height);
            dest.writeByte(this.needConvert ? (byte) 1 : (byte) 0);
        }
    }

    private static class InitParams {
        final int width;
        final int height;
        final double radian;
        final double hypot;

        private InitParams(int width, int height) {
            this.width = width;
            this.height = height;
            // atan on height/width assumes positive sizes, which keeps the angle between 0 and
            // π/2. For 200x100 the angle is atan(0.5), about 0.464 rad. A width of 0 with a
            // non-zero height gives π/2.
            this.radian = Math.atan(1. * height / width);
            this.hypot = Math.hypot(width, height);
        }
    }
}
