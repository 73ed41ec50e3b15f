/*
 * Shows a goods preview web page, turns the page's preview data into image files, and moves on to
 * order confirmation. start passes the SKU model, goods id, web SKU and custom elements as intent
 * extras, and passes the custom props through the static PendingData holder. loadPreviewData reads
 * the page's data through a JS call and stores it in PendingData. After
 * MeituDiy.requestPreviewData calls back, processPreviewImages decodes the base64 images on a
 * worker thread, saves them as PNGs and uploads them. onPhotosSelected records the resulting URLs
 * and opens the order confirm screen.
 */
package com.renvozo.diy.app.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.R;
import com.renvozo.diy.app.web.base.fragment.WebFragment;
import com.renvozo.diy.app.web.base.util.WebIntentFactory;
import com.renvozo.diy.bean.CustomGoodsSkuBean;
import com.renvozo.diy.bean.CustomOrderInfo;
import com.renvozo.diy.bean.GoodsBean;
import com.renvozo.diy.bean.PhotoItem;
import com.renvozo.diy.bean.SkuBean;
import com.renvozo.diy.bean.WebSkuBean;
import com.renvozo.diy.config.ServerUrls;
import com.renvozo.diy.network.WeakActivityCallback;
import com.renvozo.diy.util.BitmapUtils;
import com.renvozo.diy.util.FileUtils;
import com.renvozo.diy.widget.drag.DragLayout;
import com.renvozo.diy.widget.drag.model.render.DragRenderParams;
import com.renvozo.diy.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MeiyinSealPreviewActivity extends MeiYinWebViewActivity {

    public static void start(Activity activity, String goodsId, GoodsBean.SkuModel skuModel,
            Pair<String, String> customElementPair, String customProps, WebSkuBean webSkuBean) {
        String loadUrl = ServerUrls.previewUrl(goodsId);
        Intent intent = WebIntentFactory.createIntent(activity, MeiyinSealPreviewActivity.class, loadUrl,
                false, false, null);
        intent.putExtra("sku_model", skuModel);
        intent.putExtra("goods_id", goodsId);
        intent.putExtra("web_sku_bean", webSkuBean);
        if (customElementPair != null) {
            // 上下线自定义元素
            intent.putExtra("online_custom_element", customElementPair.first);
            intent.putExtra("download_custom_element", customElementPair.second);
        }
        // The custom props travel through a static field instead of the intent; onCreate reads
        // this value and clears it.
        PendingData.pendingExtraData = customProps;
        activity.startActivity(intent);
    }

    private String originalPhoto; // 原片
    private String originalPhotoKey; // 原片key
    private String previewImage; // 效果图

    private String onlineElement; // 上线自定义元素
    private String downloadElement; // 下线自定义元素
    private String propJson; // 自定义属性

    private GoodsBean.SkuModel skuModel;
    private List<CustomGoodsSkuBean.Prop> customProps;
    private WebSkuBean webSku;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The one-shot value is only in place while super.onCreate runs. It is nulled right
        // afterwards, so a later launch cannot reuse stale props.
        extraData = PendingData.pendingExtraData;
        super.onCreate(savedInstanceState);
        extraData = null;
        onlineElement = getIntent().getStringExtra("online_custom_element");
        downloadElement = getIntent().getStringExtra("download_custom_element");
        skuModel = getIntent().getParcelableExtra("sku_model");
        webSku = getIntent().getParcelableExtra("web_sku_bean");
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 不保存状态，恢复时直接关闭页面
    }

    @Override
    protected void attachFragment(WebFragment webFragment) {
        webFragment.hideToolbar = true;
        super.attachFragment(webFragment);
    }

    public void loadPreviewData() {
        // The callback receives the result of the JS expression. An empty result means the page
        // had nothing to send, and nothing further happens. Otherwise the raw JSON is parked in
        // PendingData.pendingJsData, where processPreviewImages reads it.
        registerJsHandler("window.previewJsToAppData()", value -> {
            if (TextUtils.isEmpty(value)) {
                return;
            }
            PendingData.pendingJsData = value;
            MeituDiy.requestPreviewData(this, new PreviewCallback(this));
        });
    }

    /**
     * The callback gets the activity through its parent class. It stops if that reference is null
     * or the screen is finishing, so no UI work runs on a dead activity.
     */
    private static class PreviewCallback extends WeakActivityCallback<MeiyinSealPreviewActivity> {

        PreviewCallback(MeiyinSealPreviewActivity activity) {
            super(activity);
        }

        @Override
        public void onCallback(MeiyinSealPreviewActivity core) {
            if (core == null || core.isFinishing()) {
                return;
            }
            core.setLoading(true);
            core.processPreviewImages();
        }
    }

    /**
     * 生成原片与效果图文件后上传
     */
    private void processPreviewImages() {
        setLoading(true);
        // An earlier upload is shown by a non-empty originalPhoto. If the page's new "prop" JSON
        // equals the propJson that was last processed, the previous uploads are reused and the
        // flow jumps straight to order confirm. Otherwise only the preview is rebuilt and the
        // original is kept. A JSON parse error takes this same path.
        boolean needOriginal = true;
        if (!TextUtils.isEmpty(originalPhoto)) {
            try {
                JSONObject json = new JSONObject(PendingData.pendingJsData);
                String prop = json.optString("prop");
                if (!TextUtils.isEmpty(prop) && prop.equals(propJson)) {
                    setLoading(false);
                    gotoOrderConfirm();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            needOriginal = false;
        }
        final boolean needOriginalFinal = needOriginal;
        // Decoding, rendering and saving run off the UI thread. Every exit path either posts the
        // upload or calls showProcessFailed, and both clear the loading state on the UI thread.
        Thread thread = new Thread(() -> {
            try {
                JSONObject json = new JSONObject(PendingData.pendingJsData);
                // Clearing the static field right after parsing keeps this JS payload from being
                // processed a second time.
                PendingData.pendingJsData = null;
                // 原片
                String photo = json.optString("photo");
                // 自定义资源
                propJson = json.optString("prop");
                customProps = new Gson().fromJson(propJson, new TypeToken<ArrayList<CustomGoodsSkuBean.Prop>>() {
                }.getType());
                List<PhotoItem> photoList = new ArrayList<>(2);
                // 更新SkuBean.SkuInfo
                String skuInfo = json.optString("skuInfo");
                SkuBean.SkuInfo skuInfoBean = new Gson()
                        .fromJson(skuInfo, new TypeToken<SkuBean.SkuInfo>() {
                        }.getType());
                if (skuInfoBean != null) {
                    // The page's SKU info replaces the one from the intent only when it parses to
                    // a non-null object. The new price and skuId then flow into gotoOrderConfirm.
                    skuModel.skuInfo = skuInfoBean;
                }

                // The original and the preview use one shared timestamp, so their file names carry
                // the same suffix, for example origin_1700.png and preview_1700.png.
                long time = System.currentTimeMillis();
                if (needOriginalFinal) {
                    // 创建原片文件
                    String dataScheme = ";base64,";
                    // Keeps only the base64 payload that follows the ";base64," marker of a data
                    // URI.
                    int index = photo.indexOf(dataScheme);
                    photo = photo.substring(index + dataScheme.length());
                    Bitmap originalBitmap = BitmapUtils.decodeBase64(photo);
                    if (originalBitmap == null) {
                        showProcessFailed();
                        return;
                    }
                    String path = FileUtils.createFilePath("origin_" + time + ".png");
                    BitmapUtils.saveBitmap(originalBitmap, path, false);

                    photoList.add(new PhotoItem(path));
                }
                // 创建效果图文件
                String previewImg = json.optString("preview_img");
                String dataScheme = ";base64,";
                int index = previewImg.indexOf(dataScheme);
                previewImg = previewImg.substring(index + dataScheme.length());
                Bitmap materialBitmap = BitmapUtils.decodeBase64(previewImg);
                // The decoded preview is rendered with the SKU's base URL, mask URL, mask scale
                // and mask coordinates. A null result aborts the whole flow through
                // showProcessFailed.
                Bitmap renderedBitmap = DragLayout.renderSticker(new DragRenderParams(materialBitmap,
                        skuModel.baseUrl,
                        skuModel.maskUrl,
                        skuModel.maskScale,
                        skuModel.getMaskCordX(),
                        skuModel.getMaskCordY(),
                        0,
                        0,
                        false).build());
                if (renderedBitmap == null) {
                    showProcessFailed();
                    return;
                }
                String path = FileUtils.createFilePath("preview_" + time + ".png");
                BitmapUtils.saveBitmap(renderedBitmap, path, false);

                photoList.add(new PhotoItem(path));
                runOnUiThread(() -> {
                    setLoading(false);
                    // The list holds the original first, when one was needed, and the preview
                    // last. onPhotosSelected depends on this order for its two-item case.
                    upload(photoList, 6);
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception here, such as malformed JSON, ends in the failure toast.
                showProcessFailed();
            }
        }, "MeiyinSealPreviewActivity_handleImages");
        thread.start();
    }

    private void gotoOrderConfirm() {
        // When an original exists, photoInfo has the form "url|1|key"; otherwise it is an empty
        // string.
        String photoInfo = "";
        if (!TextUtils.isEmpty(originalPhoto)) {
            photoInfo = originalPhoto + "|1|" + originalPhotoKey;
        }
        MeiYinOrderConfirmActivity.launchFromBean(this, new CustomOrderInfo.OrderConfirmBuilder()
                .setSkuId(skuModel.skuInfo.skuId)
                .setNum(webSku.num <= 0 ? "1" : String.valueOf(webSku.num))
                .setPreviewImage(previewImage)
                .setPhotoInfo(photoInfo)
                .setOnlineElement(onlineElement)
                .setDownloadElement(downloadElement)
                .setProps(customProps)
                .setPrice(skuModel.skuInfo.price)
                .setGoodsId(getIntent().getStringExtra("goods_id"))
                .setTitle("效果图")
                .build());
    }

    private void showProcessFailed() {
        // This is called from the worker thread, so the toast and the loading reset are posted to
        // the UI thread.
        runOnUiThread(() -> {
            ToastHelper.getInstance().showToast(R.string.meiyin_process_failed);
            setLoading(false);
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        finish();
    }

    /**
     * Static holders that carry data between steps outside the intent. pendingExtraData goes from
     * start to onCreate, and pendingJsData goes from the JS handler to processPreviewImages.
     */
    private static class PendingData {

        private static String pendingJsData; // JS数据
        private static String pendingExtraData; // extradata
    }

    @Override
    public void onPhotosSelected(List<PhotoItem> selectedPhotos) {
        super.onPhotosSelected(selectedPhotos);
        if (selectedPhotos == null) {
            return;
        }
        // With two photos they are read as the original and then the preview. With one photo only
        // the preview changes, and earlier original fields stay as they were. Any other size opens
        // order confirm with the values already stored.
        if (selectedPhotos.size() == 2) {
            originalPhoto = selectedPhotos.get(0).getUrl();
            originalPhotoKey = selectedPhotos.get(0).getKey();
            previewImage = selectedPhotos.get(1).getUrl();
        } else if (selectedPhotos.size() == 1) {
            previewImage = selectedPhotos.get(0).getUrl();
        }
        gotoOrderConfirm();
    }
}
