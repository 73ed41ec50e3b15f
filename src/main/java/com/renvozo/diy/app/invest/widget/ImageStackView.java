/*
 * Shows a list of image URLs as a swipeable stack of up to four cards and reports each card the
 * user swipes off as a like or a dislike. setData sizes the cards and builds per-depth scale and
 * offset tables in computeLayout, then fills the stack from a pool of inflated views. A
 * ViewDragHelper moves the top card, and the like and dislike buttons slide it off the same way.
 * computeScroll runs once the slide settles: it notifies the listener, advances pageIndex, and
 * moves the card view to the bottom of the stack with the next image or returns it to the pool.
 * The flags released, swipeTriggered, buttonTriggered and animationStarted are shared between the
 * drag callbacks, the click handler and computeScroll.
 */
package com.renvozo.diy.app.invest.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.CollectionUtils;
import com.renvozo.meiyin.util.Debug;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.sina.weibo.sdk.utils.UIUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 滑动卡片控件
 */
public class ImageStackView extends FrameLayout implements View.OnClickListener {
    private static final boolean debugEnabled = Debug.DEG;
    private SlideListener slideListener;

    private TextView pageText;
    /**
     * Last position reported for the dragged top card; onLayout puts the card back here so a
     * relayout during a drag does not snap it to its layout-param position.
     */
    private View capturedView;
    private int capturedLeft;
    private int capturedTop;
    private ImageView dislikeButton, likeButton;

    private AnimatorSet likeAnimator, dislikeAnimator;
    private ViewDragHelper dragHelper;
    private LayoutInflater inflater;
    /**
     * Pool of inflated card views not currently in the stack; computeLayout refills it with four
     * new views.
     */
    private LinkedList<View> recycledViews = new LinkedList<>();
    /**
     * Cards currently in the stack, top card first; index i is the depth used to look up scales
     * and translations.
     */
    private LinkedList<View> shownViews = new LinkedList<>();
    /**
     * Per-depth scale and vertical offset tables, index 0 being the top card; computeLayout always
     * fills exactly four entries in each.
     */
    private List<Float> scales = new ArrayList<>(4);
    private List<Float> translations = new ArrayList<>(4);
    private List<String> imageUrls = new ArrayList<>();
    /**
     * Index in imageUrls of the image on the top card.
     */
    private int pageIndex = 0;

    /**
     * Vertical step between stacked cards, in pixels; it also sets how much narrower each deeper
     * card is.
     */
    private float translate;
    private int headerPadding, controllerHeight;
    private float paddingRatio = 0.07f;
    private int itemLayout = R.layout.image_stack;

    /**
     * True once the finger lifts, so onViewPositionChanged hides the like/dislike badges while the
     * card settles.
     */
    private boolean released = false;
    /**
     * Set when the top card is being slid off rather than snapped back; computeScroll only
     * recycles the card when this is set.
     */
    private boolean swipeTriggered = false;
    private float aspectRatio = 0.74f;
    private int dragStartLeft = 0;
    /**
     * buttonTriggered marks a slide started by a button, whose pulse animation has already played;
     * animationStarted limits the drag-driven pulse to one per gesture. computeScroll clears both
     * when settling ends.
     */
    private boolean buttonTriggered = false;
    private boolean animationStarted = false;

    public ImageStackView(@NonNull Context context) {
        this(context, null);
    }

    public ImageStackView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageStackView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Defaults of 20dp and 100dp, which the XML attributes below can override.
        translate = UIUtils.dip2px(20, context);
        controllerHeight = UIUtils.dip2px(100, context);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageStackView);
            translate = a.getDimension(R.styleable.ImageStackView_translate, translate);
            headerPadding = (int) a.getDimension(R.styleable.ImageStackView_headerPadding, headerPadding);
            paddingRatio = a.getFloat(R.styleable.ImageStackView_paddingWidthRatio, paddingRatio);
            controllerHeight = (int) a.getDimension(R.styleable.ImageStackView_controllerHeight, controllerHeight);
            aspectRatio = a.getFloat(R.styleable.ImageStackView_aspect, aspectRatio);
            a.recycle();
        }

        if (debugEnabled) {
            TraceLog.d("ImageStackView", "mTranslate = " + translate + ", mHeaderPadding = " + headerPadding + ", mPaddingRatio = " + paddingRatio + ", mControllerHeight = " + controllerHeight);
        }

        inflater = LayoutInflater.from(context);
        dragHelper = ViewDragHelper.create(ImageStackView.this, new ViewDragHelper.Callback() {

            // A drag longer than a third of the screen width counts as a swipe on release and
            // gives the full rotation and stack-shift effect.
            private int dragThreshold = DimenUtil.SCREEN_WIDTH / 3;
            private int maxRotation = 2;
            private int minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();

            // Only the first entry of shownViews, the top card, can be dragged or drive the stack
            // animation.
            private boolean isTopView(View view) {
                return shownViews.contains(view) && shownViews.peekFirst() == view;
            }

            @Override
            public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
                if (debugEnabled) {
                    TraceLog.d("ImageStackView", "clampViewPositionHorizontal() left = " + left);
                }
                // Horizontal movement is not limited, so the card can be dragged fully off either
                // side.
                return left;
            }

            @Override
            public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
                if (debugEnabled) {
                    TraceLog.d("ImageStackView", "clampViewPositionVertical() top = " + headerPadding);
                }
                // The card can move up freely but never lower than topBound, which is derived from
                // the stack height minus the card height, plus 40dp, minus the bottom padding.
                int topBound = getStackMaxImageHeight() - child.getHeight() + DimenUtil.dp2px(40) - getPaddingBottom();
                if (top <= topBound) {
                    return top;
                }
                return topBound;
            }

            @Override
            public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
                super.onViewPositionChanged(changedView, left, top, dx, dy);
                if (debugEnabled) {
                    TraceLog.d("ImageStackView", "onViewPositionChanged(): left = " + left + ", top = " + top + ", dx = " + dx + ", dy = " + dy);
                }

                if (isTopView(changedView)) {
                    capturedView = changedView;
                    capturedLeft = left;
                    capturedTop = top;

                    // fadeFactor is the drag progress from 0 to 1. For example, with a 1080px
                    // screen the threshold is 360px, so a 180px drag gives 0.5 and a rotation of 1
                    // degree.
                    int absDragX = Math.abs(left - dragStartLeft);
                    int dragX = left - dragStartLeft;
                    float fadeFactor = Math.min(absDragX * 1f / dragThreshold, 1.0f);

                    if (dragX > 0) {
                        changedView.setRotation(maxRotation * fadeFactor);
                        // A dead zone of 20px, or a released card, shows no badge.
                        if (released || Math.abs(dragX) <= 20) {
                            hideLikeDislike(changedView);
                        } else {
                            showLike(changedView);
                            // The pulse plays only on drag-started gestures and only once each,
                            // because animationStarted stays set until computeScroll resets it.
                            if (!buttonTriggered) {
                                if (!animationStarted) {
                                    animationStarted = true;
                                    playLikeAnimation();
                                }
                            }
                        }
                    } else {
                        changedView.setRotation(-maxRotation * fadeFactor);
                        if (released || Math.abs(dragX) <= 20) {
                            hideLikeDislike(changedView);
                        } else {
                            showDislike(changedView);
                            if (!buttonTriggered) {
                                if (!animationStarted) {
                                    animationStarted = true;
                                    playDislikeAnimation();
                                }
                            }
                        }
                    }
                    // Each card at depths 1 to 3 is moved toward the scale and offset of the depth
                    // above it in step with the drag, so the stack rises as the top card leaves.
                    int shownSize = shownViews.size();
                    for (int i = 1; i < 4 && i < shownSize; ++i) {
                        View view = shownViews.get(i);
                        updateScale(fadeFactor, i, view);
                        updateTranslation(fadeFactor, i, view);
                    }
                }
            }

            @Override
            public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
                super.onViewReleased(releasedChild, xvel, yvel);
                if (debugEnabled) {
                    TraceLog.d("ImageStackView", "onViewReleased(): xvel = " + xvel);
                }

                // Setting released hides the badges for the remaining settle motion. Clearing
                // capturedView stops onLayout from pinning the card while the helper animates it.
                released = true;
                capturedView = null;
                int absDragX = Math.abs(releasedChild.getLeft() - dragStartLeft);
                int dragX = releasedChild.getLeft() - dragStartLeft;
                // A drag past the threshold, or else a fling faster than the system minimum,
                // slides the card off in that direction. Otherwise it returns to where the drag
                // began. The left target left - right equals minus the card width, which puts the
                // card entirely left of x = 0.
                if (absDragX > dragThreshold) {
                    swipeTriggered = true;
                    if (dragX <= 0) {
                        dragHelper.smoothSlideViewTo(releasedChild, releasedChild.getLeft() - releasedChild.getRight(), headerPadding);
                    } else {
                        dragHelper.smoothSlideViewTo(releasedChild, getWidth(), headerPadding);
                    }
                } else if (Math.abs(xvel) > minFlingVelocity) {
                    swipeTriggered = true;
                    if (xvel > 0) {
                        dragHelper.smoothSlideViewTo(releasedChild, getWidth(), headerPadding);
                    } else {
                        dragHelper.smoothSlideViewTo(releasedChild, releasedChild.getLeft() - releasedChild.getRight(), headerPadding);
                    }
                } else {
                    dragHelper.smoothSlideViewTo(releasedChild, dragStartLeft, headerPadding);
                }
                // Starts the frame loop; computeScroll keeps it going until the slide settles.
                ViewCompat.postInvalidateOnAnimation(ImageStackView.this);
            }

            @Override
            public boolean tryCaptureView(@NonNull View child, int pointerId) {
                if (isTopView(child)) {
                    // The start position is recorded so that drag distance is measured from where
                    // the card was when touched.
                    dragStartLeft = child.getLeft();
                    released = false;
                    return true;
                }
                return false;
            }
        });
    }

    private void updateTranslation(float fadeFactor, int position, View view) {
        // Linear interpolation from this depth's offset toward the offset of the depth above it.
        // With fadeFactor 0.5 the card sits halfway between the two.
        float lastTranslation = translations.get(position - 1);
        float currentTranslation = translations.get(position);
        float gapByY = (lastTranslation - currentTranslation) * fadeFactor;
        view.setTranslationY(currentTranslation + gapByY);
    }

    private void loadImage(int index, View view) {
        ImageView imageView = view.findViewById(R.id.meiyin_image);
        // Clears the old picture first, so a reused card never shows the previous image while
        // Glide loads the new one.
        imageView.setImageDrawable(null);
        Glide.with(MeiYin.getApplication()).load(imageUrls.get(index)).apply(RequestOptions.centerCropTransform()).into(imageView);
    }

    private void hideLikeDislike(View currentView) {
        ImageView like = currentView.findViewById(R.id.meiyin_like);
        ImageView dislike = currentView.findViewById(R.id.meiyin_dislike);
        like.setVisibility(View.INVISIBLE);
        dislike.setVisibility(View.INVISIBLE);
    }

    private void populateStack(List<String> data) {
        setVisibility(VISIBLE);
        imageUrls.clear();
        imageUrls.addAll(data);
        clearShownViews();
        // At most as many cards as the pool holds (four after computeLayout) are filled, even if
        // data is longer.
        int maxCount = data.size();

        LinkedList<View> list = new LinkedList<>();
        for (int i = 0; i < maxCount && !recycledViews.isEmpty(); ++i) {
            View view = recycledViews.removeLast();
            loadImage(i, view);
            list.addLast(view);
        }
        // Views are taken from the end of list, so the first image is added last and drawn on top,
        // and it ends up first in shownViews.
        while (!list.isEmpty()) {
            View view = list.removeLast();
            addView(view);
            shownViews.addFirst(view);
        }
        int size = shownViews.size();
        // Puts each card at its resting scale and offset for its depth.
        for (int i = 0; i < size; ++i) {
            View view = shownViews.get(i);
            float scale = scales.get(i);
            float translation = translations.get(i);
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setTranslationY(translation);
        }
    }

    private void updateScale(float fadeFactor, int position, View view) {
        float lastScale = scales.get(position - 1);
        float currentScale = scales.get(position);
        // Same interpolation as updateTranslation, applied to scale.
        float gapByX = (lastScale - currentScale) * fadeFactor;
        float scale = currentScale + gapByX;
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    private void showDislike(View currentView) {
        ImageView like = currentView.findViewById(R.id.meiyin_like);
        ImageView dislike = currentView.findViewById(R.id.meiyin_dislike);
        like.setVisibility(View.INVISIBLE);
        dislike.setVisibility(View.VISIBLE);
    }

    private void showLike(View currentView) {
        ImageView like = currentView.findViewById(R.id.meiyin_like);
        ImageView dislike = currentView.findViewById(R.id.meiyin_dislike);
        like.setVisibility(View.VISIBLE);
        dislike.setVisibility(View.INVISIBLE);
    }

    private void playLikeAnimation() {
        if (likeAnimator == null) {
            ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(likeButton, View.SCALE_X, 1f, 1.2f);
            ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(likeButton, View.SCALE_Y, 1f, 1.2f);
            ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(likeButton, View.SCALE_X, 1.2f, 1f);
            ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(likeButton, View.SCALE_Y, 1.2f, 1f);

            AnimatorSet scaleUp = new AnimatorSet();
            scaleUp.play(scaleUpX).with(scaleUpY);

            AnimatorSet scaleDown = new AnimatorSet();
            scaleDown.play(scaleDownX).with(scaleDownY);

            likeAnimator = new AnimatorSet();
            // The button grows to 1.2x and back in two consecutive parts. The animator is built
            // once and reused on later calls.
            likeAnimator.play(scaleUp).before(scaleDown);
            likeAnimator.setDuration(150);
        }

        // Posted so that the start runs on the button's next message-queue pass rather than inside
        // the drag callback.
        likeButton.post(() -> likeAnimator.start());
    }

    private void removeTopView(View topView) {
        removeView(topView);
        hideLikeDislike(topView);
    }

    private void playDislikeAnimation() {
        if (dislikeAnimator == null) {
            ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(dislikeButton, View.SCALE_X, 1f, 1.2f);
            ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(dislikeButton, View.SCALE_Y, 1f, 1.2f);
            ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(dislikeButton, View.SCALE_X, 1.2f, 1f);
            ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(dislikeButton, View.SCALE_Y, 1.2f, 1f);

            AnimatorSet scaleUp = new AnimatorSet();
            scaleUp.play(scaleUpX).with(scaleUpY);

            AnimatorSet scaleDown = new AnimatorSet();
            scaleDown.play(scaleDownX).with(scaleDownY);

            dislikeAnimator = new AnimatorSet();
            dislikeAnimator.play(scaleUp).before(scaleDown);
            dislikeAnimator.setDuration(150);
        }

        dislikeButton.post(() -> dislikeAnimator.start());
    }

    private void updatePageText() {
        // The page text is 1-based. Once pageIndex passes the last image, the text is left
        // unchanged.
        if (pageIndex + 1 <= imageUrls.size()) {
            pageText.setText(getResources().getString(R.string.find_page, pageIndex + 1, imageUrls.size()));
        }
    }

    private void clearShownViews() {
        while (!shownViews.isEmpty()) {
            View view = shownViews.removeLast();
            removeView(view);
        }
    }

    private int getRemainDataCount() {
        // Number of images neither swiped nor on a card. For example, 10 URLs with pageIndex 2 and
        // 3 cards shown leaves 5.
        return imageUrls.size() - (pageIndex + shownViews.size());
    }

    private int getStackMaxImageHeight() {
        return getStackViewHeight() - controllerHeight;
    }

    private int getStackViewHeight() {
        // Height available for the stack: screen height minus the status bar minus the top bar
        // dimension. The fixed controller height is subtracted separately.
        int statusHeight = DimenUtil.SCREEN_HEIGHT - DimenUtil.STATUS_BAR_HEIGHT;
        int subtractTopToolBar = (int) getResources().getDimension(R.dimen.meiyin_top_bar_height);
        return statusHeight - subtractTopToolBar;
    }

    private void computeLayout() {
        // Card width is the screen width minus paddingRatio on each side. With the default 0.07, a
        // 1080px screen gives 928px.
        int imageWidth = (int) (DimenUtil.SCREEN_WIDTH * (1f - paddingRatio * 2f));

        // 根据图片高宽比计算
        int maxImageHeight = (int) (getStackMaxImageHeight() - 2f * translate);
        int imageHeight = maxImageHeight;
        float aspectImage = imageWidth * 1.0f / imageHeight;
        // The card is fitted to aspectRatio inside the available box. If the box is too tall, for
        // example 928/1500 ≈ 0.62 < 0.74, the height becomes 928/0.74 ≈ 1254. Otherwise the width
        // is reduced.
        if (aspectImage < aspectRatio) {
            imageHeight = (int) (imageWidth * 1.0f / aspectRatio);
        } else {
            imageWidth = (int) (imageHeight * aspectRatio);
        }

        int bottomPadding = maxImageHeight - imageHeight - DimenUtil.dp2px(20);
        // 设置底部内容区域因图片的固定比例导致的剩余底部空间,这里预留出20dp的空间.
        if (bottomPadding > 0) {
            // The leftover height below the card, less 20dp, becomes bottom padding. If nothing is
            // left over, the padding is reset to zero.
            setPadding(0, 0, 0, bottomPadding);
        } else {
            setPadding(0, 0, 0, 0);
        }

        scales.clear();
        translations.clear();
        recycledViews.clear();
        // Four fresh card views are inflated with this view as the layout-params source but not
        // attached. Their sizes are set so every card has the fitted dimensions.
        for (int i = 0; i < 4; ++i) {
            View view = inflater.inflate(itemLayout, this, false);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
            lp.width = imageWidth;
            lp.height = imageHeight;
            lp.topMargin = headerPadding;
            recycledViews.addLast(view);
        }

        scales.add(0, 1.0f);
        translations.add(0, 0f);
        // Each deeper card is 2×translate narrower, so scale_i = (w - 2i·translate)/w. The offset
        // adds (1 - s)/2·h to cancel the top edge moving down under a centred scale, plus a step
        // of translate, then 1.8×translate for depths 2 and 3. For example, w = 928 and translate
        // = 60 give scale1 ≈ 0.871.
        float scale1 = (imageWidth - translate * 2f) * 1f / imageWidth;
        scales.add(1, scale1);
        translations.add(1, translate + (1f - scale1) / 2f * imageHeight);
        float scale2 = (imageWidth - translate * (2f * 2f)) * 1f / imageWidth;
        float offsetHeight2 = translate * (0.9f * 2f) + (1f - scale2) / 2f * imageHeight;
        scales.add(2, scale2);
        translations.add(2, offsetHeight2);
        float scale3 = (imageWidth - translate * (2f * 3f)) * 1f / imageWidth;
        float offsetHeight3 = translate * 1.8f + (1f - scale3) / 2f * imageHeight;
        scales.add(3, scale3);
        translations.add(3, offsetHeight3);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (debugEnabled) {
            TraceLog.d("ImageStackView", "computeScroll()");
        }

        if (dragHelper == null) {
            return;
        }

        // While the helper is still sliding a card, the next frame is requested. Everything after
        // this runs once the motion has stopped.
        if (dragHelper.continueSettling(true)) {
            if (debugEnabled) {
                TraceLog.d("ImageStackView", "computeScroll() mDragHelper.continueSettling() == true");
            }
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            // These flags are reset after every settle, including a snap back, so the next gesture
            // can pulse again.
            buttonTriggered = false;
            animationStarted = false;
            if (!CollectionUtils.isEmpty(shownViews)) {
                if (swipeTriggered) {
                    if (debugEnabled) {
                        TraceLog.d("ImageStackView", "computeScroll() mDragHelper.continueSettling() == false");
                    }
                    if (debugEnabled) {
                        TraceLog.d("ImageStackView", "computeScroll() mViewShown.isEmpty() == " + shownViews.isEmpty());
                    }
                    swipeTriggered = false;
                    likeButton.setEnabled(true);
                    dislikeButton.setEnabled(true);
                    View destroyView = shownViews.peekFirst();
                    // Only a card that ended fully outside the view counts. Left of zero is a
                    // dislike, at or past the right edge is a like. The listener gets pageIndex
                    // before it is incremented, which is the index of the image that was swiped.
                    if (destroyView.getLeft() < 0 || destroyView.getLeft() >= getWidth()) {
                        if (destroyView.getLeft() < 0) {
                            if (slideListener != null) {
                                slideListener.onDislike(pageIndex);
                            }
                        } else {
                            if (slideListener != null) {
                                slideListener.onLike(pageIndex);
                            }
                        }
                        ++pageIndex;
                        updatePageText();
                        // Rotation, scale and offset are reset so the view can be reused as a
                        // plain card.
                        destroyView.setScaleY(1f);
                        destroyView.setScaleX(1f);
                        destroyView.setTranslationY(0f);
                        destroyView.setRotation(0);
                        destroyView.setPivotX(destroyView.getWidth() / 2);
                        destroyView.setPivotY(destroyView.getHeight() / 2);

                        removeTopView(destroyView);
                        capturedView = null;
                        // The child count is read after removal. Subtracting the remaining card
                        // count gives the index of the bottom card, provided the cards are the
                        // last children, so the reused view is inserted beneath them.
                        int childIndex = getChildCount();
                        shownViews.removeFirst();
                        if (getRemainDataCount() > 0) {
                            int size = shownViews.size();
                            // The next image follows the cards still shown. For example, pageIndex
                            // 5 with 3 cards left loads image 8 into the bottom slot at depth 3.
                            int dataIndex = pageIndex + size;
                            loadImage(dataIndex, destroyView);
                            addView(destroyView, childIndex - size);
                            destroyView.setScaleX(scales.get(3));
                            destroyView.setScaleY(scales.get(3));
                            destroyView.setTranslationY(translations.get(3));
                            shownViews.addLast(destroyView);
                        } else {
                            // With no images left, the stack shrinks and the view goes back into
                            // the pool.
                            recycledViews.addFirst(destroyView);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (shownViews.isEmpty()) {
            return;
        }
        swipeTriggered = true;
        View destroyView = shownViews.peekFirst();
        released = false;
        // The top card is captured so that smoothSlideViewTo can animate it. It then slides to the
        // same off-screen targets that a swipe uses.
        dragHelper.captureChildView(destroyView, 0);
        if (view == dislikeButton) {
            dragHelper.smoothSlideViewTo(destroyView,
                    destroyView.getLeft() - destroyView.getRight(), headerPadding);
            ViewCompat.postInvalidateOnAnimation(ImageStackView.this);
            // Both buttons stay disabled until computeScroll finishes the slide, which stops a
            // second tap from starting another slide mid-flight.
            dislikeButton.setEnabled(false);
            likeButton.setEnabled(false);
            showDislike(destroyView);
            // buttonTriggered stops onViewPositionChanged from playing the pulse again while the
            // card moves.
            buttonTriggered = true;
            playDislikeAnimation();
        } else if (view == likeButton) {
            dragHelper.smoothSlideViewTo(destroyView, getWidth(), headerPadding);
            ViewCompat.postInvalidateOnAnimation(ImageStackView.this);
            likeButton.setEnabled(false);
            dislikeButton.setEnabled(false);
            buttonTriggered = true;
            playLikeAnimation();
            showLike(destroyView);
        } else {
            return;
        }
        dragStartLeft = destroyView.getLeft();
        released = false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The buttons and page label are looked up among this view's own inflated children. The
        // cards reuse the like and dislike IDs for their badges.
        dislikeButton = findViewById(R.id.meiyin_dislike);
        dislikeButton.setOnClickListener(ImageStackView.this);
        likeButton = findViewById(R.id.meiyin_like);
        likeButton.setOnClickListener(ImageStackView.this);
        pageText = findViewById(R.id.meiyin_page);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // If the drag helper throws, the exception is printed and the gesture is not
            // intercepted.
            boolean result = dragHelper.shouldInterceptTouchEvent(ev);
            if (debugEnabled) {
                TraceLog.d("ImageStackView", "[ImageStackView] onInterceptTouchEvent(): result = " + result);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            if (debugEnabled) {
                TraceLog.d("ImageStackView", "[ImageStackView] onInterceptTouchEvent(): return false");
            }
            return false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // super.onLayout would move the dragged card back to its layout-param position, so the
        // last drag position is applied again on top of it.
        if (capturedView != null) {
            capturedView.layout(capturedLeft, capturedTop,
                    capturedLeft + capturedView.getWidth(), capturedTop + capturedView.getHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (debugEnabled) {
            TraceLog.d("ImageStackView", "[ImageStackView] onTouchEvent(): event.getActionIndex() = " + event.getActionIndex());
        }
        // Events whose action index is above zero come from secondary pointers. They are reported
        // as not handled and never reach the drag helper.
        if (event.getActionIndex() > 0) {
            if (debugEnabled) {
                TraceLog.d("ImageStackView", "[ImageStackView] onTouchEvent(): event.getActionIndex() > 0 return false");
            }
            return false;
        }
        // Exceptions from the drag helper are printed and the event is reported as
        // unhandled.
        try {
            dragHelper.processTouchEvent(event);
            if (debugEnabled) {
                TraceLog.d("ImageStackView", "[ImageStackView] onTouchEvent(): mDragHelper.processTouchEvent");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (debugEnabled) {
                TraceLog.d("ImageStackView", "[ImageStackView] onTouchEvent(): return false");
            }
            return false;
        }
        if (debugEnabled) {
            TraceLog.d("ImageStackView", "[ImageStackView] onTouchEvent(): return true");
        }
        return true;
    }


    /**
     * The layout is computed only when both layout-param dimensions are MATCH_PARENT. Null or
     * empty data, or any other size, hides the view instead.
     */
    public void setData(List<String> data) {
        if (CollectionUtils.isEmpty(data)) {
            setVisibility(INVISIBLE);
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null && params.width == ViewGroup.LayoutParams.MATCH_PARENT && params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            computeLayout();
            populateStack(data);
            // The page index is reset after the stack is filled, so the text shows page 1 of the
            // new data.
            this.pageIndex = 0;
            updatePageText();
        } else {
            setVisibility(INVISIBLE);
        }
    }

    public void setOnSlideListener(SlideListener slideListener) {
        this.slideListener = slideListener;
    }

    /**
     * Receives the position in the data list of each card swiped fully off the left side (dislike)
     * or the right side (like).
     */
    public interface SlideListener {
        void onDislike(int index);

        void onLike(int index);
    }
}
