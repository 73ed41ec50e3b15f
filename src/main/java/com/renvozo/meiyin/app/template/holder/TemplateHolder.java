/*
 * Home template row that binds title, subtitle, tip, an optional tag image and a preview image,
 * and shows a pulsing guide overlay on the first row. With no custom image path, the preview loads
 * from the template's base URL. Otherwise it comes from a cached preview file or from the
 * fragment's preview executor, whose callback hops to the UI thread. That callback checks the
 * image view's position tag so a recycled row never shows another item's preview. The fragment is
 * held weakly, and each entry point returns early once it is gone or detached. The guide view and
 * its animator are handed to GuideViewManager, which also decides whether the guide should show.
 */
package com.renvozo.meiyin.app.template.holder;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.preview.LoadPreviewBitmapCallback;
import com.renvozo.meiyin.app.template.GuideViewManager;
import com.renvozo.meiyin.app.template.fragment.TemplateFragment;
import com.renvozo.meiyin.app.template.model.TemplateBean;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.util.glide.SimpleBitmapRequestListener;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;
import com.renvozo.webview.utils.UiThreadUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * @description 首页模板Item
 */
public class TemplateHolder extends RecyclerBaseHolder<TemplateBean> {

    private static final String TAG = "TemplateHolder";

    /**
     * Read once at class load; it only gates trace logging.
     */
    private static boolean debug = MeiYin.isDebug();

    private View mItemGuideView;
    private View mGuideView;
    private TextView mTitleTv;
    private TextView mContentTv;
    private TextView mTipTv;
    public ImageView mGoodsIv;
    private ImageView mTagIv;
    private View mShareView;

    /**
     * Empty or null selects the base-URL loading path in bindData; anything else selects the
     * cached-preview path.
     */
    private String mCustomImagePath;
    private WeakReference<TemplateFragment> mFragment;
    /**
     * Created together with mItemGuideView when the guide stub is inflated, so it is non-null
     * whenever mItemGuideView is.
     */
    private AnimatorSet mGuideViewAnimator;

    public TemplateHolder(View itemView, TemplateFragment fragment, String customImagePath) {
        super(itemView);
        mTitleTv = $(R.id.meiyin_template_list_item_title_tv);
        mContentTv = $(R.id.meiyin_template_list_item_content_tv);
        mTipTv = $(R.id.meiyin_template_list_item_tip_tv);
        mGoodsIv = $(R.id.meiyin_template_list_item_goods_iv);
        mTagIv = $(R.id.meiyin_template_list_item_tag_iv);
        mShareView = $(R.id.meiyin_template_list_item_share_tv);
        mShareView.setOnClickListener(this);
        $(R.id.meiyin_template_list_item_buy_tv).setOnClickListener(this);
        mFragment = new WeakReference<TemplateFragment>(fragment);
        mCustomImagePath = customImagePath;
    }

    @Override
    public void bindData(TemplateBean templateBean, final int position) {
        // While the fragment is gone or detached, the whole bind is skipped and the views keep
        // their previous content.
        TemplateFragment fragment = mFragment.get();
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        mTitleTv.setText(templateBean.mainHeading);

        mContentTv.setText(templateBean.subHeading);
        mTipTv.setText(templateBean.description);
        // The default image is set before the async load so a recycled row does not flash the
        // prior item's preview.
        mGoodsIv.setImageResource(R.drawable.meiyin_template_list_item_default_image_bg);
        mShareView.setVisibility("templateList".equals(templateBean.linkPage) ? View.GONE : View.VISIBLE);
        // Clearing the pending request keeps an earlier tag load from landing on this view after
        // the tag was removed.
        if (TextUtils.isEmpty(templateBean.tagPic)) {
            Glide.with(itemView.getContext()).clear(mTagIv);
            mTagIv.setImageBitmap(null);
        } else {
            Glide.with(itemView.getContext())
                    .load(templateBean.tagPic)
                    .into(mTagIv);
        }
        // For row 0, updateGuideView runs from the image-ready callback so the guide appears after
        // the preview loads, and the return skips the direct call below. Other rows call it right
        // away, which hides a guide this holder showed while it was row 0.
        if (TextUtils.isEmpty(mCustomImagePath)) {
            Glide.with(itemView.getContext()).asBitmap().load(templateBean.customInfo.baseUrl)
                    .listener(new SimpleBitmapRequestListener() {
                        @Override
                        public void onReady(Bitmap bitmap) {
                            if (position == 0) {
                                updateGuideView(position);
                            }
                        }
                    }).into(mGoodsIv);
            if (position == 0) {
                return;
            }
        } else {
            // Records which position this view is bound to, so the async callback can tell whether
            // the holder was rebound meanwhile.
            mGoodsIv.setTag(R.id.meiyin_template_list_item_position, position);
            loadPreviewBitmap(templateBean.customInfo, mGoodsIv,
                    (key, previewBitmap, hitCache) -> UiThreadUtils.runOnUiThread(() -> {
                        TemplateFragment holderFragment = mFragment.get();
                        if (holderFragment == null || !holderFragment.isAdded()) {
                            return;
                        }
                        // If the tag still matches, the bitmap is set unless it came from cache,
                        // where Glide already put it in the view. On a mismatch the fragment
                        // rebinds that position: bound at 3, recycled to 7, result for 3 arrives,
                        // notifyItemChanged(3). A null bitmap does nothing.
                        Integer oldPosition = (Integer) mGoodsIv.getTag(R.id.meiyin_template_list_item_position);
                        if (previewBitmap != null) {
                            if (oldPosition != null && position == oldPosition) {
                                if (debug) {
                                    TraceLog.d("TemplateHolder:load_preview",
                                            "bindData加载图片，key=" + key + "，index=" + position);
                                }
                                if (!hitCache) {
                                    mGoodsIv.setImageBitmap(previewBitmap);
                                }

                                if (position == 0) {
                                    updateGuideView(position);
                                }
                            } else {
                                if (debug) {
                                    TraceLog.e("TemplateHolder:load_preview",
                                            "bindData加载图片没对上，key=" + key + "，index=" + position);
                                }
                                holderFragment.notifyItemChanged(position);
                            }
                        }
                    }));
            if (position == 0) {
                return;
            }
        }
        updateGuideView(position);
    }

    /**
     * Acts only when GuideViewManager says the guide should show. Any non-zero position hides and
     * stops this holder's inflated guide.
     */
    private void updateGuideView(int position) {
        TemplateFragment fragment = mFragment.get();
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        boolean shouldShowGuideView = GuideViewManager.getInstance().isShowGuideView();

        if (mItemGuideView != null && shouldShowGuideView) {
            if (position == 0) {
                mItemGuideView.setVisibility(View.VISIBLE);
            } else {
                mItemGuideView.setVisibility(View.GONE);
                mGuideViewAnimator.cancel();
            }
        }
        // 如果需要显示提示横，
        if (shouldShowGuideView) {
            // 并且当前位置是第一个
            if (0 == position) {
                // 先隐藏其他模板正在显示的提示横
                if (mGuideView != null) {
                    mGuideView.setVisibility(View.GONE);
                    mGuideViewAnimator.cancel();
                }
                // 如果这是第一个Holder，需要初始化提示横
                if (mItemGuideView == null) {
                    ViewStub vs = $(R.id.meiyin_template_guide_vs);
                    if (vs != null) {
                        mItemGuideView = vs.inflate();
                        // The popup-in animation plays only when this holder has not yet shown a
                        // guide.
                        if (mGuideView == null) {
                            Animation animation = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim
                                    .meiyin_template_guide_popup_in);
                            mItemGuideView.startAnimation(animation);
                        }
                        View guideHighLightView = mItemGuideView.findViewById(R.id.meiyin_template_list_item_focus_detail_outer_bg);
                        // The highlight pulses from half size to full on both axes, restarting
                        // every 1200 ms until cancelled.
                        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(guideHighLightView, "scaleX", 0.5f, 1.0F);
                        objectAnimatorX.setRepeatCount(ObjectAnimator.INFINITE);
                        objectAnimatorX.setRepeatMode(ObjectAnimator.RESTART);
                        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(guideHighLightView, "scaleY", 0.5f, 1.0F);
                        objectAnimatorY.setRepeatCount(ObjectAnimator.INFINITE);
                        objectAnimatorY.setRepeatMode(ObjectAnimator.RESTART);
                        mGuideViewAnimator = new AnimatorSet();
                        mGuideViewAnimator.playTogether(objectAnimatorX, objectAnimatorY);
                        mGuideViewAnimator.setDuration(1200L);
                    }
                }
                mGuideView = mItemGuideView;

                mItemGuideView.setVisibility(View.VISIBLE);

                // 将横条动画对象交给Manager管理
                GuideViewManager.getInstance().init(mGuideView, mGuideViewAnimator);
                mGuideViewAnimator.start();
                // 看完提示横次数加一
                SpUtils.putInt("template", "guide_count", SpUtils.getInt("template", "guide_count", 0) + 1);
            }
        }
    }

    /**
     * Builds a cache key from the custom info with the fragment's executor. If a preview file
     * exists for the key, Glide loads it into the target and the callback gets hitCache true when
     * a target was given. Otherwise the executor loads the bitmap and calls the callback. If the
     * fragment is gone, the callback never runs.
     */
    private void loadPreviewBitmap(
            final TemplateBean.CustomInfo customInfo,
            final ImageView targetViewIfCacheHit,
            final LoadPreviewBitmapCallback previewBitmapCallback) {
        TemplateFragment fragment = mFragment.get();
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        final String key = fragment.getPreviewBitmapExecutor().generateKey(customInfo);
        final String bitmapPath = SDCardUtil.getTemplatePreviewCachePath(key);
        if (new File(bitmapPath).exists()) {
            if (debug) {
                TraceLog.d("TemplateHolder:load_preview", "缓存存在，key=" + key);
            }
            // Glide.with(fragment) ties the request to the fragment's lifecycle.
            Glide.with(fragment)
                    .asBitmap()
                    .load(bitmapPath)
                    .listener(new SimpleBitmapRequestListener() {
                        @Override
                        public void onReady(Bitmap bitmap) {
                            if (debug) {
                                TraceLog.d("TemplateHolder:load_preview", "加载缓存，key=" + key);
                            }
                            previewBitmapCallback.onReady(key, bitmap, targetViewIfCacheHit != null);
                        }
                    })
                    .into(targetViewIfCacheHit);
            return;
        }
        if (debug) {
            TraceLog.v("TemplateHolder:load_preview", "缓存不存在，key=" + key);
        }
        fragment.getPreviewBitmapExecutor().loadPreviewBitmap(customInfo, previewBitmapCallback);
    }


}
