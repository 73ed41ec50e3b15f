/*
 * Fetches the template list and exposes it to the UI through four LiveData holders: template
 * items, top banners, bottom banners and network state. requestData builds the query, posts
 * LOADING and starts an asynchronous GET through HttpClientUtil. Its OkHttp callback posts a
 * failure state, or posts LOADED and then calls loadData on the callback thread. loadData parses
 * the lists inside the response's data object, derives link fields, appends a titled and evenly
 * padded recommend section, and posts the results. postValue is used throughout so these updates
 * can come from the worker thread that loadData is marked for.
 */
package com.renvozo.meiyin.app.template.viewmodel;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.net.Uri;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvozo.meiyin.app.template.model.BannerInfo;
import com.renvozo.meiyin.app.template.model.TemplateBean;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.network.NetworkState;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateViewModel extends ViewModel {

    private MutableLiveData<List<TemplateBean>> templateLiveList = new MutableLiveData<>();
    private MutableLiveData<List<BannerInfo>> headerLiveList = new MutableLiveData<>();
    private MutableLiveData<List<BannerInfo>> footerLiveList = new MutableLiveData<>();
    private MutableLiveData<NetworkState> networkState = new MutableLiveData<>();

    /**
     * Getters hand out the mutable holders themselves, so callers can observe them and could also
     * set values on them.
     */
    public MutableLiveData<List<BannerInfo>> getFooterLiveList() {
        return footerLiveList;
    }

    public MutableLiveData<List<BannerInfo>> getHeaderLiveList() {
        return headerLiveList;
    }

    public MutableLiveData<NetworkState> getNetworkState() {
        return networkState;
    }

    public MutableLiveData<List<TemplateBean>> getTemplateLiveList() {
        return templateLiveList;
    }

    @WorkerThread
    public void loadData(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        JSONObject data = jsonObject.optJSONObject("data");

        // optString gives "" for a missing key, and Gson returns null for empty input, which is
        // why the null check below falls back to an empty list.
        String result = data.optString("tpl_goods_list");
        List<TemplateBean> templateList = new Gson().fromJson(result,
                new TypeToken<ArrayList<TemplateBean>>() {
                }.getType());
        if (templateList == null) {
            //noinspection Convert2Diamond
            templateList = new ArrayList<TemplateBean>();
        }
        for (TemplateBean bean : templateList) {
            if (!TextUtils.isEmpty(bean.linkUrl)) {
                Uri uri = Uri.parse(bean.linkUrl);
                if ("direct".equals(uri.getHost())) {
                    bean.linkPage = uri.getQueryParameter("page");
                    bean.linkCategoryID = uri.getQueryParameter("category_id");
                }
            }
        }
        // recommend_list may be missing, in which case waterfall is null and the whole recommend
        // section is skipped.
        String recommend = data.optString("recommend_list");
        List<TemplateBean> waterfall = new Gson().fromJson(
                recommend, new TypeToken<ArrayList<TemplateBean>>() {
                }.getType()
        );

        if (waterfall != null && !waterfall.isEmpty()) {
            // A header item that carries only the recommend titles; it is placed directly ahead of
            // the recommend items.
            TemplateBean templateBean = new TemplateBean();
            templateBean.mainHeading = data.optString("recommend_title");
            templateBean.subHeading = data.optString("recommend_en_title");

            // Pad to an even count so the two-column grid stays aligned
            if (waterfall.size() % 2 != 0) {
                // Filler item marked with goodsType candidate; for example, 5 recommend items
                // become 6.
                TemplateBean bean = new TemplateBean();
                bean.goodsType = "candidate";
                waterfall.add(bean);
            }

            // Order of the final list: the category templates first, then the recommend header,
            // then the padded recommend items.
            templateList.add(templateBean);
            templateList.addAll(waterfall);
        }
        // banner_list feeds the footer and top_banner_list feeds the header; either one is null
        // when its key is absent, and that null is posted as-is.
        String banner = data.optString("banner_list");
        List<BannerInfo> footerList = new Gson().fromJson(banner,
                new TypeToken<ArrayList<BannerInfo>>() {
                }.getType());

        String top_banner = data.optString("top_banner_list");
        List<BannerInfo> topList = new Gson().fromJson(top_banner,
                new TypeToken<ArrayList<BannerInfo>>() {
                }.getType());

        templateLiveList.postValue(templateList);
        headerLiveList.postValue(topList);
        footerLiveList.postValue(footerList);
    }

    /**
     * Builds the same key choice as TemplateRequest: tpl_category_id for a non-empty id, otherwise
     * data_extra with the three section names.
     */
    public void requestData(String categoryId) {

        HashMap<String, String> data = new HashMap<>();
        if (!TextUtils.isEmpty(categoryId)) {
            data.put("tpl_category_id", categoryId);
        } else {
            data.put("data_extra", "banner,recommend,top_banner");
        }

        // LOADING is posted before the call starts, so observers can show progress until one of
        // the callback paths posts a new state.
        networkState.postValue(NetworkState.LOADING);
        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getTemplateListUrl(), data, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                networkState.postValue(
                        NetworkState.failed("网络错误")
                );
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A null response or a null body returns without posting anything, so networkState
                // stays LOADING in those cases.
                if (response == null) {
                    return;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    return;
                }
                // string() reads the whole body at once, and the body can only be consumed once.
                String source = body.string();
                if (TextUtils.isEmpty(source)) {
                    networkState.postValue(
                            NetworkState.failed("响应为空")
                    );
                    return;
                }
                try {
                    // LOADED is posted before parsing, so on a parse error observers see LOADED
                    // followed by the failed state. Catching Exception also covers a missing data
                    // object and Gson syntax errors.
                    networkState.postValue(
                            NetworkState.LOADED
                    );
                    loadData(source);
                } catch (Exception e) {
                    e.printStackTrace();
                    networkState.postValue(
                            NetworkState.failed("json解析出错")
                    );
                }
            }
        });
    }
}
