/*
 * Routes URIs to app screens. handleUri splits by scheme: meiyin URIs go by host to web links,
 * direct page routing, cloud effects or the address picker, while http or https URIs go to the
 * custom detail screen or an external viewer. The isScheme flag marks URIs arriving from outside
 * the app; with it set, in-app-only actions are skipped, and unknown pages fall back to bringing
 * the app forward or opening home. link decodes and resolves a wrapped web URL, then hands its
 * display flags to a callback. getLinkToDetailUri builds the query keys that uriToCustomDetail
 * later reads back.
 */
package com.renvozo.meiyin.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.address.MeiYinChooseAddressActivity;
import com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.meiyin.app.album.ui.MeiYinImageSetActivity;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.detail.DetailLaunchParams;
import com.renvozo.meiyin.app.detail.MeiYinCustomDetailActivity;
import com.renvozo.meiyin.app.template.MeiyinTemplateGoodsActivity;
import com.renvozo.meiyin.app.web.MeiYinFloatWebViewActivity;
import com.renvozo.meiyin.app.web.MeiYinNullActivity;
import com.renvozo.meiyin.app.web.MeiYinOrderListActivity;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.bean.CustomGoodsPayH5Bean;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.constant.ConstantWeb;
import com.renvozo.meiyin.constant.RequestCode;
import com.renvozo.meiyin.flavor.Launcher;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.function.Consumer;
import com.renvozo.meiyin.widget.toast.CustomToast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchemeUtil {

    /**
     * Read once when the class loads; when true, routing shows toasts and writes logs with the URI
     * and the chosen web flags.
     */
    private static final boolean DEBUG = MeiYin.isDebug();
    private static final String TAG = "SchemeUtil";

    /**
     * @return 是否已将应用切换到前台
     */
    private static boolean bringAppFront(Activity activity) {
        // Looks for a running process named after this package and, if found, restarts the intent
        // of the app's current top activity. Returns false when the service, top intent or
        // component is missing, when the top is the invisible blank activity, or when anything
        // throws, such as a null process list.
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        try {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(activity.getPackageName())) {
                    // 将应用切换到前台
                    Intent topIntent = MeiYin.getTopActivityIntent();
                    if (topIntent == null || topIntent.getComponent() == null) {
                        return false;
                    }
                    // 最顶层的为不可见的空白Activity，不处理
                    if (topIntent.getComponent().getClassName().equals(MeiYinNullActivity.class.getName())) {
                        return false;
                    }
                    // 不创建
                    topIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(topIntent);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Uri getLinkToDetailUri(String schemeStr, String defaultGoodsId, String photoPath, String effectType, boolean fitCenter) {
        if (!TextUtils.isEmpty(schemeStr)) {
            if (!TextUtils.isEmpty(photoPath)) {
                schemeStr = schemeStr + "&photo_path=" + photoPath;
            }
            if (!TextUtils.isEmpty(effectType)) {
                schemeStr = schemeStr + "&effect_type=" + effectType;
            }
            // The default id is skipped if 'goods_id' appears anywhere in the string already, so
            // an id already in the scheme wins.
            if (!TextUtils.isEmpty(defaultGoodsId) && !schemeStr.contains("goods_id")) {
                schemeStr = schemeStr + "&goods_id=" + defaultGoodsId;
            }
            schemeStr = schemeStr + "&fit_center=" + fitCenter;
            return Uri.parse(schemeStr);
        }
        return null;
    }

    /**
     * 处理单独page的路由
     */
    public static void handlePageDirect(Activity activity, Uri uri, boolean isScheme) throws JSONException {
        // The page parameter must be present: a null value makes the string switch throw, which
        // handleUri catches and reports as not handled.
        String pageName = uri.getQueryParameter("page");
        boolean isHandled = false;
        // First switch: pages allowed both from in-app links and from external schemes.
        switch (pageName) {
            case "home":
            case "shop":
            case "find":
            case "me":
                isHandled = true;
                Launcher.launchHome(activity, true, uri);
                break;
            case "login":
                isHandled = true;
                // From an external scheme, login is marked handled but does nothing, so it neither
                // prompts nor logs out.
                if (!isScheme) {
                    MeiYin.login(activity, null);
                    // Logout runs after login has been started, and only when invalidToken=true.
                    boolean invalidToken = uri.getBooleanQueryParameter("invalidToken", false);
                    if (invalidToken) {
                        MeiYin.logout();
                    }
                }
                break;
            case "orderList": // 订单列表
                isHandled = true;
                WebLaunchUtils.launch(activity, MeiYinOrderListActivity.class, ConstantWeb.getOrderListUrl(),
                        false, false, true, null);
                break;
            case "photoSelect": // 照片选择
                isHandled = true;
                handlePhotoSelect(activity, uri);
                break;
            case "customDetail":
                isHandled = true;
                uriToCustomDetail(activity, uri);
                break;
            case "templateList":
                isHandled = true;
                // A base activity routes through its own uriToTemplateList; any other activity
                // uses the local launcher at the end of this class.
                if (activity instanceof MeiYinBaseActivity) {
                    ((MeiYinBaseActivity) activity).uriToTemplateList(uri);
                } else {
                    uriToTemplateList(activity, uri);
                }
                break;
            case "effectDetail":
                isHandled = true;
                uriToEffectDetail(activity, uri);
                break;
            case "feedback":
                isHandled = true;
                String url = ConstantWeb.getCustomerServiceUrl("");
                WebLaunchUtils.launch(activity, url, false, false, false, null, false);
                break;
            default:
                // Unknown pages from outside the app only bring the app forward or open home;
                // in-app ones fall through to the second switch.
                if (isScheme) {
                    startDefaultHandle(activity);
                }
                break;
        }
        // External schemes never reach the in-app-only pages below, and pages already handled stop
        // here.
        if (isScheme || isHandled) {
            return;
        }
        switch (pageName) {
            case "photoList": {
                // data is JSON such as
                // {"index":1,"bgColor":"#000","data":[{"url":"a","info":"b"}]}. A missing index,
                // data array, url or info throws JSONException to the caller, while bgColor
                // defaults to an empty string.
                String photoList = uri.getQueryParameter("data");
                if (TextUtils.isEmpty(photoList)) {
                    return;
                }
                JSONObject object = new JSONObject(photoList);
                int index = object.getInt("index");
                String bgColor = object.optString("bgColor");
                JSONArray array = object.getJSONArray("data");
                if (array != null) {
                    // An empty array returns without opening anything.
                    if (array.length() == 0) {
                        return;
                    }
                    List<String> imageList = new ArrayList<>();
                    List<String> infoList = new ArrayList<>();
                    // Builds two parallel lists, so image i and caption i share a position.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject info = (JSONObject) array.get(i);
                        String image = info.getString("url");
                        String text = info.getString("info");
                        imageList.add(image);
                        infoList.add(text);
                    }
                    MeiYinImageSetActivity.launch(activity, imageList, infoList, index, bgColor);
                }
                break;
            }
            case "sku": {
                // Both a network and a base activity are required; if either is missing, the
                // network error toast is shown.
                if (NetworkUtils.isNetworkAvailable(activity) && activity instanceof MeiYinBaseActivity) {
                    String goodsId = uri.getQueryParameter("goods_id");
                    if (!TextUtils.isEmpty(goodsId)) {
                        String type = uri.getQueryParameter("type");
                        String goodsName = uri.getQueryParameter("goodsName");
                        // The bean, tagged with source 'web', is serialized with Gson and passed
                        // along with the raw encoded query of the URI.
                        CustomGoodsPayH5Bean bean = new CustomGoodsPayH5Bean(type, goodsName, "web");
                        String jsonStr = new Gson().toJson(bean);
                        WebLaunchUtils.launchSkuFromH5((MeiYinBaseActivity) activity, uri.getEncodedQuery(), jsonStr);
                    } else {
                        CustomToast.getInstance().show(R.string.meiyin_custom_sku_arguments_error);
                    }
                } else {
                    CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                }
                break;
            }
            case "mask": {
                // url arrives percent-encoded and is decoded as UTF-8 before the floating web page
                // opens; an empty value does nothing.
                String data = uri.getQueryParameter("url");
                if (!TextUtils.isEmpty(data)) {
                    try {
                        String decode = URLDecoder.decode(data, "UTF-8");
                        WebLaunchUtils.launch(activity, MeiYinFloatWebViewActivity.class, decode, false, true, false, null);
                        activity.overridePendingTransition(0, 0);// 全透明，看到原页面
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    private static void handlePhotoSelect(Activity activity, Uri uri) {
        // Without goods_id nothing happens. After a successful order the detail screen opens
        // directly; otherwise the goods are fetched asynchronously, and the album opens only if
        // they are on shelf.
        String goodsId = uri.getQueryParameter("goods_id");
        if (TextUtils.isEmpty(goodsId)) {
            return;
        }
        String from = uri.getQueryParameter("from");
        if ("orderSuccess".equals(from)) {
            DetailLaunchParams launchParams = new DetailLaunchParams.Builder(goodsId).build();
            MeiYinCustomDetailActivity.launch(activity, launchParams);
        } else {
            startPhotoSelectWithGoodsId(goodsId);
        }
    }

    public static boolean handleUri(Activity activity, Uri uri) {
        // In-app entry point: isScheme false enables login, cloud effects, the address picker and
        // the in-app-only direct pages.
        return handleUri(activity, uri, false);
    }

    public static boolean handleUri(Activity activity, Uri uri, boolean isScheme) {
        // Returns true when the URI was recognized; null input or a finishing activity is rejected
        // before anything runs.
        if (activity == null || uri == null) {
            return false;
        }
        if (activity.isFinishing()) {
            return false;
        }
        TraceLog.d(TAG, "handleUri: uri=" + uri);
        // Any exception from routing, including JSONException from direct pages, ends in the catch
        // below and yields false.
        try {
            if (DEBUG) {
                CustomToast.newInstance(activity.getApplicationContext()).show("调试信息（测试配置is_debug打开时才显示）\n" +
                        "uri：" + uri);
            }
            String scheme = uri.getScheme();
            if ("meiyin".equalsIgnoreCase(scheme)) {
                // 修改进入渠道ID
                MeiYin.setEntranceId(uri.getQueryParameter("entranceId"));
                String host = uri.getHost();
                // A null host throws in the switch and is caught below, returning false.
                switch (host) {
                    case "link":
                        // The callback runs only if link does not route to the detail screen
                        // itself; it opens the resolved URL with the parsed flags.
                        link(activity, uri, (webParams) -> {
                            WebLaunchUtils.launch(activity, webParams.url, webParams.showShare, webParams.showClose, webParams.hideToolbar,
                                    webParams.requireLogin, webParams.showFullScreen, null, webParams.isFloating);
                            if (DEBUG) {
                                CustomToast.newInstance(activity.getApplicationContext()).show("调试信息（测试配置is_debug打开时才显示）\n" +
                                        "跳转链接：" + webParams.url + "\n" +
                                        "是否显示分享按钮：" + webParams.showShare + "\n" +
                                        "是否显示关闭而非返回按钮：" + webParams.showClose + "\n" +
                                        "是否隐藏顶部条：" + webParams.hideToolbar + "\n" +
                                        "是否需要登录：" + webParams.requireLogin + "\n" +
                                        "是否全屏：" + webParams.showFullScreen + "\n" +
                                        "是否浮动：" + webParams.isFloating);
                            }
                        });
                        break;
                    case "direct":
                        handlePageDirect(activity, uri, isScheme);
                        break;
                    case "cloudEffect":
                        // From an external scheme, this host and callAddressPicker break out and
                        // still return true without acting, so the caller treats them as consumed.
                        if (!isScheme) {
                            CloudBeautyUtils.handleCloudEffect((MeiYinBaseActivity) activity, uri);
                            return true;
                        }
                        break;
                    case "callAddressPicker":
                        if (!isScheme) {
                            activity.startActivityForResult(new Intent(activity, MeiYinChooseAddressActivity.class), RequestCode.CHOOSE_ADDRESS);
                            return true;
                        }
                        break;
                    default:
                        // Unknown meiyin hosts are reported as not handled.
                        return false;
                }
                return true;
            } else if ("http".equals(scheme) || "https".equals(scheme)) {
                // Product detail web URLs open natively; other http links go to any app that
                // handles ACTION_VIEW.
                if (ConstantWeb.shouldGotoDetail(uri.toString())) {
                    uriToCustomDetail(activity, uri);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        // When no app can view the link, home is opened instead.
                        Launcher.launchHome(activity);
                    }
                }
                // Both web branches report handled, even after the home fallback.
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void link(Activity activity, Uri uri, Consumer<ConstantWeb.WebParams> callback) {
        // Does nothing when url is missing or fails to decode. A URL without '://' is treated as
        // relative and made absolute.
        String url = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String urlStr = null;
        boolean showShare, showClose, hideToolbar, requireLogin, showFullScreen;
        try {
            urlStr = URLDecoder.decode(url, "UTF-8");
            if (!urlStr.contains("://")) {
                if (DEBUG) {
                    TraceLog.d(TAG, "url相对路径=" + urlStr);
                }
                urlStr = ConstantWeb.getAbsoluteUrl(urlStr);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        if (DEBUG) {
            TraceLog.d(TAG, "urlStr=" + urlStr);
        }
        // Detail URLs bypass the callback. goods_id is read from the decoded URL's own query, with
        // any parameter name allowed, and may be null.
        if (ConstantWeb.shouldGotoDetail(urlStr)) {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.parseUrl(urlStr);
            String goodsId = sanitizer.getValue("goods_id");
            DetailLaunchParams launchParams = new DetailLaunchParams.Builder(goodsId).build();
            MeiYinCustomDetailActivity.launch(activity, launchParams);
            return;
        }

        String showShareStr = uri.getQueryParameter("show_shareButton");
        String showCloseStr = uri.getQueryParameter("showClose");
        String hideToolbarStr = uri.getQueryParameter("hideNavigator");
        String requireLoginStr = uri.getQueryParameter("requireLogin");
        String showFullScreenStr = uri.getQueryParameter("fullScreen");

        Uri handleChildUri = Uri.parse(urlStr);
        if (TextUtils.isEmpty(showShareStr)) {
            showShareStr = handleChildUri.getQueryParameter("show_shareButton");
        }
        if (TextUtils.isEmpty(showCloseStr)) {
            showCloseStr = handleChildUri.getQueryParameter("showClose");
        }
        if (TextUtils.isEmpty(hideToolbarStr)) {
            hideToolbarStr = handleChildUri.getQueryParameter("hideNavigator");
        }
        if (TextUtils.isEmpty(requireLoginStr)) {
            requireLoginStr = handleChildUri.getQueryParameter("requireLogin");
        }
        if (TextUtils.isEmpty(showFullScreenStr)) {
            showFullScreenStr = handleChildUri.getQueryParameter("fullScreen");
        }

        // Boolean.parseBoolean accepts 'true' in any letter case; any other text, or absence,
        // gives false.
        showShare = !TextUtils.isEmpty(showShareStr) && Boolean.parseBoolean(showShareStr);
        showClose = !TextUtils.isEmpty(showCloseStr) && Boolean.parseBoolean(showCloseStr);
        hideToolbar = !TextUtils.isEmpty(hideToolbarStr) && Boolean.parseBoolean(hideToolbarStr);
        requireLogin = !TextUtils.isEmpty(requireLoginStr) && Boolean.parseBoolean(requireLoginStr);
        showFullScreen = !TextUtils.isEmpty(showFullScreenStr) && Boolean.parseBoolean(showFullScreenStr);
        // The last argument, isFloating, is always false on this path.
        callback.accept(new ConstantWeb.WebParams(urlStr, showShare, showClose, hideToolbar, requireLogin, showFullScreen, false));
    }

    /* 启动默认处理 */
    private static void startDefaultHandle(Activity activity) {
        // Acts only when the app is in the background. It first tries to resume the existing top
        // activity and opens home only if that fails.
        if (!MeiYin.isAppForeground()) {
            if (!bringAppFront(activity)) {
                Launcher.launchHome(activity);
            }
        }
    }

    /* 获取单个商品进入预览 */
    private static void startPhotoSelectWithGoodsId(String goodsId) {
        // Fetches goods detail by id. The on-shelf case opens the album and a null response body
        // does nothing; every other outcome is reported by toast.
        HashMap<String, String> params = new HashMap<>();
        params.put("goods_id", goodsId);
        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getGoodsDetailUrl(),
                params, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ResponseBody body = response.body();
                        if (body != null) {
                            String resultJsonStr = body.string();
                            if (DEBUG) {
                                TraceLog.d("SchemeUtil", "jsonStr=" + resultJsonStr);
                            }
                            try {
                                JSONObject resultJson = new JSONObject(resultJsonStr);
                                String resultCode = resultJson.getString("code");
                                // Server success is code '0'; any other code shows the server's
                                // msg text.
                                if (resultCode.equals("0")) {
                                    JSONObject dataJsonObj = resultJson.getJSONObject("data");
                                    String data = dataJsonObj.toString();
                                    Gson gson = new Gson();
                                    GoodsBean goodsInfo = gson.fromJson(data, GoodsBean.class);
                                    // A null goods type means the goods cannot be used for photo
                                    // selection, so only a toast is shown.
                                    if (goodsInfo.getType() == null) {
                                        CustomToast.getInstance().show(R.string.meiyin_error_not_photo_or_lomo);
                                        return;
                                    }
                                    if ("onshelf".equals(goodsInfo.status)) {
                                        goodsInfo.initPhotoDataIfNeed();
                                        // Uses the application context, because this callback
                                        // holds no activity reference.
                                        MeiYinAlbumActivity.launch(MeiYin.getApplication(), goodsInfo);
                                        if (DEBUG) {
                                            TraceLog.d("MeiYin", "[SchemeUtil] goodsInfo" + goodsInfo.toString());
                                        }
                                    } else if ("offshelf".equals(goodsInfo.status)) {
                                        CustomToast.getInstance().show(R.string.meiyin_preview_goods_sold_off);
                                    } else if ("soldout".equals(goodsInfo.status)) {
                                        CustomToast.getInstance().show(R.string.meiyin_preview_goods_sold_out);
                                    } else {
                                        CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                                    }
                                } else {
                                    String msg = resultJson.getString("msg");
                                    CustomToast.getInstance().show(msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Unparseable or incomplete JSON is reported with the generic
                                // network toast.
                                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                            }
                        }
                    }
                });
    }

    /**
     * uri路由到定制详情
     */
    private static void uriToCustomDetail(Activity activity, Uri uri) {
        // Reads back the keys getLinkToDetailUri appends, plus default picture options. Absent
        // strings stay null and absent booleans stay false.
        String goodsId = uri.getQueryParameter("goods_id");
        String logEvent = uri.getQueryParameter("log_event");
        // Arrival-notice pushes are logged with the goods id before launching.
        if ("arrival".equals(logEvent)) {
            MeiYin.logEvent("mtdz_arrivalnoticepush_click", "商品ID", goodsId);
        }
        String photoPath = uri.getQueryParameter("photo_path");
        String effectType = uri.getQueryParameter("effect_type");
        boolean photoFitCenter = uri.getBooleanQueryParameter("fit_center", false);
        String defaultPic = uri.getQueryParameter("default_pic");
        boolean picCenterCrop = uri.getBooleanQueryParameter("default_pic_center_crop", false);
        String propDetailId = uri.getQueryParameter("default_prop_detail_id");


        // The home button is shown only when a custom photo path came with the URI.
        DetailLaunchParams launchParams = new DetailLaunchParams.Builder(goodsId)
                .setCustomPhotoPath(photoPath)
                .setPhotoFitCenter(photoFitCenter)
                .setEffectType(effectType)
                .setDefaultPic(defaultPic)
                .setPicCenterCrop(picCenterCrop)
                .setPropDetailId(propDetailId)
                .setShowHome(!TextUtils.isEmpty(photoPath))
                .build();
        MeiYinCustomDetailActivity.launch(activity, launchParams);
    }

    /**
     * uri路由到特效详情
     */
    private static void uriToEffectDetail(Activity activity, Uri uri) {
        Launcher.launchEffectDetail(activity, uri);
    }

    /**
     * uri路由到定制模板列表
     */
    private static void uriToTemplateList(Activity activity, Uri uri) {
        // Either parameter is null when absent from the URI.
        String photoPath = uri.getQueryParameter("photo_path");
        String categoryId = uri.getQueryParameter("category_id");
        MeiyinTemplateGoodsActivity.launch(activity, photoPath, categoryId);
    }
}
