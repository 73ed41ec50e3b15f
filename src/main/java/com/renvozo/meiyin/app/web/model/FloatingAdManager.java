/*
 * Fetches the floating ad list for a page, picks one ad that is outside its repeat window, shows
 * it in an AdDialog and logs exposure and click events. checkRequestAd sends an async GET and
 * parses data.button_list with Gson inside the HTTP callback. It then posts checkShowAdDialog to
 * the UI thread, but only if the activity is still alive. checkShowAdDialog reads the
 * shown-records list from SpUtils as JSON, prunes expired records while it chooses an ad, and
 * writes the list back with the chosen ad first. onClick reads mFloatingAd, so it depends on
 * checkShowAdDialog having shown a dialog before.
 */
package com.renvozo.meiyin.app.web.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.web.bean.FloatingAd;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.ContextUtil;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.util.SchemeUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.util.function.Consumer;
import com.renvozo.meiyin.widget.dialog.AdDialog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 浮动广告管理（请求、按频率控制展示、埋点统计等）
 */
public class FloatingAdManager implements AdDialog.AdOnClickListener {

    public static final String FROM_PAGE_TPL_LIST = "tpl_list";
    public static final String TAG = "FloatingAdManager";
    protected static final boolean DEG = MeiYin.isDebug();
    private static final String PREF_PREFIX_FLOATING_ADS = "floating_ads";
    /**
     * Weak so that a pending request does not keep the activity alive; every use checks get() for
     * null.
     */
    private final WeakReference<Activity> mActivityWrf;
    /**
     * The ad picked by the latest check. onClick reads it for the link and the event id.
     */
    private FloatingAd mFloatingAd;
    /**
     * Set by checkRequestAd. It decides whether the exposure event is logged when the dialog
     * shows.
     */
    private String mFromPage;

    public FloatingAdManager(Activity activity) {
        mActivityWrf = new WeakReference<>(activity);
    }

    private void checkShowAdDialog(final List<FloatingAd> list, final Consumer<Dialog> onPreAdDialogDismiss) {
        if (DEG) {
            TraceLog.v(TAG, "checkShowAdDialog");
        }
        // Returns before mFloatingAd is reset, so an empty or null list leaves the previous ad in
        // place.
        if (list == null || list.size() == 0) {
            return;
        }
        mFloatingAd = null;
        String showedAdListJson = SpUtils.getString("meiyin_table_name", PREF_PREFIX_FLOATING_ADS, null);
        ArrayList<FloatingAd> showedAdList;
        if (TextUtils.isEmpty(showedAdListJson)) {
            showedAdList = new ArrayList<>();
        } else {
            showedAdList = new Gson().fromJson(showedAdListJson, new TypeToken<ArrayList<FloatingAd>>() {
            }.getType());
        }
        // 从后往前找出第一个不在展示间隔内的广告，同时清除已过期的展示记录
        for (int i = list.size() - 1; i >= 0; i--) {
            // Re-read on each outer pass because the inner loop removes expired records from
            // showedAdList.
            int showCount = showedAdList.size();
            FloatingAd ad = list.get(i);
            boolean showAd = true;
            // Walks backwards so that remove(j) does not shift records that have not been visited
            // yet.
            for (int j = showCount - 1; j >= 0; j--) {
                FloatingAd showedAd = showedAdList.get(j);
                // Seconds since that record was shown. With frequency "120", a showing 90 s ago
                // keeps the record and blocks the same id, and one 150 s ago drops it. A gap of 0
                // or less also drops it. The record's own frequency decides, not the candidate's.
                long diff = (System.currentTimeMillis() - showedAd.getShowedTime()) / 1000;
                if (diff > 0 && NumberFormatUtil.parseLong(showedAd.getFrequency()) >= diff) {
                    // Does not break on a match: the loop keeps going so every remaining record is
                    // still checked for expiry.
                    if (showAd && ad.getId() == showedAd.getId()) {
                        showAd = false;
                    }
                } else {
                    showedAdList.remove(j);
                }
            }
            // The first candidate from the end that no record blocks wins. With list [A, B, C] and
            // only C blocked, B is shown.
            if (showAd) {
                mFloatingAd = ad;
                break;
            }
        }
        final Activity activity = mActivityWrf.get();
        // When no ad qualifies or the activity is gone, nothing is written back, so the pruned
        // records are not saved.
        if (mFloatingAd != null && activity != null) {
            if (activity.isFinishing()) {
                return;
            }
            DialogInterface.OnShowListener onAdDialogShow = null;
            // The exposure event is attached only for the "h5_home" page or when no page was
            // given.
            if ("h5_home".equals(mFromPage) || TextUtils.isEmpty(mFromPage)) {
                final String id = String.valueOf(mFloatingAd.getId());
                // 打点 - 广告位曝光次数
                onAdDialogShow = di -> MeiYin.logEvent("mtdz_homepage_ad_show", "广告ID", id);
            }
            AdDialog.showAdDialog(activity, mFloatingAd.getPicUrl(), this, onAdDialogShow, onPreAdDialogDismiss);
            // Matching uses equals, which ignores showedTime, so the old record of this ad is
            // replaced rather than duplicated.
            if (showedAdList.contains(mFloatingAd)) {
                showedAdList.remove(mFloatingAd);
            }
            mFloatingAd.setShowedTime(System.currentTimeMillis());
            // The newest record goes to index 0, and the whole list is saved under the same key it
            // was read from.
            showedAdList.add(0, mFloatingAd);
            String showedAdListJsonNew = new Gson().toJson(showedAdList, new TypeToken<ArrayList<FloatingAd>>() {
            }.getType());
            if (DEG) {
                TraceLog.d(TAG + ":ad:manager", "showedAdList=" + showedAdListJsonNew);
            }
            SpUtils.putString("meiyin_table_name", PREF_PREFIX_FLOATING_ADS, showedAdListJsonNew);
        }
    }

    /**
     * 请求浮动广告，获取成功后检查是否展示广告弹窗。
     */
    public void checkRequestAd(String fromPage, Consumer<Dialog> onPreAdDialogDismiss) {
        if (DEG) {
            TraceLog.v(TAG, "getFloatingAd");
        }
        // Stays null when fromPage is empty, so the request carries no from_page parameter.
        Map<String, String> map = null;
        if (!TextUtils.isEmpty(fromPage)) {
            map = new HashMap<>();
            map.put("from_page", fromPage);
        }
        // Stored before the request so that checkShowAdDialog sees the page that made this
        // request.
        mFromPage = fromPage;
        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getFloatingAdUrl(), map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (DEG) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String data = response.body().string();
                try {
                    // A missing "data" or "button_list" throws JSONException, which the catch
                    // below prints.
                    String buttonList = new JSONObject(data).getJSONObject("data").getString("button_list");
                    if (!TextUtils.isEmpty(buttonList)) {
                        Type type = new TypeToken<ArrayList<FloatingAd>>() {
                        }.getType();
                        final ArrayList<FloatingAd> list = new Gson().fromJson(buttonList, type);
                        Activity activity = mActivityWrf.get();
                        if (activity != null && !activity.isFinishing()) {
                            // Hands off to the UI thread, where the dialog is shown, and skips
                            // this when the activity is finishing.
                            activity.runOnUiThread(() -> checkShowAdDialog(list, onPreAdDialogDismiss));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, false);
    }

    @Override
    public void onClick(View v, boolean isClose) {
        if (DEG) {
            TraceLog.d(TAG, "onClick: v.getContext()=" + v.getContext() + ", isClose=" + isClose);
        }
        if (!isClose) {
            SchemeUtil.handleUri(ContextUtil.getRequiredActivityFromView(v), Uri.parse(mFloatingAd.getLink()));
        }
        MeiYin.logEvent("mtdz_homepage_ad_click", "广告ID", String.valueOf(mFloatingAd.getId()));
    }
}
