/*
 * Hosts the drag-and-drop design canvas (DragLayout) and acts as the view side of CustomContract.
 * Presenter and adapter calls arrive through the interface methods and are mostly forwarded to
 * DragLayout, while user actions such as save, seal preview, touch-up, side-tab clicks, text
 * editing and cancels go out as EventBus events. Launch parameters are read from the arguments in
 * onCreate, so the fragment must be built with newInstance, and onViewCreated must run before any
 * method that touches mDragLayout. The enter and exit transitions share mFromRect, mToRect,
 * mRectScale, mTranslationY and mInitTranslationY: a screenshot ImageView is animated between the
 * launch rect and the on-screen canvas while the canvas is hidden. Showing or hiding the toolbar
 * moves the toolbar and this fragment's margins together.
 */
package com.renvozo.meiyin.app.design.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.app.design.activity.DesignLaunchParams;
import com.renvozo.meiyin.app.design.activity.MeiYinDesignActivity;
import com.renvozo.meiyin.app.design.custom.event.ClickSealPreviewEvent;
import com.renvozo.meiyin.app.design.custom.event.DragLayoutEditTextEvent;
import com.renvozo.meiyin.app.design.custom.event.DragLayoutTouchUpEvent;
import com.renvozo.meiyin.app.design.custom.event.DragLayoutViewCanceledEvent;
import com.renvozo.meiyin.app.design.custom.event.SaveDesignEvent;
import com.renvozo.meiyin.app.design.custom.event.SideClickEvent;
import com.renvozo.meiyin.app.detail.event.DesignViewReadyEvent;
import com.renvozo.meiyin.app.web.MeiyinSealPreviewActivity;
import com.renvozo.meiyin.bean.CombinationBean;
import com.renvozo.meiyin.bean.CustomGoodsSkuBean;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.bean.WebSkuBean;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.DeviceUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;
import com.renvozo.meiyin.widget.slidingtab.SlidingTabLayout;
import com.renvozo.meiyin.widget.toast.CustomToast;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * The CustomAdapter may arrive before or after the view exists, so both setCustomAdapter and
 * onViewCreated attach it to the DragLayout once the other half is ready.
 */
public class CustomFragment extends MeiYinBaseFragment implements CustomContract.View {

    /**
     * Milliseconds used for canvas and toolbar translations and for the fragment margin animator
     * in animateToolbar.
     */
    public static final int DURATION_EDIT_TRANSITION = 150;
    /**
     * Separator inside customElementData strings built by addSticker and setTemplate, in the form
     * entryId|parentId|id. The "||" strings built elsewhere in this class are separate literals
     * and do not use it.
     */
    public static final String CATEGORY_IDS_DIVIDER = "|";

    private static final String TAG = "CustomView";
    /**
     * Read once when the class loads; every TraceLog call in this class is gated on it.
     */
    private static final boolean DEBUG = MeiYin.isDebug();

    private DragLayout mDragLayout;
    private Toolbar mTopBarLayout;
    private MenuItem mSaveBtn;
    private SlidingTabLayout mSlidingTabLayout;

    /**
     * Set by onContentChange, setPhotoImage and setContentChange, and read back through
     * isContentChange.
     */
    private boolean mIsContentChange;
    /**
     * Target Y translation last requested for the DragLayout. It is recorded when the move starts,
     * not when it ends, and feeds the enter/exit offsets and the change-side overlay's top margin.
     */
    private int mTranslationY;

    private DesignLaunchParams mDesignParams;
    private CustomAdapter mCustomAdapter;
    /**
     * Replaced on every startChangeSideAnim and ended in onDestroy.
     */
    private AnimatorSet mAlphaAnimatorSet;

    /**
     * Overlay ImageView taken from the activity layout. It carries screenshots during the enter,
     * exit and side-change animations.
     */
    private ImageView mScreenIv;
    private Rect mFromRect; // 截屏起始位置
    private Rect mToRect; // 截屏终点位置
    /**
     * Ratio of the canvas background width to the source rect width. The enter animation scales up
     * to it and the exit scales by its inverse; a value of 0 means no rects were computed, and
     * startExitAnim then skips the animation.
     */
    private float mRectScale; // 截屏缩放比例
    /**
     * True from the start of startAnim until its end callback runs. If the activity is finishing
     * at that point, the callback returns early and the flag stays true.
     */
    private boolean mIsPlayingAnim;
    /**
     * Two-step handshake: the first hideTransitionAnimView call only sets this flag, and the
     * second actually swaps the overlay for the canvas. The overlay therefore stays until both the
     * enter animation and the initial photo load have finished. It is set directly when no photo
     * needs to load.
     */
    private boolean mCanHideAnimView;

    // 制作印泥计时
    private long mMakeSealStartTime;
    /**
     * Snapshot of mTranslationY when the enter animation starts. startExitAnim shifts mToRect by
     * the change since then.
     */
    private int mInitTranslationY;
    /**
     * -1 means the toolbar's translation has not been read yet; animateToolbar fills it in lazily.
     * Afterwards it holds the last requested target, not the live value.
     */
    private float toolBarTranslationY = -1;
    /**
     * Kept so onNetError can detach it if the enter animation has not run yet.
     */
    private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener;

    /**
     * Builds exit-animation rects only when no enter transition has set mFromRect, the background
     * rect is known, and animateExit is requested. mFromRect becomes a screen-wide square 8dp from
     * the top. target[0] from getFitCenterParams is taken as the horizontal inset on each side, so
     * mRectScale = bgWidth / (W - 2*inset); for example bg 900, W 1080 and inset 90 give 1.0. With
     * a scale above 1, mToRect is W wide and W*scale tall, centred on the background's centerY
     * plus the top bar. Otherwise it is a W by W square on the same centre.
     */
    private void calculateAnimRect() {
        if (mFromRect == null && mDragLayout.getBgRect() != null && mDesignParams.animateExit) {
            mFromRect = new Rect(0,
                    DimenUtil.dp2px(8.0F),
                    DimenUtil.SCREEN_WIDTH,
                    DimenUtil.SCREEN_WIDTH + DimenUtil.dp2px(8.0F));
            int[] target = new int[4];
            BitmapUtil.getFitCenterParams(mDragLayout.getBgRect().width(), mDragLayout.getBgRect().height(), DimenUtil.SCREEN_WIDTH,
                    DimenUtil.SCREEN_WIDTH, target);
            mRectScale = mDragLayout.getBgRect().width() * 1f / (DimenUtil.SCREEN_WIDTH - target[0] * 2);
            mToRect = mRectScale > 1 ? new Rect(((int) (DimenUtil.SCREEN_WIDTH * (mRectScale / 2 - 0.5))),
                    (int) (mDragLayout.getBgRect().centerY() - DimenUtil.SCREEN_WIDTH * mRectScale / 2 + MeiYinDesignActivity.TOP_BAR_HEIGHT),
                    ((int) (DimenUtil.SCREEN_WIDTH * (mRectScale / 2 + 0.5))),
                    (int) (mDragLayout.getBgRect().centerY() + DimenUtil.SCREEN_WIDTH * mRectScale / 2 + MeiYinDesignActivity.TOP_BAR_HEIGHT)) :
                    new Rect(0,
                            mDragLayout.getBgRect().centerY() - DimenUtil.SCREEN_WIDTH / 2 + MeiYinDesignActivity.TOP_BAR_HEIGHT,
                            DimenUtil.SCREEN_WIDTH,
                            mDragLayout.getBgRect().centerY() + DimenUtil.SCREEN_WIDTH / 2 + MeiYinDesignActivity.TOP_BAR_HEIGHT);
        }
    }

    /**
     * The stored pid works as a one-process latch. A stored 0 (never set) or the current pid
     * selects the software layer, and 0 is replaced by this pid. For example, process 1234 stores
     * 1234 and keeps getting the software layer on every reopen. A later process 5678 sees a
     * mismatch and writes -1. Since no pid equals -1, no process after that disables acceleration,
     * and the write is not repeated.
     */
    private void closeDragLayoutHardwareAcceleratedIfNeeded() {
        // Android 4.4 及以下：仅在首次启动的进程中关闭硬件加速
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {

            int pid = android.os.Process.myPid();
            int firstLaunchPid = SpUtils.getInt("custom_goods", "first_launch_pid", 0);

            boolean shouldCloseHardwareAccelerated = firstLaunchPid == 0
                    || firstLaunchPid == pid;
            if (shouldCloseHardwareAccelerated) {
                if (DEBUG) {
                    TraceLog.d("CustomView:close_acc", "关闭DragLayout的硬件加速");
                }

                mDragLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                if (firstLaunchPid == 0) {
                    if (DEBUG) {
                        TraceLog.d("CustomView:close_acc", "set pid=" + pid);
                    }
                    SpUtils.putInt("custom_goods", "first_launch_pid", pid);
                }
            } else {
                if (firstLaunchPid != -1) {
                    SpUtils.putInt("custom_goods", "first_launch_pid", -1);
                    if (DEBUG) {
                        TraceLog.d("CustomView:close_acc", "set pid = -1");
                    }
                }
            }
        }
    }

    /**
     * Returns null for 0 and otherwise "<id>||"; for example 12 gives "12||". setFocusTextFont may
     * append a font id, giving "12||7".
     */
    @Nullable
    private String getCustomElementData(int parentId) {
        String result = null;
        if (parentId != 0) {
            result = String.valueOf(parentId) + "||";
        }
        return result;
    }

    /**
     * Does nothing once the view or activity is gone. On the first valid call it only arms
     * mCanHideAnimView; on the next call it shows the canvas, hides the overlay, copies the
     * overlay's hit rect into mToRect and resets the overlay position so later animations start
     * from 0,0.
     */
    private void hideTransitionAnimView() {
        if (mDragLayout == null || mScreenIv == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (mCanHideAnimView) {
            mDragLayout.setVisibility(View.VISIBLE);
            mScreenIv.setVisibility(View.GONE);
            mScreenIv.getHitRect(mToRect);
            mScreenIv.setY(0);
            mScreenIv.setX(0);
        } else {
            mCanHideAnimView = true;
        }
    }

    /**
     * The only place the "design_param" argument is set, and onCreate reads it unconditionally.
     */
    public static CustomFragment newInstance(DesignLaunchParams params) {
        CustomFragment fragment = new CustomFragment();
        Bundle args = new Bundle();
        args.putParcelable("design_param", params);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sizes the overlay to targetView, places it distanceFromTop below the parent top with no
     * translation, sets targetView to alpha 0 and then screenshots it into the overlay. The
     * overlay is shown only if a usable bitmap came back; otherwise the target stays transparent
     * until startChangeSideAnim fades it back in. This must run before the static
     * startChangeSideAnim.
     */
    public static void prepareChangeSideAnim(ImageView screenIv, View targetView, int distanceFromTop) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) screenIv.getLayoutParams();
        layoutParams.width = targetView.getWidth();
        layoutParams.height = targetView.getHeight();
        layoutParams.topMargin = distanceFromTop;
        screenIv.setTranslationY(0);
        screenIv.setLayoutParams(layoutParams);
        targetView.setAlpha(0);
        Bitmap bmp = BitmapUtil.screenShot(targetView, targetView.getHeight());
        if (bmp != null && !bmp.isRecycled()) {
            screenIv.setImageBitmap(bmp);
            screenIv.setAlpha(1f);
            screenIv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Precedence makes the condition !scrollByUser || (saveUsable && y < 0). A collapse always
     * applies its y, which is 0, while an expand moves the canvas only upward and only when the
     * save item is missing or enabled. Toolbar: for non-"art" data, expanding hides it and
     * collapsing shows it. For "art", only an expand triggers it, and that call shows the toolbar.
     */
    private void setCustomAreaTranslationY(int typeGroupWidth, String dataType, boolean scrollByUser, boolean useAnimation) {
        if (getActivity() == null) {
            return;
        }
        int y = getCustomAreaTranslationY(scrollByUser, typeGroupWidth, dataType);
        if (!scrollByUser || (mSaveBtn == null || mSaveBtn.isEnabled()) && y < 0) {
            setViewTranslationY(mDragLayout, y, useAnimation);
        }
        if (!"art".equals(dataType) || scrollByUser) {
            animateToolbar("art".equals(dataType) == scrollByUser);
        }
    }

    /**
     * Runs once per DragLayout callback registration. It scans the current side's saved item
     * states for a Photo; if one exists, the callback completes one half of the overlay handshake
     * when the photo finishes loading and then unregisters itself. With no photo, the handshake
     * half is marked done at once.
     */
    private void setInitPhotoCallback() {
        if (mDragLayout.hasSetPhotoCallback()) {
            return;
        }
        boolean needSetCallback = false;
        if (mDesignParams.itemStates != null && mDesignParams.itemStates.length > mDesignParams.sidePosition &&
                mDesignParams.itemStates[mDesignParams.sidePosition] != null && mDesignParams.itemStates[mDesignParams.sidePosition].mItemStates != null) {
            for (DragViewState state : mDesignParams.itemStates[mDesignParams.sidePosition].mItemStates) {
                if (state.category == DragLayout.Category.Photo) {
                    needSetCallback = true;
                    break;
                }
            }
        }
        if (needSetCallback) {
            mDragLayout.setSetPhotoCallback(() -> {
                hideTransitionAnimView();
                if (DEBUG) {
                    TraceLog.v(TAG, "init photo finish");
                }
                mDragLayout.clearSetPhotoCallback();
            });
        } else {
            mCanHideAnimView = true;
        }
    }

    /**
     * Skips the call when the view is already at y. Any view other than the DragLayout is treated
     * as the toolbar for bookkeeping. While an animated move runs, the save item is made
     * non-checkable, and onOptionsItemSelected requires isCheckable, so taps during the 150 ms
     * move are ignored. Cancel restores it as well.
     */
    private void setViewTranslationY(View view, int y, boolean useAnimation) {
        if ((float) y == view.getTranslationY()) {
            return;
        }
        if (view == mDragLayout) {
            mTranslationY = y;
        } else {
            toolBarTranslationY = y;
        }
        if (useAnimation) {
            view.animate()
                    .setDuration(DURATION_EDIT_TRANSITION)
                    .setInterpolator(new DecelerateInterpolator())
                    .translationY(y)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (mSaveBtn != null) {
                                mSaveBtn.setCheckable(false);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (mSaveBtn != null) {
                                mSaveBtn.setCheckable(true);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            if (mSaveBtn != null) {
                                mSaveBtn.setCheckable(true);
                            }
                        }
                    })
                    .start();
        } else {
            view.setTranslationY(y);
        }
    }

    /**
     * Places the overlay at fromRect with fromRect's size, hides the canvas, and over 300 ms moves
     * the overlay's X/Y to toRect's left/top while scaling it from 1 to startScale. Scaling uses
     * the view's pivot, which defaults to its centre. With no listener (the enter case), the end
     * whitens the root background and completes one half of the overlay handshake; otherwise the
     * end is delegated. The guide popup is shown in both cases.
     */
    private void startAnim(Bitmap bitmap, Rect fromRect, Rect toRect, float startScale, AnimatorListenerAdapter listener) {
        mIsPlayingAnim = true;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fromRect.width(), fromRect.height());
        params.leftMargin = fromRect.left;
        params.topMargin = fromRect.top;
        mScreenIv.setLayoutParams(params);
        mScreenIv.setImageBitmap(bitmap);
        mScreenIv.setVisibility(View.VISIBLE);
        mDragLayout.setVisibility(View.INVISIBLE);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(mScreenIv, View.X, fromRect.left, toRect.left))
                .with(ObjectAnimator.ofFloat(mScreenIv, View.Y, fromRect.top, toRect.top))
                .with(ObjectAnimator.ofFloat(mScreenIv, View.SCALE_X, 1, startScale))
                .with(ObjectAnimator.ofFloat(mScreenIv, View.SCALE_Y, 1, startScale));
        // The wrapper is needed because onAnimationEnd must also clear mIsPlayingAnim and show the
        // guide before any caller logic runs.
        animatorSet.setDuration(300).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                mIsPlayingAnim = false;
                mCustomAdapter.showGuidePopupWindow();
                if (listener == null) {
                    if (((MeiYinBaseActivity) getActivity()).mRootView != null) {
                        ((MeiYinBaseActivity) getActivity()).mRootView.setBackgroundColor(Color.WHITE);
                    }
                    hideTransitionAnimView();
                } else {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Cross-fades over 300 ms. At the end, fadeOutView is reset to alpha 1 but made INVISIBLE, so
     * the overlay is ready to be shown again by prepareChangeSideAnim. Passing a set that was used
     * before adds another listener each time; the instance overload avoids this by creating a new
     * set.
     */
    public static void startChangeSideAnim(@NonNull AnimatorSet set, @NonNull View fadeOutView, @NonNull View fadeInView) {
        if (set.isRunning()) {
            set.cancel();
        }
        set.setDuration(300)
                .play(ObjectAnimator.ofFloat(fadeOutView, View.ALPHA, 1f, 0f))
                .with(ObjectAnimator.ofFloat(fadeInView, View.ALPHA, 0f, 1f));

        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                fadeOutView.setAlpha(1);
                fadeOutView.setVisibility(View.INVISIBLE);
            }
        });
        set.start();
    }

    /**
     * Without animateEnter, only the root background is whitened. Otherwise the activity's
     * screenshot, the launch rect and the sku rect are all required, and if any is missing the
     * method returns silently.
     */
    private void startEnterTransitionAnim() {
        if (getArguments() == null || getActivity() == null) {
            return;
        }
        if (getActivity().isFinishing()) {
            return;
        }
        if (!mDesignParams.animateEnter && ((MeiYinBaseActivity) getActivity()).mRootView != null) {
            ((MeiYinBaseActivity) getActivity()).mRootView.setBackgroundColor(Color.WHITE);
            return;
        }
        mFromRect = mDesignParams.dragLayoutRect;
        Rect skuRect = mDesignParams.skuRect;
        Bitmap bmp = ((MeiYinDesignActivity) getActivity()).getDragLayoutScreenShot();
        if (bmp == null || bmp.isRecycled() || mFromRect == null || skuRect == null) {
            return;
        }
        // Waits until the canvas has measured its background. Returning false cancels that frame's
        // draw, so the canvas is never drawn before the overlay is set up.
        mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                Rect bgRect = mDragLayout.getBgRect();
                if (bgRect == null) {
                    return false;
                }

                // Offsets the launch rect in place by the status bar height. This Rect object is
                // also the one held by mDesignParams.
                mFromRect.offset(0, -DimenUtil.STATUS_BAR_HEIGHT);

                // The target keeps the source width (0..right) and height, then moves down by toDy
                // so its centre follows the background centre plus the top bar and current
                // translation. For example, bg 900 wide and sku 600 wide give mRectScale 1.5.
                mToRect = new Rect(0, 0, mFromRect.right, mFromRect.height());
                mRectScale = bgRect.width() * 1f / skuRect.width();

                int toDy = bgRect.centerY() - skuRect.centerY() + MeiYinDesignActivity.TOP_BAR_HEIGHT + mTranslationY;
                mInitTranslationY = mTranslationY;
                mToRect.offset(0, toDy);
                mIsPlayingAnim = true;
                mDragLayout.setVisibility(View.INVISIBLE);
                startAnim(bmp, mFromRect, mToRect, mRectScale, null);
                // The ready event waits 50 ms when the canvas is untranslated and 200 ms
                // otherwise.
                postDelayed(() -> EventBus.getDefault().post(new DesignViewReadyEvent()), mTranslationY == 0 ? 50 : 200);
                // Removed after the first successful pass so the offset and the animation run only
                // once.
                mDragLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        };
        mDragLayout.getViewTreeObserver().addOnPreDrawListener(mOnPreDrawListener);
    }

    /**
     * Non-downloaded stickers get "entryId|parentId|id", for example entry 5, parent 12, id 34
     * giving "5|12|34"; downloaded ones get only the parent id. Grid lines are hidden after each
     * add.
     */
    @Override
    public void addSticker(StickerOrTemplateBean stickerBean, long currentMaterialEntryId, String filePath, String fileUrl) {
        String customElementData = null;
        if (!stickerBean.isFromDownload) {
            customElementData = String.valueOf(currentMaterialEntryId) + CATEGORY_IDS_DIVIDER
                    + stickerBean.parentId + CATEGORY_IDS_DIVIDER + stickerBean.id;
        } else {
            customElementData = String.valueOf(stickerBean.parentId);
        }
        mDragLayout.addSticker(stickerBean.id, customElementData, filePath, fileUrl,
                stickerBean.scale, stickerBean.isAutoAdd, stickerBean.isFromDownload);
        mDragLayout.setGridLineVisibility(false);
    }

    /**
     * A style id of 0 passes null element data.
     */
    @Override
    public void addText(int textStyleId) {
        mDragLayout.addText(getCustomElementData(textStyleId));
    }

    /**
     * isExpand becomes scrollByUser, and groupSelectedPosition is passed into the typeGroupWidth
     * slot.
     */
    @Override
    public void animateCustomAreaTranslationY(int groupSelectedPosition, String dataType, boolean isExpand) {
        setCustomAreaTranslationY(groupSelectedPosition, dataType, isExpand, true);
    }

    /**
     * (toolBarTranslationY == 0) == show returns early when the toolbar already is, or is headed
     * to, the requested state. Because the field holds the target, repeated calls during a move
     * are ignored.
     */
    @Override
    public void animateToolbar(boolean show) {
        if (isDetached()) {
            return;
        }
        if (toolBarTranslationY == -1) {
            toolBarTranslationY = mTopBarLayout.getTranslationY();
        }
        if (toolBarTranslationY == 0 == show) {
            return;
        }
        int editContainerHeight = (int) getResources().getDimension(R.dimen.meiyin_custom_edit_container_height);
        // The fragment root's top margin runs between 0 and TOP_BAR_HEIGHT, and its bottom margin
        // is TOP_BAR_HEIGHT - top + editContainerHeight, so their sum stays constant. For example,
        // with a bar of 120 and a container of 400, the margins are 120/400 when shown and 0/520
        // when hidden. The fragment keeps its height and slides. The root must use
        // FrameLayout.LayoutParams.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(show ? new int[]{0, MeiYinDesignActivity.TOP_BAR_HEIGHT} : new int[]{MeiYinDesignActivity.TOP_BAR_HEIGHT, 0});
        valueAnimator.setDuration(DURATION_EDIT_TRANSITION);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(animation -> {
            if (getView() != null) {
                Integer value = (Integer) animation.getAnimatedValue();
                ((FrameLayout.LayoutParams) getView().getLayoutParams()).topMargin = value;
                ((FrameLayout.LayoutParams) getView().getLayoutParams()).bottomMargin = MeiYinDesignActivity.TOP_BAR_HEIGHT - value.intValue() + editContainerHeight;
                getView().requestLayout();
            }
        });
        valueAnimator.start();
        setViewTranslationY(mTopBarLayout, show ? 0 : -MeiYinDesignActivity.TOP_BAR_HEIGHT, true);

    }

    @Override
    public void cancelDraggingFocus() {
        mDragLayout.cancelDraggingFocus();
    }

    @Override
    public void clearEditingTextView() {
        mDragLayout.clearEditingTextView();
    }

    /**
     * Conversion uses the mask parameters of the current canvas.
     */
    @Override
    public DragLayout.ItemState convertDragViewState(DragLayout.ItemState itemState) {
        return DragLayout.convertDragViewState(itemState, mDragLayout.getMaskParams());
    }

    @Override
    public void focusOnTextView() {
        mDragLayout.focusOnTextView();
    }

    /**
     * Only a user expand while editing "text" gives a non-zero value. diyArea is half of the
     * height below the status and top bars minus groupSelectedPosition. If the text centre is
     * closer than diyArea to the canvas bottom, the canvas bottom is aligned with the visible
     * area; otherwise the text is centred. For example, screen 1920, status 60, bar 120 and group
     * 740 give diyArea 500. With height 1000 (bottom 1120) and centerY 900, y = 1000 - 1120 =
     * -120. With centerY 300, y = 200, which setCustomAreaTranslationY ignores because it is
     * positive.
     */
    public int getCustomAreaTranslationY(boolean scrollByUser, int groupSelectedPosition, String dataType) {
        if (!scrollByUser) {
            return 0;
        } else {
            int y = 0;
            if ("text".equals(dataType)) {
                int dragTextViewCenterY = mDragLayout.getDragTextViewCenterY();
                int diyArea = (DimenUtil.SCREEN_HEIGHT - DeviceUtil.getStatusHeight(getContext()) - MeiYinDesignActivity.TOP_BAR_HEIGHT - groupSelectedPosition) / 2;
                int dragLayoutBottom = getDragLayoutHeight() + MeiYinDesignActivity.TOP_BAR_HEIGHT;
                if (diyArea > (dragLayoutBottom - dragTextViewCenterY)) {
                    y = diyArea * 2 - dragLayoutBottom;
                } else {
                    y = diyArea - dragTextViewCenterY;
                }
            }
            return y;
        }
    }

    @Override
    public int getDragLayoutHeight() {
        return mDragLayout.getHeight();
    }

    @Override
    public Bitmap getDragLayoutScreenShot() {
        return BitmapUtil.screenShot(mDragLayout, mDragLayout.getHeight());
    }

    @Override
    public int getDragLayoutWidth() {
        return mDragLayout.getWidth();
    }

    @Override
    public int getItemCount() {
        return mDragLayout.getItemCount();
    }

    @Override
    public DragLayout.MaskParams getMaskParams() {
        return mDragLayout.getMaskParams();
    }

    @Override
    public String getPhotoPath() {
        return mDragLayout.getPhotoPath();
    }

    @Override
    public float getRectScale() {
        return mRectScale;
    }

    @Override
    public DragLayout.ItemState getState() {
        return mDragLayout.getState();
    }

    /**
     * The callback is registered before loading so the completion is not missed. With an empty
     * photoPath, nothing loads and a registered callback stays pending.
     */
    @Override
    public void initPhoto() {
        setInitPhotoCallback();
        if (!TextUtils.isEmpty(mDesignParams.photoPath)) {
            mDragLayout.initPhoto(mDesignParams.photoPath, mDesignParams.customBitmapFitCenterByDefault);
        }
    }

    @Override
    public boolean isContentChange() {
        return mIsContentChange;
    }

    @Override
    public boolean isPhotoNotNull() {
        return mDragLayout.isPhotoNotNull();
    }

    @Override
    public void notifySideChanged(int position) {
        // Out-of-range positions and a missing tab layout are ignored.
        if (mSlidingTabLayout == null || position < 0 || mSlidingTabLayout.getTabCount() <= position) {
            return;
        }

        mSlidingTabLayout.selectTab(mSlidingTabLayout.getTabAt(position));
    }

    @Override
    public void onContentChange() {
        mIsContentChange = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was created through newInstance; without arguments this throws.
        mDesignParams = (DesignLaunchParams) getArguments().getParcelable("design_param");
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.meiyin_design, menu);
        int invisibleId;
        // Seal designs use the preview item, which starts disabled. Other types use the save item
        // and make it checkable, because the checkable flag acts as the tap gate in
        // onOptionsItemSelected. The unused item is always hidden.
        if (mDesignParams.designType == MeiYinDesignActivity.DESIGN_TYPE_SEAL) {
            mSaveBtn = menu.findItem(R.id.meiyin_custom_seal_preview);
            mSaveBtn.setEnabled(false);
            invisibleId = R.id.meiyin_custom_save_tv;
        } else {
            mSaveBtn = menu.findItem(R.id.meiyin_custom_save_tv);
            mSaveBtn.setCheckable(true);
            invisibleId = R.id.meiyin_custom_seal_preview;
        }
        menu.findItem(invisibleId).setVisible(false);
        // 网络不可用时隐藏mSaveBtn
        if (!NetworkUtils.isNetworkAvailable(getActivity()) || isNetworkErrorLayoutVisible()) {
            mSaveBtn.setVisible(false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meiyin_custom_fragment_custom, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // end() jumps to the final values and runs the end listener, so the overlay is left
        // invisible with alpha 1.
        if (mAlphaAnimatorSet != null) {
            mAlphaAnimatorSet.end();
        }
    }

    @Override
    public void onEditText(DragViewState dragViewState) {
        EventBus.getDefault().post(new DragLayoutEditTextEvent(dragViewState));
    }

    @Override
    public void onItemCountChange(int itemCount) {
        // For type 4, the outline is not toggled here and the action item is enabled only while
        // items exist. Every other type shows the outline only while the canvas is empty.
        if (4 != mDesignParams.designType) {
            mDragLayout.setOutlineVisible(itemCount == 0);
        }
        if (4 == mDesignParams.designType && mSaveBtn != null) {
            mSaveBtn.setEnabled(itemCount > 0);
            if (itemCount > 0) {
                mSaveBtn.setCheckable(true);
            }
        }
    }

    @Override
    public void onNetError() {
        // Detaching the pending pre-draw listener means the enter animation never starts after a
        // network error. The toolbar is forced visible.
        if (mOnPreDrawListener != null) {
            mDragLayout.getViewTreeObserver().removeOnPreDrawListener(mOnPreDrawListener);
        }
        if (mSaveBtn != null) {
            mSaveBtn.setVisible(false);
        }
        animateToolbar(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save tap is debounced by isProcessing(500) and disables the item. In this class it
        // is re-enabled only through setCompleteButtonEnable or onItemCountChange. Exit rects are
        // computed before the event is posted so startExitAnim has something to animate.
        if (item.getItemId() == R.id.meiyin_custom_save_tv && mSaveBtn.isCheckable()) {
            if (MeiYinBaseActivity.isProcessing(500)) {
                return false;
            }
            if (DEBUG) {
                TraceLog.d("CustomView:click", "mSaveBtn");
            }
            mSaveBtn.setEnabled(false);
            if (DEBUG) {
                TraceLog.d("CustomView:click", "mSaveBtn.setClickable(false)");
            }
            mDragLayout.cancelDraggingFocus(); // 保存图片时不显示焦点效果
            calculateAnimRect();
            EventBus.getDefault().post(new SaveDesignEvent());
        } else if (item.getItemId() == R.id.meiyin_custom_seal_preview && mSaveBtn.isCheckable() && !isProgressBarVisible()) {
            mDragLayout.cancelDraggingFocus(); // 保存图片时不显示焦点效果
            mMakeSealStartTime = System.currentTimeMillis();
            setProgressBarVisible(true);
            EventBus.getDefault().post(new ClickSealPreviewEvent(mMakeSealStartTime));
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onSealCustomSaveComplete(long costTime, GoodsBean.SkuModel sku, boolean isSuccess, String sealBase64, boolean canClickAgain) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Drops the result when it failed, when the progress bar was already hidden, or when
        // costTime does not match the latest click token, so only the newest request can open the
        // preview. The JSON is concatenated by hand:
        // {"prop":[...],"thumbnail":"data:image/jpg;base64,<data>"}. An empty image shows a toast
        // instead. The progress bar is hidden on every path.
        activity.runOnUiThread(() -> {
            if (getActivity() == null || getActivity().isFinishing() || !isSuccess
                    || !isProgressBarVisible() || costTime != mMakeSealStartTime) {
                setProgressBarVisible(false);
                return;
            }
            if (!TextUtils.isEmpty(sealBase64)) {
                WebSkuBean webSkuBean = mDesignParams.webSkuBean;
                String propJson = new Gson().toJson(webSkuBean.prop, new TypeToken<List<CustomGoodsSkuBean.Prop>>() {
                }.getType());
                String sealPreviewJson = "{\"prop\":" + propJson + ",\"thumbnail\":\"data:image/jpg;base64," + sealBase64 + "\"}";
                MeiyinSealPreviewActivity.launch(getActivity(), mDesignParams.goodsId, sku, mCustomAdapter.getCustomElementData(), sealPreviewJson, webSkuBean);
            } else {
                CustomToast.getInstance().show(R.string.meiyin_custom_seal_no_content);
            }
            setProgressBarVisible(false);
        });
    }

    @Override
    public void onTouch(MotionEvent event) {
        // Only ACTION_UP events are posted, and only when outside the 500 ms debounce window.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!MeiYinBaseActivity.isProcessing(500)) {
                EventBus.getDefault().post(new DragLayoutTouchUpEvent());
            }
        }
    }

    @Override
    public void onViewCanceled(DragLayout.Category category) {
        EventBus.getDefault().post(new DragLayoutViewCanceledEvent(category, getItemCount()));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The tab layout, toolbar and overlay come from the host activity, so this fragment
        // depends on that layout.
        mSlidingTabLayout = (SlidingTabLayout) getActivity().findViewById(R.id.meiyin_custom_side_stl);
        mDragLayout = (DragLayout) view.findViewById(R.id.meiyin_custom_photo_diy_drag_lyt);
        mTopBarLayout = (Toolbar) getActivity().findViewById(R.id.meiyin_custom_goods_top_bar);

        mScreenIv = (ImageView) getActivity().findViewById(R.id.meiyin_enter_drag_layout_screen_shot_iv);
        mDragLayout.setBottomSpaceWeight(1);
        mDragLayout.setOperationListener(this);
        mDragLayout.setOutlineEnable(true);
        if (mCustomAdapter != null) {
            mDragLayout.setOperationAdapter(mCustomAdapter);
        }

        closeDragLayoutHardwareAcceleratedIfNeeded();

        // Re-edit launches arm the photo handshake and start the enter transition. Type 4 starts
        // with the outline shown.
        if (mDesignParams.designType == MeiYinDesignActivity.DESIGN_TYPE_REEDIT) {
            setInitPhotoCallback();
            startEnterTransitionAnim();
        } else if (mDesignParams.designType == 4) {
            mDragLayout.setOutlineVisible(true);
        }

        // Side tabs are built only for more than one side. A tab click posts the canvas's current
        // items and mask so the side switch can save them.
        if (mDesignParams.sideList != null && mDesignParams.sideList.size() > 1) {
            mSlidingTabLayout.setOnTabClickedListener((tab, isUserChange) ->
                    EventBus.getDefault().post(new SideClickEvent(tab.getPosition(),
                            mDragLayout.getState().mItemStates,
                            getMaskParams())));
            final int count = mDesignParams.sideList.size();
            for (int i = 0; i < count; i++) {
                String side = mDesignParams.sideList.get(i);
                SlidingTabLayout.Tab tab = mSlidingTabLayout.newTab();
                tab.setCustomView(R.layout.meiyin_design_side_text_item);
                tab.setCustomTextViewId(R.id.meiyin_design_side_ctv);
                mSlidingTabLayout.addTab(tab.setText(side));
                if (tab.getCustomView() != null && i == (count - 1)) { // 屏蔽最后一个tab的分隔线
                    tab.getCustomView().findViewById(R.id.meiyin_design_side_divider).setVisibility(View.INVISIBLE);
                }
            }
            if (mDesignParams.sidePosition >= 0 && mDesignParams.sidePosition < mSlidingTabLayout.getTabCount()) { // 选中sidePosition对应的tab
                mSlidingTabLayout.selectTab(mSlidingTabLayout.getTabAt(mDesignParams.sidePosition));
            }
        }
        if (mDesignParams.isLaserGoods) {
            ((ViewStub) view.findViewById(R.id.meiyin_design_laser_tip_vs)).inflate();
        }
    }

    /**
     * Silently drops the runnable before the view is created.
     */
    @Override
    public void postDelayed(Runnable runnable, long delayMillis) {
        if (mDragLayout != null) {
            mDragLayout.postDelayed(runnable, delayMillis);
        }
    }

    @Override
    public void prepareChangeSideAnim() {
        // Scale is reset because the enter and exit animations leave the overlay scaled. The top
        // margin includes mTranslationY so the screenshot lines up with the shifted canvas.
        mScreenIv.setScaleX(1);
        mScreenIv.setScaleY(1);
        prepareChangeSideAnim(mScreenIv, mDragLayout, MeiYinDesignActivity.TOP_BAR_HEIGHT + mTranslationY);
    }

    @Override
    public void removeDragView() {
        mDragLayout.removeDragTextView();
    }

    @Override
    public void restoreCustomAreaTranslationY() {
        // Animates the canvas back to 0 and records 0 as the target.
        setViewTranslationY(mDragLayout, 0, true);
    }

    @Override
    public void restoreCustomState(List<DragViewState> dragViewStates) {
        mDragLayout.restoreState(dragViewStates);
    }

    @Override
    public void setChangeSideEnable(boolean enable) {
        if (mSlidingTabLayout == null) {
            return;
        }
        mSlidingTabLayout.setClickable(enable);
    }

    @Override
    public void setCombination(CombinationBean combinationBean) {
        mDragLayout.setCombination(combinationBean, mCustomAdapter.getCurrentMaterialEntryId());
    }

    @Override
    public void setCombinationInvalidListener(DragLayout.CombinationInvalidListener listener) {
        mDragLayout.setCombinationChangedListener(listener);
    }

    /**
     * Always makes the item visible. For type 4, enabling is left to onItemCountChange.
     */
    @Override
    public void setCompleteButtonEnable(boolean isEnabled) {
        if (mSaveBtn != null) {
            mSaveBtn.setVisible(true);
            if (mDesignParams.designType != 4) {
                mSaveBtn.setEnabled(isEnabled);
            }
            if (DEBUG) {
                TraceLog.i("CustomView:click", "mSaveBtn.setCompleteButtonEnable(" + isEnabled + ")");
            }
        }
    }

    @Override
    public void setContentChange(boolean contentChange) {
        mIsContentChange = contentChange;
    }

    @Override
    public void setCustomAdapter(CustomAdapter customAdapter) {
        mCustomAdapter = customAdapter;
        if (mDragLayout != null) {
            mDragLayout.setOperationAdapter(mCustomAdapter);
        }
    }

    @Override
    public void setFocusTextAlignment(Layout.Alignment alignment) {
        mDragLayout.setFocusTextAlignment(alignment);
    }

    @Override
    public void setFocusTextAlpha(float alpha) {
        mDragLayout.setFocusTextAlpha(alpha);
    }

    @Override
    public void setFocusTextBold(boolean bold) {
        mDragLayout.setFocusTextBold(bold);
    }

    @Override
    public void setFocusTextColor(int textColor) {
        mDragLayout.setFocusTextColor(textColor);
    }

    @Override
    public void setFocusTextContent(String text) {
        mDragLayout.setFocusTextContent(text);
    }

    @Override
    public void setFocusTextFont(int fontId, int art, String fontPath, String fontMd5, boolean isArt, String text, String displayedText) {
        // Art 0 gives null data and the font id is dropped. Art 3 with font 7 gives "3||7", and a
        // font id of 0 leaves "3||".
        String customElementData = getCustomElementData(art);
        if (fontId != 0 && customElementData != null) {
            customElementData = customElementData + String.valueOf(fontId);
        }
        mDragLayout.setFocusTextFont(fontId, customElementData, fontPath, fontMd5, isArt, text, displayedText);
    }

    @Override
    public void setOutlineVisible(boolean outlineVisible) {
        // A request to show the outline is ignored while items exist; hiding always goes through.
        if (outlineVisible && getItemCount() != 0) {
            return;
        }
        mDragLayout.setOutlineVisible(outlineVisible);
    }

    @Override
    public void setPhoto(String filePath, String dataType, int parentId, boolean isFromDownload) {
        // Blocks save taps for 100 ms while the photo is applied. The third argument is false only
        // for "art" data.
        if (mSaveBtn != null) {
            mSaveBtn.setCheckable(false);
        }
        if (mSaveBtn != null) {
            postDelayed(() -> mSaveBtn.setCheckable(true), 100);
        }
        mDragLayout.setPhoto(filePath, getCustomElementData(parentId),
                !"art".equals(dataType), false);
    }

    @Override
    public void setPhotoImage(Bitmap bitmap, boolean needTransition) {
        // Marks the design as changed before the image is set.
        setContentChange(true);
        mDragLayout.setPhotoImage(bitmap, needTransition);
    }

    @Override
    public void setPhotoMaterialId(long materialId) {
        // Uses a "||" separator, for example entry 5 and material 42 giving "5||42", unlike the
        // single "|" form used for stickers and templates.
        String customElementData = mCustomAdapter.getCurrentMaterialEntryId() + "||" + materialId;
        mDragLayout.setPhotoMaterialId(materialId, customElementData);
    }

    @Override
    public void setPhotoPath(String photoPath) {
        mDragLayout.setPhotoPath(photoPath);
    }

    @Override
    public void setSkuBitmap(int skuId, String localUrl, String pattern, String color, String boundingColor,
                             float scaleX, double scaleY, double scaleZ, boolean isOrientation,
                             DragLayout.SetBackgroundCallback callback) {
        mDragLayout.setBackground(localUrl, pattern, color, boundingColor, scaleX, scaleY, scaleZ,
                isOrientation, true, callback);
        if (DEBUG) {
            TraceLog.i(TAG, color);
            TraceLog.i(TAG, boundingColor);
            TraceLog.i(TAG, String.valueOf(scaleX));
            TraceLog.i(TAG, String.valueOf(scaleY));
            TraceLog.i(TAG, String.valueOf(scaleZ));
            TraceLog.i(TAG, String.valueOf(isOrientation));
        }
        // Shows the canvas after every background change, even in the middle of the enter
        // animation that hid it.
        mDragLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTemplate(DragLayout.TemplateInfo templateInfo) {
        // customElementData -> currentMaterialEntryId|materialParentId|materialId
        templateInfo.customElementData = templateInfo.isFromDownload ?
                String.valueOf(templateInfo.materialId) :
                mCustomAdapter.getCurrentMaterialEntryId() + CATEGORY_IDS_DIVIDER + templateInfo.materialParentId + CATEGORY_IDS_DIVIDER + templateInfo.materialId;
        mDragLayout.setTemplate(templateInfo);
        mDragLayout.setGridLineVisibility(false);
    }

    @Override
    public void startChangeSideAnim() {
        // Cancelling the previous set also runs its end listener, which hides the overlay. A new
        // set is created each time so listeners do not pile up. This must follow
        // prepareChangeSideAnim, which made the canvas transparent and showed the overlay.
        if (mAlphaAnimatorSet != null) {
            mAlphaAnimatorSet.cancel();
        }
        mAlphaAnimatorSet = new AnimatorSet();
        CustomFragment.startChangeSideAnim(mAlphaAnimatorSet, mScreenIv, mDragLayout);
    }

    @Override
    public void startExitAnim(Bitmap bmp, AnimatorListenerAdapter listener) {
        // Requires rects from the enter animation or calculateAnimRect and a usable bitmap.
        // Otherwise the listener's end is called at once with a null Animator so the caller can
        // proceed.
        if (!mIsPlayingAnim && mToRect != null && mFromRect != null && mRectScale != 0 && bmp != null && !bmp.isRecycled()) {
            Rect fromRect = new Rect();
            mDragLayout.getHitRect(fromRect);
            fromRect.offset(0, MeiYinDesignActivity.TOP_BAR_HEIGHT);
            // Moves the stored target by any translation change since the enter animation started.
            mToRect.offset(0, mTranslationY - mInitTranslationY);

            // Corrects for the overlay scaling about its centre. For example, scale 1.5 and height
            // 600 subtract (1.5-1)*600*0.5 = 150 from the raw top difference. mFromRect is moved
            // in place, so each call shifts it further, and it becomes the exit's destination at
            // scale 1/mRectScale.
            int toOffsetY = (int) (fromRect.top - mToRect.top - (mRectScale - 1) * mFromRect.height() * 0.5);
            mFromRect.offset(0, toOffsetY);
            startAnim(bmp, fromRect, mFromRect, 1 / mRectScale, listener);
        } else if (listener != null) {
            listener.onAnimationEnd(null);
        }
    }

}
