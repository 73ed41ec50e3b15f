/*
 * Opens the order-confirm web page with a JSON parameter string built from one of three sources: a
 * custom order bean, goods info plus the shared photo manager's photos, or goods info plus a SKU
 * bean. Each launcher serializes its params map with Gson and passes it to
 * WebIntentFactory.createIntent. It also puts goods_id as a separate extra, which onCreate records
 * in the shared stat params before handing the intent to MeituDiy.launch. The goods and SKU
 * builders read MeituDiy.getPhotoManager(), so its photos must be loaded before they are called.
 */
package com.renvozo.diy.app.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.app.common.activity.MeiYinBaseActivity;
import com.renvozo.diy.app.web.bean.GoodsInfo;
import com.renvozo.diy.bean.CustomOrderInfo;
import com.renvozo.diy.bean.PhotoItem;
import com.renvozo.diy.bean.WebSkuBean;
import com.renvozo.diy.config.ServerUrls;
import com.renvozo.diy.app.web.helper.intent.WebIntentFactory;

import java.util.HashMap;
import java.util.List;

public class MeiYinOrderConfirmActivity extends MeiYinWebViewActivity {

    public static void launchFromBean(Activity activity, CustomOrderInfo orderInfo) {
        Intent intent = createIntent(activity, orderInfo);
        activity.startActivity(intent);
    }

    /**
     * Unlike the other launchers, this one returns the intent without starting it, leaving the
     * caller to choose how to start it.
     */
    public static Intent createIntent(Activity activity, CustomOrderInfo orderInfo) {
        String title = ServerUrls.getOrderConfirmUrl();
        HashMap<String, Object> params = buildBeanParams(orderInfo);
        Intent intent = WebIntentFactory.createIntent(activity, MeiYinOrderConfirmActivity.class, title, false, false, new Gson().toJson(params));
        intent.putExtra("goods_id", orderInfo.goodsId);
        return intent;
    }

    public static void launchForGoods(Activity activity, GoodsInfo info) {
        String title = ServerUrls.getOrderConfirmUrl();
        Intent intent = WebIntentFactory.createIntent(activity, MeiYinOrderConfirmActivity.class, title, false, false, new Gson().toJson(buildGoodsParams(info)));
        intent.putExtra("goods_id", info.getGoodsId());
        activity.startActivity(intent);
    }

    public static void launchForSku(Activity activity, GoodsInfo info, WebSkuBean bean) {
        String title = ServerUrls.getOrderConfirmUrl();
        Intent intent = WebIntentFactory.createIntent(activity, MeiYinOrderConfirmActivity.class, title, false, false, new Gson().toJson(buildGoodsSkuParams(info, bean)));
        intent.putExtra("goods_id", info.getGoodsId());
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the goods_id extra in the shared stat params. getStringExtra gives null if the
        // extra is absent.
        MeituDiy.getStatParams().put("商品ID", getIntent().getStringExtra("goods_id"));
        parseIntent();
    }

    private void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // Hands this activity and its intent, wrapped in an ActivityLauncher, to
            // MeituDiy.launch.
            MeituDiy.launch(this, new MeiYinBaseActivity.ActivityLauncher(this, intent));
        }
    }

    /**
     * Copies the bean's fields one to one, with type fixed at 4.
     */
    private static HashMap<String, Object> buildBeanParams(CustomOrderInfo orderInfo) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sku_id", orderInfo.skuId);
        params.put("num", orderInfo.num);
        params.put("side_id", orderInfo.sideId);
        params.put("pic_url", orderInfo.picUrl);
        params.put("type", 4);
        params.put("photos", orderInfo.photos);
        params.put("material_id", orderInfo.materialId);
        params.put("custom_element_data", orderInfo.customElementData);
        params.put("prop", orderInfo.prop);
        params.put("price", orderInfo.price);
        params.put("goods_id", orderInfo.goodsId);
        params.put("custom_zip_data", orderInfo.customZipData);
        // Only a non-empty c2CmallData is added. It is parsed so that it goes into the params as a
        // nested JSON object rather than a string. Text that is not a JSON object makes the parse
        // or getAsJsonObject throw.
        if (!TextUtils.isEmpty(orderInfo.c2CmallData)) {
            params.put("c2CmallData", new JsonParser().parse(orderInfo.c2CmallData).getAsJsonObject());
        }
        params.put("photos_title", orderInfo.photosTitle);
        params.put("design_zip_url", orderInfo.designZipUrl);
        params.put("design_zip_md5", orderInfo.designZipMd5);
        params.put("reorder_id", orderInfo.reorderId);
        return params;
    }

    /**
     * Joins each photo as "path|editInfo|num;" and then cuts off the final ';'. For example,
     * photos a and b give "a|e1|1;b|e2|2". With no photos the length is 0, so substring(0, -1)
     * throws, and getPhoto(0) below also needs a first photo.
     */
    private static HashMap<String, Object> buildGoodsParams(GoodsInfo info) {
        StringBuilder photosInfo = new StringBuilder();
        for (PhotoItem photo : MeituDiy.getPhotoManager().getPhotos()) {
            appendPhotoInfo(photosInfo, photo).append(';');
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("photos", photosInfo.substring(0, photosInfo.length() - 1));
        // LOMO_4 and LOMO_5 map to 3, PHOTO_5 and PHOTO_6 map to 2, and any other type keeps 0.
        int type = 0;
        switch (info.getType()) {
            case LOMO_4:
            case LOMO_5:
                type = 3;
                break;
            case PHOTO_5:
            case PHOTO_6:
                type = 2;
                break;
        }
        params.put("type", type);
        params.put("price", info.getPrice());
        params.put("pic_url", MeituDiy.getPhotoManager().getPhoto(0).getPath());
        params.put("sku_id", info.getSkuId());
        params.put("goodsName", info.getGoodsName());
        params.put("goods_id", info.getGoodsId());
        params.put("photosCount", MeituDiy.getPhotoManager().getPhotoCount());
        return params;
    }

    /**
     * Builds three parallel ';'-separated lists: photo info, photo URLs and titles. Because the
     * separator is added only while i < size - 1, no trailing ';' remains, and no photos yields
     * empty values without throwing. Page i is read for photo i, so pages needs at least as many
     * entries as there are photos.
     */
    private static HashMap<String, Object> buildGoodsSkuParams(GoodsInfo info, WebSkuBean bean) {
        StringBuilder photosInfo = new StringBuilder();
        StringBuilder photosPics = new StringBuilder();
        StringBuilder photosTitle = new StringBuilder();

        List<PhotoItem> photos = MeituDiy.getPhotoManager().getPhotos();
        for (int i = 0; i < photos.size(); i++) {
            PhotoItem photo = photos.get(i);
            appendPhotoInfo(photosInfo, photo);
            photosPics.append(photo.getUrl());

            // Each title is the prefix followed by the page title, and a null part is skipped.
            // With prefix "P" and page titles "1" and "2", the result is "P1;P2". If both parts
            // are null, that segment is empty.
            if (bean.pageCustomDetailList.titlePrefix != null) {
                photosTitle.append(bean.pageCustomDetailList.titlePrefix);
            }
            if (bean.pageCustomDetailList.pages.get(i).title != null) {
                photosTitle.append(bean.pageCustomDetailList.pages.get(i).title);
            }
            if (i < photos.size() - 1) {
                photosInfo.append(";");
                photosPics.append(";");
                photosTitle.append(";");
            }
        }
        HashMap<String, Object> params = new HashMap<>();
        // photos and pic_url are put as StringBuilder objects, while photos_title is converted
        // with toString().
        params.put("photos", photosInfo);
        params.put("price", bean.price);
        params.put("pic_url", photosPics);
        params.put("sku_id", bean.skuId);
        params.put("goodsName", info.getGoodsName());
        params.put("num", bean.num);
        params.put("prop", bean.props);
        params.put("type", 6);
        params.put("goods_id", info.goodsId);
        params.put("photosCount", MeituDiy.getPhotoManager().getPhotoCount());
        params.put("photos_title", photosTitle.toString());
        return params;
    }

    /**
     * Writes "path|editInfo|num" with no trailing separator and returns the same builder, so
     * callers can chain their own separator.
     */
    private static StringBuilder appendPhotoInfo(StringBuilder info, PhotoItem photo) {
        info.append(photo.getPath());
        info.append('|');
        info.append(photo.getEditInfo());
        info.append('|');
        info.append(photo.getNum());
        return info;
    }
}
