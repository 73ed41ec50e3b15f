/*
 * Opens the order-confirm web page with a JSON payload built from a CustomGoodsOrder, a GoodsBean,
 * or a GoodsBean plus WebSkuBean. Each getInitData overload builds a map that Gson serializes, and
 * WebLaunchUtils puts it into the launch intent with the goods id as an extra. Photo entries are
 * encoded as "uploadUrl|number|md5" and joined with ';'. onCreate reads the goods id into an event
 * map and passes the current intent to MeiYin.loginTo.
 */
package com.renvozo.meiyin.app.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.bean.CustomGoodsOrder;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.bean.WebSkuBean;
import com.renvozo.meiyin.constant.ConstantWeb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订单确认界面
 */
public class MeiYinOrderConfirmActivity extends MeiYinWebViewActivity {

    public static final String TAG = "MeiYinOrderConfirmActivity";

    public static final String EXTRA_GOODS_ID = "goods_id";

    public static void launch(final Activity context, final GoodsBean goodsBean) {
        final Intent intent = WebLaunchUtils.getActivityLaunchIntent(context,
                MeiYinOrderConfirmActivity.class,
                ConstantWeb.getOrderConfirmUrl(),
                false,false,new Gson().toJson(getInitData(goodsBean)));
        // The goods id extra is read back in onCreate for the event map.
        intent.putExtra(EXTRA_GOODS_ID, goodsBean.goodsId);
        context.startActivity(intent);
    }

    public static void launch(final Activity context, final GoodsBean goodsBean, final WebSkuBean webSkuBean) {
        final Intent intent = WebLaunchUtils.getActivityLaunchIntent(context,
                MeiYinOrderConfirmActivity.class,
                ConstantWeb.getOrderConfirmUrl(),
                false,false,new Gson().toJson(getInitData(goodsBean,webSkuBean)));
        intent.putExtra(EXTRA_GOODS_ID, goodsBean.goodsId);
        context.startActivity(intent);
    }

    public static void launch(final Activity context, final CustomGoodsOrder order) {
        context.startActivity(getActivityLaunchIntent(context, order));
    }

    /**
     * Returns the intent without starting it, so a caller can start it itself; launch(Activity,
     * CustomGoodsOrder) simply starts it.
     */
    public static Intent getActivityLaunchIntent(final Activity context, final CustomGoodsOrder order) {
        final Intent intent = WebLaunchUtils.getActivityLaunchIntent(context,
                MeiYinOrderConfirmActivity.class,
                ConstantWeb.getOrderConfirmUrl(),
                false,false,new Gson().toJson(getInitData(order)));
        intent.putExtra(EXTRA_GOODS_ID, order.goodsId);
        return intent;
    }

    /**
     * Payload for a custom order, with type fixed at 4 and most fields copied straight from the
     * order.
     */
    private static HashMap<String, Object> getInitData(final CustomGoodsOrder order) {
        final HashMap<String, Object> data = new HashMap<>();
        data.put("sku_id", order.skuId);
        data.put("num", order.num);
        data.put("side_id", order.sideId);
        data.put("pic_url", order.picUrl);
        data.put("type", 4);
        data.put("photos", order.photos);
        data.put("material_id", order.materialId);
        data.put("custom_element_data", order.customElementData);
        data.put("prop", order.prop);
        data.put("price", order.price);
        data.put("goods_id", order.goodsId);
        data.put("custom_zip_data", order.downloadElementData);
        // c2CmallData arrives as a JSON string; parsing it into a JsonObject makes Gson embed it
        // as a nested object instead of an escaped string, and an empty value leaves the key out.
        if (!TextUtils.isEmpty(order.c2CmallData)) {
            data.put("c2CmallData", new JsonParser().parse(order.c2CmallData).getAsJsonObject());
        }
        data.put("photos_title", order.photosTitle);
        data.put("design_zip_url", order.customZipUrl);
        data.put("design_zip_md5", order.customZipMd5);
        data.put("reorder_id", order.reorderId);
        return data;
    }

    /**
     * Each photo string is followed by ';' and the last one is cut off by substring. Example: two
     * images give "a|1|m1;b|2|m2;", stored as "a|1|m1;b|2|m2".
     */
    private static HashMap<String, Object> getInitData(final GoodsBean goods) {
        final StringBuilder photos = new StringBuilder();
        final List<ImageBean> imageList = MeiYin.getImageConfig().getImageList();
        for (final ImageBean imageBean : imageList) {
            getInitPhotoString(photos, imageBean).append(';');
        }
        final HashMap<String, Object> data = new HashMap<>();
        data.put("photos", photos.substring(0, photos.length() - 1));
        int intType;
        // Goods types map to the payload type: PHOTO_5 and PHOTO_6 give 2, LOMO_4 and LOMO_5 give
        // 3, any other type gives 0.
        switch (goods.getType()) {
            case PHOTO_5:
            case PHOTO_6:
                intType = 2;
                break;
            case LOMO_4:
            case LOMO_5:
                intType = 3;
                break;
            default:
                intType = 0;
                break;
        }
        data.put("type", intType);
        data.put("price", goods.getUnitPrice());
        // pic_url comes from the first image only, at index 0.
        data.put("pic_url", MeiYin.getImageConfig().getImageByIndex(0).getUploadUrl());
        data.put("sku_id", goods.getSkuId());
        data.put("goodsName", goods.mainHeading);
        data.put("goods_id", goods.goodsId);
        data.put("photosCount", MeiYin.getImageConfig().getPrintImageCount());
        return data;
    }

    /**
     * SKU variant with type 6. Separators are appended only between items (i < size - 1), so
     * nothing needs trimming. Each image's title entry is the page title, if non-null, followed by
     * the subtitle of pageList at the same index, so pageList must have an entry for every image.
     */
    private static HashMap<String, Object> getInitData(final GoodsBean goods, final WebSkuBean webSkuBean) {
        final StringBuilder photos = new StringBuilder();
        final StringBuilder pictUrl = new StringBuilder();
        final StringBuilder photosTitle = new StringBuilder();
        final List<ImageBean> imageList = MeiYin.getImageConfig().getImageList();
        for (int i = 0; i < imageList.size(); i++) {
            final ImageBean imageBean = imageList.get(i);
            getInitPhotoString(photos, imageBean);
            pictUrl.append(imageBean.getPreviewUploadUrl());
            if (!(webSkuBean.pageCustomDetailBean.title == null)) {
                photosTitle.append(webSkuBean.pageCustomDetailBean.title);
            }
            if (!(webSkuBean.pageCustomDetailBean.pageList.get(i).subTitle == null)) {
                photosTitle.append(webSkuBean.pageCustomDetailBean.pageList.get(i).subTitle);
            }
            if (i < imageList.size() - 1) {
                photos.append(";");
                pictUrl.append(";");
                photosTitle.append(";");
            }
        }
        //拼装数据
        final HashMap<String, Object> submitOrder = new HashMap<>();
        // photos and pic_url are stored as StringBuilder objects; Gson writes StringBuilder values
        // as plain JSON strings.
        submitOrder.put("photos", photos);
        submitOrder.put("price", webSkuBean.price);
        submitOrder.put("pic_url", pictUrl);
        submitOrder.put("sku_id", webSkuBean.skuId);
        submitOrder.put("goodsName", goods.mainHeading);
        submitOrder.put("num", webSkuBean.num);
        submitOrder.put("prop", webSkuBean.prop);
        submitOrder.put("type", 6);
        submitOrder.put("goods_id", goods.goodsId);
        submitOrder.put("photosCount", MeiYin.getImageConfig().getPrintImageCount());
        submitOrder.put("photos_title", photosTitle.toString());
        return submitOrder;
    }

    /**
     * Appends one "uploadUrl|number|md5" entry without a trailing separator and returns the same
     * builder so the caller can chain the separator.
     */
    private static StringBuilder getInitPhotoString(final StringBuilder out, final ImageBean imageBean) {
        out.append(imageBean.getUploadUrl());
        out.append('|');
        out.append(imageBean.getNumber());
        out.append('|');
        out.append(imageBean.getMd5());
        return out;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The goods id from the launch intent is added under "商品ID" to the page parameters
        // returned by MeiYin.getShowPageParams.
        final Map<String, String> eventMap = MeiYin.getShowPageParams();
        eventMap.put("商品ID", getIntent().getStringExtra(EXTRA_GOODS_ID));
        if (TextUtils.equals("sdk", "app")) {
            MeiYin.logEvent("meiyin_payment_view", eventMap);
        }

        handleLoginIntent();
    }

    /**
     * The current intent is wrapped in LoginToStartActivity and given to MeiYin.loginTo; nothing
     * is done when getIntent() returns null.
     */
    private void handleLoginIntent() {
        if (getIntent() != null) {
            MeiYin.loginTo(this, new MeiYinBaseActivity.LoginToStartActivity(this, getIntent()));
        }
    }

}
