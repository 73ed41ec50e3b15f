/*
 * Fetches the template list over the network and turns the JSON reply into observable lists for
 * the UI. loadTemplates builds the request parameters, posts a running state to result, and on the
 * OkHttp callback thread hands the body to parseTemplates. parseTemplates merges the template list
 * with an optional recommend section and posts it to templates, then posts the two banner lists.
 * All LiveData updates use postValue, so they can be made off the main thread.
 */
package com.renvozo.diy.app.template.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.net.Uri
import android.support.annotation.WorkerThread
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renvozo.diy.api.NetworkApi
import com.renvozo.diy.app.template.model.TemplateBanner
import com.renvozo.diy.app.template.model.TemplateBean
import com.renvozo.diy.network.NetworkClient
import com.renvozo.diy.network.NetworkResult
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * 模板ViewModel
 */
class TemplateViewModel : ViewModel() {

    /**
     * 模板数据
     */
    val templates = MutableLiveData<List<TemplateBean>>()

    /**
     * 头部banner
     */
    val topBanners = MutableLiveData<List<TemplateBanner>>()

    /**
     * 中下部的Banner
     */
    val banners = MutableLiveData<List<TemplateBanner>>()

    /**
     * 请求结果
     */
    val result = MutableLiveData<NetworkResult>()

    /**
     * 请求模板数据
     * @param templateCategoryId 当模板分类id为null或者为空字符串的时候为模板首页的请求
     */
    @SuppressWarnings("Deprecated")
    fun loadTemplates(templateCategoryId: String?) {
        val params = HashMap<String, String>()
        // Only one key is sent: a category id selects that category, while a null or empty id asks
        // for the home page with its banner, recommend and top banner extras.
        if (!TextUtils.isEmpty(templateCategoryId)) {
            params["tpl_category_id"] = templateCategoryId!!
        } else {
            params["data_extra"] = "banner,recommend,top_banner"
        }
        // Observers see running before the asynchronous request starts.
        result.postValue(NetworkResult.running())
        NetworkClient.getInstance().request(NetworkApi.templateListUrl(), params, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                result.postValue(NetworkResult.failed("网络错误"))
            }

            override fun onResponse(call: Call, response: Response?) {
                val body = response?.body()
                val responseStr = body?.string()
                // The body is read once; a missing or empty body ends as failed without parsing.
                if (TextUtils.isEmpty(responseStr)) {
                    // 数据为空
                    result.postValue(NetworkResult.failed("响应为空"))
                    return
                }
                try {
                    // Success is posted before parsing, so a parse exception makes observers see
                    // success followed by the JSON error failure.
                    result.postValue(NetworkResult.success())
                    parseTemplates(responseStr!!)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    result.postValue(NetworkResult.failed("json解析出错"))
                }

            }
        })
    }

    /**
     * 解析模板数据并分发到各个LiveData
     */
    @WorkerThread
    @Throws(JSONException::class)
    fun parseTemplates(jsonString: String) {
        val jsonRoot = JSONObject(jsonString)
        val data = jsonRoot.optJSONObject("data")
        val tplGoodsStr = data.optString("tpl_goods_list")
        // 首先得到列表内容
        var list: ArrayList<TemplateBean> = Gson().fromJson<ArrayList<TemplateBean>>(tplGoodsStr, TemplateListType().type) ?: ArrayList()
        // 处理跳转
        list.forEach {
            // Only schemes whose host is direct are unpacked, e.g. a scheme with host direct and
            // query page=p&category_id=3 sets page to p and categoryId to 3.
            if (!TextUtils.isEmpty(it.scheme)) {
                val uri = Uri.parse(it.scheme)
                if ("direct" == uri.host) {
                    it.page = uri.getQueryParameter("page")
                    it.categoryId = uri.getQueryParameter("category_id")
                }
            }
        }

        // 得到推荐内容
        val recommendListStr = data.optString("recommend_list")
        val recommendList = Gson().fromJson<ArrayList<TemplateBean>>(recommendListStr, RecommendListType().type)
        if (recommendList != null && !recommendList.isEmpty()) {
            // 添加推荐头部
            val headerItem = TemplateBean().apply {
                title = data.optString("recommend_title")
                enTitle = data.optString("recommend_en_title")
            }
            // An odd recommend count gets a candidate placeholder appended, so 5 items become 6;
            // the header goes before them in the final list.
            if (recommendList.size % 2 != 0) {
                val candidateItem = TemplateBean().apply {
                    type = "candidate"
                }
                recommendList.add(candidateItem)
            }
            list.add(headerItem)
            list.addAll(recommendList)
        }

        // 得到下方banner
        val bannerListStr = data.optString("banner_list")
        // Unlike the template list, these lists have no empty fallback, so a null from Gson is
        // posted as is.
        val bannerList = Gson().fromJson<List<TemplateBanner>>(bannerListStr, BannerListType().type)
        // 得到头部banner
        val topBannerListStr = data.optString("top_banner_list")
        val topBannerList = Gson().fromJson<List<TemplateBanner>>(topBannerListStr, TopBannerListType().type)
        // 设置
        templates.postValue(list)
        topBanners.postValue(topBannerList)
        banners.postValue(bannerList)
    }

    /**
     * These TypeToken subclasses keep the generic list types so Gson can build typed lists.
     */
    class TemplateListType : TypeToken<ArrayList<TemplateBean>>()
    class RecommendListType : TypeToken<ArrayList<TemplateBean>>()
    class TopBannerListType : TypeToken<ArrayList<TemplateBanner>>()
    class BannerListType : TypeToken<ArrayList<TemplateBanner>>()
}
