/*
 * Builds analytics parameters for goods and runs a template image preload at most once per
 * calendar day. isNeedPreloadToday truncates both now and the stored last-preload time to local
 * midnight and compares them. preLoadDefaultTemplateImages uses that check as a gate and then
 * fetches the template list asynchronously. It parses data.tpl_goods_list with Gson, queues Glide
 * download-only requests for each list base and mask image, and downloads the edit-screen preview
 * and mask to local template paths. The current time is stored only after the loop finishes
 * without an exception, so a failed request or parse leaves the day open for another try.
 */
package com.renvozo.meiyin.app.template;

import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.template.model.TemplateBean;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.TraceLog;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 模板选择相关工具类
 */
public final class TemplateUtil {
    private static final String TAG = "TemplateUtil";
    public static boolean DEG = MeiYin.isDebug();

    /**
     * The same table also holds the guide_count that GuideViewManager reads.
     */
    public static final String SHARED_PREFERENCE_TABLE_NAME = "template";
    public static final String SHARED_PREFERENCE_KEY_LAST_PRELOAD_TIME = "last_preload_time";

    /**
     * 商品相关事件
     *
     * @param bean        商品
     * @param positionNum 位置
     * @return 补全商品相关参数
     */
    public static Map<String, String> getGoodsEventParams(TemplateBean
            bean, int positionNum, String categoryId) {
        Map<String, String> params = new HashMap<>(4);
        // 商品ID
        params.put("\u5546\u54c1ID", bean.goodsId);
        // 位置
        params.put("\u4f4d\u7f6e", String.valueOf(positionNum));
        // SDk版本
        params.put("\u7248\u672c", MeiYin.SDK_VERSION);
        // 分类id
        params.put("\u5206\u7c7bID", TextUtils.isEmpty(categoryId) ? "0" : categoryId);
        // The caller gets a new map on each call, so it may add its own keys without affecting
        // other events.
        return params;
    }

    /**
     * 当日是否需要进行预加载
     *
     * @return 符合预加载条件
     */
    public static boolean isNeedPreloadToday() {
        // 去除时分秒的当前日期
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        // Clearing hour, minute, second and millisecond leaves midnight in the device's default
        // time zone.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // When no preload has ever been stored, the default 0 maps to the epoch day, which is
        // before today, so a preload is needed.
        long lastPreloadTime = SpUtils.getLong(SHARED_PREFERENCE_TABLE_NAME, SHARED_PREFERENCE_KEY_LAST_PRELOAD_TIME,
                0L);
        // 去除时分秒的上次预加载日期
        Calendar lastPreloadDay = Calendar.getInstance();
        lastPreloadDay.setTime(new Date(lastPreloadTime));
        lastPreloadDay.set(Calendar.HOUR_OF_DAY, 0);
        lastPreloadDay.set(Calendar.MINUTE, 0);
        lastPreloadDay.set(Calendar.SECOND, 0);
        lastPreloadDay.set(Calendar.MILLISECOND, 0);
        // Example: a last preload at 23:50 yesterday truncates to yesterday 00:00, which is before
        // today 00:00, giving true. A preload earlier today truncates to the same instant, giving
        // false.
        return today.after(lastPreloadDay);
    }

    /**
     * 当日首次预加载模板列表图片
     */
    public static void preLoadDefaultTemplateImages() {

        if (isNeedPreloadToday()) {
            // Returns when isProcessing(10000L) is true; no time is stored, so a later call the
            // same day checks again.
            if (MeiYinBaseActivity.isProcessing(10000L)) {
                return;
            }
            HttpClientUtil.getInstance().requestGetASync(ConstantApi.getTemplateListUrl(), null, new Callback() {
                // A failed request stores nothing, so the preload stays due for the rest of the
                // day.
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response != null) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            // OkHttp's string() reads the whole body and can be consumed once, so
                            // the text is kept in this local for parsing.
                            String responseBodyStr = body.string();
                            if (TextUtils.isEmpty(responseBodyStr)) {
                                return;
                            }
                            // Any exception from parsing or from the loop below is printed and
                            // skips the timestamp write, leaving the preload due.
                            try {
                                // 解析响应
                                JSONObject jsonObject = new JSONObject(responseBodyStr);
                                // optString yields an empty string when the key is absent, and
                                // Gson turns empty input into a null list, which the loop then
                                // cannot iterate.
                                String tplGoodsListStr = jsonObject.optJSONObject("data").optString
                                        ("tpl_goods_list");
                                List<TemplateBean> templateList = new Gson
                                        ().fromJson(tplGoodsListStr, new TypeToken<ArrayList<TemplateBean>>() {
                                        }.getType());

                                // Glide's submit only queues each download, so the loop does not
                                // wait for the images before the timestamp is saved below.
                                for (TemplateBean templateBean : templateList) {
                                    // 列表项底板预加载
                                    Glide.with(MeiYin.getApplication()).downloadOnly().load
                                            (templateBean.customInfo.baseUrl).submit();
                                    // 列表项图层预加载
                                    Glide.with(MeiYin.getApplication()).downloadOnly().load
                                            (templateBean.customInfo.maskUrl).submit();
                                    // 编辑界面的大图预加载
                                    if (null != templateBean.customInfo.templateInfo &&
                                            !TextUtils.isEmpty(templateBean.customInfo.templateInfo.preview)
                                            && !TextUtils.isEmpty(templateBean.customInfo.templateInfo.mask)) {
                                        // 编辑界面底板的本地地址
                                        String previewLocalPath = SDCardUtil.getTemplatePath
                                                (templateBean.customInfo.templateInfo.preview);
                                        // 图层的本地地址
                                        String maskLocalPath = SDCardUtil.getTemplatePath
                                                (templateBean.customInfo.templateInfo.mask);
                                        // 将图片下载到本地
                                        BitmapUtil.downloadImage(templateBean.customInfo.templateInfo.preview
                                                , previewLocalPath);
                                        BitmapUtil.downloadImage(templateBean.customInfo.templateInfo.mask,
                                                maskLocalPath);
                                    }
                                }

                                // 保存当前请求时间
                                SpUtils.putLong(SHARED_PREFERENCE_TABLE_NAME, SHARED_PREFERENCE_KEY_LAST_PRELOAD_TIME,
                                        System.currentTimeMillis());
                                // The log line is written only in debug builds.
                                if (DEG) {
                                    TraceLog.d(TAG, "preload today");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }


    }
}
