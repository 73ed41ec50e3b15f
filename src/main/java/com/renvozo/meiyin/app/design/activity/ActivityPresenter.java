package com.renvozo.meiyin.app.design.activity;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.common.mvp.presenter.BasePresenter;
import com.renvozo.meiyin.app.design.activity.event.ParseOrderDataEvent;
import com.renvozo.meiyin.app.design.common.ImageFlowable;
import com.renvozo.meiyin.app.design.custom.CustomContract;
import com.renvozo.meiyin.app.design.custom.model.OrderCustomData;
import com.renvozo.meiyin.app.design.edit.EditContract;
import com.renvozo.meiyin.app.design.edit.EditPresenter;
import com.renvozo.meiyin.app.design.edit.model.CustomState;
import com.renvozo.meiyin.bean.CombinationBean;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.bean.base.Unique;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.BaseRequestCallback;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.network.download.DownloadManager;
import com.renvozo.meiyin.network.download.DownloadParams;
import com.renvozo.meiyin.network.download.DownloadStatus;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.CollectionUtils;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.Sorted;
import com.renvozo.meiyin.util.StorageUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;
import com.renvozo.meiyin.widget.toast.CustomToast;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ActivityPresenter extends BasePresenter<ActivityContract.View> implements ActivityContract.Presenter {
    private final static String TAG = "ActivityPresenter";
    private final static boolean DEBUG = MeiYin.isDebug();

    public static final String PREF_TABLE = "custom_goods";

    /**
     * Both collaborators are injected through the fluent setters further down and are dereferenced
     * by every async callback here, so they must be set before requestCustomData is called.
     */
    private CustomContract.Presenter mCustomPresenter;
    private EditContract.Presenter mEditPresenter;

    /**
     * URLs of order resources whose download has been started but has not yet succeeded. Entries
     * are added on the EventBus background thread and removed from download callbacks. The restore
     * may start only when this set is empty and mOrderCustomState is non-null; both are checked
     * inside synchronized blocks on this set.
     */
    private Set<String> mDownloadResource = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Both paths are built from the archive's md5 under the custom-zip root. The unzip path ends
     * with a separator, so relative names from the config can be appended directly, and it is the
     * base that isInsideUnzipFolder checks every such path against.
     */
    private String mZipFilePath;
    private String mUnzipFilePath;

    /**
     * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState.
     */
    private static final String SAVED_INSTANCE_IS_CONTENT_CHANGE = "saved_instance_is_content_change";
    private static final String SAVED_INSTANCE_CURRENT_POSITION = "saved_instance_current_side_position";
    private static final String SAVED_INSTANCE_MATERIAL_ENTRY = "saved_instance_material_entry";
    private static final String SAVED_INSTANCE_STATE_CUSTOM = "saved_instance_state_custom";

    /**
     * 请求成功后置为true
     * 后面处理的步骤依赖这个状态
     */
    private volatile boolean mCustomDataPrepared;
    /**
     * Either supplied in the launch params or parsed from the network in
     * getCustomBeanRequestFlowable; mEditPresenter.init receives it once the images are ready.
     */
    private CustomBean mCustomBean;
    /**
     * Kept so the background parse can reach skuModels and sideList for every side, not only the
     * side the screen opened on.
     */
    private DesignLaunchParams mDesignParams;
    /**
     * Parsed order config. When it is non-null and no restore has finished yet,
     * onCustomDataPrepared starts the rebuild.
     */
    private OrderCustomData mOrderCustomData;
    /**
     * Per-side state built by parseOrderConfigData and handed to the custom presenter by
     * restoreOrderCustom.
     */
    private CustomState mOrderCustomState;
    /**
     * Set only after the delayed step of restoreOrderCustom, so a later onCustomDataPrepared does
     * not parse and restore the order a second time.
     */
    private boolean mIsRestoredOrderData;

    /**
     * Subscriptions created by requestCustomData, disposed in unregisterEventBus so a late result
     * does not touch a torn-down view.
     */
    private List<Disposable> mDisposableList = new ArrayList<>();

    public ActivityPresenter(ActivityContract.View view) {
        super(view);
    }

    /**
     * @param sidePosition                      当前进入时的面position
     * @param current                           初始索引
     * @param srcImage                          商品底图文件
     * @param maskForOrientationImage           蒙版图文件
     * @param srcImageUri                       商品底图地址
     * @param maskForOrientationImageUri        蒙版图地址
     */
    private void onCustomDataPrepared(int sidePosition, int current, File srcImage,
            File maskForOrientationImage, String srcImageUri, String maskForOrientationImageUri) {
        // The images or detail can arrive after the screen has closed. The prepared flag is set
        // only while the view is active, so restoreOrderCustom stays a no-op for an inactive view.
        if (getView() != null && getView().isActive()) {
            mCustomDataPrepared = true;
            mCustomPresenter.init(sidePosition, current, srcImage, maskForOrientationImage, srcImageUri,
                    maskForOrientationImageUri);

            mEditPresenter.init(mCustomBean);

            // Covers the case where the order config was parsed before the product data was ready.
            // parseOrderCustomData covers the opposite order by checking mCustomDataPrepared.
            if (!mIsRestoredOrderData && mOrderCustomData != null) {
                parseOrderConfigData();
            }
        }
    }

    @Override
    public void requestCustomData(DesignLaunchParams designParams) {
        mDesignParams = designParams;

        mCustomBean = designParams.customBean;
        //请求底图和物理底图
        getView().setProgressBarVisible(true, true);
        // skuModels is indexed by sidePosition, so the list must hold an entry at that index. Only
        // the base and mask URLs of the opening side are fetched here.
        final String baseImageUrl = designParams.skuModels.get(designParams.sidePosition).baseUrl;
        final String maskImageUrl = designParams.skuModels.get(designParams.sidePosition).maskUrl;
        // An empty URL reports a network error without downloading anything, but the order-archive
        // handling below still runs.
        if (TextUtils.isEmpty(baseImageUrl) || TextUtils.isEmpty(maskImageUrl)) {
            onRequestError("baseImageUrl或maskImageUrl为空");
        } else {
            // The first argument of each source (0 for base, 1 for mask) is the key the results
            // are later ordered by, so the merged emissions can complete in any order.
            Flowable requestFlowable = ImageFlowable.getImageDownloadOnlyFlowable(0, baseImageUrl)
                    .mergeWith(ImageFlowable.getImageDownloadOnlyFlowable(1, maskImageUrl));

            // Product detail is requested only when the caller did not supply a CustomBean. That
            // request emits key 2 with a null file, and only its side effect of filling
            // mCustomBean matters.
            if (mCustomBean == null) {
                //商品详情的请求
                Single<Sorted<File>> customRequestFlowable = getCustomBeanRequestFlowable(2, designParams);

                requestFlowable = requestFlowable.mergeWith(customRequestFlowable);
            }
            // toSortedList waits for every merged source and orders the results by key. The
            // success handler reads index 0 as the base image and index 1 as the mask, and ignores
            // the key-2 entry. It runs on the main thread because it drives the views. Any single
            // source failing routes to the error handler instead.
            Disposable disposable = requestFlowable.toSortedList()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<List<Sorted<File>>>) list -> {
                        getView().setProgressBarVisible(false);
                        onCustomDataPrepared(designParams.sidePosition, 0, list.get(0).obj, list.get(1).obj,
                                list.get(0).obj.getAbsolutePath(), list.get(1).obj.getAbsolutePath());
                    }, (Consumer<Throwable>) throwable -> {
                        getView().setProgressBarVisible(false);
                        onRequestError("商品图或蒙版图没下下来，或者是商品信息没拉下来");
                    });
            mDisposableList.add(disposable);
        }

        // Without both an md5 and a URL there is no order design to restore, so only the product
        // images are loaded.
        if (TextUtils.isEmpty(designParams.customZipMd5) || TextUtils.isEmpty(designParams.customZipUrl)) {
            return;
        }
        // For an md5 of abc this gives <root>abc.zip and the folder <root>abc/.
        mZipFilePath = SDCardUtil.getCustomZipRootPath() + designParams.customZipMd5 + ".zip";
        File zipFile = new File(mZipFilePath);

        mUnzipFilePath = SDCardUtil.getCustomZipRootPath() + designParams.customZipMd5 + File.separator;//设计文件夹路径
        File unzipFile = new File(mUnzipFilePath);//设计文件夹

        // When both the archive and its unzipped folder already exist, the config is parsed
        // immediately and nothing is downloaded.
        if (zipFile.exists() && unzipFile.exists() && unzipFile.isDirectory()) {
            getView().setRestoreLoadingVisible(true, false);
            parseOrderCustomData(mUnzipFilePath);
        } else {
            // The download verifies the md5, unzips into the design folder and posts progress. Its
            // status updates are observed against the view.
            DownloadManager.getInstance()
                    .download(DownloadParams.Builder.create(designParams.customZipUrl, mZipFilePath)
                            .checkMd5(designParams.customZipMd5)
                            .unZip(mUnzipFilePath)
                            .postProgress()
                            .build())
                    .observe(getView(), t -> {
                        if (DEBUG) {
                            TraceLog.v(TAG, "download status:" + t);
                        }

                        // A null status or a download error ends the restore attempt. The false
                        // argument differs from the true passed when the archive content itself is
                        // unusable.
                        if (t == null || t.getStatus() == DownloadStatus.DOWNLOAD_ERROR) {
                            getView().onRestoreOrderDataFailed(false);
                        } else {
                            int progress = t.getProgress();
                            getView().setDownloadProgress(progress);

                            // DOWNLOAD_SUCCESS only swaps the progress UI for the restore spinner.
                            // Parsing waits for UNZIP_SUCCESS, because the config file exists only
                            // after unzipping.
                            if (t.getStatus() == DownloadStatus.DOWNLOAD_SUCCESS) {
                                getView().setRestoreLoadingVisible(true, false);
                            } else if (t.getStatus() == DownloadStatus.UNZIP_SUCCESS) {
                                parseOrderCustomData(mUnzipFilePath);
                            }
                        }
                    });
            getView().showDownloadLoading();
        }
    }

    /**
     * Callback for the per-resource downloads started by parseOrderConfigData. Statuses for URLs
     * no longer tracked are ignored, so a URL reported twice is counted only once.
     */
    private void onDownloadStatusChanged(DownloadStatus t) {
        if (DEBUG) {
            TraceLog.v(TAG, "download status:" + t);
        }
        if (mDownloadResource.contains(t.getUrl())) {
            if (t.getStatus() == DownloadStatus.DOWNLOAD_ERROR) {
                getView().onRestoreOrderDataFailed(false);
            } else if (t.getStatus() == DownloadStatus.DOWNLOAD_SUCCESS) {
                // Removing the URL and testing for an empty set happen under the same lock that
                // parseOrderConfigData holds when it publishes mOrderCustomState. Only the last
                // finishing download, or the parse itself if nothing was pending, sees both
                // conditions true and starts the restore.
                boolean restoreNow;
                synchronized (mDownloadResource) {
                    mDownloadResource.remove(t.getUrl());
                    restoreNow = mDownloadResource.size() == 0 && mOrderCustomState != null;
                }

                if (restoreNow) {
                    restoreOrderCustom();
                }
            }
        }
    }

    /**
     * Adapts the callback-based product detail request into a Single, so it can be merged with the
     * image downloads and ordered by the given key.
     */
    private Single<Sorted<File>> getCustomBeanRequestFlowable(final int current, final DesignLaunchParams designParams) {
        return Single.create((SingleOnSubscribe<Sorted<File>>) emitter -> {
            requestEditData(designParams.goodsId, new BaseRequestCallback<ActivityPresenter>(
                    ActivityPresenter.this) {
                @Override
                public void onFailure(ActivityPresenter presenter, Call call, IOException e) {
                    onRequestError("商品详情请求本身出错");
                    emitter.onError(e);
                }

                @Override
                public void onResponse(ActivityPresenter presenter, Call call, Response response)
                        throws IOException {
                    // If a CustomBean is already present, the response is not parsed and the
                    // method returns without calling the emitter.
                    if (presenter.mCustomBean != null) {
                        //服务器请求才有用，如果本地已经有了就不需要再进行解析了
                        return;
                    }

                    if (response != null) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            // Reads the whole body as a string; the JSON must contain a "data"
                            // object, and that object is what Gson maps onto CustomBean.
                            String value = body.string();
                            if (!TextUtils.isEmpty(value)) {
                                if (DEBUG) {
                                    TraceLog.d("ActivityPresenter:network", "获取的资源数据：" + value);
                                }
                                // A missing "data" key or malformed JSON throws here; the catch
                                // reports the error and fails the Single.
                                try {
                                    JSONObject jsonObject = new JSONObject(value);
                                    jsonObject = jsonObject.getJSONObject("data");
                                    String data = jsonObject.toString();
                                    if (!TextUtils.isEmpty(data)) {
                                        presenter.mCustomBean = new Gson().fromJson(data, CustomBean.class);
                                        emitter.onSuccess(new Sorted<File>(current, null));
                                        return;
                                    } else {
                                        onRequestError("edit data");
                                        emitter.onError(new RuntimeException("解析商品详情数据出错"));
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    onRequestError("edit data");
                                    emitter.onError(e);
                                    return;
                                }
                            }
                        }
                    }
                    // Reached when the response, its body or its text is null or empty. Each
                    // failure path both shows the network error and fails the emitter.
                    onRequestError("edit data");
                    emitter.onError(new RuntimeException("解析商品详情数据为空"));
                }
            });
        });
    }

    /**
     * Called from network and Rx threads, so the UI work is posted to the view. The active check
     * inside the runnable runs on the view's thread, where a closing screen can be seen.
     */
    private void onRequestError(String request) {
        if (DEBUG) {
            TraceLog.d("ActivityPresenter:network", "error request of " + request);
        }
        getView().post(new Runnable() {
            @Override
            public void run() {
                if (getView().isActive()) {
                    getView().setNetworkErrorVisible(true);
                    mCustomPresenter.getView().onNetError();
                }
            }
        });
    }

    /**
     * Runs on an EventBus background thread, because it reads image sizes and copies files. The
     * event carries the drag layout size in pixels, which the background and mask geometry are
     * derived from. Sides are processed up to the shorter of the order's side list and the
     * design's side list. Any invalid path or malformed element data aborts the whole restore with
     * onRestoreOrderDataFailed(true).
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void parseOrderConfigData(final ParseOrderDataEvent event) {
        getView().setRestoreLoadingVisible(true, false);

        // Clears URLs left from an earlier parse, so only the downloads queued by this run can
        // hold the restore back.
        mDownloadResource.clear();
        final CustomState orderCustomState = new CustomState(mDesignParams.sideList.size());

        for (int i = 0; i < mOrderCustomData.sideList.size() && i < mDesignParams.sideList.size(); i++) {
            OrderCustomData.SideInfo sideInfo = mOrderCustomData.sideList.get(i);
            final List<DragViewState> viewStateList = new ArrayList<>();

            // Offset added to text and sticker indexes so they sort after the base layers: 2 when
            // there is a user photo, otherwise 1, plus 1 for a template. With a photo and a
            // template, a text saved with index 0 gets index 3.
            int currentIndex = 0;
            if (sideInfo.userImage != null) {
                //用户照片
                currentIndex += 2;
            } else {
                currentIndex += 1;
            }
            if (sideInfo.template != null) {
                //是否有模板
                currentIndex += 1;
            }
            // Both sizes are read from the side's URLs and feed the background scale and the mask
            // rectangle computed below.
            final int[] maskImageSize = BitmapUtil.getBitmapWidthAndHeightByUri(
                    mDesignParams.skuModels.get(i).maskUrl);
            final int[] bgBitmapSize = BitmapUtil.getBitmapWidthAndHeightByUri(
                    mDesignParams.skuModels.get(i).baseUrl);

            // Receives the background's drawn offset and size inside the drag layout. The returned
            // scale maps image pixels to layout pixels.
            final int[] bgBitmapDrawPosition = new int[4];//底图真实offset和size，位置信息
            float bgScale = DragLayout.getBackgroundBitmapPosition(bgBitmapSize, event.dragLayoutWidth,
                    event.dragLayoutHeight, bgBitmapDrawPosition, true);

            // The percentages position the mask on the unscaled base image. With percentX 25 and a
            // base width of 800, the offset is 25 * 800 / 100 = 200 px.
            final int maskDrawAreaOffsetX =
                    (int)(mDesignParams.skuModels.get(i).getPercentX() * bgBitmapSize[0] / 100.0);
            final int maskDrawAreaOffsetY =
                    (int)(mDesignParams.skuModels.get(i).getPercentY() * bgBitmapSize[1] / 100.0);//用于绘制物理蒙版

            final DragLayout.MaskParams maskParams = DragLayout.getMaskParams(maskImageSize, bgScale,
                    mDesignParams.skuModels.get(i).maskScale, maskDrawAreaOffsetX, maskDrawAreaOffsetY,
                    bgBitmapDrawPosition);

            // A user photo becomes a Photo state whose image is the preview stored in the archive.
            if (sideInfo.userImage != null) {
                //用户照片
                DragViewState viewState = new DragViewState();
                viewState.category = DragLayout.Category.Photo;
                viewState.isOrderMaterial = true;

                viewState.imagePath = mUnzipFilePath + sideInfo.userImage.preview;
                // The relative name comes from the archive's config, so the resolved path must
                // stay inside the unzip folder. A name that escapes it, such as one using "..",
                // fails the restore.
                if (!isInsideUnzipFolder(viewState.imagePath)) {
                    getView().onRestoreOrderDataFailed(true);
                    return;
                }
                DragViewState eViewState = null;
                // Searches the edit presenter's art and freehand entries for a material whose id
                // matches the saved effect. A match yields a second Style state that keeps the
                // original preview path and the effect's id, type and URL.
                if (sideInfo.userImage.effect != null && mEditPresenter.getStyleEntryList() != null) {
                    for (CustomBean.MaterialEntry e : mEditPresenter.getStyleEntryList()) {
                        if ((TextUtils.equals(e.type, "art") || TextUtils.equals(e.type, "freehand")) && e.childList != null) {
                            for (CustomBean.Material m : e.childList) {
                                if (m.id == sideInfo.userImage.effect.id) {
                                    eViewState = new DragViewState();
                                    eViewState.effectType = e.type;
                                    eViewState.imagePath = mUnzipFilePath + sideInfo.userImage.preview;
                                    eViewState.materialId = sideInfo.userImage.effect.id;
                                    eViewState.category = DragLayout.Category.Style;

                                    eViewState.effectUrl = sideInfo.userImage.effect.url;
                                    break;
                                }
                            }
                        }
                    }
                    // With a matched effect, the photo shows the rendered effect image from the
                    // archive instead of the plain preview, and that path is checked as well.
                    if (eViewState != null) {
                        viewState.imagePath = mUnzipFilePath + sideInfo.userImage.effect.imagePath;
                        if (!isInsideUnzipFolder(viewState.imagePath)) {
                            getView().onRestoreOrderDataFailed(true);
                            return;
                        }

                        //将风格图拷贝到风格图缓存目录中
                        String imageCachePath;
                        if ("art".equals(eViewState.effectType)) {
                            imageCachePath = SDCardUtil.getArtPicLocalPath(
                                    eViewState.imagePath, eViewState.materialId);
                        } else {
                            imageCachePath = SDCardUtil.getSketchImageCachePath(
                                    String.valueOf(eViewState.materialId), eViewState.imagePath);
                        }

                        if (!TextUtils.isEmpty(imageCachePath)) {
                            File imageCacheFile = new File(imageCachePath);
                            if (!imageCacheFile.exists()) {
                                SDCardUtil.copyImage(viewState.imagePath, imageCachePath);
                            }
                        }
                    }
                }
                // centerX and centerY are fractions of the mask area. For a mask at left 100 and
                // width 400, centerX 0.5 and a view width of 200, left becomes 100 + 0.5 * 400 -
                // 200 / 2 = 200.
                viewState.centerX = sideInfo.userImage.centerX;
                viewState.centerY = sideInfo.userImage.centerY;
                viewState.scale = sideInfo.userImage.scale;
                viewState.rotation = sideInfo.userImage.rotation;

                // The photo's base size comes from fitting the bitmap's pixel size into the mask
                // area; the saved scale is stored separately, not multiplied in here.
                final int[] bitmapWH = BitmapUtil.getBitmapWidthAndHeightByUri(viewState.imagePath);
                final int[] initWH =
                        DragLayout.getPhotoInitSize(bitmapWH[0], bitmapWH[1], maskParams.width, maskParams.height,
                                null, true);//用户图初始宽高位置信息
                viewState.width = initWH[0];
                viewState.height = initWH[1];
                viewState.left = (int)(maskParams.left + viewState.centerX * maskParams.width - viewState.width / 2);
                viewState.top = (int)(maskParams.top + viewState.centerY * maskParams.height - viewState.height / 2);

                // The photo is added before its effect state; the final order comes from sorting
                // by index.
                viewStateList.add(viewState);

                if (eViewState != null) {
                    viewStateList.add(eViewState);
                }
            }
            // A template is restored only when it has a mask or a preview name.
            if (sideInfo.template != null) {
                if (!TextUtils.isEmpty(sideInfo.template.mask) || !TextUtils.isEmpty(sideInfo.template.preview)) {
                    //模板
                    DragViewState viewState = new DragViewState();
                    viewState.isOrderMaterial = true;
                    int materialId;
                    // Online element data must split on "|" into exactly three parts, and the
                    // third is the material id, so "a|b|42" gives 42. Offline templates carry the
                    // id in customZipData.
                    if (sideInfo.template.isOnline) {
                        if (TextUtils.isEmpty(sideInfo.template.customElementData) ||
                                sideInfo.template.customElementData.split("\\|").length != 3) {
                            if (DEBUG) {
                                CustomToast.getInstance().show("DEBUG: 模板数据customElementData错误");
                            }
                            getView().onRestoreOrderDataFailed(true);
                            return;
                        }
                        materialId = NumberFormatUtil.parseInt(sideInfo.template.customElementData.split("\\|")[2]);
                        viewState.customElementData = sideInfo.template.customElementData;
                    } else {
                        materialId = NumberFormatUtil.parseInt(sideInfo.template.customZipData);
                        viewState.customElementData = sideInfo.template.customZipData;
                    }
                    viewState.materialId = materialId;

                    // Online single templates are stored under the template cache. Each missing
                    // file's URL is added to mDownloadResource before its download starts, so the
                    // restore cannot run while that file is still missing.
                    if (sideInfo.template.isOnline && !sideInfo.template.isCombination) {
                        viewState.imageUrl = sideInfo.template.preview;
                        viewState.maskUrl = sideInfo.template.mask;

                        if (!TextUtils.isEmpty(viewState.imageUrl) && viewState.imageUrl.startsWith("http")) {
                            viewState.imagePath = SDCardUtil.getTemplatePath(sideInfo.template.preview);

                            File file = new File(viewState.imagePath);
                            if (!file.exists()) {
                                mDownloadResource.add(viewState.imageUrl);

                                DownloadManager.getInstance()
                                        .download(DownloadParams.Builder.create(
                                                viewState.imageUrl, viewState.imagePath).build())
                                        .observe(getView(), t -> onDownloadStatusChanged(t));

                                if (DEBUG) {
                                    TraceLog.v(TAG,
                                            "下载素材:url:" + viewState.imageUrl + "  path:" + viewState.imagePath);
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(viewState.maskUrl) && viewState.maskUrl.startsWith("http")) {
                            viewState.templateMaskUri = SDCardUtil.getTemplatePath(viewState.maskUrl);

                            File file = new File(viewState.templateMaskUri);
                            if (!file.exists()) {
                                mDownloadResource.add(viewState.maskUrl);

                                DownloadManager.getInstance()
                                        .download(DownloadParams.Builder.create(
                                                viewState.maskUrl, viewState.templateMaskUri).build())
                                        .observe(getView(), t -> onDownloadStatusChanged(t));
                                if (DEBUG) {
                                    TraceLog.v(TAG,
                                            "下载素材:url:" + viewState.maskUrl + "  path:" + viewState.templateMaskUri);
                                }
                            }
                        }
                    } else {

                        // Offline and combination templates use files shipped in the archive, and
                        // both the preview and the mask must resolve inside the unzip folder.
                        viewState.imagePath = mUnzipFilePath + sideInfo.template.preview;
                        viewState.templateMaskUri = mUnzipFilePath + sideInfo.template.mask;
                        if (!isInsideUnzipFolder(viewState.imagePath)
                                || !isInsideUnzipFolder(viewState.templateMaskUri)) {
                            getView().onRestoreOrderDataFailed(true);
                            return;
                        }
                    }

                    viewState.customElementData = sideInfo.template.isOnline
                            ? sideInfo.template.customElementData : sideInfo.template.customZipData;

                    // maskCord and maskPixel are "x,y" and "w,h" pairs. A value that does not
                    // split into exactly two parts leaves the corresponding array null.
                    if (!TextUtils.isEmpty(sideInfo.template.maskCord)) {
                        String[] split = sideInfo.template.maskCord.split(",");
                        if (split.length == 2) {
                            viewState.templateMaskShowAreaOffset = new int[2];
                            viewState.templateMaskShowAreaOffset[0] = NumberFormatUtil.parseInt(split[0]);
                            viewState.templateMaskShowAreaOffset[1] = NumberFormatUtil.parseInt(split[1]);
                        }
                    }
                    if (!TextUtils.isEmpty(sideInfo.template.maskPixel)) {
                        String[] split = sideInfo.template.maskPixel.split(",");
                        if (split.length == 2) {
                            viewState.templateMaskShowAreaSize = new int[2];
                            viewState.templateMaskShowAreaSize[0] = NumberFormatUtil.parseInt(split[0]);
                            viewState.templateMaskShowAreaSize[1] = NumberFormatUtil.parseInt(split[1]);
                        }
                    }
                    // isFromDownload marks offline material; getCustomElementData uses it to
                    // choose which of its two output strings the data goes to.
                    viewState.isFromDownload = !sideInfo.template.isOnline;
                    viewState.category = sideInfo.template.isCombination ? DragLayout.Category.Combination_Template
                            : DragLayout.Category.Template;
                    viewStateList.add(viewState);
                }
            }
            // Texts with empty content are skipped. An unparseable color string makes
            // Color.parseColor throw an IllegalArgumentException.
            if (sideInfo.textList != null) {
                for (OrderCustomData.Text text : sideInfo.textList) {
                    if (TextUtils.isEmpty(text.text)) {
                        continue;
                    }
                    DragViewState viewState = new DragViewState();
                    viewState.isOrderMaterial = true;
                    viewState.textColor = Color.parseColor(text.color);
                    // Only an alpha strictly between 0 and 1 replaces the color's alpha channel,
                    // for example 0.5 gives 127. Zero and one keep the alpha of the parsed color.
                    if (text.alpha > 0 && text.alpha < 1) {
                        viewState.textColor = Color.argb((int)(255 * text.alpha), Color.red(viewState.textColor),
                                Color.green(viewState.textColor), Color.blue(viewState.textColor));
                    }
                    viewState.text = text.text;

                    viewState.centerX = text.centerX;
                    viewState.centerY = text.centerY;
                    viewState.scale = text.scale;
                    viewState.rotation = text.rotation;

                    viewState.textFontUrl = text.fontUrl;
                    viewState.textIsBold = text.isBold;
                    viewState.textIsBoldEnable = text.boldEnable;
                    viewState.textGravity = OrderCustomData.convertIntToGravity(text.textAlignment);
                    viewState.customElementData = text.customElementData;
                    viewState.textBoldFontName = text.boldFontName;
                    viewState.textFontName = text.fontName;
                    viewState.index = text.index + currentIndex;

                    // A text box is two thirds of the mask width wide and one third of that wide
                    // tall: a 600 px mask gives 400 by 133.
                    viewState.width = (int)(maskParams.width * 0.6666667F);
                    viewState.height = (int)(viewState.width * 0.33333334F);
                    viewState.left = (int)(viewState.centerX * maskParams.width + maskParams.left - viewState.width / 2);
                    viewState.top =
                            (int)(viewState.centerY * maskParams.height + maskParams.top - viewState.height / 2);

                    // A remote font is cached under a path built from its name and URL, and a
                    // missing file is downloaded and tracked like templates.
                    if (!TextUtils.isEmpty(text.fontUrl) && text.fontUrl.startsWith("http")) {
                        viewState.textFontPath = SDCardUtil.getFontPath(viewState.textFontName, text.fontUrl);
                        File file = new File(viewState.textFontPath);
                        if (!file.exists()) {
                            mDownloadResource.add(text.fontUrl);

                            DownloadManager.getInstance()
                                    .download(DownloadParams.Builder.create(
                                            text.fontUrl, viewState.textFontPath).build())
                                    .observe(getView(), t -> onDownloadStatusChanged(t));
                            if (DEBUG) {
                                TraceLog.v(TAG,
                                        "下载素材:url:" + text.fontUrl + "  path:" + viewState.textFontPath);
                            }
                        }
                    }
                    viewState.category = DragLayout.Category.Text;

                    viewStateList.add(viewState);
                }
            }
            if (sideInfo.stickerList != null) {
                // Stickers without a preview name are skipped, and online element data is
                // validated the same way as for templates.
                for (OrderCustomData.Sticker sticker : sideInfo.stickerList) {
                    if (TextUtils.isEmpty(sticker.preview)) {
                        continue;
                    }
                    DragViewState viewState = new DragViewState();
                    viewState.isOrderMaterial = true;
                    String imagePath;

                    viewState.isFromDownload = !sticker.isOnline;
                    viewState.category = sticker.isCombination ? DragLayout.Category.Combination_Sticker
                            : DragLayout.Category.Sticker;

                    int materialId;
                    if (sticker.isOnline) {
                        if (TextUtils.isEmpty(sticker.customElementData) ||
                                sticker.customElementData.split("\\|").length != 3) {
                            if (DEBUG) {
                                CustomToast.getInstance().show("DEBUG: 贴纸数据customElementData错误");
                            }
                            getView().onRestoreOrderDataFailed(true);
                            return;
                        }
                        materialId = NumberFormatUtil.parseInt(sticker.customElementData.split("\\|")[2]);
                        viewState.customElementData = sticker.customElementData;
                    } else {
                        materialId = NumberFormatUtil.parseInt(sticker.customZipData);
                        viewState.customElementData = sticker.customZipData;
                    }
                    viewState.materialId = materialId;
                    // An online single sticker whose preview is not an http URL is skipped without
                    // failing the restore. A missing local file is queued for download, and its
                    // size is measured from the URL in the meantime.
                    if (sticker.isOnline && !sticker.isCombination) {
                        if (!sticker.preview.startsWith("http")) {
                            continue;
                        }
                        imagePath = SDCardUtil.getStickerPath(sticker.preview);
                        viewState.imagePath = imagePath;
                        viewState.imageUrl = sticker.preview;

                        File file = new File(imagePath);
                        if (!file.exists()) {
                            mDownloadResource.add(sticker.preview);

                            DownloadManager.getInstance()
                                    .download(DownloadParams.Builder.create(
                                            sticker.preview, imagePath).build())
                                    .observe(getView(), t -> onDownloadStatusChanged(t));
                            if (DEBUG) {
                                TraceLog.v(TAG,
                                        "下载素材:url:" + sticker.preview + "  path:" + viewState.imagePath);
                            }
                            //本地文件尚未下载，用网络地址获取图片尺寸
                            imagePath = viewState.imageUrl;
                        } else {
                            imagePath = viewState.imagePath;
                        }
                    } else {
                        // Offline and combination stickers come from the archive and must resolve
                        // inside the unzip folder.
                        imagePath = mUnzipFilePath + sticker.preview;
                        if (!isInsideUnzipFolder(imagePath)) {
                            getView().onRestoreOrderDataFailed(true);
                            return;
                        }
                        viewState.imagePath = imagePath;
                    }

                    // The sticker's base size comes from fitting the measured bitmap into the mask
                    // area, and it is positioned around the saved centre like the photo.
                    final int[] bitmapWH = BitmapUtil.getBitmapWidthAndHeightByUri(imagePath);
                    viewState.customElementData =
                            sticker.isOnline ? sticker.customElementData : sticker.customZipData;
                    viewState.rotation = sticker.rotation;
                    viewState.scale = sticker.scale;
                    viewState.centerX = sticker.centerX;
                    viewState.centerY = sticker.centerY;
                    viewState.index = sticker.index + currentIndex;
                    final int[] initWH =
                            DragLayout.getStickerInitSize(bitmapWH[0], bitmapWH[1], maskParams.width, maskParams.height);
                    viewState.width = initWH[0];
                    viewState.height = initWH[1];
                    viewState.left =
                            (int)(maskParams.left + viewState.centerX * maskParams.width - viewState.width / 2);
                    viewState.top =
                            (int)(maskParams.top + viewState.centerY * maskParams.height - viewState.height / 2);

                    viewStateList.add(viewState);
                }
            }
            // Sorts ascending by index, which sets the layer order the side is restored with.
            Collections.sort(viewStateList, new Comparator<DragViewState>() {
                @Override
                public int compare(DragViewState o1, DragViewState o2) {
                    return o1.index - o2.index;
                }
            });
            orderCustomState.setItemState(i, viewStateList, maskParams);
        }

        // mOrderCustomState is published and the pending set checked under the lock that
        // onDownloadStatusChanged uses. A download finishing at the same moment therefore cannot
        // be missed, and cannot trigger a restore before the state exists.
        boolean restoreNow;
        synchronized (mDownloadResource) {
            mOrderCustomState = orderCustomState;
            restoreNow = mDownloadResource.size() == 0;
        }

        if (restoreNow) {
            restoreOrderCustom();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
     * stops a sibling folder such as abcd from matching a base of abc. An IOException counts as
     * outside, which makes the caller fail the restore.
     */
    private boolean isInsideUnzipFolder(String path) {
        try {
            String base = new File(mUnzipFilePath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Does nothing until the product data is prepared. The restore itself is posted to the view's
     * thread, and 800 ms later the spinner is hidden and the order is marked restored.
     */
    private void restoreOrderCustom() {
        if (!mCustomDataPrepared) {
            return;
        }
        getView().post(new Runnable() {
            @Override
            public void run() {
                mCustomPresenter.restoreOrderData(mOrderCustomState);
            }
        });
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                getView().setRestoreLoadingVisible(false, true);

                mIsRestoredOrderData = true;
            }
        }, 800);
    }

    /**
     * A drag width of 0 means the layout has not been measured yet, so the size is read in a
     * runnable posted to the view, after the layout already queued on its thread. Either path
     * posts the event to the EventBus background handler, which needs this presenter to be
     * registered with EventBus.
     */
    private void parseOrderConfigData() {
        final int dragWidth = mCustomPresenter.getView().getDragLayoutWidth();
        if (dragWidth == 0) {
            mCustomPresenter.getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new ParseOrderDataEvent(mCustomPresenter.getView().getDragLayoutWidth(),
                            mCustomPresenter.getView().getDragLayoutHeight()));
                }
            }, 0);
        } else {
            EventBus.getDefault().post(new ParseOrderDataEvent(dragWidth, mCustomPresenter.getView().getDragLayoutHeight()));
        }
    }

    /**
     * Reads the config JSON from the unzipped folder. A null or empty string makes Gson return
     * null, and then no restore starts and no failure is reported. Malformed JSON is caught and
     * reported as unusable archive content.
     */
    private void parseOrderCustomData(final String unzipFilePath) {
        String configPath = SDCardUtil.getCustomZipConfigPath(unzipFilePath);

        String result = StorageUtil.readString(new File(configPath));
        try {
            mOrderCustomData = new Gson().fromJson(result, OrderCustomData.class);
            if (mCustomDataPrepared && mOrderCustomData != null) {
                parseOrderConfigData();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (DEBUG) {
                CustomToast.getInstance().show("DEBUG：解析config失败");
            }
            getView().onRestoreOrderDataFailed(true);
        }
    }

    /**
     * A missing bundle means a fresh start. Otherwise the custom state and content-changed flag go
     * back first, then the edit state for the saved side, then the side switch and the selected
     * material entry. A missing position key reads as 0.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        int current = savedInstanceState.getInt(SAVED_INSTANCE_CURRENT_POSITION);
        CustomState customState = (CustomState)savedInstanceState.getSerializable(SAVED_INSTANCE_STATE_CUSTOM);

        mCustomPresenter.setCustomState(customState);
        mCustomPresenter.getView().setContentChange(savedInstanceState.getBoolean(SAVED_INSTANCE_IS_CONTENT_CHANGE));

        // Edit state is restored only when the saved state holds an entry for the saved side.
        if (customState != null && customState.getItemStateForPosition(current) != null) {
            mEditPresenter.restoreEditState(customState.getItemStateForPosition(current));
        }

        // The images and the side indicator are refreshed only when the saved side differs from
        // the current one.
        if (current >= 0 && current != mCustomPresenter.getCurrentSidePosition()) {
            mCustomPresenter.refreshSkuImage(current, true);

            mCustomPresenter.getView().notifySideChanged(current);
        }

        mEditPresenter.setCurrentMaterialEntry(
                (CustomBean.MaterialEntry)savedInstanceState.getParcelable(SAVED_INSTANCE_MATERIAL_ENTRY));
    }

    /**
     * Saves a copy of the custom state in which the current side is replaced with the live layout
     * state, and the edit presenter's state is added for that side.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        int position = mCustomPresenter.getCurrentSidePosition();
        CustomState customState = mCustomPresenter.getCustomState();
        if (customState != null) {
            long[] entryIds = customState.getSelectedMaterialEntryIds();
            DragViewState[][] itemStates = customState.getItemStates();
            if (entryIds != null && itemStates != null) {
                DragLayout.ItemState state = mCustomPresenter.getView().getState();

                // Arrays.copyOf copies only the outer arrays, so the inner per-side arrays are
                // shared with the live state. setItemState then replaces the current side's entry
                // in the copy.
                CustomState customStateClone = new CustomState(entryIds.length);
                long[] selectedMaterialEntryIds = Arrays.copyOf(entryIds, entryIds.length);
                DragViewState[][] viewsClone = Arrays.copyOf(itemStates, itemStates.length);

                customStateClone.setSelectedMaterialEntryIds(selectedMaterialEntryIds);
                customStateClone.setItemStates(viewsClone);
                customStateClone.setItemState(position, state);
                customStateClone.addItemState(position, mEditPresenter.getSaveState());

                outState.putSerializable(SAVED_INSTANCE_STATE_CUSTOM, customStateClone);
            }
        }
        outState.putBoolean(SAVED_INSTANCE_IS_CONTENT_CHANGE, mCustomPresenter.getView().isContentChange());
        outState.putInt(SAVED_INSTANCE_CURRENT_POSITION, position);
        outState.putParcelable(SAVED_INSTANCE_MATERIAL_ENTRY, mEditPresenter.getCurrentMaterialEntry());
    }

    /**
     * Both setters return this so they can be chained while wiring the presenters.
     */
    @Override
    public ActivityContract.Presenter setCustomPresenter(CustomContract.Presenter customPresenter) {
        mCustomPresenter = customPresenter;
        return this;
    }

    @Override
    public ActivityContract.Presenter setEditPresenter(EditContract.Presenter editPresenter) {
        mEditPresenter = editPresenter;
        return this;
    }

    /**
     * Disposes each stored subscription on top of the base unregistration; the list itself is
     * kept.
     */
    @Override
    public void unregisterEventBus() {
        super.unregisterEventBus();
        for (Disposable d : mDisposableList) {
            d.dispose();
        }
    }

    /**
     * Asynchronous GET for a product's detail. The request names every material type this screen
     * can show, and the response reaches the callback.
     */
    public static void requestEditData(String goodsId, BaseRequestCallback callback) {
        Map<String, String> map = new HashMap<>();
        map.put("goods_id", goodsId);
        map.put("goods_material_type",
                "template,sticker,art,freehand,album,text,pattern,combination");
        HttpClientUtil.getInstance()
                .requestGetASync(ConstantApi.getCustomUrl(), map, callback);
    }

    /**
     * Returns a pair whose first string joins the data of non-downloaded elements with ";" and
     * whose second joins downloaded ones with ",". Only elements overlapping their side's mask
     * count. Per side, the first visible combination element is kept and later combination
     * elements are dropped. A visible online sticker "a|b|1" plus a downloaded template "7" gives
     * ("a|b|1", "7"). A null or empty state returns null.
     */
    public static Pair<String, String> getCustomElementData(final CustomState customState) {
        if (customState != null && customState.getItemStates() != null &&
                customState.getItemStates().length > 0) {
            StringBuilder builder = new StringBuilder();
            StringBuilder elementBuilder = new StringBuilder();
            for (int i = 0; i < customState.getItemStates().length; i++) {
                DragViewState[] views = customState.getItemStates()[i];
                DragLayout.MaskParams maskParams = customState.getMaskParams(i);

                if (views != null && maskParams != null) {
                    boolean hasCombination = false;

                    for (DragViewState v : views) {
                        if (v.customElementData != null) {
                            boolean isCombination = v.category == DragLayout.Category.Combination_Sticker
                                    || v.category == DragLayout.Category.Combination_Template;

                            if (isMaterialVisible(v, maskParams) && (!hasCombination || !isCombination)) {
                                if (isCombination) {
                                    hasCombination = true;
                                }

                                if (v.isFromDownload) {
                                    elementBuilder.append(v.customElementData).append(",");
                                } else {
                                    builder.append(v.customElementData).append(";");
                                }
                            }
                        }
                    }
                }
            }
            // Each builder has one trailing separator when non-empty; removing it yields a plain
            // joined list.
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            if (elementBuilder.length() > 0) {
                elementBuilder.deleteCharAt(elementBuilder.length() - 1);
            }

            return new Pair<>(builder.toString(), elementBuilder.toString());
        }

        return null;
    }

    /**
     * The element's scale is applied around its centre before testing overlap: a 100 by 50 view
     * with scale 2 is tested as 200 by 100 around the same centre. RectF.intersect is true only
     * for an overlap of positive area, so rectangles that merely touch count as not visible.
     */
    public static boolean isMaterialVisible(DragViewState v, DragLayout.MaskParams m) {
        Rect vRect = new Rect(v.left, v.top, v.left + v.width, v.top + v.height);

        RectF vRectF = new RectF(vRect.exactCenterX() - v.width * v.scale / 2,
                vRect.exactCenterY() - v.height * v.scale / 2,
                vRect.exactCenterX() + v.width * v.scale / 2,
                vRect.exactCenterY() + v.height * v.scale / 2);

        RectF mRectF = new RectF(m.left, m.top, m.left + m.width, m.top + m.height);

        return vRectF.intersect(mRectF);
    }

    /**
     * Warms Glide's disk cache through the application context without displaying anything. For
     * each entry it preloads the tab icon, or the normal and selected icons when a tab appearance
     * is set. Art and freehand entries preload up to five child thumbnails. Other entries preload
     * from their material list, using a cached list read from file or else requesting one.
     */
    public static void preloadMaterialThumbnail(@NonNull CustomBean bean) {
        if (CollectionUtils.isEmpty(bean.materialEntryList)) {
            return;
        }
        for (CustomBean.MaterialEntry entry : bean.materialEntryList) {
            // Without a tab appearance, art and freehand entries skip the entry icon here; their
            // first children's thumbnails are preloaded below.
            if (entry.tabAppearance == null) {
                if (!TextUtils.isEmpty(entry.picUrl) &&
                        !TextUtils.equals(entry.type, "art") &&
                        !TextUtils.equals(entry.type, "freehand")) {
                    Glide.with(MeiYin.getApplication())
                            .downloadOnly()
                            .load(entry.picUrl)
                            .submit();
                }
            } else {
                if (entry.tabAppearance.normal != null && !TextUtils.isEmpty(entry.tabAppearance.normal.picUrl)) {
                    Glide.with(MeiYin.getApplication())
                            .downloadOnly()
                            .load(entry.tabAppearance.normal.picUrl)
                            .submit();
                }
                if (entry.tabAppearance.selected != null && !TextUtils.isEmpty(entry.tabAppearance.selected.picUrl)) {
                    Glide.with(MeiYin.getApplication())
                            .downloadOnly()
                            .load(entry.tabAppearance.selected.picUrl)
                            .submit();
                }
            }
            if (CollectionUtils.isEmpty(entry.childList)) {
                continue;
            }
            if (TextUtils.equals(entry.type, "art") || TextUtils.equals(entry.type, "freehand")) {
                for (int i = 0; i < 5 && i < entry.childList.size(); i++) {
                    //图片科技和改图的根据缩略图地址预加载
                    CustomBean.Material material = entry.childList.get(i);
                    if (material != null && !TextUtils.isEmpty(material.picUrl)) {
                        Glide.with(MeiYin.getApplication())
                                .downloadOnly()
                                .load(entry.childList.get(i).picUrl)
                                .submit();
                    }
                }
                continue;
            }
            // The first child is the material passed to the edit presenter's cache lookup and list
            // request for this type.
            CustomBean.Material material = entry.childList.get(0);

            if (material != null) {
                List selected = EditPresenter.getMaterialCacheFromFile(entry.type, material);
                if (selected == null) {
                    EditPresenter.requestMaterialListData(entry.type, material,
                            list -> preloadMaterialThumbnail(entry.type, list));
                } else {
                    preloadMaterialThumbnail(entry.type, selected);
                }
            }
        }
    }

    /**
     * Preloads the first five thumbnails, or twelve for stickers. Combination lists are cast to
     * CombinationBean and every other type to StickerOrTemplateBean, so a list whose elements are
     * another type throws ClassCastException.
     */
    private static void preloadMaterialThumbnail(String type, List<? extends Unique> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        int total = 5;
        if (TextUtils.equals("sticker", type)) {
            total = 12;
        }

        if (TextUtils.equals("combination", type)) {
            for (int j = 0; j < total && j < list.size(); j++) {
                CombinationBean bean = (CombinationBean)list.get(j);
                if (bean != null && !TextUtils.isEmpty(bean.thumbnail)) {
                    Glide.with(MeiYin.getApplication())
                            .downloadOnly()
                            .load(bean.thumbnail)
                            .submit();
                }
            }
        } else {
            for (int j = 0; j < total && j < list.size(); j++) {
                StickerOrTemplateBean bean = (StickerOrTemplateBean)list.get(j);
                if (bean != null && !TextUtils.isEmpty(bean.thumbnail)) {
                    Glide.with(MeiYin.getApplication())
                            .downloadOnly()
                            .load(bean.thumbnail)
                            .submit();
                }
            }
        }
    }
}
