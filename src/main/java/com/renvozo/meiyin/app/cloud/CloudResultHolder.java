/*
 * Binds one recommended product row: a title, a preview image, and a click that opens the product
 * detail. The preview comes either from a cached file that Glide loads or from the activity's
 * preview executor. The callback is moved onto the UI thread, where the position tag on the image
 * view decides whether the bitmap still belongs to this row. If the view has meanwhile been bound
 * to another position, the activity is asked to refresh the original position instead.
 */
package com.renvozo.meiyin.app.cloud;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.cloud.model.CloudResultViewModel;
import com.renvozo.meiyin.app.common.preview.LoadPreviewBitmapCallback;
import com.renvozo.meiyin.app.template.model.TemplateBean;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.SchemeUtil;
import com.renvozo.meiyin.util.glide.SimpleBitmapRequestListener;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;
import com.renvozo.webview.utils.UiThreadUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 云效果推荐结果ViewHolder，将{@link CloudResultViewModel} 中的参数更新到View中，并处理用户点击事件
 */
public class CloudResultHolder extends RecyclerBaseHolder<CloudResultViewModel> {
    private ImageView mImageView;
    private TextView mTxtTitle;
    private TextView mTxtBuy;

    /**
     * Held weakly so preview callbacks and click handlers do not keep a finished activity in
     * memory.
     */
    private WeakReference<MeiYinCloudResultActivity> mActivity;

    public CloudResultHolder(View itemView, MeiYinCloudResultActivity activity) {
        super(itemView);
        mImageView = itemView.findViewById(R.id.meiyin_recommend_goods_image_iv);
        mTxtTitle = itemView.findViewById(R.id.meiyin_recommend_goods_title_tv);
        mTxtBuy = itemView.findViewById(R.id.meiyin_recommend_goods_buy_tv);
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public void bindData(CloudResultViewModel data, int position) {
        // Items without a templateBean are left unbound. The view is cleared of whatever a previous
        // bind set.
        if (data.templateBean == null) {
            mTxtTitle.setText(null);
            // Clearing the Glide request stops an earlier load from filling the view after it has
            // been emptied.
            Glide.with(mImageView).clear(mImageView);
            mImageView.setImageDrawable(null);
            mImageView.setTag(R.id.meiyin_template_list_item_position, null);
            mItemView.setOnClickListener(null);
            return;
        }

        TemplateBean beanWrapper = data.templateBean;

        // Logged on every bind, so a row that scrolls back into view logs the show event again.
        reportShow(data);

        mTxtTitle.setText(beanWrapper.mainHeading);

        mItemView.setOnClickListener(v -> {
            MeiYinCloudResultActivity activity = mActivity.get();
            if (activity == null) return;
            if (activity.isFinishing()) return;
            MeiYin.logEvent("mtdz_cloud_effect_click", getEventParams(data));
            // Builds the detail URI from the link, goods id, custom bitmap path and effect type,
            // so customInfo must be non-null when the row is tapped.
            SchemeUtil.handleUri(activity, SchemeUtil.getLinkToDetailUri(beanWrapper.linkUrl, beanWrapper.goodsId, beanWrapper.customInfo.customBitmapPath, data.effectType, true));
        });

        // Records which position this view now shows, so an asynchronous result can tell whether
        // recycling has reused the view for another item.
        mImageView.setTag(R.id.meiyin_template_list_item_position, position);
        loadPreviewBitmap(beanWrapper.customInfo, mImageView, (String key, Bitmap bitmap, boolean cacheDecodeCacheInBitmap) -> UiThreadUtils.runOnUiThread(() -> {
            MeiYinCloudResultActivity activity = mActivity.get();
            if (activity == null) return;
            if (activity.isFinishing()) return;

            Integer targetPosition = (Integer) mImageView.getTag(R.id.meiyin_template_list_item_position);
            if (bitmap != null) {
                // If the tag still matches, the bitmap is set unless the flag says Glide already
                // drew it from the cache. Otherwise the original position is refreshed through the
                // activity, so a later bind picks up the bitmap. Example: bound at 3 and recycled
                // to 7 before the result arrives, the tag 7 differs from 3, so
                // notifyItemChanged(3) runs.
                if (targetPosition != null && position == targetPosition) {
                    if (!cacheDecodeCacheInBitmap) {
                        mImageView.setImageBitmap(bitmap);
                    }
                } else {
                    activity.notifyItemChanged(position);
                }
            }
        }));
    }

    /**
     * 上报显示事件
     */
    public void reportShow(CloudResultViewModel data) {
        MeiYin.logEvent("mtdz_cloud_effect_show", getEventParams(data));
    }

    private Map<String, String> getEventParams(CloudResultViewModel data) {
        Map<String, String> params = new HashMap<>();
        params.put("商品ID", data.templateBean.goodsId);
        params.put("效果编号", data.effectType);
        return params;
    }

    private void loadPreviewBitmap(TemplateBean.CustomInfo customInfo, ImageView targetViewIfCacheHit, LoadPreviewBitmapCallback previewBitmapCallback) {
        MeiYinCloudResultActivity activity = mActivity.get();
        if (activity == null) return;
        if (activity.isFinishing()) return;

        // The key built from customInfo names the cache file, and the same executor loads the
        // bitmap when that file is missing.
        String key = activity.getPreviewBitmapExecutor().generateKey(customInfo);
        String file = SDCardUtil.getTemplatePreviewCachePath(key);
        File ball = new File(file);
        if (ball.exists()) {
            // 已有缓存的预览图时直接按原尺寸加载
            Glide.with(activity)
                    .asBitmap()
                    .apply(new RequestOptions()
                            .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                            .format(DecodeFormat.PREFER_ARGB_8888))
                    .load(file)
                    .listener(new SimpleBitmapRequestListener() {
                        // Passes true as the third argument whenever a target view was given,
                        // telling bindData that Glide has already put the bitmap into that view.
                        @Override
                        public void onReady(Bitmap bitmap) {
                            previewBitmapCallback.onReady(key, bitmap, targetViewIfCacheHit != null);
                        }
                    }).into(targetViewIfCacheHit);
        } else {
            // On a cache miss, the executor reports through the same callback, which bindData
            // moves onto the UI thread.
            activity.getPreviewBitmapExecutor().loadPreviewBitmap(customInfo, previewBitmapCallback);
        }
    }
}
