/*
 * Hosts the editable design canvas, a DragLayout, and ties it to the rest of the design screen. It
 * passes sticker, text, photo and template edits down to the layout, and sends layout callbacks
 * and menu clicks out as EventBus events. When an edit panel or keyboard takes space, it shifts
 * the canvas and slides the toolbar. Enter, exit and side-change transitions animate a bitmap
 * screenshot in a shared activity ImageView while the real layout is hidden or transparent. A
 * CustomAdapter from setCustomAdapter supplies material and style data, and the tab listener,
 * enter animation and restore paths use it without a null check. mTranslationY and the save item's
 * checkable flag are state shared by the translation, animation and menu code.
 */
package com.renvozo.meiyin.app.design.ui.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.app.design.MeiYinDesignActivity;
import com.renvozo.meiyin.app.design.ui.custom.event.ClickSaveDesignEvent;
import com.renvozo.meiyin.app.design.ui.custom.event.ClickSealPreviewEvent;
import com.renvozo.meiyin.app.design.ui.custom.event.DragLayoutEditTextEvent;
import com.renvozo.meiyin.app.design.ui.custom.event.DragLayoutTouchUpEvent;
import com.renvozo.meiyin.app.design.ui.custom.event.DragLayoutViewCanceledEvent;
import com.renvozo.meiyin.app.design.ui.custom.event.SideClickEvent;
import com.renvozo.meiyin.app.detail.event.DesignViewReadyEvent;
import com.renvozo.meiyin.app.web.MeiyinSealPreviewActivity;
import com.renvozo.meiyin.bean.CustomGoodsSkuBean;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.WebSkuBean;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.DeviceUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.MeiYinConfig;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;
import com.renvozo.meiyin.widget.slidingtab.SlidingTabLayout;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The DragLayout gets this fragment as its operation listener in onViewCreated, and the layout's
 * callbacks below turn into EventBus posts or menu-state changes.
 */
public class CustomFragment extends MeiYinBaseFragment implements CustomContract.View {

    /**
     * Each TraceLog call in this class is wrapped in a check on this flag, so logging happens only
     * when MeiYinConfig reports debug.
     */
    private static final boolean DEG = MeiYinConfig.isDebug();
    private static final String TAG = "CustomView";

    private DragLayout mDragLayout;

    /**
     * Set by onContentChange and setPhotoImage, changed otherwise only through setContentChange,
     * and read by callers through isContentChange.
     */
    private boolean mIsContentChange;
    private CustomAdapter mCustomAdapter;
    private SlidingTabLayout mSlidingTabLayout;

    private ImageView mAnimMaskIv;
    private ImageView mScreenIv;
    /**
     * Set when a screenshot transition starts and cleared in its end callback; startExitAnim does
     * nothing while it is true.
     */
    private boolean mIsPlayingAnim;

    /**
     * Duration in milliseconds for the toolbar slide and the canvas translation animations.
     */
    public static final int DURATION_EDIT_TRANSITION = 150;
    /**
     * Joins the id parts of customElementData; addSticker with assortment 3, detail 7 and material
     * 12 produces "3|7|12".
     */
    public static final String CATEGORY_IDS_DIVIDER = "|";
    private int mDesignType;
    private long mMakeSealStartTime;
    private Toolbar mTopBarLayout;
    /**
     * Current vertical offset of the canvas; setViewTranslationY writes it for mDragLayout and
     * startEnterAnim seeds it. prepareChangeSideAnim and startExitAnim read it.
     */
    private int mTranslationY;

    /**
     * -1 means the toolbar's translation has not been read yet; animateToolbar loads it on first
     * use and setViewTranslationY updates it for any view other than mDragLayout.
     */
    private float toolBarTranslationY = -1;
    /**
     * mFromRect, mToRect, mRectScale and mInitTranslationY hold the screenshot transition
     * geometry. startEnterAnim or calculateAnimRect fills them, and startExitAnim reuses them in
     * reverse and changes the two rects in place.
     */
    private Rect mFromRect;
    private float mRectScale;
    private Rect mToRect;
    private int mInitTranslationY;

    private MenuItem mSaveBtn;
    /**
     * The side-change fade in progress; each startChangeSideAnim call replaces it, and onDestroy
     * ends it.
     */
    private AnimatorSet mAlphaAnimatorSet;

    /**
     * Packs the arguments read later: design_type in onCreate, side_list and side_position in
     * onViewCreated, the two rects in startEnterAnim, and goods_id when the seal preview opens.
     */
    public static CustomFragment newInstance(int designType, String goodsId, Rect animRect,
                                             Rect animRectSku, ArrayList<String> sideList,
                                             int sidePosition) {
        CustomFragment fragment = new CustomFragment();
        Bundle args = new Bundle();
        args.putInt("design_type", designType);
        args.putString("goods_id", goodsId);
        args.putParcelable("rect_drag_layout", animRect);
        args.putParcelable("rect_sku", animRectSku);
        args.putStringArrayList("side_list", sideList);
        args.putInt("side_position", sidePosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDesignType = getArguments().getInt("design_type");
        // Without this call onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meiyin_custom_fragment_custom, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The tab strip, toolbar and screenshot view are looked up in the activity rather than in
        // the fragment view, so the host activity's layout must contain them.
        mSlidingTabLayout = (SlidingTabLayout) getActivity().findViewById(R.id.meiyin_custom_side_stl);
        mDragLayout = (DragLayout) view.findViewById(R.id.meiyin_custom_photo_diy_drag_lyt);
        mTopBarLayout = (Toolbar) getActivity().findViewById(R.id.meiyin_custom_goods_top_bar);
        mScreenIv = (ImageView) getActivity().findViewById(R.id.meiyin_enter_drag_layout_screen_shot_iv);
        mDragLayout.setBottomSpaceWeight(1f);
        mDragLayout.setOperationListener(this);
        mDragLayout.setOutlineEnable(true);

        // The adapter may arrive before the view exists, and setCustomAdapter forwards it only
        // once mDragLayout is set, so it is handed over here.
        if (mCustomAdapter != null) {
            mDragLayout.setOperationAdapter(mCustomAdapter);
        }

        closeDragLayoutHardwareAcceleratedIfNeeded();

        // Only the re-edit type plays the screenshot enter animation; the seal type shows the
        // outline right away instead.
        if (mDesignType == MeiYinDesignActivity.DESIGN_TYPE_REEDIT) {
            startEnterAnim();
        } else if (mDesignType == MeiYinDesignActivity.DESIGN_TYPE_SEAL) {
            mDragLayout.setOutlineVisible(true);
        }

        ArrayList<String> sides = getArguments().getStringArrayList("side_list");
        // Tabs and the click listener are created only for two or more sides; a null or
        // single-entry list leaves the strip empty.
        if (sides != null && sides.size() > 1) {

            // A tab click posts the chosen position together with the current item states and mask
            // params, so whoever switches sides has the current side's content to keep.
            mSlidingTabLayout.setOnTabClickedListener((tab, alreadySelected) -> {
                mCustomAdapter.dismissTemplateTips();

                EventBus.getDefault().post(new SideClickEvent(tab.getPosition(),
                                           mDragLayout.getState().mItemStates,
                                           getMaskParams()));
            });
            int size = sides.size();
            for (int i = 0; i < size; i++) {
                String side = sides.get(i);
                SlidingTabLayout.Tab tab = mSlidingTabLayout.newTab();
                tab.setCustomView(R.layout.meiyin_design_side_text_item);
                tab.setCustomTextViewId(R.id.meiyin_design_side_ctv);
                mSlidingTabLayout.addTab(tab.setText(side));
                // hide the divider of the last tab
                if (tab.getCustomView() != null && i == size - 1) {
                    View divider = tab.getCustomView().findViewById(R.id.meiyin_design_side_divider);
                    divider.setVisibility(View.INVISIBLE);
                }
            }
            // A missing key reads as 0, and a position outside the tab range leaves the default
            // selection unchanged.
            int sidePosition = getArguments().getInt("side_position");
            if (sidePosition >= 0 && sidePosition < mSlidingTabLayout.getTabCount()) {
                mSlidingTabLayout.selectTab(mSlidingTabLayout.getTabAt(sidePosition));
            }
        }
    }

    @Override
    public void setChangeSideEnable(boolean sideEnable) {
        // Null check because this can be called before onViewCreated has found the tab strip.
        if (mSlidingTabLayout != null) {
            mSlidingTabLayout.setClickable(sideEnable);
        }
    }

    /**
     * Flies the screenshot of the previous screen from its SKU rect onto the canvas. Without a
     * start rect it only paints the root white. It also stops if the screenshot or SKU rect is
     * missing or the screenshot is recycled.
     */
    private void startEnterAnim() {
        if (getArguments() == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        mFromRect = (Rect) getArguments().getParcelable("rect_drag_layout");
        if (mFromRect == null && (((MeiYinBaseActivity) getActivity()).mRootView != null)) {
            ((MeiYinBaseActivity) getActivity()).mRootView.setBackgroundColor(Color.WHITE);
            return;
        }
        final Rect rectSku = (Rect) getArguments().getParcelable("rect_sku");
        final Bitmap screenShot = ((MeiYinDesignActivity) getActivity()).getDragLayoutScreenShot();

        if (screenShot == null
            || screenShot.isRecycled()
            || mFromRect == null
            || rectSku == null) {
            return;
        }

        // Returning false from onPreDraw cancels that frame, so the canvas is not drawn until
        // getBgRect is available. The listener removes itself once the geometry has been computed.
        mDragLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                Rect rect = mDragLayout.getBgRect();
                if (rect != null) {
                    // Treats "a photo path is set" as the keyboard-visible flag, so the canvas
                    // starts at the offset it will use for the art panel.
                    mTranslationY = getCustomAreaTranslationY(!TextUtils.isEmpty(mCustomAdapter.getCurPhotoPath()), 0, "art");

                    // mFromRect comes in screen coordinates that include the status bar, so it is
                    // moved up into this content frame.
                    mFromRect.offset(0, -DimenUtil.STATUS_BAR_HEIGHT);
                    // The target keeps the start rect's size (its right edge is used as the width,
                    // with left at 0) before being shifted down by topOffset.
                    mToRect = new Rect(0, 0, mFromRect.right, mFromRect.height());

                    // The screenshot must grow from the SKU image size to the canvas background
                    // size; a 900 px background over a 300 px SKU rect gives a scale of 3.0.
                    mRectScale = rect.width() * 1.0f / rectSku.width();
                    // Aligns the SKU rect's centre with the background centre, below the toolbar
                    // and the current canvas offset. With background centreY 600, SKU centreY 400,
                    // a 120 px toolbar and no offset, the shift is 320.
                    int topOffset = rect.centerY() - rectSku.centerY() + MeiYinDesignActivity.TOP_BAR_HEIGHT + mTranslationY;
                    // Kept so startExitAnim can allow for any canvas movement made after entering.
                    mInitTranslationY = mTranslationY;
                    mToRect.offset(0, topOffset);

                    mIsPlayingAnim = true;
                    mDragLayout.setVisibility(View.INVISIBLE);
                    startAnim(screenShot, mFromRect, mToRect, mRectScale, null);
                    // The ready event waits longer, 200 ms instead of 50, when the canvas starts
                    // translated. It runs on the layout's queue through postDelayed.
                    postDelayed(() -> EventBus.getDefault().post(new DesignViewReadyEvent()), mTranslationY == 0 ? 50 : 200);
                    mDragLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return false;
            }
        });
    }

    public float getRectScale() {
        return mRectScale;
    }

    /**
     * Plays the enter flight in reverse from the canvas back to the original rect. If the geometry
     * or bitmap is missing, or a transition is running, it calls the caller's onAnimationEnd(null)
     * at once so the caller's finish path still runs.
     */
    public void startExitAnim(Bitmap bitmap, AnimatorListenerAdapter animAdapter) {
        if (mIsPlayingAnim || mToRect == null || mFromRect == null || mRectScale == 0 || bitmap == null || bitmap.isRecycled()) {
            if (animAdapter != null) {
                animAdapter.onAnimationEnd(null);
            }
            return;
        }

        Rect startRect = new Rect();
        // The canvas's current bounds, moved down by the toolbar height into the same frame as the
        // screenshot view.
        mDragLayout.getHitRect(startRect);
        startRect.offset(0, MeiYinDesignActivity.TOP_BAR_HEIGHT);
        // Moves the recorded target by the canvas offset change since entering; for example,
        // entering at 0 and now at -200 shifts it up 200.
        mToRect.offset(0, mTranslationY - mInitTranslationY);

        // Lands the shrinking screenshot on the original rect. It adds the gap between the canvas
        // top and the recorded target top and takes off half of the height change from scaling
        // about the view centre.
        mFromRect.offset(0, (int) (startRect.top - mToRect.top - (mRectScale - 1) * mFromRect.height() * 0.5));

        // Inverse of the enter scale, so a 3.0 enter scale shrinks to about 0.333.
        float scaleRatio = 1 / mRectScale;
        startAnim(bitmap, startRect, mFromRect, scaleRatio, animAdapter);
    }

    public Bitmap getDragLayoutScreenShot() {
        return BitmapUtil.screenShot(mDragLayout, mDragLayout.getHeight());
    }

    /**
     * Places mScreenIv over fromRect through FrameLayout margins, shows the bitmap and hides the
     * canvas. It then moves and scales the image toward toRect over 300 ms, with scaling about the
     * view's pivot.
     */
    private void startAnim(final Bitmap screenShot, final Rect fromRect, final Rect toRect, float scaleRatio, final AnimatorListenerAdapter animatorAdapter) {
        mIsPlayingAnim = true;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(fromRect.width(), fromRect.height());
        layoutParams.leftMargin = fromRect.left;
        layoutParams.topMargin = fromRect.top;

        mScreenIv.setLayoutParams(layoutParams);
        mScreenIv.setImageBitmap(screenShot);
        mScreenIv.setVisibility(View.VISIBLE);
        mDragLayout.setVisibility(View.INVISIBLE);

        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(mScreenIv, View.X, fromRect.left, toRect.left))
           .with(ObjectAnimator.ofFloat(mScreenIv, View.Y, fromRect.top, toRect.top))
           .with(ObjectAnimator.ofFloat(mScreenIv, View.SCALE_X, 1f, scaleRatio))
           .with(ObjectAnimator.ofFloat(mScreenIv, View.SCALE_Y, 1f, scaleRatio));

        set.setDuration(300);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (animatorAdapter != null) {
                    animatorAdapter.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // If the activity has gone, it returns before clearing mIsPlayingAnim or restoring
                // any views.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                mIsPlayingAnim = false;
                mCustomAdapter.showGuidePopupWindow();

                // With no caller listener this is the enter animation, so the real canvas replaces
                // the screenshot here. On exit the caller's listener does the cleanup and the
                // screenshot stays shown.
                if (animatorAdapter == null) {
                    // Stores the screenshot's final hit rectangle in mToRect, replacing the target
                    // computed before the animation.
                    mScreenIv.getHitRect(mToRect);

                    if (((MeiYinBaseActivity) getActivity()).mRootView != null) {
                        ((MeiYinBaseActivity) getActivity()).mRootView.setBackgroundColor(Color.WHITE);
                    }

                    mScreenIv.setVisibility(View.GONE);
                    mDragLayout.setVisibility(View.VISIBLE);

                    // Moves the shared image view back to the parent's origin so a later
                    // side-change shot is not placed at the flight's end point.
                    mScreenIv.setY(0);
                    mScreenIv.setX(0);
                } else {
                    animatorAdapter.onAnimationEnd(animation);
                }
            }

        });
        set.start();
    }

    /**
     * Builds exit geometry for saves when no enter animation set it; once mFromRect exists it does
     * nothing. The start is a SCREEN_WIDTH square 8 dp from the top, and the scale is the
     * background width over the square's width minus twice gapArr[0] from the fit-centre
     * calculation.
     */
    private void calculateAnimRect() {
        if (mFromRect != null) {
            return;
        }
        Rect rect = mDragLayout.getBgRect();
        if (rect != null) {
            mFromRect = new Rect(0, DimenUtil.dp2px(8), DimenUtil.SCREEN_WIDTH, DimenUtil.SCREEN_WIDTH + DimenUtil.dp2px(8));

            int[] gapArr = new int[4];
            BitmapUtil.getFitCenterParams(rect.width(), rect.height(), DimenUtil.SCREEN_WIDTH, DimenUtil.SCREEN_WIDTH, gapArr);

            mRectScale = (rect.width()) * 1.0f / (DimenUtil.SCREEN_WIDTH - gapArr[0] * 2);

            // For scales above 1 the target grows around the background centre. With screen 1080
            // and scale 1.25, left is 135, right is 1215, and the height is 1350 centred on
            // centreY plus the toolbar height.
            if (mRectScale > 1) {
                mToRect = new Rect((int) (DimenUtil.SCREEN_WIDTH * (mRectScale / 2f - 0.5)),
                                   (int) (rect.centerY() - DimenUtil.SCREEN_WIDTH * mRectScale / 2f + MeiYinDesignActivity.TOP_BAR_HEIGHT),
                                   (int) (DimenUtil.SCREEN_WIDTH * (mRectScale / 2f + 0.5)),
                                   (int) (rect.centerY() + DimenUtil.SCREEN_WIDTH * mRectScale / 2f + MeiYinDesignActivity.TOP_BAR_HEIGHT));
            } else {
                mToRect = new Rect(0,
                                   rect.centerY() - DimenUtil.SCREEN_WIDTH / 2 + MeiYinDesignActivity.TOP_BAR_HEIGHT,
                                   DimenUtil.SCREEN_WIDTH,
                                   rect.centerY() + DimenUtil.SCREEN_WIDTH / 2 + MeiYinDesignActivity.TOP_BAR_HEIGHT);
            }
        }
    }

    /**
     * Call prepareChangeSideAnim first: it captures the shot and makes the canvas transparent, and
     * this fades between the two.
     */
    public void startChangeSideAnim() {
        if (mAlphaAnimatorSet != null) {
            mAlphaAnimatorSet.cancel();
        }
        mAlphaAnimatorSet = new AnimatorSet();
        startChangeSideAnim(mAlphaAnimatorSet, mScreenIv, mDragLayout);
    }

    @Override
    public void prepareChangeSideAnim() {
        // Clears any scale left by the enter or exit flight so the new shot is shown 1:1.
        mScreenIv.setScaleX(1f);
        mScreenIv.setScaleY(1f);
        // The shot's top margin is the toolbar height plus the canvas offset, so it sits exactly
        // over the translated canvas.
        prepareChangeSideAnim(mScreenIv, mDragLayout, MeiYinDesignActivity.TOP_BAR_HEIGHT + mTranslationY);
    }

    /**
     * Cross-fades the shot out and the target in over 300 ms, cancelling the set first if it is
     * still running.
     */
    public static void startChangeSideAnim(@NonNull AnimatorSet param, @NonNull final View shotHolder, @NonNull View target) {
        if (param.isRunning()) {
            param.cancel();
        }
        param.setDuration(300)
             .play(ObjectAnimator.ofFloat(shotHolder, View.ALPHA, 1f, 0f))
             .with(ObjectAnimator.ofFloat(target, View.ALPHA, 0f, 1f));
        // Cancelling an Animator also calls onAnimationEnd, so the holder is reset to opaque and
        // hidden whether the fade finishes or is cut short.
        param.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                shotHolder.setAlpha(1f);
                shotHolder.setVisibility(View.INVISIBLE);
            }
        });
        param.start();
    }

    /**
     * Sizes the holder to the source, clears its translation and makes the source transparent. It
     * then shows a screenshot of the source in the holder, but only if a usable bitmap was
     * returned.
     */
    public static void prepareChangeSideAnim(ImageView shotHolder, View source, int topMargin) {
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) shotHolder.getLayoutParams();
        param.width = source.getWidth();
        param.height = source.getHeight();
        param.topMargin = topMargin;
        shotHolder.setTranslationY(0f);
        shotHolder.setLayoutParams(param);
        source.setAlpha(0f);

        Bitmap shot = BitmapUtil.screenShot(source, source.getHeight());

        if (shot != null && !shot.isRecycled()) {
            shotHolder.setImageBitmap(shot);
            shotHolder.setAlpha(1f);
            shotHolder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAlphaAnimatorSet != null) {
            // end() jumps the fade to its final values and runs its end listener, hiding the shot
            // and leaving the canvas opaque.
            mAlphaAnimatorSet.end();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu when offline or while the error layout shows; mSaveBtn then stays null, which is
        // why several methods check it.
        if (!NetworkUtils.isNetworkAvailable(getActivity()) || isNetworkErrorLayoutVisible()) {
            return;
        }
        inflater.inflate(R.menu.meiyin_custom, menu);
        // In seal mode the preview item takes the mSaveBtn role and starts disabled; it is not
        // made checkable here, so its clicks are ignored until initCustomView.
        if (mDesignType == MeiYinDesignActivity.DESIGN_TYPE_SEAL) {
            mSaveBtn = menu.findItem(R.id.meiyin_custom_seal_preview);
            mSaveBtn.setEnabled(false);
            MenuItem saveMenuItem = menu.findItem(R.id.meiyin_custom_save_tv);
            saveMenuItem.setVisible(false);
        } else {
            // The checkable flag serves as a "canvas not moving" gate: setViewTranslationY and
            // setCustomAreaTranslationY(String) switch it, and onOptionsItemSelected tests it.
            mSaveBtn = menu.findItem(R.id.meiyin_custom_save_tv);
            mSaveBtn.setCheckable(true);

            MenuItem makeSealItem = menu.findItem(R.id.meiyin_custom_seal_preview);
            makeSealItem.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.meiyin_custom_save_tv && mSaveBtn.isCheckable()) {
            // When MeiYinBaseActivity.isProcessing(500) reports a click still in progress, this
            // branch falls through and the method returns false.
            if (!MeiYinBaseActivity.isProcessing(500)) {
                if (DEG) { TraceLog.d(TAG + ":click", "mSaveBtn"); }
                mSaveBtn.setEnabled(false);
                if (DEG) { TraceLog.e(TAG + ":click", "mSaveBtn.setClickable(false)"); }
                mDragLayout.cancelDraggingFocus();
                // Sets up exit geometry before the save event, because startExitAnim needs
                // mFromRect, mToRect and mRectScale even when no enter animation ran.
                calculateAnimRect();
                EventBus.getDefault().post(new ClickSaveDesignEvent());
                return true;
            }
        } else if (item.getItemId() == R.id.meiyin_custom_seal_preview && mSaveBtn.isCheckable()) {
            // A visible progress bar means a preview request is pending, so the repeated click is
            // not handled.
            if (isProgressBarVisible()) {
                return false;
            }
            mDragLayout.cancelDraggingFocus();
            // The timestamp goes with the event and is compared in onSealCustomSaveComplete, so
            // only the reply to the latest request opens the preview.
            mMakeSealStartTime = System.currentTimeMillis();
            setProgressBarVisible(true);
            if (TextUtils.equals("sdk", "app")) {
                MeiYinConfig.logEvent("meiyin_sheji_yinzhang_yulan");
            }
            EventBus.getDefault().post(new ClickSealPreviewEvent(mMakeSealStartTime));
            return true;
        }
        return false;
    }

    /**
     * Can be called before or after the view exists; onViewCreated covers the earlier case.
     */
    public void setCustomAdapter(CustomAdapter adapter) {
        mCustomAdapter = adapter;
        if (mDragLayout != null) {
            mDragLayout.setOperationAdapter(mCustomAdapter);
        }
    }

    public DragLayout.ItemState convertDragViewState(DragLayout.ItemState state) {
        return DragLayout.convertDragViewState(state, mDragLayout.getMaskParams());
    }

    public DragLayout.MaskParams getMaskParams() {
        return mDragLayout.getMaskParams();
    }

    /**
     * Forwards the SKU and mask images to the layout with two extra true flags. It logs the mask
     * parameters in debug builds and then shows the canvas, which the enter animation may have
     * hidden.
     */
    public void setSkuBitmap(int id, String skuPath, String skuBgPath,
                             String maskPath, String maskEditPath,
                             float maskRatio, double maskWidthRatio, double maskTopRatio,
                             boolean duplicateBg,
                             DragLayout.SetBackgroundCallback callback) {
        mDragLayout.setBackground(skuPath, skuBgPath, maskPath, maskEditPath, maskRatio, maskWidthRatio, maskTopRatio, duplicateBg, true, true, callback);
        if (DEG) {
            TraceLog.i(TAG, maskPath);
            TraceLog.i(TAG, maskEditPath);
            TraceLog.i(TAG, String.valueOf(maskRatio));
            TraceLog.i(TAG, String.valueOf(maskWidthRatio));
            TraceLog.i(TAG, String.valueOf(maskTopRatio));
            TraceLog.i(TAG, String.valueOf(duplicateBg));
        }

        mDragLayout.setVisibility(View.VISIBLE);
    }

    public void notifySideChanged(int position) {
        // Positions outside the tab range, including any value when the tab strip is missing, are
        // ignored.
        if (mSlidingTabLayout != null && position >= 0 && mSlidingTabLayout.getTabCount() > position) {
            mSlidingTabLayout.selectTab(mSlidingTabLayout.getTabAt(position));
        }
    }

    public int getDragLayoutWidth() {
        return mDragLayout.getWidth();
    }

    public int getDragLayoutHeight() {
        return mDragLayout.getHeight();
    }

    /**
     * Restores the layout straight away when a material entry is active or the list is null.
     * Otherwise, if any state is a photo, it first moves the canvas without animation to the art
     * offset, so restored items line up with that position.
     */
    public void restoreCustomState(List<DragViewState> dragViewStates, boolean mask) {
        if (mCustomAdapter.getCurrentMaterialEntryId() != 0 ||
            dragViewStates == null ||
            mCustomAdapter.getCurrentMaterialEntryId() != 0) {
            mDragLayout.restoreState(dragViewStates);
            return;
        }

        boolean hasPhoto = false;
        for (DragViewState state : dragViewStates) {
            if (state.category == DragLayout.Category.Photo) {
                hasPhoto = true;
                break;
            }
        }
        if (hasPhoto) {
            setCustomAreaTranslationY(0, "art", true, false);
        }
        mDragLayout.restoreState(dragViewStates);
    }

    /**
     * Uses mSaveBtn without a null check, so it must only be called after the options menu has
     * been created.
     */
    public void setCompleteButtonEnable(boolean enable) {
        mSaveBtn.setEnabled(enable);
        if (DEG) { TraceLog.i(TAG + ":click", "mSaveBtn.setCompleteButtonEnable(" + enable + ")"); }
    }

    /**
     * Making the save item checkable opens the menu gate. A maximum of 0 or less leaves the
     * layout's own limit in place.
     */
    public void initCustomView() {
        if (getView() == null) {
            return;
        }
        if (mSaveBtn != null) {
            mSaveBtn.setCheckable(true);
        }

        if (mCustomAdapter.getMaxMaterialCount() > 0) {
            mDragLayout.setMaxMaterialCount(mCustomAdapter.getMaxMaterialCount());
        }

    }

    public void animateCustomAreaTranslationY(int keyBoardHeight,
                                              String type,
                                              boolean keyBoardVisible) {
        setCustomAreaTranslationY(keyBoardHeight, type, keyBoardVisible, true);
    }

    /**
     * Getting the offset with the keyboard hidden gives 0, so hiding always moves the canvas back.
     * Showing only moves it up, and only when the save item is missing or enabled. For the
     * toolbar, art with the keyboard shown expands it, another type shown collapses it, another
     * type hidden expands it, and art hidden leaves it unchanged.
     */
    private void setCustomAreaTranslationY(int keyBoardHeight,
                                           String type,
                                           boolean keyBoardVisible,
                                           boolean anim) {
        if (getActivity() == null) {
            return;
        }
        int y = getCustomAreaTranslationY(keyBoardVisible, keyBoardHeight, type);

        if (!keyBoardVisible || (mSaveBtn == null || mSaveBtn.isEnabled()) && y < 0) {
            setViewTranslationY(mDragLayout, y, anim);
        }

        if (!"art".equals(type) || keyBoardVisible) {
            animateToolbar("art".equals(type) == keyBoardVisible);
        }
    }

    /**
     * Returns 0 with the keyboard hidden, or for art without a style entry. Text aims at the
     * focused text's centre; other types aim at half the layout height and use the panel height
     * from the adapter, ignoring keyBoardHeight. With screen 1920, status 60, top 0, panel 1200,
     * layout 1000 and a centre of 700, half the free space is 330. Since 330 is more than 300, the
     * result is 660 - 1000 = -340.
     */
    public int getCustomAreaTranslationY(boolean keyBoardVisible, int keyBoardHeight, String type) {
        int top = 0;
        int dragLayoutHeight = 0;

        if (keyBoardVisible) {
            if ("text".equals(type)) {
                dragLayoutHeight = mDragLayout.getDragTextViewCenterY();
            } else {
                if ("art".equals(type) && !mCustomAdapter.hasStyleEntry()) {
                    return top;
                }
                dragLayoutHeight = mDragLayout.getHeight() / 2;
                keyBoardHeight = mCustomAdapter.getEditAreaHeight(type);
            }

            top = "art".equals(type) ? MeiYinDesignActivity.TOP_BAR_HEIGHT : 0;

            //获取可点击区域中点距离底部的距离
            int clickableAreaHeight = (DimenUtil.SCREEN_HEIGHT - DeviceUtil.getStatusHeight(getContext())
                                        - top - keyBoardHeight) / 2;
            int margin = top + getDragLayoutHeight(); //实际编辑区域距离底部的距离
            if (clickableAreaHeight <= margin - dragLayoutHeight) {
                top = clickableAreaHeight - dragLayoutHeight;
            } else {
                top = clickableAreaHeight * 2 - margin;
            }
        }

        return top;
    }

    /**
     * Keeps the fragment's height fixed while it slides: top margin plus bottom margin always
     * equals TOP_BAR_HEIGHT plus the edit container height. Meanwhile the toolbar moves between 0
     * and minus its height.
     */
    public void animateToolbar(boolean expand) {
        if (isDetached()) {
            return;
        }
        if (toolBarTranslationY == -1) {
            toolBarTranslationY = mTopBarLayout.getTranslationY();
        }

        // Reads as (translation == 0) == expand: a toolbar at 0 counts as expanded, so asking for
        // the state it already has does nothing.
        if (toolBarTranslationY == 0 == expand) {
            return;
        }
        final int minHeight = (int) getResources().getDimension(R.dimen.meiyin_custom_edit_container_height);

        ValueAnimator animator;
        if (expand) {
            animator = ValueAnimator.ofInt(0, MeiYinDesignActivity.TOP_BAR_HEIGHT);
        } else {
            animator = ValueAnimator.ofInt(MeiYinDesignActivity.TOP_BAR_HEIGHT, 0);
        }
        animator.setDuration(DURATION_EDIT_TRANSITION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            if (getView() != null) {
                Integer height = (Integer) animation.getAnimatedValue();
                ((FrameLayout.LayoutParams) getView().getLayoutParams()).topMargin = height;
                ((FrameLayout.LayoutParams) getView().getLayoutParams()).bottomMargin = MeiYinDesignActivity.TOP_BAR_HEIGHT - height + minHeight;
                getView().requestLayout();
            }
        });

        animator.start();
        setViewTranslationY(mTopBarLayout, expand ? 0 : -MeiYinDesignActivity.TOP_BAR_HEIGHT, true);
    }

    /**
     * May be called off the main thread, so the work runs on the UI thread. The preview opens only
     * if the save succeeded, the activity is alive, the progress bar still shows and startTime
     * matches the latest request. The progress bar is hidden in every case once the activity
     * exists.
     */
    public void onSealCustomSaveComplete(long startTime,
                                         GoodsBean.SkuModel skuModel,
                                         boolean success,
                                         String imageBase64,
                                         boolean floating) {
        android.app.Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (getActivity() != null
                && !getActivity().isFinishing()
                && success
                && isProgressBarVisible()
                && startTime == mMakeSealStartTime) {
                if (!TextUtils.isEmpty(imageBase64)) {
                    WebSkuBean webSkuBean = (WebSkuBean) getActivity().getIntent().getParcelableExtra("web_sku_bean");

                    // Builds a JSON string of the form
                    // {"prop":[...],"thumbnail":"data:image/jpg;base64,..."}, with the SKU props
                    // serialised by Gson as a list.
                    String thumb = "{\"prop\":" + new Gson().toJson(webSkuBean.prop, new TypeToken<List<CustomGoodsSkuBean.Prop>>() {}.getType()) +
                                   ",\"thumbnail\":\"" + "data:image/jpg;base64," + imageBase64 + "\"}";
                    MeiyinSealPreviewActivity.launch(getActivity(),
                                                     getArguments().getString("goods_id"),
                                                     skuModel, mCustomAdapter.getCustomElementData(), thumb, webSkuBean);
                } else {
                    CustomToast.getInstance().show(R.string.meiyin_custom_seal_no_content);
                }
            }
            setProgressBarVisible(false);
        });
    }

    public void restoreCustomAreaTranslationY() {
        // Animates the canvas back to no offset; mTranslationY becomes 0 before the animation
        // starts.
        setViewTranslationY(mDragLayout, 0, true);
    }

    /**
     * Does nothing when the view is already at the target. Otherwise it records the target first,
     * so mTranslationY or toolBarTranslationY holds the destination during the animation. An
     * animated move makes the save item non-checkable until it ends or is cancelled.
     */
    private void setViewTranslationY(View view, int margin, boolean anim) {
        if (view.getTranslationY() == margin) {
            return;
        }

        if (view == mDragLayout) {
            mTranslationY = margin;
        } else {
            toolBarTranslationY = margin;
        }

        if (anim) {
            view.animate()
                .setDuration(DURATION_EDIT_TRANSITION)
                .setInterpolator(new DecelerateInterpolator())
                .translationY(margin)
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
            view.setTranslationY(margin);
        }
    }

    public void addSticker(long materialId, long assortmentId,
                           long detailId, String url, String materialJson) {
        // Id order is assortment, detail, then material, joined with the divider.
        String ids = assortmentId + CATEGORY_IDS_DIVIDER + detailId + CATEGORY_IDS_DIVIDER + materialId;
        mDragLayout.addSticker(materialId, ids, url, materialJson);
        mDragLayout.setGridLineVisibility(false);
    }

    public void setPhoto(String photoUri, Bitmap photoBm, String type,
                         int styleEntryId, boolean isCropPhoto) {
        // A non-null type does not move the canvas here; it only blocks menu clicks for 100 ms.
        setCustomAreaTranslationY(type);

        String customElementData = getCustomElementData(styleEntryId);
        // The last flag is false only for the art type.
        mDragLayout.setPhoto(photoUri, photoBm, customElementData, !"art".equals(type));
    }

    /**
     * A null type snaps the canvas to the art offset without animation. The save item is then
     * blocked and re-enabled 100 ms later through the layout's postDelayed.
     */
    private void setCustomAreaTranslationY(String type) {
        if (type == null) {
            setCustomAreaTranslationY(0,
                                      "art",
                                      true, false);
        }
        if (mSaveBtn != null) {
            mSaveBtn.setCheckable(false);
        }
        if (mSaveBtn != null) {
            postDelayed(() -> mSaveBtn.setCheckable(true), 100);
        }
    }

    public void setTemplate(DragLayout.TemplateInfo templateInfo) {
        // Builds "entry|parent|material"; entry 5, parent 20 and material 301 give "5|20|301".
        templateInfo.customElementData =
                mCustomAdapter.getCurrentMaterialEntryId() + CATEGORY_IDS_DIVIDER + templateInfo.materialParentId + CATEGORY_IDS_DIVIDER + templateInfo.materialId;
        mDragLayout.setTemplate(templateInfo);
        mDragLayout.setGridLineVisibility(false);
    }

    @Override
    public void initPhoto(String photoUri, DragLayout.TemplateInfo templateInfo) {
        // Passing null snaps the canvas to the art offset before the layout loads the photo.
        setCustomAreaTranslationY(null);
        mDragLayout.initPhoto(photoUri, templateInfo);
    }

    public void setFocusTextContent(String content) {
        mDragLayout.setFocusTextContent(content);
    }

    public void setFocusTextFont(int styleEntryId,
                                 int fontId, String fontUrl, boolean vip) {
        // The data starts from the font id, and the style id is appended when present. Font 8 with
        // style 3 gives "8||3"; font 0 gives null and nothing is appended.
        String customElementData = getCustomElementData(fontId);
        if (styleEntryId != 0 && customElementData != null) {
            customElementData = customElementData.concat(String.valueOf(styleEntryId));
        }
        mDragLayout.setFocusTextFont(styleEntryId, customElementData, fontUrl, vip);
    }

    public void setFocusTextColor(int fontColor) {
        mDragLayout.setFocusTextColor(fontColor);
    }

    public void setFocusTextAlpha(float alpha) {
        mDragLayout.setFocusTextAlpha(alpha);
    }

    public void setFocusTextBold(boolean bold) {
        mDragLayout.setFocusTextBold(bold);
    }

    public void setFocusTextAlignment(Layout.Alignment alignment) {
        mDragLayout.setFocusTextAlignment(alignment);
    }

    public void addText(int styleEntryId) {
        mDragLayout.addText(getCustomElementData(styleEntryId));
    }

    /**
     * Style 12 gives "12||", and 0 gives null.
     */
    private String getCustomElementData(int styleEntryId) {
        return styleEntryId != 0 ? String.valueOf(styleEntryId).concat("||") : null;
    }

    public DragLayout.ItemState getState() {
        return mDragLayout.getState();
    }

    public void cancelDraggingFocus() {
        mDragLayout.cancelDraggingFocus();
    }

    public int getItemCount() {
        return mDragLayout.getItemCount();
    }

    public void setOutlineVisible(boolean visibility) {
        // Hiding always applies, but the outline is shown only while the layout has no items.
        if (!visibility || getItemCount() == 0) {
            mDragLayout.setOutlineVisible(visibility);
        }
    }

    public void removeDragView() {
        mDragLayout.removeDragTextView();
    }

    public void clearEditingTextView() {
        mDragLayout.clearEditingTextView();
    }

    public void focusOnTextView() {
        mDragLayout.focusOnTextView();
    }

    public boolean isPhotoNotNull() {
        return mDragLayout.isPhotoNotNull();
    }

    public void setPhotoImage(Bitmap photo, boolean needSamp) {
        // Marks the design as changed before handing the bitmap to the layout.
        setContentChange(true);
        mDragLayout.setPhotoImage(photo, needSamp);
    }

    public void setPhotoMaterialId(long ntfid) {
        // Entry 5 and id 900 give "5||900".
        String customElementData = mCustomAdapter.getCurrentMaterialEntryId() + "||" + ntfid;
        mDragLayout.setPhotoMaterialId(ntfid, customElementData);
    }

    public String getPhotoPath() {
        return mDragLayout.getPhotoPath();
    }

    public void setPhotoPath(String photoUri) {
        mDragLayout.setPhotoPath(photoUri);
    }

    public void hideAnimImageView() {
        if (mAnimMaskIv != null) {
            mAnimMaskIv.setVisibility(View.GONE);
        }
    }

    public void removeAnimImageView() {
        if (mAnimMaskIv != null) {
            mDragLayout.removeView(mAnimMaskIv);
            mAnimMaskIv = null;
        }
    }

    public void onItemCountChange(int count) {
        // For design type 4 the outline is left alone and the save item is enabled only while at
        // least one item exists; every other type shows the outline only when empty.
        if (4 != mDesignType) {
            mDragLayout.setOutlineVisible(count == 0);
        }

        if (4 == mDesignType && mSaveBtn != null) {
            mSaveBtn.setEnabled(count > 0);
        }
    }

    public void onReachMaxMaterialCount(int maxCount) {
        CustomToast.getInstance().show(getResources().getString(R.string.meiyin_custom_reach_max_sticker, maxCount));
    }

    public void onContentChange() {
        mIsContentChange = true;
    }

    public void setContentChange(boolean value) {
        this.mIsContentChange = value;
    }

    public boolean isContentChange() {
        return mIsContentChange;
    }

    public void onEditText(DragViewState state) {
        EventBus.getDefault().post(new DragLayoutEditTextEvent(state));
    }

    public void onViewCanceled(DragLayout.Category category) {
        // Sends the remaining item count along with the cancelled category.
        EventBus.getDefault().post(new DragLayoutViewCanceledEvent(category, getItemCount()));
    }

    public void onTouch(MotionEvent event, boolean isLimitRect) {
        // A touch-up is posted only when isProcessing(500) does not report a recent action;
        // touches inside the limit rect also dismiss template tips.
        if (event.getAction() == MotionEvent.ACTION_UP && !MeiYinBaseActivity.isProcessing(500)) {
            EventBus.getDefault().post(new DragLayoutTouchUpEvent());
        }
        if (isLimitRect) {
            mCustomAdapter.dismissTemplateTips();
        }
    }

    @Override
    public void postDelayed(Runnable runnable, long delayTimeMills) {
        if (mDragLayout != null) {
            mDragLayout.postDelayed(runnable, delayTimeMills);
        }
    }

    /**
     * Applies only on API 19 and below. The stored value 0 means none saved yet, and -1 means
     * turned off for good; any other value is the id of the first process that showed this screen.
     * The software layer is used in that process only; first 1234 is stored, later the same 1234
     * matches, and a new process 5678 writes -1 and skips from then on.
     */
    private void closeDragLayoutHardwareAcceleratedIfNeeded() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            int pidSp = SpUtils.getInt("custom_goods", "first_launch_pid", 0);
            int pid = android.os.Process.myPid();

            if (pidSp != 0 && pidSp != pid) {
                if (pidSp != -1) {
                    SpUtils.putInt("custom_goods", "first_launch_pid", -1);
                    if (DEG) { TraceLog.d(TAG + ":close_acc", "set pid = -1"); }
                }
                return;
            }

            if (DEG) { TraceLog.d(TAG + ":close_acc", "关闭DragLayout的硬件加速"); }
            mDragLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            if (pidSp == 0) {
                if (DEG) { TraceLog.d(TAG + ":close_acc", "set pid=" + pid); }
                SpUtils.putInt("custom_goods", "first_launch_pid", pid);
            }
        }
    }
}
