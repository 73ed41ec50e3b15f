/*
 * Holds the goods detail screen's data as LiveData and fills it from four asynchronous HTTP
 * requests: design data, goods detail, recommendations and subscription. Each request method
 * builds its parameters, starts the call and returns at once. Its callback reads the JSON body,
 * maps it with Gson and publishes the result with postValue, which may be called from a background
 * thread. Only the goods request reports progress through networkState, moving from LOADING to
 * LOADED, error or failed. Observers read through the getters, while the mutable fields stay
 * private.
 */
package com.renvozo.meiyin.app.detail.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.design.activity.ActivityPresenter;
import com.renvozo.meiyin.app.template.model.TemplateBean;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.RecommendData;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.BaseRequestCallback;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.network.NetworkState;
import com.renvozo.meiyin.util.ResponseUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DetailViewModel extends ViewModel {

    private static final String TAG = "DetailViewModel";

    /**
     * Read once when the class loads; it only gates debug logging.
     */
    private static final boolean DEG = MeiYin.isDebug();

    private MutableLiveData<GoodsBean> goodsLiveData = new MutableLiveData<>();

    /**
     * A raw List whose first element is an Integer 0 and whose other elements are TemplateBean
     * entries; see requestRecommendData.
     */
    private MutableLiveData<List> recommendLiveData = new MutableLiveData<>();

    /**
     * Receives the server code of a subscribe call, which is only ever 0, 6000001 or 6000000.
     */
    private MutableLiveData<Integer> subscribeLiveData = new MutableLiveData<>();

    private MutableLiveData<CustomBean> designLiveData = new MutableLiveData<>();

    /**
     * Tracks the load state of the goods request only; the other requests never touch it.
     */
    private MutableLiveData<NetworkState> networkState = new MutableLiveData<>();

    /**
     * Each getter returns its field typed as LiveData, so outside callers can observe but cannot
     * post values.
     */
    public LiveData<CustomBean> getDesignLiveData() {
        return designLiveData;
    }

    public LiveData<GoodsBean> getGoodsLiveData() {
        return goodsLiveData;
    }

    public LiveData<NetworkState> getNetworkState() {
        return networkState;
    }

    public LiveData<List> getRecommendLiveData() {
        return recommendLiveData;
    }

    public LiveData<Integer> getSubscribeLiveData() {
        return subscribeLiveData;
    }

    /**
     * Fetches a design's edit data through ActivityPresenter and posts the response's data object
     * as a CustomBean. Every failure path only logs in debug builds, so designLiveData keeps its
     * old value.
     */
    public void requestDesignData(String designId) {
        ActivityPresenter.requestEditData(designId, new BaseRequestCallback<DetailViewModel>(this) {
            private void onResponseError() {
                if (DEG) {
                    TraceLog.d("DetailViewModel:network", "design data error request");
                }
            }

            @Override
            public void onFailure(DetailViewModel detailViewModel, Call call, IOException e) {
                e.printStackTrace();
                onResponseError();
            }

            @Override
            public void onResponse(DetailViewModel detailViewModel, Call call, Response response) throws IOException {
                if (response != null) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        // string() reads and consumes the whole body, so it can be called only
                        // once per response.
                        String bodyData = body.string();
                        if (!TextUtils.isEmpty(bodyData)) {
                            if (DEG) {
                                TraceLog.d("DetailViewModel:network", "获取的资源数据：" + bodyData);
                            }
                            try {
                                JSONObject response_json = new JSONObject(bodyData);
                                // getJSONObject throws when "data" is missing or is not an object;
                                // the catch then falls through to onResponseError.
                                JSONObject data_json = response_json.getJSONObject("data");
                                if (!TextUtils.isEmpty(data_json.toString())) {
                                    Gson gson = new Gson();
                                    CustomBean dataBean = gson.fromJson(data_json.toString(), CustomBean.class);
                                    designLiveData.postValue(dataBean);
                                    // Returning here skips the error log that every other path
                                    // reaches.
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                onResponseError();
            }
        });
    }

    /**
     * Loads goods detail with the evaluation extra. It posts LOADING first, then LOADED plus the
     * goods, or error with the server message or null, or failed.
     */
    public void requestGoodsData(String goodsId, String photo_path) {
        // Posted before the request starts, so observers can show loading at once.
        networkState.postValue(NetworkState.LOADING);
        HashMap<String, String> params = new HashMap<>();
        params.put("goods_id", goodsId);
        params.put("data_extra", "evaluation");
        // A null or empty photo path leaves out the context parameter entirely.
        if (!TextUtils.isEmpty(photo_path)) {
            params.put("context", photo_path);
        }
        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getGoodsDetailUrl(), params, new Callback() {
            private void onDataException(String msg) {
                networkState.postValue(NetworkState.error(msg));
            }

            private void onRequestSuccess(GoodsBean goodsBean) {
                networkState.postValue(NetworkState.LOADED);
                goodsLiveData.postValue(goodsBean);
            }

            @Override
            public void onFailure(Call callWrapper, IOException e) {
                // A transport failure with no response reports failed with no message.
                networkState.postValue(NetworkState.failed(null));
            }

            @Override
            public void onResponse(Call callWrapper, Response response) throws IOException {
                if (response != null) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String bodyData = body.string();
                        if (!TextUtils.isEmpty(bodyData)) {

                            try {
                                JSONObject jObj = new JSONObject(bodyData);
                                // optInt yields 0 when code is absent, so a body without a code
                                // takes the success branch.
                                int code = jObj.optInt("code");
                                // code等于0表示服务器没有异常
                                if (code == 0) {
                                    JSONObject respJsonObj = jObj.optJSONObject("data");
                                    Gson gson = new Gson();
                                    // If "data" is absent, respJsonObj is null and toString
                                    // throws. The catch then ends in failed, not error.
                                    GoodsBean goodsBean = gson.fromJson(respJsonObj.toString(), GoodsBean.class);
                                    // Non-custom goods need no SKU data and are accepted as they
                                    // are.
                                    if (goodsBean.isNonCustom()) {
                                        onRequestSuccess(goodsBean);
                                        return;
                                    }
                                    // Custom goods are accepted only if the first prop detail
                                    // exists and has skuInfo; initPhotoDataIfNeed runs before
                                    // posting.
                                    if (goodsBean.propDetailList != null && !goodsBean.propDetailList.isEmpty() && goodsBean.propDetailList.get(0) != null && goodsBean.propDetailList.get(0).skuInfo != null) {
                                        goodsBean.initPhotoDataIfNeed();
                                        onRequestSuccess(goodsBean);
                                        return;
                                    }

                                } else if (code != 21000) {
                                    String msg = jObj.optString("msg");
                                    onDataException(msg);
                                    return;
                                }

                                onDataException(null);
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Any parse exception, null response, null body or empty body ends here as failed
                // rather than error.
                networkState.postValue(NetworkState.failed(null));
            }
        });

    }

    /**
     * Fetches recommended goods with a fixed place value. photoPath is not sent; it is written
     * into each result's customInfo.customBitmapPath instead.
     */
    public void requestRecommendData(String goodsId, String photoPath) {
        Map<String, String> params = new ArrayMap<>();
        params.put("place", "4");
        params.put("goods_id", goodsId);
        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getRecommendGoodsUrl(), params, new Callback() {
            // Toasts "#code: msg" only when msg is non-empty. For example, code 500 with msg
            // "busy" shows "#500: busy", while transport failures pass an empty msg and show
            // nothing.
            private void onResponseError(int code, String msg) {
                if (!TextUtils.isEmpty(msg)) {
                    CustomToast.getInstance().show("#" + code + ": " + msg);
                }
                if (DEG) {
                    TraceLog.d(TAG, "onResponseError() called with: errorCode = [" + code + "], errorMsg = [" + msg + "]");
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                onResponseError(0, "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String bodyJson = body.string();
                        if (!TextUtils.isEmpty(bodyJson)) {
                            // The lambda maps the response JSON to RecommendData; the outcome
                            // arrives through onFail or onSuccess.
                            ResponseUtil.parseResponse(bodyJson, (responseJson, gson) -> gson.fromJson(responseJson, RecommendData.class), new ResponseUtil.Callback<RecommendData>() {
                                @Override
                                public void onFail(int code, String msg) {
                                    onResponseError(code, msg);
                                }

                                @Override
                                public void onSuccess(RecommendData data) {
                                    // An empty recommendation list posts nothing, so observers
                                    // keep their previous value.
                                    if (!data.recommendList.isEmpty()) {
                                        for (TemplateBean bean : data.recommendList) {
                                            // Mutates the parsed beans in place before they are
                                            // posted.
                                            bean.customInfo.customBitmapPath = photoPath;
                                        }
                                        // The list starts with Integer 0 and then holds the beans,
                                        // so index 0 is not a TemplateBean. Three recommendations
                                        // give a list of four.
                                        List list = new ArrayList();
                                        list.add(Integer.valueOf(0));
                                        list.addAll(data.recommendList);
                                        recommendLiveData.postValue(list);
                                    }
                                }
                            });
                            // Returns once the body goes to parseResponse, so the trailing error
                            // call runs only when there was no usable body.
                            return;
                        }
                    }
                }
                onResponseError(0, "");
            }
        });
    }

    /**
     * Adds a subscription for the goods. Codes 0, 6000001 and 6000000 are posted as they are so
     * observers can tell them apart. Any other code shows the server msg as a toast.
     */
    public void requestSubscribe(String goodsId) {
        Map<String, String> params = new ArrayMap<>();
        params.put("goods_id", goodsId);
        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getAddSubscribeUrl(), params, new Callback() {
            // The generic network toast, used for transport failure, a null or empty body, or
            // unparseable JSON.
            private void onError() {
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
            }

            @Override
            public void onFailure(Call callHandler, IOException e) {
                onError();
            }

            @Override
            public void onResponse(Call callHandler, Response response) throws IOException {
                if (response != null) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String bodyData = body.string();
                        if (!TextUtils.isEmpty(bodyData)) {
                            try {
                                JSONObject responseJson = new JSONObject(bodyData);
                                // A missing code reads as 0 and is posted just like a real 0.
                                int code = responseJson.optInt("code");
                                String msg = responseJson.optString("msg");
                                if (code == 0
                                        || code == 6000001
                                        || code == 6000000) {
                                    subscribeLiveData.postValue(code);
                                } else {
                                    CustomToast.getInstance().show(msg);
                                }
                                // Both branches return, so the network toast below is reserved for
                                // the remaining failure paths.
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                onError();
            }
        });
    }
}
