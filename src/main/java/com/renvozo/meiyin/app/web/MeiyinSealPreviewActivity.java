/*
 * Shows the seal preview web page and turns what the page produces into an order. launch puts the
 * custom data in a static holder, and onCreate passes it to the base activity. handleSealScheme
 * asks the page's script for preview data, keeps it statically, and requires login. After login,
 * handlePreviewData decodes the base64 images on a worker thread, composes the preview, saves PNGs
 * and uploads them. onUploadSuccess records the returned URLs and opens order confirmation.
 * Uploaded URLs and the last prop string stay in fields, so repeating with unchanged props skips
 * regeneration, and later runs reuse the uploaded original.
 */
package com.renvozo.meiyin.app.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.upload.utils.ImageUploader;
import com.renvozo.meiyin.app.web.base.fragments.MeiYinWebViewFragment;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.bean.CustomGoodsOrder;
import com.renvozo.meiyin.bean.CustomGoodsSkuBean;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.bean.WebSkuBean;
import com.renvozo.meiyin.constant.ConstantWeb;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.config.PreviewBitmapConfig;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MeiyinSealPreviewActivity extends MeiYinWebViewActivity {

    public static final String EXTRA_ONLINE_ELEMENT = "online_custom_element";
    public static final String EXTRA_DOWNLOAD_ELEMENT = "download_custom_element";
    public static final String EXTRA_WEB_SKU_BEAN = "web_sku_bean";
    public static final String EXTRA_SKU_MODEL = "sku_model";
    public static final String EXTRA_GOODS_ID = "goods_id";

    /**
     * Static fields shared by every instance. sCustomData is written in launch and read in
     * onCreate. sPreviewData is written in handleSealScheme, read after login, and cleared by the
     * worker thread once parsed.
     */
    private static class DataHolder {
        private static String sPreviewData;
        private static String sCustomData;
    }

    private String mOnlineElementIdStr;
    private String mDownloadElementIdStr;
    private GoodsBean.SkuModel mSkuModel;
    /**
     * mCustomUrl, mCustomMd5 and mPreviewUrl are filled only by onUploadSuccess. A non-empty
     * mCustomUrl means the original image has already been uploaded.
     */
    private String mCustomUrl;
    private String mCustomMd5;
    private String mPreviewUrl;
    /**
     * Prop string from the last processed preview data, compared against the next one to detect an
     * unchanged selection.
     */
    private String mPropStr;
    private List<CustomGoodsSkuBean.Prop> mProps;
    private WebSkuBean mWebSkuBean;

    /**
     * element.first becomes the online element IDs and element.second the download IDs. With a
     * null pair both extras are absent, and onCreate reads null for them.
     */
    public static void launch(Activity activity, String goodsId, GoodsBean.SkuModel skuModel, Pair<String, String> element, String customData, WebSkuBean webSkuBean) {
        Intent intent = WebLaunchUtils.getActivityLaunchIntent(activity, MeiyinSealPreviewActivity.class, ConstantWeb.getSealPreviewUrl(goodsId), false, false, null);
        intent.putExtra(EXTRA_SKU_MODEL, skuModel);
        intent.putExtra(EXTRA_GOODS_ID, goodsId);
        intent.putExtra(EXTRA_WEB_SKU_BEAN, webSkuBean);
        if (element != null) {
            intent.putExtra(EXTRA_ONLINE_ELEMENT, element.first);
            intent.putExtra(EXTRA_DOWNLOAD_ELEMENT, element.second);
        }
        DataHolder.sCustomData = customData;
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is in place while the base activity creates,
        // then cleared so it is not held afterwards.
        mExtraData = DataHolder.sCustomData;
        super.onCreate(savedInstanceState);
        mExtraData = null;
        mOnlineElementIdStr = getIntent().getStringExtra(EXTRA_ONLINE_ELEMENT);
        mDownloadElementIdStr = getIntent().getStringExtra(EXTRA_DOWNLOAD_ELEMENT);
        mSkuModel = getIntent().getParcelableExtra(EXTRA_SKU_MODEL);
        mWebSkuBean = getIntent().getParcelableExtra(EXTRA_WEB_SKU_BEAN);
    }

    /**
     * Nothing is saved, not even the super call. Together with onRestoreInstanceState calling
     * finish, a recreated instance never continues the flow, whose data lives in static and
     * instance fields.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void onSaveInstanceState(Bundle outState) {
        // State is intentionally not saved
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A restored page is not supported, so close it
        finish();
    }

    /**
     * An empty or null result from the page does nothing. Otherwise the data is stashed and login
     * gates the purchase, with LoginToBuy continuing to handlePreviewData on success.
     */
    public void handleSealScheme() {
        executeJavascript("window.previewJsToAppData()", previewData -> {
            if (!TextUtils.isEmpty(previewData)) {
                DataHolder.sPreviewData = previewData;
                MeiYin.loginTo(MeiyinSealPreviewActivity.this, new LoginToBuy(MeiyinSealPreviewActivity.this));
            }
        });
    }

    @Override
    protected void replaceWebViewFragment(MeiYinWebViewFragment fragment) {
        // Set before the base installs the fragment, so the preview page cannot be pulled to
        // refresh.
        fragment.mForbidSwipeToRefresh = true;
        super.replaceWebViewFragment(fragment);
    }

    private static class LoginToBuy extends BaseLoginFinishCallback<MeiyinSealPreviewActivity> {

        LoginToBuy(MeiyinSealPreviewActivity webViewActivity) {
            super(webViewActivity);
        }

        @Override
        public void onLoginSuccess(MeiyinSealPreviewActivity webViewActivity) {
            // Guards against a callback arriving after the activity was released or has started
            // finishing.
            if (webViewActivity != null && !webViewActivity.isFinishing()) {
                webViewActivity.setProgressBarVisible(true);
                webViewActivity.handlePreviewData();
            }
        }
    }

    /**
     * Three paths. With no earlier upload, both the original and the preview are regenerated and
     * uploaded. With an earlier upload and the same prop, it jumps straight to the order. With an
     * earlier upload and different props, only the preview is regenerated. A JSON parse error here
     * falls through to the preview-only path.
     */
    private void handlePreviewData() {
        boolean needUpload = true;
        setProgressBarVisible(true);
        if (!TextUtils.isEmpty(mCustomUrl)) {
            try {
                String lastProp = new JSONObject(DataHolder.sPreviewData).optString("prop");
                if (!TextUtils.isEmpty(lastProp) && lastProp.equals(mPropStr)) {
                    // 无需重复生成原图
                    setProgressBarVisible(false);
                    openGoodsOrderActivity();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            needUpload = false;
        }
        // Effectively final copy so the worker lambda can read the flag.
        boolean uploadOrigin = needUpload;
        new Thread(() -> {
            try {
                JSONObject previewDataJson = new JSONObject(DataHolder.sPreviewData);
                DataHolder.sPreviewData = null;
                String originBase64 = previewDataJson.optString("photo");
                mPropStr = previewDataJson.optString("prop");
                // Both the raw string and the parsed list are kept: the string for the next
                // comparison, the list for the order.
                mProps = new Gson().fromJson(mPropStr, new TypeToken<ArrayList<CustomGoodsSkuBean.Prop>>() {
                }.getType());

                List<ImageBean> images = new ArrayList<>(2);

                // Sku info sent by the page replaces the one from the intent only when present.
                GoodsBean.SkuModel.SkuInfo skuInfo = new Gson().fromJson(previewDataJson.optString("skuInfo"), GoodsBean.SkuModel.SkuInfo.class);
                if (skuInfo != null) {
                    mSkuModel.skuInfo = skuInfo;
                }

                Bitmap bitmap;
                // One timestamp names both files, so the original and preview of a run share a
                // suffix.
                long ts = System.currentTimeMillis();
                String originImageName;
                if (uploadOrigin) {
                    // Strips the data-URI header, e.g. "data:image/png;base64,AAAA" gives "AAAA".
                    // If ";base64," is absent, indexOf gives -1 and the substring starts at index
                    // 7.
                    bitmap = BitmapUtil.getBitmapFromBase64String(originBase64.substring(originBase64.indexOf(";base64,") + ";base64,".length()));
                    if (bitmap == null) {
                        onProcessImagesFailed();
                        return;
                    }
                    originImageName = SDCardUtil.getSealCachePath("origin_" + ts + ".png");

                    BitmapUtil.saveImage(bitmap, originImageName, false);
                    // The original is added first. onUploadSuccess relies on this order when it
                    // reads index 0 as the original.
                    images.add(new ImageBean(originImageName));
                }

                String previewBase64 = previewDataJson.optString("preview_img");
                Bitmap previewBitmapSrc = BitmapUtil.getBitmapFromBase64String(
                        previewBase64.substring(previewBase64.indexOf(";base64,") + ";base64,".length()));

                // Composites the page's preview over the sku base image and mask, using the sku's
                // mask scale and percentage position.
                Bitmap previewBitmap = DragLayout.getPreviewBitmap(
                        new PreviewBitmapConfig.Builder(
                                previewBitmapSrc,
                                mSkuModel.baseUrl,
                                mSkuModel.maskUrl,
                                mSkuModel.maskScale,
                                mSkuModel.getPercentX(),
                                mSkuModel.getPercentY(),
                                0,
                                0,
                                false)
                                .build());

                if (previewBitmap == null) {
                    onProcessImagesFailed();
                    return;
                }
                String previewImageName = SDCardUtil.getSealCachePath("preview_" + ts + ".png");
                BitmapUtil.saveImage(previewBitmap, previewImageName, false);

                images.add(new ImageBean(previewImageName));

                // The upload starts on the UI thread. The list holds two images (original,
                // preview) or only the preview.
                runOnUiThread(() -> {
                    setProgressBarVisible(false);
                    startUploadImage(images, ImageUploader.TYPE_CUSTOM);
                });
            } catch (Exception e) {
                e.printStackTrace();
                onProcessImagesFailed();
            }
        }, "MeiyinSealPreviewActivity_handleImages").start();
    }

    /**
     * Safe to call from the worker thread, because the toast and progress bar changes are posted
     * to the UI thread.
     */
    private void onProcessImagesFailed() {
        runOnUiThread(() -> {
            CustomToast.getInstance().show(R.string.meiyin_process_failed);
            setProgressBarVisible(false);
        });
    }

    @Override
    public void onUploadSuccess(List<ImageBean> result) {
        super.onUploadSuccess(result);
        if (result != null) {
            // Two results match the original-plus-preview list. One result means only the preview
            // was uploaded, so the earlier original URL and MD5 are kept. Any other non-null size
            // opens the order with whatever fields are already set.
            if (result.size() == 2) {
                mCustomUrl = result.get(0).getUploadUrl();
                mCustomMd5 = result.get(0).getMd5();
                mPreviewUrl = result.get(1).getUploadUrl();
            } else if (result.size() == 1) {
                mPreviewUrl = result.get(0).getUploadUrl();
            }
            openGoodsOrderActivity();
        }
    }

    private void openGoodsOrderActivity() {
        // With an uploaded original, photos reads "url|1|md5", e.g. "u|1|m". Otherwise it stays
        // empty.
        String photoArg = "";
        if (!TextUtils.isEmpty(mCustomUrl)) {
            photoArg = mCustomUrl + "|1|" + mCustomMd5;
        }
        MeiYinOrderConfirmActivity.launch(
                this, new CustomGoodsOrder.Builder()
                        .skuId(mSkuModel.skuInfo.skuId)
                        .num(mWebSkuBean.num <= 0 ? "1" : String.valueOf(mWebSkuBean.num))
                        .picUrl(mPreviewUrl)
                        .photos(photoArg)
                        .onlineElementData(mOnlineElementIdStr)
                        .downloadElementData(mDownloadElementIdStr)
                        .prop(mProps)
                        .price(mSkuModel.skuInfo.price)
                        .goodsId(getIntent().getStringExtra(EXTRA_GOODS_ID))
                        .photosTitle("效果图").build());
    }

}
