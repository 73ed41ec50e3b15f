/*
 * Static helpers that show or hide three overlays inside a container ViewGroup: an empty-data
 * layout, a network-error layout with a retry action, and a loading layout. Each overlay is
 * inflated on first use, added to fill the container, and stored in a caller-owned holder, so
 * later calls reuse it instead of inflating again. The view work runs on the UI thread, through
 * the container's post queue or Activity.runOnUiThread. The progress helper can delay showing its
 * bar by 200 ms and can swap it for an animated GIF loaded with Glide. It tracks that state in a
 * ProgressBarSplashInfo kept in the holder.
 */
package com.renvozo.meiyin.app.common.npe;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.common.npe.holder.EmptyDataHolder;
import com.renvozo.meiyin.app.common.npe.holder.NetworkErrorLayoutHolder;
import com.renvozo.meiyin.app.common.npe.holder.ProgressBarHolder;
import com.renvozo.meiyin.app.common.npe.info.ProgressBarSplashInfo;
import com.renvozo.meiyin.app.common.npe.initializer.EmptyDataLayoutInitializer;
import com.renvozo.meiyin.app.common.npe.initializer.NetworkErrorLayoutInitializer;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.ImageUrlUtil;
import com.renvozo.meiyin.util.TraceLog;

/***
 * @描述 无网络、无数据提示
 */
public class NPEUtil {
    private static final String TAG = "NPEUtil";
    private static final boolean DEG = MeiYin.isDebug();

    /**
     * 设置无数据提示
     */
    public static void setEmptyDataVisible(final ViewGroup viewContainer,
                                           final EmptyDataHolder holder,
                                           final EmptyDataLayoutInitializer initializer,
                                           final boolean visible) {
        // A null container, or a layout id of 0 from the initializer, makes the call a no-op.
        if (viewContainer == null) {
            return;
        }
        if (initializer.getEmptyDataLayoutId() == 0) {
            return;
        }
        // Runs later on the container's message queue, so several calls apply in the order they
        // were made and the last visibility wins.
        viewContainer.post(() -> {
            if (DEG) {
                TraceLog.v("NPEUtil:npe:empty", "setEmptyDataVisible() called with: viewContainer = [" + viewContainer + "], holder = [" + holder + "], initializer = [" + initializer + "], visible = [" + visible + "]");
            }
            View emptyDataLayout = holder.getEmptyDataLayout();
            int marginTop = initializer.getNpeMarginTop();

            // First use: inflate, give it a fixed id, add it full size with the top margin, store
            // it in the holder, then let the initializer bind its content.
            if (emptyDataLayout == null) {
                emptyDataLayout = View.inflate(viewContainer.getContext(), initializer.getEmptyDataLayoutId(), null);
                emptyDataLayout.setId(com.renvozo.meiyin.R.id.meiyin_empty_tip_layout);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                layoutParams.topMargin = marginTop;
                viewContainer.addView(emptyDataLayout, layoutParams);
                holder.setEmptyDataLayout(emptyDataLayout);
                initializer.initEmptyDataLayout(emptyDataLayout);
            } else {
                // A margin of 0 leaves the earlier margin in place. The cast works because the
                // layout was added with FrameLayout.LayoutParams, which are margin params.
                if (marginTop != 0) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) emptyDataLayout.getLayoutParams();
                    layoutParams.topMargin = marginTop;
                    emptyDataLayout.requestLayout();
                }
            }
            emptyDataLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * 设置无网络提示
     */
    public static void setNetworkErrorVisible(final ViewGroup viewContainer,
                                              final NetworkErrorLayoutHolder holder,
                                              final NetworkErrorLayoutInitializer initializer,
                                              final boolean visible) {
        if (viewContainer == null) {
            return;
        }
        // Same early exits as the empty-data helper, keyed on the network-error layout id.
        if (initializer.getNetworkErrorLayoutId() == 0) {
            return;
        }
        viewContainer.post(() -> {
            if (DEG) {
                TraceLog.v("NPEUtil:npe:error", "setNetworkErrorVisible() called with: viewContainer = [" + viewContainer + "], holder = [" + holder + "], initializer = [" + initializer + "], visible = [" + visible + "]");
            }
            int marginTop = initializer.getNpeMarginTop();
            View errorLayout = holder.getNetworkErrorLayout();
            // The retry listener is attached only here, when the layout is first inflated, so
            // later calls do not stack listeners.
            if (errorLayout == null) {
                errorLayout = LayoutInflater.from(viewContainer.getContext()).inflate(initializer.getNetworkErrorLayoutId(), null);
                errorLayout.setId(com.renvozo.meiyin.R.id.meiyin_network_error_layout);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                layoutParams.topMargin = marginTop;
                viewContainer.addView(errorLayout, layoutParams);
                holder.setNetworkErrorLayout(errorLayout);
                View retryButton = initializer.getNetworkRetryButton(errorLayout);
                View.OnClickListener clickListener = v -> {
                    // Clicks are dropped while MeiYinBaseActivity.isProcessing(500) returns true
                    // and while no network is available, so onRetryButtonClick runs only with a
                    // connection.
                    if (MeiYinBaseActivity.isProcessing(500)) {
                        return;
                    }
                    if (!NetworkUtils.isNetworkAvailable(MeiYin.getApplication())) {
                        return;
                    }
                    initializer.onRetryButtonClick(v);
                };
                // With no dedicated retry button from the initializer, a tap anywhere on the error
                // layout retries.
                if (retryButton == null) {
                    errorLayout.setOnClickListener(clickListener);
                } else {
                    retryButton.setOnClickListener(clickListener);
                }
            } else {
                // As with the empty layout, a margin of 0 keeps the earlier margin.
                if (marginTop != 0) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) errorLayout.getLayoutParams();
                    layoutParams.topMargin = marginTop;
                    errorLayout.requestLayout();
                }
            }
            errorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * 设置progress loading进度条
     */
    @SuppressWarnings({"ConstantConditions", "UnnecessaryParentheses"})
    public static void setProgressBarVisible(final ViewGroup viewContainer,
                                             final ProgressBarHolder holder,
                                             final boolean visible,
                                             final boolean mtFamily,
                                             final boolean maySplash) {
        if (DEG) {
            TraceLog.d("NPEUtilnpe:progress", "setProgressBarVisible() called with: viewContainer = [" + viewContainer + "], holder = [" + holder + "], visible = [" + visible + "], mtFamily = [" + mtFamily + "], maySplash = [" + maySplash + "]");
        }
        if (viewContainer == null) {
            return;
        }
        // The context is cast to Activity, so the container must sit in an Activity. runOnUiThread
        // runs the block at once when already on the UI thread, otherwise it posts it.
        if (viewContainer.getContext() == null) {
            return;
        }
        ((Activity) viewContainer.getContext()).runOnUiThread(() -> {
            if (DEG) {
                TraceLog.v("NPEUtilnpe:progress", "viewContainer.post() viewContainer = [" + viewContainer + "], holder = [" + holder + "], visible = [" + visible + "], mtFamily = [" + mtFamily + "], maySplash = [" + maySplash + "]");
            }
            View progressLayout = holder.getProgressBarLayout();
            if (progressLayout == null) {
                // The splash info is created together with the layout, so from then on the
                // holder's info belongs to this layout.
                progressLayout = View.inflate(viewContainer.getContext(), com.renvozo.meiyin.R.layout.meiyin_common_progress_bar_layout, null);
                progressLayout.setId(com.renvozo.meiyin.R.id.meiyin_progress_bar_layout);
                viewContainer.addView(progressLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                holder.setProgressBarLayout(progressLayout);
                {
                    ProgressBarSplashInfo info = new ProgressBarSplashInfo();
                    holder.setSplashInfo(info);
                }
            }

            final ProgressBar progressBar = progressLayout.findViewById(com.renvozo.meiyin.R.id.meiyin_progress_bar_lyt_pb);
            final ImageView ivMTFamilyAnim = progressLayout.findViewById(com.renvozo.meiyin.R.id.meiyin_mt_family_anim_iv);
            // The GIF view starts hidden on every call; only the delayed show or Glide's own
            // display makes it appear.
            if (ivMTFamilyAnim != null) {
                ivMTFamilyAnim.setVisibility(View.GONE);
            }
            if (visible) {
                progressLayout.setVisibility(View.VISIBLE);
                // Splash mode shows the empty overlay at once but holds the bar back for 200 ms,
                // so quick loads never flash a spinner.
                if (maySplash) {
                    progressBar.setVisibility(View.GONE);
                    if (progressBar.getVisibility() != View.VISIBLE || ivMTFamilyAnim != null && ivMTFamilyAnim.getVisibility() != View.VISIBLE) {
                        ProgressBarSplashInfo info = holder.getSplashInfo();
                        // A startTime of -1 marks "not shown yet"; a dismissed value of false lets
                        // the delayed runnable show.
                        info.startTime = -1;
                        info.dismissed = false;
                        if (DEG) {
                            TraceLog.v("NPEUtilnpe:progress", "maySplash: show();");
                        }
                        // postedShow keeps repeated show calls within the delay from posting more
                        // than one runnable.
                        if (!info.postedShow) {
                            info.postedShow = true;
                            if (DEG) {
                                TraceLog.v("NPEUtilnpe:progress", "maySplash: show(): info.postedShow = true;");
                            }
                            // The runnable is kept in info so the hide branch can cancel it.
                            // Example: show at t=0 and hide at t=150 ms removes it before it runs;
                            // hide at t=300 ms finds the bar already showing.
                            progressLayout.postDelayed(info.delayShowRunnable = () -> {
                                info.postedShow = false;
                                if (!info.dismissed) {
                                    info.startTime = System.currentTimeMillis();
                                    /**
                                     * 只要mtFamily特效gif出现就不出现进度条
                                     */
                                    if (info.mtFamilyReady && ivMTFamilyAnim != null) {
                                        // The ready flag is used up here, so a later show uses the
                                        // plain bar unless the GIF reports ready again.
                                        info.mtFamilyReady = false;
                                        ivMTFamilyAnim.setVisibility(View.VISIBLE);
                                    } else {
                                        progressBar.setVisibility(View.VISIBLE);
                                    }
                                    if (DEG) {
                                        TraceLog.v("NPEUtilnpe:progress", "maySplash: delayShowRunnable: 显示进度条");
                                    }
                                } else if (DEG) {
                                    TraceLog.d("NPEUtilnpe:progress", "maySplash: delayShowRunnable: 加载太快了！不用显示啦");
                                }
                            }, 200);
                        }
                    }
                } else {
                    if (DEG) {
                        TraceLog.v("NPEUtilnpe:progress", "!maySplash: show()");
                    }
                    // Without splash the bar appears immediately and the GIF view stays hidden.
                    progressBar.setVisibility(View.VISIBLE);
                    if (ivMTFamilyAnim != null) {
                        ivMTFamilyAnim.setVisibility(View.GONE);
                    }
                }
            } else {
                if (DEG) {
                    TraceLog.v("NPEUtilnpe:progress", "dismiss()");
                }
                progressLayout.setVisibility(View.GONE);
                ProgressBarSplashInfo info = holder.getSplashInfo();
                if (info != null) {
                    if (DEG) {
                        TraceLog.v("NPEUtilnpe:progress", "removeCallbacks()");
                    }
                    // Clearing postedShow lets the next show schedule again, and removeCallbacks
                    // drops a still-pending show.
                    info.postedShow = false;
                    progressLayout.removeCallbacks(info.delayShowRunnable);
                }
            }

            // The GIF request runs on each call with mtFamily set and a GIF view, whether showing
            // or hiding.
            if (mtFamily && ivMTFamilyAnim != null) {
                // The wanted width is 100 dp converted to pixels.
                String gifUrl = ImageUrlUtil.getMaxWidthImageUrl("http://images.example/5a28e6eb43a5554049.gif", DimenUtil.dp2px(100.0F), false);
                Glide.with(MeiYin.getApplication()).asGif()
                        .load(gifUrl)
                        .apply(
                                RequestOptions.fitCenterTransform()
                                        .format(DecodeFormat.PREFER_ARGB_8888)
                                        .placeholder((Drawable) null))
                        .listener(new RequestListener<GifDrawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                // Returning false leaves the failure to Glide's normal target
                                // handling.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Marks the GIF ready for the next delayed show.
                                ProgressBarSplashInfo info = holder.getSplashInfo();
                                info.mtFamilyReady = true;
                                // True when the bar is already showing, which tells Glide not to
                                // put the GIF into the view. False lets Glide display it.
                                boolean result = progressBar.getVisibility() == View.VISIBLE;
                                if (DEG) {
                                    TraceLog.d("NPEUtilnpe:progress:gif", result ? "进度条已经出现" : "进度条还未出现，替换成mtFamily样式");
                                }
                                return result;//如果progressBar已经onResourceReady得时候已经显示了，那么返回true 不需要在onResourceReady中去设置图片
                            }
                        }).into(ivMTFamilyAnim);
            }
        });
    }

}
