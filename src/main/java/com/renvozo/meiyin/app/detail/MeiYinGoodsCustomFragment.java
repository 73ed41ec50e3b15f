/*
 * Groups a product's SKU models into one side list per sale-property value, shows them in a
 * preview pager, and composites each side's user layers onto the goods' base and mask images.
 * Layer states sit in mItemStates by property and side, with mCurItemStates aliasing the selected
 * row; design results replace it and flag other properties for lazy conversion. RefreshSkuHandler
 * fills each page from a host screenshot, a disk cache or downloaded images, rendering through
 * handlePreviewBitmap off the main thread. Buying passes through login, where LoginToBuy renders
 * buy-size images and a design zip, then handleBuy uploads them and onUploadSuccess opens order
 * confirmation.
 */
package com.renvozo.meiyin.app.detail;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.app.common.listener.SkuImageLoadListener;
import com.renvozo.meiyin.app.common.mvp.contract.Contract;
import com.renvozo.meiyin.app.common.upload.MeiYinUploadActivity;
import com.renvozo.meiyin.app.common.upload.mvp.IUploadBean;
import com.renvozo.meiyin.app.design.activity.ActivityPresenter;
import com.renvozo.meiyin.app.design.activity.DesignLaunchParams;
import com.renvozo.meiyin.app.design.activity.MeiYinDesignActivity;
import com.renvozo.meiyin.app.design.custom.CustomFragment;
import com.renvozo.meiyin.app.design.custom.model.OrderCustomData;
import com.renvozo.meiyin.app.design.edit.model.CustomState;
import com.renvozo.meiyin.app.detail.event.DesignEnterAnimEvent;
import com.renvozo.meiyin.app.detail.event.LoginSuccessEvent;
import com.renvozo.meiyin.app.detail.event.UpdateToolbarGoodsViewEvent;
import com.renvozo.meiyin.app.detail.event.UploadGoodsImageEvent;
import com.renvozo.meiyin.app.detail.model.GetPreviewBitmap;
import com.renvozo.meiyin.app.detail.viewmodel.DetailViewModel;
import com.renvozo.meiyin.app.detail.widget.GoodsPreviewPager;
import com.renvozo.meiyin.app.detail.widget.GoodsViewContainer;
import com.renvozo.meiyin.app.web.MeiYinOrderConfirmActivity;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.bean.CustomGoodsOrder;
import com.renvozo.meiyin.bean.CustomGoodsSkuBean;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.bean.ImageBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.bean.UploadFileBean;
import com.renvozo.meiyin.constant.RequestCode;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.network.download.DownloadManager;
import com.renvozo.meiyin.network.download.DownloadParams;
import com.renvozo.meiyin.network.download.DownloadStatus;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.CollectionUtils;
import com.renvozo.meiyin.util.DeviceUtil;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.ImageUrlUtil;
import com.renvozo.meiyin.util.NumberFormatUtil;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.util.glide.SimpleBitmapRequestListener;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;
import com.renvozo.meiyin.widget.drag.config.CustomBitmapConfig;
import com.renvozo.meiyin.widget.drag.config.DefaultStateConfig;
import com.renvozo.meiyin.widget.drag.config.PreviewBitmapConfig;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class MeiYinGoodsCustomFragment extends MeiYinBaseFragment {

    /**
     * Argument key for the GoodsBean passed to newInstance; initData reads it back from the
     * arguments bundle.
     */
    private static final String EXTRA_CUSTOM_GOODS = "custom_goods";
    /**
     * Key under which onSaveInstanceState stores mIndex, so onViewCreated can restore both mIndex
     * and mLastIndex to the same property.
     */
    private static final String SAVED_INSTANCE_SALE_INDEX = "saved_instance_sale_index";
    /**
     * Key for the parcelable array of the selected property's side states; onViewCreated puts it
     * back into mItemStates at the restored index.
     */
    private static final String SAVED_INSTANCE_STATE_CUSTOM = "saved_instance_state_custom";
    /**
     * Suffix of each rendered buy-size preview file; handleCustomPhoto prefixes it with the
     * current time in milliseconds, so every buy attempt writes new files.
     */
    private static final String PREVIEW_PHOTO_NAME = "preview.png";

    /**
     * Suffix of the composited custom-layer image saved while buying; handlePreviewBitmap prefixes
     * goodsId and side position, so the same side of the same goods reuses one path.
     */
    private static final String CUSTOM_PHOTO_NAME = "custom.png";
    private static final String TAG = "MeiYinGoodsCustomFragment";

    private static final boolean DEBUG = MeiYin.isDebug();
    /**
     * File name generateFileName falls back to when a side has no state or no layer list, so all
     * such previews in one cache directory share this name.
     */
    private static final String DEFAULT_PREVIEW_CACHE_FILE_NAME = "custom_detail_preview_cache";
    /**
     * Read once when the class loads; used as both width and height of the on-screen preview
     * render and as the size of the goods shot for the design enter animation.
     */
    private static final int PREVIEW_SIZE = DeviceUtil.getScreenWidth();
    private GoodsPreviewPager mPreviewVp;
    private ImageView mScreenShotIv;  // 切换面时，截图控件
    private LinearLayout mSelectContentLl;  // 选项卡：颜色或者模板
    private HorizontalScrollView mSelectScrollView;
    private TextView mSelectTypeTv;  // 选项卡：类型名称
    private TextView mSideIndexTv;   // 当前面片第某面
    private TextView mSideNameTv;    // 面片名

    private View mCurGuideTips;

    /**
     * Side-indexed states of the selected property. It is assigned the same array object as
     * mItemStates[mIndex] in initData, the tab listener and backLastCheck, so writing one of its
     * slots also updates mItemStates.
     */
    private DragLayout.ItemState[] mCurItemStates;   // 图层数据
    /**
     * Indexed as [property index][side index]; initData allocates it as mSkuModelList.size() rows
     * of mSideCount empty slots each.
     */
    private DragLayout.ItemState[][] mItemStates; // 图层数据

    private GoodsBean mGoodsBean;
    private StickerOrTemplateBean mDefaultTemplateBean;  // 默认模板
    private int mCurSidePosition;  // 用户当前编辑第几面
    private int mIndex = -1;    // 当前选择第几组sku
    /**
     * Only set to mIndex after a preview for the current property actually loads; backLastCheck
     * rolls the selection back to it when a load fails.
     */
    private int mLastIndex = mIndex;  // 用于处理切换属性的时候，网络异常，需要重置index

    /**
     * Upper bound handed to GetPreviewBitmap and SkuImageLoadListener. initData raises it when
     * under 1000, and handleCustomPhoto halves it on every failed attempt.
     */
    private int mMaxSize = DimenUtil.SCREEN_WIDTH;

    private String mPhotoPath;          // 用户照片//从外面设置过来的照片
    private boolean mIsCustomBitmapFitCenterByDefault;  // 设置定制照片是否需要fitCenter填充
    private DetailLaunchParams mDetailLaunchParams;
    private DragLayout.TemplateInfo mDefaultTemplate;  //保存模板图片 和 遮罩的本地路径，下载完成触发更新

    private boolean mIsFirstReedit = true;  //是否第一次设计

    /**
     * One slot per side, filled by handlePreviewBitmap only while buying; an empty slot marks a
     * side with no saved custom image, and openGoodsOrderActivity and uploadGoodsData skip those
     * sides.
     */
    private String[] mCustomPaths;// 切图产生的照片磁盘路径

    private List<String> mPreviewPaths; //用来储存参与定制的商品图（Uri之一）
    private List<String> mPreviewUrls;//用来储存定制后的商品图（Uri之一）
    private String mPreviewBase64Str; // 商品预览图base64编码

    /**
     * Number of sides, taken from the first property's list; stays 0 when the goods have no
     * property details, which LoginToBuy treats as one side.
     */
    private int mSideCount;
    // 定制相关信息
    private String mCustomZipFilePath;//定制zip压缩包文件路径
    private String mCustomZipFileMd5;//定制zip压缩包文件Md5
    private String mCustomZipFileUrl;//定制zip压缩包Url

    /**
     * Uploaded custom-layer images gathered by onUploadSuccess. When both this list and
     * mPreviewUrls are non-empty, handleBuy goes straight to order confirmation without uploading
     * again.
     */
    private List<ImageBean> mCustomImageBeans;
    /**
     * Order built by ensureClickBuy or parsed from the SKU page result; getCustomGoodsOrder copies
     * its skuId, num, price and prop into the final order.
     */
    private CustomGoodsOrder mCustomGoodsOrder;

    /**
     * Side names in the order of the goods' sideList; its indexes line up with side positions in
     * each property's side list.
     */
    private ArrayList<String> mSideNameList;
    /**
     * One list per property group, in the order groups first appear in propDetailList, each list
     * ordered by side.
     */
    private List<ArrayList<GoodsBean.SkuModel>> mSkuModelList;

    private ViewPagerAdapter mPreviewAdapter;

    /**
     * Filled by DragLayout.getMaskParams in the download callback and read as left, top, right,
     * bottom when building the target rect of the design enter animation.
     */
    private int[] mBgBound = new int[4];
    /**
     * Runs background writes of preview bitmaps to the disk cache.
     */
    private ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * Keys of preview saves still running, mapped to their side position. A duplicate key is not
     * saved twice, and refreshSkuImage does not re-render a side while its save is in flight.
     */
    private Map<String, Integer> mTaskKeyMap = new ConcurrentHashMap<>();

    /**
     * Set once the default template preview file is on disk; setDefaultTemplate needs this and
     * mTemplateMaskLoaded before it builds mDefaultTemplate.
     */
    private boolean mTemplatePreViewLoaded;
    /**
     * Set once the default template mask is on disk, or at once when the template has no mask.
     */
    private boolean mTemplateMaskLoaded;
    /**
     * Taken from the launch params; when set on first creation, onCreate opens the design screen
     * right away.
     */
    private boolean mIsFromEffect;
    private String mTemplatePreViewPath;
    private String mTemplateMaskPath;
    private String mDefaultPicPath;
    /**
     * Set when the default picture is on disk; page 0 skips its first refresh until this is true,
     * if a default picture was requested.
     */
    private boolean mDefaultPicDownloaded;

    /**
     * Static flag set each time this class launches the design screen; nothing in this class
     * clears it.
     */
    public static boolean sGotoDesign;
    /**
     * First non-null value from the activity's DetailViewModel design data; later values are
     * ignored.
     */
    private CustomBean mDesignCustomBean;
    /**
     * Online element data from ActivityPresenter.getCustomElementData, extended in
     * handleCustomPhoto with the default template when side 0 has no state.
     */
    private String mCustomOnlineElementData;
    /**
     * Download element data from the same getCustomElementData call, passed into the final order.
     */
    private String mCustomDownloadElementData;
    /**
     * Cancelled and replaced by a new AnimatorSet on every property switch that has an old
     * preview; onDestroy ends it if still running.
     */
    private AnimatorSet mPreviewAnimator;

    /**
     * The launch params go in under the literal "detail_params", the same key initData reads.
     */
    public static MeiYinGoodsCustomFragment newInstance(GoodsBean goodsBean, DetailLaunchParams detailLaunchParams) {
        MeiYinGoodsCustomFragment fragment = new MeiYinGoodsCustomFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_CUSTOM_GOODS, goodsBean);
        args.putParcelable("detail_params", detailLaunchParams);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies one file into the zip list and returns the entry name the config should use. Example:
     * originPath "/x/a.png", desPrefix "photo_", side 1 gives entry "photo_1_a.png". A URL is
     * mapped to Glide's cache file for it; if no local file exists, nothing is added and
     * originPath is returned as is.
     */
    private String addZipInfo(List<Pair<File, String>> files, String originPath, String desPrefix, int side) {
        String desPath = originPath;
        // A picture the layer shows from its URL (a combination's) goes in as the file Glide holds for it.
        String localPath = originPath != null && originPath.startsWith("http")
                ? BitmapUtil.getGlideCachePath(getActivity(), originPath) : originPath;
        if (!TextUtils.isEmpty(localPath)) {
            File file = new File(localPath);
            if (file.exists()) {
                desPath = desPrefix + side + "_" + file.getName();
                files.add(new Pair<>(file, desPath));
            }
        }
        return desPath;
    }

    /**
     * Compares dotted versions part by part as integers, with missing parts counted as 0. Example:
     * "1.10" against "1.9" compares 10 with 9 and returns 1; "1.2" against "1.2.0" returns 0.
     */
    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? NumberFormatUtil.parseInt(pa[i].trim()) : 0;
            int vb = i < pb.length ? NumberFormatUtil.parseInt(pb[i].trim()) : 0;
            if (va != vb) return va < vb ? -1 : 1;
        }
        return 0;
    }

    /**
     * Rolls the tab selection back to the last property that loaded. The work is posted to the UI
     * thread because callers include Glide listener callbacks.
     */
    private void backLastCheck() {
        if (null == getActivity() || getActivity().isFinishing()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIndex != mLastIndex) {
                    // Both indexes must name existing tabs; the pager page position is left as it
                    // is.
                    if (mIndex < mSelectContentLl.getChildCount() && mLastIndex < mSelectContentLl.getChildCount()) {
                        View selectItemView = mSelectContentLl.getChildAt(mIndex);
                        View lastSelectView = mSelectContentLl.getChildAt(mLastIndex);
                        if (null != selectItemView && null != lastSelectView) {
                            selectItemView.setSelected(false);
                            lastSelectView.setSelected(true);
                            // Restores the alias between mCurItemStates and the last property's
                            // row before the pager rebuilds with that property's side list.
                            mCurItemStates = mItemStates[mLastIndex];
                            mPreviewAdapter.updateData(mSkuModelList.get(mLastIndex));
                            mPreviewAdapter.notifyDataSetChanged();
                            mIndex = mLastIndex; // 更新当前选中
                        }
                    }
                }
            }
        });
    }

    /**
     * Converts a state taken from another property into the current property's mask on one side.
     * The target must already have mask params and the source must have layers; otherwise the
     * current target is returned unchanged.
     */
    private DragLayout.ItemState checkConvertItemStates(DragLayout.ItemState itemState, int sideIndex) {
        DragLayout.ItemState itemStateTarget = mCurItemStates[sideIndex];
        if (itemStateTarget != null && itemStateTarget.mMaskParams != null) {
            DragLayout.MaskParams curMaskParams = itemStateTarget.mMaskParams;
            if (itemState != null && itemState.mItemStates != null) {
                GoodsBean.SkuModel skuModel = mPreviewAdapter.getSkuModel(sideIndex);
                if (mGoodsBean != null && skuModel != null) {
                    // The old preview cache for this side and property is deleted first, since the
                    // cached image no longer matches the converted layers.
                    deletePreviewCacheFile(skuModel, sideIndex, mIndex);
                }
                // Cleared before converting so later loads of this side treat it as up to date.
                curMaskParams.needConvert = false;
                itemStateTarget = DragLayout.convertDragViewState(itemState, curMaskParams);
                mCurItemStates[sideIndex] = itemStateTarget;
            }
        }
        return itemStateTarget;
    }

    private void clearCustomUris() {
        mCustomPaths = null;
        mCustomImageBeans.clear();
    }

    private void clearPreviewUris() {
        mPreviewPaths.clear();
        mPreviewUrls.clear();
    }

    /**
     * Applies the design screen's returned states side by side to the selected property; only
     * indexes present in both arrays are handled, so extra sides on either side are left alone.
     */
    private void convertCurPropItemStates(DragLayout.ItemState[] oldItemStates) {
        if (null == mCurItemStates) {
            return;
        }
        for (int i = 0; i < mCurItemStates.length && i < oldItemStates.length; i++) {
            checkConvertItemStates(oldItemStates[i], i);
        }
    }

    /**
     * Lazily brings one side of the current property up to date. If its mask is flagged, the flag
     * is cleared and the same side of another property whose mask is not flagged becomes the
     * source for checkConvertItemStates. Example: after a design edit on property 0, switching to
     * property 2 converts its side 0 from property 0's side 0. Returns null if no such source
     * exists.
     */
    private DragLayout.ItemState convertPropItemStates(int sideIndex, int propIndex) {
        if (null == mItemStates || null == mCurItemStates) {
            return null;
        }
        if (mCurItemStates.length <= sideIndex) {
            return null;
        }
        DragLayout.ItemState itemState = mCurItemStates[sideIndex];
        if (itemState == null || itemState.mMaskParams == null) {
            return itemState;
        }
        if (itemState.mMaskParams.needConvert) {
            itemState.mMaskParams.needConvert = false;
            DragLayout.ItemState itemStateSave = null;
            for (int i = 0; i < mItemStates.length; i++) {
                // The property being converted is never its own source.
                if (i == propIndex) {
                    continue;
                }
                if (mItemStates[i] != null && mItemStates[i].length > sideIndex) {
                    itemStateSave = mItemStates[i][sideIndex];
                }
                if (itemStateSave != null && itemStateSave.mMaskParams != null) {
                    // A flagged state is itself out of date, so it cannot serve as a source.
                    if (itemStateSave.mMaskParams.needConvert) {
                        continue;
                    }
                    return checkConvertItemStates(itemStateSave, sideIndex);
                }
            }
            return null;
        }
        return itemState;
    }

    /**
     * 删除缓存文件，在当前预览图失效时调用
     */
    private void deletePreviewCacheFile(GoodsBean.SkuModel skuModel, int sideIndex, int propIndex) {
        // Removes the whole cache directory for this goods, side and property, so every cached
        // preview file in it goes, whatever layer hash named it.
        if (null == skuModel) return;
        String previewCachePath = SDCardUtil.getCustomDetailPreviewCacheDir(generateDirFileName(skuModel, sideIndex, propIndex));
        File file = new File(previewCachePath);
        if (file.exists()) {
            boolean isSuccess = SDCardUtil.deleteDir(file);
            if (DEBUG)
                TraceLog.v("MeiYinGoodsCustomFragment:deletePreviewCacheFile", "删除无效预览图缓存"
                        + "，previewCachePath = " + previewCachePath + " , result = " + isSuccess);
        }
    }

    /**
     * Resolves the default picture's local path from its URL; if the file is already there it is
     * applied at once, otherwise the download status is observed for this fragment's lifecycle.
     */
    private void downloadDefaultPicture() {

        mDefaultPicPath = SDCardUtil.getStickerPath(mDetailLaunchParams.defaultPic);
        File file = new File(mDefaultPicPath);
        if (file.exists()) {
            mDefaultPicDownloaded = true;
            setDefaultPicture();
        } else {
            DownloadParams params =
                    DownloadParams.Builder.create(mDetailLaunchParams.defaultPic, mDefaultPicPath).build();
            DownloadManager.getInstance().download(params).observe(this, status -> {
                if (DEBUG) TraceLog.v("MeiYinGoodsCustomFragment", "download status:" + status);
                if (status == null) return;
                // Only a successful download refreshes the page; other statuses are ignored here.
                if (status.getStatus() == DownloadStatus.DOWNLOAD_SUCCESS) {
                    mDefaultPicDownloaded = true;
                    setDefaultPicture();
                }
            });
        }
    }

    /**
     * Fetches the default template's preview and optional mask. The toolbar update event is posted
     * by whichever download finishes second, after setDefaultTemplate has built the template.
     */
    private void downloadTemplate() {
        mTemplatePreViewPath = SDCardUtil.getTemplatePath(mDefaultTemplateBean.preview);
        File previewFile = new File(mTemplatePreViewPath);
        // When the preview is already on disk, setDefaultTemplate is left to the mask branch
        // below, which calls it in every case.
        if (previewFile.exists()) {
            mTemplatePreViewLoaded = true;
        } else {

            DownloadParams params =
                    DownloadParams.Builder.create(mDefaultTemplateBean.preview, mTemplatePreViewPath).build();
            DownloadManager.getInstance().download(params).observe(this, status -> {
                if (status == null) return;
                if (status.getStatus() == DownloadStatus.DOWNLOAD_SUCCESS) {
                    mTemplatePreViewLoaded = true;
                    setDefaultTemplate();
                    // Posted only when the mask is also ready, so the toolbar refreshes once both
                    // parts exist.
                    if (mTemplateMaskLoaded) EventBus.getDefault().post(new UpdateToolbarGoodsViewEvent());
                }
            });
        }

        if (!TextUtils.isEmpty(mDefaultTemplateBean.mask)) {
            mTemplateMaskPath = SDCardUtil.getTemplatePath(mDefaultTemplateBean.mask);
            File maskFile = new File(mTemplateMaskPath);
            if (maskFile.exists()) {
                mTemplateMaskLoaded = true;
                setDefaultTemplate();
            } else {
                DownloadParams params =
                        DownloadParams.Builder.create(mDefaultTemplateBean.mask, mTemplateMaskPath).build();
                DownloadManager.getInstance().download(params).observe(this, status -> {
                    if (status == null) return;
                    if (status.getStatus() == DownloadStatus.DOWNLOAD_SUCCESS) {
                        mTemplateMaskLoaded = true;
                        setDefaultTemplate();
                        if (mTemplatePreViewLoaded) EventBus.getDefault().post(new UpdateToolbarGoodsViewEvent());
                    }
                });
            }
        } else {
            // A template without a mask counts as mask-ready, so the preview alone decides
            // readiness.
            mTemplateMaskLoaded = true;
            setDefaultTemplate();
        }
    }


    /**
     * A current SKU whose skuId is "0" has no concrete SKU, so the SKU page is shown instead of
     * buying directly. Otherwise a one-item order is built from the first sale property's value at
     * mIndex. Any exception, such as a missing current model, is printed and the click does
     * nothing.
     */
    private void ensureClickBuy() {
        try {
            int buyIndex = mIndex;
            GoodsBean.SkuModel currentSkuModel = mPreviewAdapter.getCurrentSkuModel();
            if (currentSkuModel.skuInfo.skuId.equals("0")) {
                showSku();
            } else {
                List<CustomGoodsSkuBean.Prop> prop = new ArrayList<>();
                CustomGoodsSkuBean.Prop skuProp = new CustomGoodsSkuBean.Prop();
                skuProp.name = mGoodsBean.salePropList.get(0).name;
                skuProp.value = mGoodsBean.salePropList.get(0).values.get(buyIndex).name;
                prop.add(skuProp);

                // Empty unless the page was opened to reorder an earlier order.
                String orderId = "";
                if (!TextUtils.isEmpty(mDetailLaunchParams.orderId)) {
                    orderId = mDetailLaunchParams.orderId;
                }
                CustomGoodsOrder customGoodsOrder = new CustomGoodsOrder.Builder()
                        .skuId(currentSkuModel.skuInfo.skuId)
                        .num("1")
                        .picUrl(currentSkuModel.baseUrl)
                        .onlineElementData(mCustomOnlineElementData)
                        .prop(prop)
                        .price(currentSkuModel.skuInfo.price)
                        .goodsId(mGoodsBean.goodsId)
                        .customZipUrl(mCustomZipFileUrl)
                        .customZipMd5(mCustomZipFileMd5)
                        .reorderId(orderId)
                        .build();

                onBuyClick(customGoodsOrder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cache directory key built from the SKU's image and mask geometry, side, property index and
     * this fragment's hashCode. The hashCode part keeps two fragment instances from sharing a
     * directory; onDestroy deletes these directories.
     */
    private String generateDirFileName(GoodsBean.SkuModel skuModel, int sideIndex, int propIndex) {
        return SDCardUtil.generateKey(skuModel.id
                + skuModel.baseUrl
                + skuModel.maskUrl
                + skuModel.baseRatio
                + skuModel.maskScale
                + skuModel.maskCord
                + skuModel.getPercentX()
                + skuModel.getPercentY()
                + sideIndex
                + propIndex
                + hashCode());
    }

    /**
     * Names the cache file after the layer list's hashCode in hex, so a list with a different hash
     * gets a different file inside the same directory.
     */
    private String generateFileName(DragLayout.ItemState state) {
        String s = DEFAULT_PREVIEW_CACHE_FILE_NAME;
        if (null == state || null == state.mItemStates) return s;
        return Integer.toHexString(state.mItemStates.hashCode());
    }

    /**
     * Builds the final order from uploaded results. Photos become "url|1|md5" entries joined by
     * ";", previews and side ids are joined by ";", and skuId, num, price and prop come from
     * mCustomGoodsOrder.
     */
    private CustomGoodsOrder getCustomGoodsOrder(String goodsId, List<ImageBean> userImageUriList, List<String> previewPaths, List<String> sideIds, String[] side) {
        String userImageUri = "";
        String previewPath = "";
        StringBuilder userImageUrl = new StringBuilder();
        StringBuilder previewUrl = new StringBuilder();
        if (userImageUriList != null && userImageUriList.size() > 0) {
            for (int i = 0; i < userImageUriList.size(); i++) {
                IUploadBean imageBean = userImageUriList.get(i);
                // Example: two uploaded images give "u1|1|m1;u2|1|m2;", and the trailing ";" is
                // cut below.
                userImageUrl.append(imageBean.getUploadUrl()).append("|").append(1).append("|").append(imageBean.getMd5()).append(";");
            }
            String s = userImageUrl.toString();
            userImageUri = s.substring(0, s.length() - 1);
        }
        // Callers pass the uploaded preview URLs here, so the picUrl field lists those URLs in
        // side order.
        if (previewPaths.size() > 0) {
            for (int i = 0; i < previewPaths.size(); i++) {
                String uri = previewPaths.get(i);
                previewUrl.append(uri).append(";");
            }
            String s = previewUrl.toString();
            previewPath = s.substring(0, s.length() - 1);
        }
        StringBuilder sideId = new StringBuilder();
        for (String id : sideIds) {
            sideId.append(id).append(";");
        }

        String sideIdStr = sideId.toString();
        // The trailing separator is only cut when at least one id was appended.
        if (!TextUtils.isEmpty(sideIdStr)) {
            sideIdStr = sideIdStr.substring(0, sideIdStr.length() - 1);
        }

        String orderId = "";
        if (!TextUtils.isEmpty(mDetailLaunchParams.orderId)) {
            orderId = mDetailLaunchParams.orderId;
        }
        CustomGoodsOrder customGoodsOrder = new CustomGoodsOrder.Builder()
                .skuId(mCustomGoodsOrder.skuId)
                .num(mCustomGoodsOrder.num)
                .sideId(sideIdStr)
                .picUrl(previewPath)
                .photos(userImageUri)
                .onlineElementData(mCustomOnlineElementData)
                .downloadElementData(mCustomDownloadElementData)
                .price(mCustomGoodsOrder.price)
                .goodsId(goodsId)
                .c2CmallData("")
                .photosTitle(getSideNames(side))
                .type("4")
                .prop(mCustomGoodsOrder.prop)
                .customZipUrl(mCustomZipFileUrl)
                .customZipMd5(mCustomZipFileMd5)
                .reorderId(orderId)
                .build();
        return customGoodsOrder;
    }

    /**
     * Turns one side's layers into the order's SideInfo: templates, stickers, text, the user photo
     * and its effect. With allMaterialVisible false, layers other than Style that
     * ActivityPresenter reports as not visible within the mask are left out. Returns null when the
     * side has no layers.
     */
    private OrderCustomData.SideInfo getSideInfo(DragLayout.ItemState itemState, DragLayout.MaskParams maskParams, int side, boolean allMaterialVisible) {
        if (DEBUG) TraceLog.v("MeiYinGoodsCustomFragment", "定制zip包: 生成第" + side + "面的定制信息");
        OrderCustomData.SideInfo orderSideInfo = null;
        if (itemState != null && !CollectionUtils.isEmpty(itemState.mItemStates)) {
            orderSideInfo = new OrderCustomData.SideInfo();
            boolean hasPhoto = false;
            String userPhotoPath = null;
            for (DragViewState dragViewState : itemState.mItemStates) {
                if (!allMaterialVisible && dragViewState.category != DragLayout.Category.Style
                        && !ActivityPresenter.isMaterialVisible(dragViewState, maskParams)) {
                    continue;
                }
                if (dragViewState.category == DragLayout.Category.Template
                        || dragViewState.category == DragLayout.Category.Combination_Template) {
                    orderSideInfo.template = new OrderCustomData.Template();
                    orderSideInfo.template.isCombination = dragViewState.category == DragLayout.Category.Combination_Template;
                    orderSideInfo.template.isOnline = !dragViewState.isFromDownload;
                    // Online single templates are named by URL; downloaded or combination
                    // templates use local paths, which makeCustomZip later packs and renames.
                    if (!dragViewState.isFromDownload && !orderSideInfo.template.isCombination) {
                        orderSideInfo.template.preview = dragViewState.imageUrl;
                        orderSideInfo.template.mask = dragViewState.maskUrl;
                    } else {
                        orderSideInfo.template.mask = dragViewState.templateMaskUri;
                        orderSideInfo.template.preview = dragViewState.imagePath;
                    }
                    // Written as "x,y" only when the offset array has exactly two values.
                    if (dragViewState.templateMaskShowAreaOffset != null && dragViewState.templateMaskShowAreaOffset.length == 2) {
                        orderSideInfo.template.maskCord = dragViewState.templateMaskShowAreaOffset[0] + ","
                                + dragViewState.templateMaskShowAreaOffset[1];
                    }
                    if (dragViewState.templateMaskShowAreaSize != null && dragViewState.templateMaskShowAreaSize.length == 2) {
                        orderSideInfo.template.maskPixel = dragViewState.templateMaskShowAreaSize[0] + ","
                                + dragViewState.templateMaskShowAreaSize[1];
                    }
                    // Element data goes to customZipData for downloaded material and to
                    // customElementData for online material.
                    if (dragViewState.isFromDownload) {
                        orderSideInfo.template.customZipData = dragViewState.customElementData;
                    } else {
                        orderSideInfo.template.customElementData = dragViewState.customElementData;
                    }

                    if (DEBUG)
                        TraceLog.v("MeiYinGoodsCustomFragment", "定制zip包: 模板-" + orderSideInfo.template.toString());
                } else if (dragViewState.category == DragLayout.Category.Sticker
                        || dragViewState.category == DragLayout.Category.Combination_Sticker) {
                    if (orderSideInfo.stickerList == null) {
                        orderSideInfo.stickerList = new ArrayList<>();
                    }
                    OrderCustomData.Sticker sticker = new OrderCustomData.Sticker();
                    sticker.isOnline = !dragViewState.isFromDownload;
                    sticker.isCombination = dragViewState.category == DragLayout.Category.Combination_Sticker;
                    // Same rule as templates: online single stickers keep their URL, others their
                    // local path for the zip.
                    sticker.preview = (!dragViewState.isFromDownload && !sticker.isCombination) ? dragViewState.imageUrl : dragViewState.imagePath;
                    if (dragViewState.isFromDownload) {
                        sticker.customZipData = dragViewState.customElementData;
                    } else {
                        sticker.customElementData = dragViewState.customElementData;
                    }
                    sticker.rotation = dragViewState.rotation;
                    sticker.scale = dragViewState.scale;
                    sticker.centerX = dragViewState.centerX;
                    sticker.centerY = dragViewState.centerY;
                    sticker.index = dragViewState.index;
                    orderSideInfo.stickerList.add(sticker);
                    if (DEBUG) TraceLog.v("MeiYinGoodsCustomFragment", "定制zip包: 贴纸-" + sticker.toString());
                } else if (dragViewState.category == DragLayout.Category.Text) {
                    if (orderSideInfo.textList == null) {
                        orderSideInfo.textList = new ArrayList<>();
                    }
                    OrderCustomData.Text text = new OrderCustomData.Text();
                    text.text = dragViewState.text;
                    text.centerX = dragViewState.centerX;
                    text.centerY = dragViewState.centerY;
                    text.scale = dragViewState.scale;
                    text.rotation = dragViewState.rotation;
                    text.fontUrl = dragViewState.textFontUrl;
                    // The RGB part is written as six hex digits and alpha is split out. Example:
                    // textColor 0x80FF0000 gives "#FF0000" and alpha 128/255, about 0.502.
                    text.color = String.format("#%06X",
                            (0xFFFFFF & Color.argb(0, Color.red(dragViewState.textColor),
                                    Color.green(dragViewState.textColor),
                                    Color.blue(dragViewState.textColor))));
                    // 单独取出透明度
                    text.alpha = Color.alpha(dragViewState.textColor) / 255.0f;
                    text.isBold = dragViewState.textIsBold;
                    text.boldEnable = dragViewState.textIsBoldEnable;
                    text.textAlignment = OrderCustomData.convertGravityToInt(dragViewState.textGravity);
                    text.customElementData = dragViewState.customElementData;
                    text.boldFontName = dragViewState.textBoldFontName;
                    text.fontName = dragViewState.textFontName;
                    text.index = dragViewState.index;
                    orderSideInfo.textList.add(text);
                    if (DEBUG) TraceLog.v("MeiYinGoodsCustomFragment", "定制zip包: 文字-" + text.toString());

                } else if (dragViewState.category == DragLayout.Category.Photo) {
                    // The first photo layer fixes the preview path; later photo layers overwrite
                    // position, scale and rotation, and userPhotoPath ends as the last photo's
                    // path.
                    if (orderSideInfo.userImage == null) {
                        orderSideInfo.userImage = new OrderCustomData.UserImage();
                        orderSideInfo.userImage.preview = dragViewState.imagePath;
                    }
                    userPhotoPath = dragViewState.imagePath;
                    orderSideInfo.userImage.centerX = dragViewState.centerX;
                    orderSideInfo.userImage.centerY = dragViewState.centerY;
                    orderSideInfo.userImage.scale = dragViewState.scale;
                    orderSideInfo.userImage.rotation = dragViewState.rotation;
                    hasPhoto = true;
                } else if (dragViewState.category == DragLayout.Category.Style) {
                    // A style layer's rendered image replaces the photo preview. "art" and
                    // "freehand" map to effect types; any other value leaves the type unset.
                    if (orderSideInfo.userImage == null) {
                        orderSideInfo.userImage = new OrderCustomData.UserImage();
                    }
                    orderSideInfo.userImage.preview = dragViewState.imagePath;
                    orderSideInfo.userImage.effect = new OrderCustomData.Effect();
                    if (TextUtils.equals(dragViewState.effectType, "art")) {
                        orderSideInfo.userImage.effect.type = "Prisma";
                    } else if (TextUtils.equals(dragViewState.effectType, "freehand")) {
                        orderSideInfo.userImage.effect.type = "HandDraw";
                    }
                    orderSideInfo.userImage.effect.id = (int) dragViewState.materialId;
                    orderSideInfo.userImage.effect.url = dragViewState.effectUrl;
                }
            }
            // Pairs the effect with the source photo path, so the zip carries both the rendered
            // image and the original.
            if (orderSideInfo.userImage != null && orderSideInfo.userImage.effect != null && userPhotoPath != null)
                orderSideInfo.userImage.effect.imagePath = userPhotoPath;
            // The user image is kept only when a photo layer existed and a preview path is set; a
            // style layer without a photo ends with userImage null.
            if (hasPhoto && !TextUtils.isEmpty(orderSideInfo.userImage.preview)) {
                if (DEBUG)
                    TraceLog.v("MeiYinGoodsCustomFragment", "定制zip包: 照片-" + orderSideInfo.userImage.toString());
                // 处理过大照片
                int[] originSize = BitmapUtil.getBitmapWidthAndHeightByUri(orderSideInfo.userImage.preview);
                GoodsBean.SkuModel model = mPreviewAdapter.getSkuModel(side);
                int customizableWidth = 0;
                int customizableHeight = 0;
                if (null != model) {
                    String pix = model.pix;
                    if (!TextUtils.isEmpty(pix)) {
                        String[] split = pix.split(",");
                        if (split.length == 2) {
                            customizableWidth = NumberFormatUtil.parseInt(split[0]);
                            customizableHeight = NumberFormatUtil.parseInt(split[1]);
                        }
                    }
                }
                if (customizableWidth > 0 && customizableHeight > 0) {
                    if (DEBUG)
                        TraceLog.v("MeiYinGoodsCustomFragment", "定制zip包: 压缩照片-"
                                + " origin: " + originSize[0] + "*" + originSize[1] + "  " +
                                "定制区域：" + customizableWidth + "*" + customizableHeight);
                    if (originSize[0] > customizableWidth && originSize[1] > customizableHeight) {
                        Bitmap bitmap = null;
                        try {
                            // Glide's blocking get cannot run on the main thread; the buy path
                            // reaches here from a worker thread started in LoginToBuy.
                            bitmap = Glide.with(this)
                                    .asBitmap()
                                    .load(orderSideInfo.userImage.preview).submit(customizableWidth, customizableHeight)
                                    .get();
                            boolean isPNG = "png".equals(BitmapUtil.getImageType(orderSideInfo.userImage.preview));
                            // The saved copy keeps the original file's extension, taken from its
                            // last dot.
                            String lowResolutionPhoto = SDCardUtil.getSaveCustomZipPhotoPath(side, orderSideInfo.userImage.preview.substring(orderSideInfo.userImage.preview.lastIndexOf(".")));
                            BitmapUtil.saveImage(bitmap, lowResolutionPhoto, !isPNG);
                            orderSideInfo.userImage.preview = lowResolutionPhoto;
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                orderSideInfo.userImage = null;
            }
        }
        return orderSideInfo;
    }

    /**
     * Joins side names with ";"; example: ["Front","Back"] gives "Front;Back". Null or empty input
     * gives an empty string.
     */
    private String getSideNames(String[] side) {
        if (side == null || side.length == 0) {
            return "";
        }
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < side.length; i++) {
            buffer.append(side[i]);
            if (i < side.length - 1) {
                buffer.append(";");
            }
        }
        return buffer.toString();
    }

    /**
     * Picks the next buy step. No saved custom images means nothing was designed, so the prompt
     * dialog is shown. Already uploaded images and preview URLs go straight to order confirmation.
     * Otherwise the files are uploaded.
     */
    private void handleBuy() {
        if (null == getActivity() || getActivity().isFinishing()) return;
        if (mCustomPaths == null || mCustomPaths.length <= 0) {
            // The prompt only appears when the pager has a current SKU model.
            if (mPreviewAdapter.getCurrentSkuModel() != null) {
                setActivityProgressBarVisible(false);
                mPreviewUrls.clear();
                showNothingPromptDialog();
            }
        } else {
            if (mCustomImageBeans.size() != 0 && mPreviewUrls.size() != 0) {
                setActivityProgressBarVisible(false);
                openGoodsOrderActivity(mCustomImageBeans, mPreviewUrls);
            } else {
                uploadGoodsData();
            }
        }
    }

    /**
     * 处理定制照片
     */
    private void handleCustomPhoto() {
        // Renders only sides not yet in mPreviewPaths, so a retry keeps previews already saved.
        // Must run off the main thread: handlePreviewBitmap returns null there, which this loop
        // reads as a network failure.
        if (!hasDesign()) return;
        try {
            for (int i = mPreviewPaths.size(); i < mSideCount; i++) {
                // 生成图处理
                final Bitmap bitmap = handlePreviewBitmap(
                        new GetPreviewBitmap(mMaxSize,
                                mPreviewAdapter.getCurrentPreview().getWidth(),
                                mPreviewAdapter.getCurrentPreview().getHeight(),
                                i,
                                i == 0 ? mPhotoPath : null,
                                i == 0 ? mDefaultPicPath : null));
                if (bitmap == null) {
                    CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                    // Any failure clears all preview paths, so the next attempt starts again from
                    // side 0.
                    clearPreviewUris();
                    return;
                }
                String previewPath = SDCardUtil.CACHE_PATH_UPLOAD + System.currentTimeMillis() + "_" + PREVIEW_PHOTO_NAME;
                if (!BitmapUtil.saveImage(bitmap, previewPath, false, 90)) {
                    CustomToast.getInstance().show(R.string.meiyin_sd_space_insufficient);
                    clearPreviewUris();
                    return;
                }
                mPreviewPaths.add(previewPath);
            }
            // The zip is built after every side rendered, since getSideInfo reads
            // mCustomPaths-independent layer data but handlePreviewBitmap may have seeded default
            // layers.
            handleCustomZipData();
            mCustomOnlineElementData = null;
            if (mCurItemStates != null) {
                CustomState customState = new CustomState(mCurItemStates);
                Pair<String, String> customElementData = ActivityPresenter.getCustomElementData(customState);
                mCustomOnlineElementData = customElementData == null ? null : customElementData.first;
                mCustomDownloadElementData = customElementData == null ? null : customElementData.second;
                // With no state on side 0, the default template is still recorded in the element
                // data. Example: parent id 12 and material id 34 give "|12|34", appended after ";"
                // when data already exists.
                if (customState.getItemStateForPosition(0) == null) {
                    if (mDefaultTemplate != null) {
                        StringBuilder elements = new StringBuilder();
                        elements.append("|")
                                .append(mDefaultTemplate.materialParentId)
                                .append("|")
                                .append(mDefaultTemplate.materialId);
                        mCustomOnlineElementData = TextUtils.isEmpty(mCustomOnlineElementData) ?
                                elements.toString() : mCustomOnlineElementData + ";" + elements;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            TraceLog.e(TAG, e.getMessage());
            clearPreviewUris();
            if (mMaxSize > 0) {
                mMaxSize /= 2;
                handleCustomPhoto();
            }
        }
    }

    /**
     * Builds the design zip from the selected property's sides that have both layers and mask
     * params. If none qualify but the page was launched with a photo, a side 0 entry is
     * synthesized from the default template and that photo. No zip is made when there is neither.
     */
    private void handleCustomZipData() {
        if (mCurItemStates == null || mPreviewAdapter == null) return;
        if (DEBUG) TraceLog.v("MeiYinGoodsCustomFragment", "定制zip包: 开始生成定制内容zip包" + hasDesign());
        OrderCustomData orderCustomData = new OrderCustomData();
        orderCustomData.sideList = new ArrayList<>(mCurItemStates.length);
        //分析定制面数据
        for (int i = 0; i < mCurItemStates.length && i < mSideCount; i++) {
            if (mCurItemStates[i] == null || CollectionUtils.isEmpty(mCurItemStates[i].mItemStates)
                    || mCurItemStates[i].mMaskParams == null) {
                continue;
            }
            // False means layers not visible inside the mask are dropped from the order data.
            OrderCustomData.SideInfo side = getSideInfo(mCurItemStates[i], mCurItemStates[i].mMaskParams, i, false);
            side.sideName = mSideNameList.get(i);
            orderCustomData.sideList.add(side);
        }

        if (CollectionUtils.isEmpty(orderCustomData.sideList)) {
            if (!hasDesign() || TextUtils.isEmpty(mPhotoPath)) return;
            GoodsBean.SkuModel model = mPreviewAdapter.getSkuModel(0);
            if (model == null) return;
            String glideBaseCachePath = BitmapUtil.getGlideCachePath(getActivity(), model.baseUrl);
            String glideMaskCachePath = BitmapUtil.getGlideCachePath(getActivity(), model.maskUrl);
            int outWidth = mPreviewAdapter.getCurrentPreview().getWidth();
            int outHeight = mPreviewAdapter.getCurrentPreview().getHeight();
            // Mask geometry is computed from the Glide-cached base and mask image sizes, fitted to
            // the current preview view's size.
            DragLayout.MaskParams maskParams = DragLayout.getMaskParams(
                    BitmapUtil.getBitmapWidthAndHeightByUri(glideBaseCachePath),
                    BitmapUtil.getBitmapWidthAndHeightByUri(glideMaskCachePath),
                    model.maskScale,
                    model.getPercentX(), model.getPercentY(), true, outWidth, outHeight, null);
            // Holds at most a template and a photo.
            ArrayList<DragViewState> dragViewState = new ArrayList<>(2);//最多两个结果，先创建好，优化性能
            //设置模板参数
            if (mDefaultTemplate != null) {
                DragViewState template = new DragViewState();
                template.category = DragLayout.Category.Template;
                template.materialId = mDefaultTemplate.materialId;
                template.customElementData = mDefaultTemplate.customElementData;
                template.templateMaskShowAreaOffset = mDefaultTemplate.maskShowAreaOffset;
                template.templateMaskShowAreaSize = mDefaultTemplate.maskShowAreaSize;
                template.imageUrl = mDefaultTemplate.previewUrl;
                template.maskUrl = mDefaultTemplate.maskUrl;
                dragViewState.add(template);
            }

            DragViewState userPhoto = new DragViewState();
            userPhoto.category = DragLayout.Category.Photo;
            userPhoto.imagePath = mPhotoPath;
            userPhoto.rotation = 0;
            userPhoto.centerX = 0.5f;
            userPhoto.centerY = 0.5f;
            // Fit-center scaling of the photo within the mask area takes precedence over template
            // placement.
            if (mIsCustomBitmapFitCenterByDefault) {
                int[] photoSize = BitmapUtil.getBitmapWidthAndHeightByUri(userPhoto.imagePath);
                int[] initSize = DragLayout.getPhotoInitSize(photoSize[0], photoSize[1], maskParams.width, maskParams.height, null, true);
                userPhoto.scale = BitmapUtil.getFitCenterParams(initSize[0], initSize[1], maskParams.width, maskParams.height, null);
            } else if (mDefaultTemplateBean != null && mDefaultTemplate != null) {//有模板的处理
                int[] templateCoordinateAndSize = mDefaultTemplateBean.combineTemplateCoordinateAndSize();
                if (templateCoordinateAndSize != null && templateCoordinateAndSize.length == 4) {
                    int[] photoSize = BitmapUtil.getBitmapWidthAndHeightByUri(userPhoto.imagePath);
                    int[] initSize = DragLayout.getPhotoInitSize(photoSize[0], photoSize[1], maskParams.width, maskParams.height, null, true);
                    int[] maskSize = BitmapUtil.getBitmapWidthAndHeightByUri(mDefaultTemplate.maskUri);
                    int[] offsets = new int[2];
                    float scale =
                            BitmapUtil.getFitCenterParams(maskSize[0], maskSize[1], maskParams.width, maskParams.height, offsets);
                    int showAreaWidth = (int) (scale * templateCoordinateAndSize[2]);
                    int showAreaHeight = (int) (scale * templateCoordinateAndSize[3]);
                    userPhoto.scale =
                            BitmapUtil.getCenterCropParams(initSize[0], initSize[1], showAreaWidth, showAreaHeight, null);
                    userPhoto.centerX = (scale * templateCoordinateAndSize[0] + (offsets[0] / 2) + showAreaWidth / 2f) / maskParams.width;
                    userPhoto.centerY = (scale * templateCoordinateAndSize[1] + (offsets[1] / 2) + showAreaHeight / 2f) / maskParams.height;
                } else {
                    userPhoto.scale = 1;
                }
            } else {
                userPhoto.scale = 1;
            }
            dragViewState.add(userPhoto);
            // True keeps every layer, since this synthesized side has no mask visibility to test.
            OrderCustomData.SideInfo side = getSideInfo(new DragLayout.ItemState(dragViewState, maskParams), maskParams, 0, true);
            side.sideName = mSideNameList.get(0);
            orderCustomData.sideList.add(side);
        }

        makeCustomZip(orderCustomData);
    }

    /**
     * Records the key and returns true only if no save with this key is in flight.
     */
    private boolean handleNewTask(String key, int propIndex) {
        if (!mTaskKeyMap.containsKey(key)) {
            mTaskKeyMap.put(key, propIndex);
            return true;
        }
        return false;
    }

    /**
     * Reads the launch arguments and groups the goods' SKU models by property. Each model id is
     * split at its last ";" into a group key and a side id; example: "red;s1" goes to group "red"
     * at the position of "s1" in sideList. Models whose side id is not a known side are skipped.
     */
    private void initData() {
        Bundle bundle = getArguments();
        if (null == bundle) return;
        mGoodsBean = bundle.getParcelable(EXTRA_CUSTOM_GOODS);
        mDetailLaunchParams = bundle.getParcelable("detail_params");
        if (null == mDetailLaunchParams) return;
        mPhotoPath = mDetailLaunchParams.customPhotoPath;
        mIsFromEffect = mDetailLaunchParams.isFromEffect;
        mIsCustomBitmapFitCenterByDefault = mDetailLaunchParams.photoFitCenter;
        mCustomZipFileUrl = mDetailLaunchParams.orderCustomUrl;
        mCustomZipFileMd5 = mDetailLaunchParams.customMd5;

        mSkuModelList = new ArrayList<>();
        if (null != mGoodsBean && null != mGoodsBean.propDetailList && !mGoodsBean.propDetailList.isEmpty()) {
            mSideCount = 1;
            List<String> sideIds = new ArrayList<>();
            if (mGoodsBean.sideList != null) {
                mSideNameList = new ArrayList<>();
                for (GoodsBean.Side side : mGoodsBean.sideList) {
                    mSideNameList.add(side.name);
                    sideIds.add(side.id);
                }
            }

            String targetPrefix = null;
            // The target group comes from the launch params, falling back to the goods' default,
            // and is only looked up on first load.
            if (mIndex < 0) {
                targetPrefix = mDetailLaunchParams.propDetailId;
                if (TextUtils.isEmpty(targetPrefix)) {
                    targetPrefix = mGoodsBean.defaultPropDetailId;
                }
            }
            Map<String, ArrayList<GoodsBean.SkuModel>> skuListMap = new LinkedHashMap<>();
            String keyTemp;
            ArrayList<GoodsBean.SkuModel> skuModelsTemp;
            int colorIndex;
            int sideIndex;
            for (GoodsBean.SkuModel model : mGoodsBean.propDetailList) {
                colorIndex = model.id.lastIndexOf(";");
                // An id without ";" uses the whole id as both key and side id.
                keyTemp = model.id.substring(0, colorIndex != -1 ? colorIndex : model.id.length());
                sideIndex = sideIds.indexOf(model.id.substring(colorIndex != -1 ? colorIndex + 1 : 0, model.id.length()));
                if (sideIndex == -1)
                    continue;
                skuModelsTemp = skuListMap.get(keyTemp);
                if (skuModelsTemp == null) {
                    skuModelsTemp = new ArrayList<>();
                    skuListMap.put(keyTemp, skuModelsTemp);
                }
                // An exact id match selects this group; a prefix match selects it only when the
                // id's first ";" segment equals the target. Example: target "red" matches "red;s1"
                // but not "reddish;s1".
                if (mIndex < 0 && targetPrefix != null) {
                    if (targetPrefix.equals(model.id)) {
                        mIndex = skuListMap.size() - 1;
                    } else if (!TextUtils.isEmpty(model.id) && model.id.startsWith(targetPrefix)) {
                        String[] split = model.id.split(";");
                        if (split.length > 0) {
                            colorIndex = skuListMap.size() - 1;
                            mIndex = !targetPrefix.equals(split[0]) ? mIndex : colorIndex;
                        }
                    }
                }
                // Inserts at the side's index when the list is long enough, else appends. Example:
                // side s2 arriving first then s1 gives [s1, s2].
                skuModelsTemp.add(sideIndex < skuModelsTemp.size() ? sideIndex : skuModelsTemp.size(), model);
            }

            for (Map.Entry<String, ArrayList<GoodsBean.SkuModel>> entry : skuListMap.entrySet()) {
                mSkuModelList.add(entry.getValue());
            }

            mItemStates = new DragLayout.ItemState[mSkuModelList.size()][];
            // All rows get the first group's side count; 0 when there are no groups.
            mSideCount = mSkuModelList.size() > 0 ? mSkuModelList.get(0).size() : 0;
            for (int i = 0; i < mItemStates.length; i++) {
                mItemStates[i] = new DragLayout.ItemState[mSideCount];
            }

            if (mGoodsBean.defaultMaterial != null) {
                mDefaultTemplateBean = mGoodsBean.defaultMaterial.templateInfo;
            }

            // With no target found, the first property is selected and counted as already loaded.
            if (mIndex < 0) {
                mLastIndex = mIndex = 0;
            }
            if (mCurItemStates == null) {
                if (mItemStates.length > mIndex) {
                    mCurItemStates = mItemStates[mIndex];
                }
            }
        }
        // Screens narrower than 1000 pixels get a larger bound. Example: 720 gives 1080 since 1080
        // ≥ 1000; 600 gives 1200 because 900 is too small.
        if (mMaxSize < 1000) {
            int factor = (mMaxSize * 1.5f) >= 1000 ? (int) (mMaxSize * 1.5f) : mMaxSize * 2;
            mMaxSize = factor;
        }

        // Downloads start here, so their callbacks may arrive before the view exists;
        // setDefaultTemplate and setDefaultPicture skip the refresh until the adapter has a
        // current page.
        if (mDefaultTemplateBean != null && mDefaultTemplateBean.preview != null) {
            downloadTemplate();
        }
        if (!TextUtils.isEmpty(mDetailLaunchParams.defaultPic)) {
            downloadDefaultPicture();
        }
        mPreviewPaths = new ArrayList<>();
        mPreviewUrls = new ArrayList<>();
        mCustomImageBeans = new ArrayList<>();

        // Sets a 5000 ms timeout on this fragment's Glide requests.
        Glide.with(this)
                .applyDefaultRequestOptions(new RequestOptions().timeout(5000));
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // Observed on the activity-scoped view model; the first non-null design bean is kept and
        // its material thumbnails preloaded.
        ViewModelProviders.of(activity)
                .get(DetailViewModel.class)
                .getDesignLiveData()
                .observe(this, customBean -> {
                    if (mDesignCustomBean == null) {
                        if (customBean == null) return;
                        mDesignCustomBean = customBean;
                        ActivityPresenter.preloadMaterialThumbnail(mDesignCustomBean);
                    }
                });
    }

    /**
     * Builds one tab per property value, capped by the number of property groups: text tabs when
     * the first value has no color, otherwise thumbnails of each group's first side. Selecting a
     * tab swaps the side states, animates the preview change and drops rendered buy data.
     */
    private void initSelectContent(final GoodsBean.SaleProperty saleProperty) {
        if (mSkuModelList.size() == 0 || mPreviewVp == null) {
            return;
        }
        mSelectContentLl.removeAllViews();
        final View.OnClickListener tabClickListener = click -> {
            // Clicks within 500 ms of an earlier action are ignored, as is a click on the tab
            // already selected.
            if (MeiYinBaseActivity.isProcessing(500)) {
                return;
            }
            if (click.isSelected()) {
                return;
            }
            for (int i = 0; i < mSelectContentLl.getChildCount(); i++) {
                View currentView = mSelectContentLl.getChildAt(i);
                currentView.setSelected(false);      // 非选中项切换成非选中的样式
            }
            click.setSelected(true);
            int index = (Integer) click.getTag(R.id.meiyin_custom_detail_select_index);
            // mLastIndex is left unchanged so a failed load can roll back to the previous
            // property.
            if (mIndex != index) {
                mIndex = index;
                mCurItemStates = mItemStates[index];
            }


            // The old preview is captured before the data changes, since notifyDataSetChanged
            // rebuilds every page.
            ImageView old = mPreviewAdapter.getCurrentPreview();
            boolean hasOldPreview = old != null && old.getDrawable() != null;
            if (hasOldPreview) {
                // 截图当前屏幕数据
                CustomFragment.prepareChangeSideAnim(mScreenShotIv, old, 0);
            }

            // 切换界面
            mPreviewAdapter.updateData(mSkuModelList.get(index));
            mPreviewVp.setCurrentItem(mCurSidePosition);
            mPreviewAdapter.notifyDataSetChanged();


            ImageView preview = mPreviewAdapter.getCurrentPreview();
            if (preview != null && hasOldPreview) {
                mPreviewAnimator.cancel();
                mPreviewAnimator = new AnimatorSet();
                CustomFragment.startChangeSideAnim(mPreviewAnimator, mScreenShotIv, preview);
            }

            // Previews, custom images and the base64 thumbnail belong to the old property, so they
            // are cleared to force new renders and uploads.
            mPreviewBase64Str = null;
            clearCustomUris();
            clearPreviewUris();

            if (TextUtils.equals("sdk", "app"))
                MeiYin.logEvent("meiyin_productdetail_shuxing", "商品ID", mGoodsBean.goodsId);
            // Scrolling is only needed when the tabs are wider than the scroll view.
            if (mSelectContentLl.getWidth() > mSelectScrollView.getWidth()) {
                smoothScrollSaleProp(index);
            }
        };

        // 文字Item
        if (saleProperty.values.isEmpty() || TextUtils.isEmpty(saleProperty.values.get(0).color)) {
            mSelectTypeTv.setText(saleProperty.name);
            for (int idx = 0; idx < saleProperty.values.size() && idx < mSkuModelList.size(); ++idx) {
                View textView = LayoutInflater.from(getContext()).inflate(R.layout.meiyin_custom_detail_style_text_item, mSelectContentLl, false);
                TextView checkedTextView = (TextView) textView.findViewById(R.id.meiyin_custom_detail_style_text_ctv);
                checkedTextView.setText(saleProperty.values.get(idx).name);
                textView.setTag(R.id.meiyin_custom_detail_select_index, idx);
                mSelectContentLl.addView(textView);
                textView.setOnClickListener(tabClickListener);
                if (idx == mIndex) {
                    textView.setSelected(true);
                    // Delayed by 50 ms so the tabs are laid out before scrolling to the selected
                    // one.
                    textView.postDelayed(() -> {
                        if (null == getActivity() || getActivity().isFinishing()) return;
                        smoothScrollSaleProp(mIndex);
                    }, 50);
                }
                // The property name stored on each value is what showSku later puts into the SKU
                // page request.
                saleProperty.values.get(idx).proName = saleProperty.name;
            }
        } else {
            mSelectTypeTv.setText(saleProperty.name);
            for (int idx = 0; idx < saleProperty.values.size() && idx < mSkuModelList.size(); ++idx) {
                ImageView textView = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.meiyin_custom_detail_style_color_item, mSelectContentLl, false);
                textView.setTag(R.id.meiyin_custom_detail_select_index, idx);
                mSelectContentLl.addView(textView);
                // 加载颜色控件
                Glide.with(this)
                        .load(
                                ImageUrlUtil.getMaxSizeImageUrl(mSkuModelList.get(idx).get(0).baseUrl, DimenUtil.dp2px(47), DimenUtil.dp2px(47), true))
                        .into(textView);
                textView.setOnClickListener(tabClickListener);
                if (idx == mIndex) {
                    textView.setSelected(true);
                }
                saleProperty.values.get(idx).proName = saleProperty.name;
            }
        }
    }

    /**
     * Binds views, adds the optional goods tag image, creates the pager adapter for the selected
     * property and builds tabs for the first non-null sale property.
     */
    private void initView(View view) {
        mPreviewVp = view.findViewById(R.id.meiyin_custom_detail_preview_vp);
        mScreenShotIv = view.findViewById(R.id.meiyin_custom_detail_change_side_screen_shot_iv);
        mSelectContentLl = view.findViewById(R.id.meiyin_custom_detail_select_content_ll);
        mSelectScrollView = view.findViewById(R.id.meiyin_custom_detail_select_sv);
        mSelectTypeTv = view.findViewById(R.id.meiyin_custom_detail_select_type_tv);
        LinearLayout sideContainer = view.findViewById(R.id.meiyin_custom_detail_side_contianer);
        mSideIndexTv = view.findViewById(R.id.meiyin_custom_detail_side_index_tv);
        mSideNameTv = view.findViewById(R.id.meiyin_custom_detail_side_name_tv);

        if (!TextUtils.isEmpty(mGoodsBean.tagPic)) {
            ImageView tagImageView = new ImageView(getContext());
            int iconWidth = DimenUtil.dp2px(103);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(iconWidth, iconWidth);
            // With more than one side the tag is raised 22dp, clearing the side indicator that
            // becomes visible below.
            if (mSideCount > 1) {
                layoutParams.bottomMargin = DimenUtil.dp2px(22);
            }
            layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
            tagImageView.setLayoutParams(layoutParams);
            tagImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ((FrameLayout) view.findViewById(R.id.meiyin_custom_detail_preview_container)).addView(tagImageView);
            int imageSize = DimenUtil.dp2px(69);
            Glide.with(tagImageView.getContext())
                    .load(
                            ImageUrlUtil.getMaxSizeImageUrl(mGoodsBean.tagPic, imageSize, imageSize, true))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(tagImageView);
        }

        mPreviewAnimator = new AnimatorSet();

        mPreviewAdapter = new ViewPagerAdapter(getCurrentSkuModels());
        mPreviewVp.setAdapter(mPreviewAdapter);
        mPreviewVp.setCurrentItem(mCurSidePosition);
        // The side indicator and page listener are only set up when there is more than one side.
        if (mSideCount > 1) {
            sideContainer.setVisibility(View.VISIBLE);
            updateSideView();
            mPreviewVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    mCurSidePosition = position;
                    updateSideView();
                }
            });
        }

        for (final GoodsBean.SaleProperty salePropTemp : mGoodsBean.salePropList) {
            if (salePropTemp != null) {
                initSelectContent(salePropTemp);
                break;
            }
        }
    }

    /**
     * Packs local files plus config.json into one zip named after its MD5. Combination or
     * downloaded templates and stickers (a combination's shown from its URL too), user photos and
     * rendered effect images are added under new entry names, and the config is rewritten to point
     * at those names. Other online items keep their URLs.
     */
    private void makeCustomZip(OrderCustomData orderCustomData) {
        List<Pair<File, String>> zipFiles = new ArrayList<>();
        for (int i = 0; i < orderCustomData.sideList.size(); i++) {
            OrderCustomData.SideInfo sideInfo = orderCustomData.sideList.get(i);
            // Only combination or downloaded templates are packed; online single templates stay as
            // URLs in the config.
            if (sideInfo.template != null && (sideInfo.template.isCombination || !sideInfo.template.isOnline)) {
                sideInfo.template.preview = addZipInfo(zipFiles, sideInfo.template.preview, "template_preview_", i);
                sideInfo.template.mask = addZipInfo(zipFiles, sideInfo.template.mask, "template_mask_", i);
            }
            if (sideInfo.userImage != null) {
                sideInfo.userImage.preview = addZipInfo(zipFiles, sideInfo.userImage.preview, "photo_", i);
                if (sideInfo.userImage.effect != null) {
                    sideInfo.userImage.effect.imagePath = addZipInfo(zipFiles, sideInfo.userImage.effect.imagePath, "rendered_", i);
                }
            }
            if (sideInfo.stickerList != null) {
                for (int j = 0; j < sideInfo.stickerList.size(); j++) {
                    OrderCustomData.Sticker sticker = sideInfo.stickerList.get(j);
                    if (sticker.isCombination || !sticker.isOnline) {
                        sticker.preview = addZipInfo(zipFiles, sticker.preview, "sticker_" + j + "_", i);
                    }
                }
            }
        }
        // The config is serialized after every path above was rewritten to its zip entry name.
        String config = new Gson().toJson(orderCustomData);
        SDCardUtil.saveString(SDCardUtil.getSaveCustomZipConfigPath(), config);
        zipFiles.add(new Pair<>(new File(SDCardUtil.getSaveCustomZipConfigPath()), "config.json"));
        String outputPath = SDCardUtil.getSaveCustomZipPath(mGoodsBean.goodsId);
        // On success the zip is renamed to its MD5 plus ".zip"; if the rename fails the original
        // path is kept, and if the MD5 is empty the previous path stays in mCustomZipFilePath.
        if (SDCardUtil.zipFile(zipFiles, outputPath)) {
            File zipFile = new File(outputPath);
            String md5 = BitmapUtil.getFileMD5(zipFile);
            if (!TextUtils.isEmpty(md5)) {
                File fileMd5Name = new File(zipFile.getParent(), md5 + ".zip");
                if (zipFile.renameTo(fileMd5Name)) {
                    mCustomZipFilePath = fileMd5Name.getAbsolutePath();
                } else {
                    mCustomZipFilePath = zipFile.getAbsolutePath();
                }
            }
            if (DEBUG) TraceLog.v("MeiYinGoodsCustomFragment", "定制zip包: zip包Path:" + mCustomZipFilePath);
        } else {
            if (DEBUG) TraceLog.v("MeiYinGoodsCustomFragment", "定制zip包: zip包生成失败");
        }
    }

    /**
     * Stores the order before login, since LoginToBuy and getCustomGoodsOrder read it after login
     * succeeds.
     */
    private void onBuyClick(CustomGoodsOrder customGoodsOrder) {
        this.mCustomGoodsOrder = customGoodsOrder;
        MeiYin.loginTo(getActivity(), new LoginToBuy(this));
    }


    /**
     * The SKU page returns its choice as JSON, parsed straight into an order.
     */
    private void onSkuDialogBuyClick(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        if (DEBUG) TraceLog.v("MeiYinGoodsCustomFragment", data);
        CustomGoodsOrder customGoodsOrder = new Gson().fromJson(data, CustomGoodsOrder.class);
        onBuyClick(customGoodsOrder);
    }


    /**
     * With nothing shown yet, the activity's network error view appears; if an older preview is
     * still shown, the tabs roll back to the last loaded property instead.
     */
    private void onSkuLoadingFailed(final ImageView imageView) {
        if (null == imageView.getDrawable()) {
            if (null == getActivity() || getActivity().isFinishing()) return;
            MeiYinBaseActivity activity = (MeiYinBaseActivity) getActivity();
            activity.setNetworkErrorVisible(true);
        } else {
            backLastCheck();
        }
    }

    /**
     * Collects side ids and names for sides with a saved custom image. Example: custom paths [p0,
     * null, p2] give the ids and names of sides 0 and 2. Without uploaded images or custom paths,
     * only side 0's name is used and the id list stays empty.
     */
    private void openGoodsOrderActivity(List<ImageBean> userImageUris, List<String> userPhotoUris) {
        List<String> sideIds = new ArrayList<>();
        if (userImageUris != null && userImageUris.size() > 0) {
            if (mCustomPaths != null) {
                for (int i = 0; i < mCustomPaths.length; i++) {
                    if (!TextUtils.isEmpty(mCustomPaths[i])) {
                        String id = mGoodsBean.sideList.get(i).id;
                        sideIds.add(id);
                    }
                }
            }
        }
        String[] sideName;
        if (userImageUris != null && userImageUris.size() > 0 && mCustomPaths != null) {
            sideName = new String[sideIds.size()];
            for (int i = 0, j = 0; i < mCustomPaths.length; i++) {
                if (!TextUtils.isEmpty(mCustomPaths[i])) {
                    String name = mGoodsBean.sideList.get(i).name;
                    sideName[j++] = name;
                }
            }
        } else {
            sideName = new String[1];
            sideName[0] = mGoodsBean.sideList.get(0).name;
        }
        CustomGoodsOrder customGoodsOrder = getCustomGoodsOrder(mCustomGoodsOrder.goodsId, userImageUris, userPhotoUris, sideIds, sideName);
        MeiYinOrderConfirmActivity.launch(getActivity(), customGoodsOrder);

    }

    /**
     * Writes to a ".tmp" file and renames it, so refreshSkuImage's existence check only ever sees
     * a finished file. On any failure the temp file is deleted, and the task key is removed in
     * every case.
     */
    private void savePreviewBitmap(final Bitmap bitmap, final String taskKey, final String previewCachePath, final int propIndex) {
        if (handleNewTask(taskKey, propIndex)) {
            mExecutor.submit(() -> {
                if (DEBUG)
                    TraceLog.d("MeiYinGoodsCustomFragment:load_preview", "开始保存预览图，previewCachePath = " + previewCachePath);
                boolean isSaveResult = BitmapUtil.saveImage(bitmap, previewCachePath + ".tmp", false);
                File tmp = new File(previewCachePath + ".tmp");
                if (isSaveResult) {
                    if (DEBUG)
                        TraceLog.i("MeiYinGoodsCustomFragment:load_preview", "预览图tmp保存本地成功，previewCachePath = " + previewCachePath);
                    if (tmp.renameTo(new File(previewCachePath))) {
                        if (DEBUG)
                            TraceLog.v("MeiYinGoodsCustomFragment:load_preview", "预览图改名成功，previewCachePath = " + previewCachePath);
                    } else {
                        if (DEBUG)
                            TraceLog.e("MeiYinGoodsCustomFragment:load_preview", "预览图改名失败，previewCachePath = " + previewCachePath);
                        if (tmp.exists()) {
                            tmp.delete();
                        }
                    }
                } else {
                    if (DEBUG)
                        TraceLog.e("MeiYinGoodsCustomFragment:load_preview", "预览图保存本地失败，previewCachePath = " + previewCachePath);
                    if (tmp.exists()) {
                        tmp.delete();
                    }
                }
                mTaskKeyMap.remove(taskKey);
            });
        }
    }

    private void setActivityProgressBarVisible(boolean visible) {
        if (null == getActivity() || getActivity().isFinishing()) return;
        MeiYinBaseActivity activity = (MeiYinBaseActivity) getActivity();
        activity.setProgressBarVisible(visible);
    }

    /**
     * Re-renders the current page once the default picture is on disk.
     */
    private void setDefaultPicture() {
        if (null == getActivity() || getActivity().isFinishing()) {
            return;
        }
        if (mPreviewAdapter != null && mPreviewAdapter.getCurrentContainer() != null) {
            RefreshSkuHandler skuHandler = new RefreshSkuHandler(mPreviewAdapter.getCurrentContainer());
            skuHandler.refreshSkuImage(mCurSidePosition);
            EventBus.getDefault().post(new UpdateToolbarGoodsViewEvent());
        }
    }

    /**
     * Builds mDefaultTemplate only when both preview and mask are ready, then re-renders the
     * current page.
     */
    private void setDefaultTemplate() {
        if (null == getActivity() || getActivity().isFinishing()) {
            return;
        }
        if (mTemplatePreViewLoaded && mTemplateMaskLoaded) {
            mDefaultTemplate = new DragLayout.TemplateInfo(mDefaultTemplateBean, mTemplatePreViewPath, mTemplateMaskPath);
            if (mPreviewAdapter != null && mPreviewAdapter.getCurrentContainer() != null) {
                RefreshSkuHandler skuHandler = new RefreshSkuHandler(mPreviewAdapter.getCurrentContainer());
                skuHandler.refreshSkuImage(mCurSidePosition);
            }
        }
    }

    /**
     * Results for a property no longer selected are dropped, so a slow render cannot overwrite a
     * newer one. A null bitmap goes to the loading-failure handling.
     */
    private void setPreviewImageBitmap(GoodsViewContainer container, Bitmap bitmap, int sideIndex, int propIndex) {
        if (DEBUG) TraceLog.v("MeiYinGoodsCustomFragment:setPreviewImageBitmap", "设置商品图，position = " + sideIndex);
        if (null == container || propIndex != mIndex) return;
        if (container.progressBar != null) {
            container.progressBar.setVisibility(View.INVISIBLE);
        }
        if (container.previewIv != null) {
            if (bitmap != null) {
                container.previewIv.setImageBitmap(bitmap);
                showGuideTips(container, sideIndex);
            } else {
                onSkuLoadingFailed(container.previewIv);
            }
        }
    }

    /**
     * Shows the "tap to design" tip once per page, only for the current side, only when that side
     * has mask params and no layers. The tip is placed at the vertical center of the customizable
     * area.
     */
    private void showGuideTips(GoodsViewContainer container, int sideIndex) {
        if (null == getContext() ||
                sideIndex != mCurSidePosition ||
                null == container ||
                container.guideTips == mCurGuideTips
                || mCurItemStates == null
                || mCurItemStates[mCurSidePosition] == null) {
            return;
        }
        DragLayout.MaskParams params = mCurItemStates[mCurSidePosition].mMaskParams;
        if (params == null) {
            return;
        }
        if (mCurGuideTips != null) {
            mCurGuideTips.setVisibility(View.INVISIBLE);
        }
        // The previous page's tip is hidden and this page becomes current even when the side
        // already has layers.
        mCurGuideTips = container.guideTips;
        if (mCurItemStates[mCurSidePosition].mItemStates != null && !mCurItemStates[mCurSidePosition].mItemStates.isEmpty()) {
            return;
        }
        if (mCurGuideTips.getVisibility() == View.VISIBLE) {
            return;
        }
        mCurGuideTips.setVisibility(View.VISIBLE);

        int[] customizableCenter = getCustomizableCenter(params);
        FrameLayout.LayoutParams tipsLayoutParams = (FrameLayout.LayoutParams) mCurGuideTips.getLayoutParams();
        tipsLayoutParams.topMargin = customizableCenter[1];
        mCurGuideTips.setLayoutParams(tipsLayoutParams);

        Animation tipsAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.meiyin_tips_popup_in);
        container.guideTips.startAnimation(tipsAnimation);
    }

    /**
     * Tells the user nothing is designed yet; the positive button opens the design screen with the
     * current property's sides.
     */
    private void showNothingPromptDialog() {
        if (null == getContext()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.meiyin_prompt)
                .setMessage(R.string.meiyin_custom_detail_nothing_dialog_title)
                .setNegativeButton(R.string.meiyin_cancel, null)
                .setPositiveButton(R.string.meiyin_custom_detail_to_design, (dialogInterface, i) -> {
                    launchDesignActivity(null, getCurrentSkuModels(), null);
                    MeiYin.logEvent("mtdz_productdetail_dialog_goclick", "商品ID", mGoodsBean.goodsId);
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        Button ngBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        ngBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.meiyin_text_999999));

        MeiYin.logEvent("mtdz_productdetail_dialog_view", "商品ID", mGoodsBean.goodsId);
    }

    /**
     * Opens the SKU page with the selected value. Example: proName "Color" and name "Red" give
     * {"name":"Color","value":"Red"}. A 95dp PNG thumbnail of the current preview is encoded once
     * and reused until a property switch or design change clears it.
     */
    private void showSku() {
        if (null == getActivity() || getActivity().isFinishing()) return;
        final String prop = "{\"name\":\"" + mGoodsBean.salePropList.get(0).values.get(mIndex).proName
                + "\",\"value\":\"" + mGoodsBean.salePropList.get(0).values.get(mIndex).name + "\"}";
        final Runnable skuRunnable = () -> {
            if (null == getActivity() || getActivity().isFinishing()) return;
            WebLaunchUtils.launchSkuFromNative(getActivity(),
                    mGoodsBean.goodsId,
                    mGoodsBean.mainHeading,
                    "0",
                    mGoodsBean.salePropList.get(0).values.get(mIndex).id,
                    prop, "detail",
                    mPreviewBase64Str);
        };
        setActivityProgressBarVisible(true);
        ((MeiYinCustomDetailActivity) getActivity()).keepEventBus();
        if (TextUtils.isEmpty(mPreviewBase64Str) && hasDesign()) {
            Bitmap customBitmap = BitmapUtil.screenShot(mPreviewAdapter.getCurrentPreview(), DimenUtil.dp2px(95));
            String base64Str = BitmapUtil.getBitmapBase64String(customBitmap, Bitmap.CompressFormat.PNG, 90);
            if (!TextUtils.isEmpty(base64Str)) {
                mPreviewBase64Str = "data:image/png;base64," + base64Str;
            }
        }
        skuRunnable.run();
    }

    /**
     * First tab scrolls to the start, last to the end; a middle tab is centered when a neighbour
     * is cut off. Example: view width 300, tab left 500 and width 100 give scroll x 500 -
     * (300-100)/2 = 400.
     */
    private void smoothScrollSaleProp(int index) {
        if (index == 0) {
            mSelectScrollView.smoothScrollTo(0, 0);
            return;
        }
        int childCount = mSelectContentLl.getChildCount();
        if (index == childCount - 1) {
            mSelectScrollView.smoothScrollTo(mSelectContentLl.getWidth() - mSelectScrollView.getWidth(), 0);
            return;
        }
        View prev = mSelectContentLl.getChildAt(index - 1);
        View next = mSelectContentLl.getChildAt(index + 1);
        View current = mSelectContentLl.getChildAt(index);
        boolean needScrollToLeft = mSelectScrollView.getScrollX() > prev.getLeft();
        boolean needScrollToRight = (mSelectScrollView.getScrollX() + mSelectScrollView.getWidth()) < next.getRight();
        if (needScrollToLeft || needScrollToRight) {
            mSelectScrollView.smoothScrollTo(current.getLeft() -
                    (mSelectScrollView.getWidth() - current.getWidth()) / 2, 0);
        }
    }

    /**
     * Shows "current of total" using a 1-based position and the name of the current side.
     */
    private void updateSideView() {
        mSideIndexTv.setText(getString(com.renvozo.meiyin.R.string.meiyin_custom_detail_side_index,
                mCurSidePosition + 1, mGoodsBean.sideList.size()));
        mSideNameTv.setText(mSideNameList.get(mCurSidePosition));
    }

    /**
     * Queues files for upload. Without custom paths only side 0's preview is sent; otherwise each
     * side with a custom image sends it, plus its preview when that side has no uploaded preview
     * URL yet, and the design zip if it exists. The event is sticky so a subscriber registered
     * later still receives it.
     */
    private void uploadGoodsData() {
        // Nothing rendered means handleCustomPhoto failed, so the activity is told the upload
        // failed.
        if (mPreviewPaths.size() == 0) {
            MeiYinUploadActivity activity = (MeiYinCustomDetailActivity) getActivity();
            if (activity != null) {
                activity.onUploadFailed();
            }
            CustomToast.getInstance().show(R.string.meiyin_custom_detail_upload_fail);
            return;
        }
        ArrayList<ImageBean> uploadImages = new ArrayList<>();
        if (mCustomPaths == null) {
            uploadImages.add(new ImageBean(mPreviewPaths.get(0), 2));
        } else {
            for (int i = 0; i < mPreviewPaths.size() && i < mCustomPaths.length; i++) {
                String customPath = mCustomPaths[i];
                if (TextUtils.isEmpty(customPath)) continue;
                String previewPath = mPreviewPaths.get(i);
                uploadImages.add(new ImageBean(customPath, 1));
                if (i >= mPreviewUrls.size()) {
                    uploadImages.add(new ImageBean(previewPath, 2));
                }
            }
            if (!TextUtils.isEmpty(mCustomZipFilePath)) {
                File customFile = new File(mCustomZipFilePath);
                if (customFile.exists()) {
                    uploadImages.add(new UploadFileBean(mCustomZipFilePath));
                }
            }
            setActivityProgressBarVisible(false);
        }
        EventBus.getDefault().postSticky(new UploadGoodsImageEvent(uploadImages));
    }

    /**
     * Entry point of the buy button: with no layers on any side the prompt dialog is shown
     * instead.
     */
    public void clickBuyBtn() {
        if (!hasDesign()) {
            showNothingPromptDialog();
            return;
        }
        ensureClickBuy();
    }

    /**
     * Null when mIndex is past the last group, for example when the goods have no property
     * details.
     */
    @Nullable
    public ArrayList<GoodsBean.SkuModel> getCurrentSkuModels() {
        if (mSkuModelList.size() > mIndex) {
            return mSkuModelList.get(mIndex);
        }
        return null;
    }

    /**
     * 获取可定制区域的中心点坐标（相对商品图的位置）
     */
    public int[] getCustomizableCenter(DragLayout.MaskParams maskParams) {
        return new int[]{maskParams.left + maskParams.width / 2, maskParams.top + maskParams.height / 2};
    }

    /**
     * 获取第一面的商品图
     */
    public Bitmap getFirstGoodsShot(int size) {
        if (null != getActivity() && !((MeiYinBaseActivity) getActivity()).isProgressBarVisible() &&
                mPreviewAdapter.getFirstPreview() != null) {
            if (mPreviewAdapter.getFirstPreview().getDrawable() != null) {
                return BitmapUtil.screenShot(mPreviewAdapter.getFirstPreview(), size);
            }
        }
        return null;
    }

    /**
     * 获取当前面的商品图
     */
    public Bitmap getGoodsShot(int size) {
        if (null != getActivity() && !((MeiYinBaseActivity) getActivity()).isProgressBarVisible() &&
                mPreviewAdapter.getCurrentPreview() != null) {
            if (mPreviewAdapter.getCurrentPreview().getDrawable() != null) {
                return BitmapUtil.screenShot(mPreviewAdapter.getCurrentPreview(), size);
            }
        }
        return null;
    }

    /**
     * Uploaded preview URL of the current side, or null if uploads have not reached that side.
     */
    String getPreviewUrls() {
        String previewUrl = null;
        if (mPreviewUrls.size() > mCurSidePosition) {
            previewUrl = mPreviewUrls.get(mCurSidePosition);
        }
        return previewUrl;
    }

    /**
     * A concrete SKU's price is used; a "0" skuId, a missing model or any exception falls back to
     * the goods' minimum price.
     */
    public String getPrice() {
        String price;
        try {
            if (mPreviewAdapter.getCurrentSkuModel() != null && !mPreviewAdapter.getCurrentSkuModel().skuInfo.skuId.equals("0")) {
                price = mPreviewAdapter.getCurrentSkuModel().skuInfo.price;
            } else {
                price = String.valueOf(mGoodsBean.priceDesc.minPrice);
            }
        } catch (Exception e) {
            price = String.valueOf(mGoodsBean.priceDesc.minPrice);
        }
        return price;
    }

    public GoodsBean.SkuModel getSkuModel(int position) {
        if (mPreviewAdapter != null) {
            return mPreviewAdapter.getSkuModel(position);
        }
        return null;
    }

    /**
     * Renders one side's preview, either for display or, when handleBuy is set, at buy size with
     * the custom layer saved to disk. On the main thread it restarts itself on a new thread and
     * returns null; the display path then posts its result to the UI. Base and mask must already
     * be in Glide's cache.
     */
    public Bitmap handlePreviewBitmap(final GetPreviewBitmap getPreviewBitmap) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            new Thread(() -> handlePreviewBitmap(getPreviewBitmap), "MeiYinCustomFragment-handlePreviewBitmap").start();
            return null;
        }
        if (null == getActivity() || getActivity().isFinishing()) return null;

        GoodsBean.SkuModel skuModel = mPreviewAdapter.getSkuModel(getPreviewBitmap.position);
        // The display path needs a live page container; the buy path does not.
        if (null == skuModel ||
                (!getPreviewBitmap.handleBuy && (getPreviewBitmap.containerWeakRef == null || getPreviewBitmap.containerWeakRef.get() == null))) {
            return null;
        }
        final String baseMD5 = skuModel.baseUrl;
        final String maskMD5 = skuModel.maskUrl;
        final String localImageOriginMD5 = BitmapUtil.getGlideCachePath(getActivity(), baseMD5);
        final String localMaskOriginMD5 = BitmapUtil.getGlideCachePath(getActivity(), maskMD5);

        if (localImageOriginMD5 == null || localMaskOriginMD5 == null) {
            CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
            return null;
        }
        // Captured now so a render that finishes after a property switch is dropped by
        // setPreviewImageBitmap.
        int propIndex = mIndex;
        DragLayout.MaskParams maskParams = null;
        DragLayout.ItemState itemState = null;
        List<DragViewState> itemStates = null;

        // 通过 mCurItemStates 计算遮罩缓存所有属性数据 itemStates 之后全程不再使用 mCurItemStates
        if (mCurItemStates != null && getPreviewBitmap.position < mCurItemStates.length) {
            itemState = mCurItemStates[getPreviewBitmap.position];
            maskParams = itemState != null ? itemState.mMaskParams : null;
            // Mask geometry is computed on first render of a side and stored on its state for
            // later renders.
            if (null == maskParams) {
                maskParams = DragLayout.getMaskParams(BitmapUtil.getBitmapWidthAndHeightByUri(localImageOriginMD5),
                        BitmapUtil.getBitmapWidthAndHeightByUri(localMaskOriginMD5),
                        skuModel.maskScale, skuModel.getPercentX(), skuModel.getPercentY(), true, getPreviewBitmap.outWidth, getPreviewBitmap.outHeight, null);
                if (null != itemState) itemState.mMaskParams = maskParams;
            }
            // 比对是否需要数据转换，把另一个商品的数据转换成此属性的可用数据
            if (null == itemState || itemState.mMaskParams.needConvert) {
                if (null == itemState) {
                    itemState = mCurItemStates[getPreviewBitmap.position] = new DragLayout.ItemState(null, maskParams);
                }
                if (maskParams.needConvert) {
                    DragLayout.ItemState tryConvert = convertPropItemStates(getPreviewBitmap.position, mIndex);
                    if (tryConvert != null) {
                        itemState = tryConvert;
                    }
                }
            }
            itemStates = itemState.mItemStates;
        }
        // pix is read as "width,height"; the buy path renders at this size, the display path at
        // the mask area size.
        final String[] splitArray = skuModel.pix.split(",");
        // 处理预览图清晰度问题 - high
        int outWidth = !getPreviewBitmap.handleBuy && maskParams != null ?
                maskParams.width : NumberFormatUtil.parseInt(splitArray[0]);
        int outHeight = !getPreviewBitmap.handleBuy && maskParams != null ?
                maskParams.height : NumberFormatUtil.parseInt(splitArray[1]);
        boolean cropWithinMask = mGoodsBean.config != null && mGoodsBean.config.cropWithinMask;

        // 判断当前是否第一次进入生成是否为默认商品图
        if (null == itemStates && null != itemState) {
            if (!TextUtils.isEmpty(getPreviewBitmap.photoPath)) {
                if (mDefaultTemplateBean != null) {
                    int[] templateCoordinateAndSize = mDefaultTemplateBean.combineTemplateCoordinateAndSize();
                    itemState.mItemStates = DefaultStateConfig.getPhotoTemplateViewStates(getPreviewBitmap.photoPath, maskParams,
                            mIsCustomBitmapFitCenterByDefault, mTemplatePreViewPath, mTemplateMaskPath,
                            mDefaultTemplateBean.id, mDefaultTemplateBean.parentId, templateCoordinateAndSize);
                    // The order's design names the online template by its URLs, as the editor's template layer does.
                    if (!TextUtils.isEmpty(mTemplatePreViewPath)) {
                        // The seeded list's second element is taken as the template layer and
                        // given the online URLs.
                        DragViewState template = itemState.mItemStates.get(1);
                        template.imageUrl = mDefaultTemplateBean.preview;
                        template.maskUrl = mDefaultTemplateBean.mask;
                    }
                } else {
                    itemState.mItemStates = new ArrayList<>();
                    itemState.mItemStates.add(DefaultStateConfig.getPhotoViewState(getPreviewBitmap.photoPath, maskParams, mIsCustomBitmapFitCenterByDefault));
                }
            }
            if (!TextUtils.isEmpty(getPreviewBitmap.picturePath)) {
                if (null == itemState.mItemStates) {
                    itemState.mItemStates = new ArrayList<>();
                }
                itemState.mItemStates.add(DefaultStateConfig.getPictureViewState(getPreviewBitmap.picturePath, maskParams, mDetailLaunchParams.picCenterCrop));
            }
            itemStates = itemState.mItemStates;
        }
        Pair<Boolean, Bitmap> customPair;
        // Without layers there is nothing to composite: the pair (true, null) lets the plain goods
        // image be rendered.
        if (itemStates != null && itemStates.size() > 0) {
            customPair = DragLayout.getCustomBitmap(new CustomBitmapConfig.Builder(
                    itemStates,
                    maskParams,
                    localMaskOriginMD5,
                    skuModel.maskScale,
                    getPreviewBitmap.outWidth,
                    getPreviewBitmap.outHeight,
                    getPreviewBitmap.handleBuy ? outWidth : 0,
                    getPreviewBitmap.handleBuy ? outHeight : 0,
                    cropWithinMask).
                    setImmediatePriority(true)
                    // 购买时允许拉取线上贴纸
                    .setStickerPullOnlineEnable(getPreviewBitmap.handleBuy)
                    .build());
        } else {
            customPair = new Pair<>(true, null);
        }

        // 未生成成功，直接回调异常数据
        if (getPreviewBitmap.handleBuy && !customPair.first) {
            if (null == mCustomPaths) mCustomPaths = new String[(mSideNameList != null && mSideNameList.size() > 0 ? mSideNameList.size() : 1)];
            return null;
        }

        // 购买时保存生成图
        if (customPair.first && customPair.second != null && getPreviewBitmap.handleBuy) {
            if (null == mCustomPaths) mCustomPaths = new String[(mSideNameList != null && mSideNameList.size() > 0 ? mSideNameList.size() : 1)];
            String customPath = SDCardUtil.CACHE_PATH_UPLOAD + mGoodsBean.goodsId + "_" + getPreviewBitmap.position + "_" + CUSTOM_PHOTO_NAME;
            if (!BitmapUtil.saveImage(customPair.second, customPath, false)) {
                CustomToast.getInstance().show(R.string.meiyin_sd_space_insufficient);
                return null;
            }
            mCustomPaths[getPreviewBitmap.position] = customPath;
        }

        final Bitmap previewBitmap = DragLayout.getPreviewBitmap(new PreviewBitmapConfig.Builder(
                customPair.second,
                skuModel.baseUrl,
                skuModel.maskUrl,
                skuModel.maskScale,
                skuModel.getPercentX(),
                skuModel.getPercentY(),
                getPreviewBitmap.outWidth,
                getPreviewBitmap.outHeight,
                cropWithinMask)
                .setForceUseCustomizableWh(!getPreviewBitmap.handleBuy)
                .build());

        if (previewBitmap != null && !getPreviewBitmap.handleBuy && getActivity() != null && !getActivity().isFinishing()) {
            if (getPreviewBitmap.containerWeakRef != null && getPreviewBitmap.containerWeakRef.get() != null) {
                final int index = propIndex;
                // 回调预览图
                getActivity().runOnUiThread(() -> setPreviewImageBitmap(getPreviewBitmap.containerWeakRef.get(), previewBitmap, getPreviewBitmap.position, index));
            }

            // The key and file name match what refreshSkuImage builds, so the next refresh of this
            // side can load the cache.
            String taskKey = generateDirFileName(skuModel, getPreviewBitmap.position, propIndex);
            // 异步保存商品图
            savePreviewBitmap(previewBitmap, taskKey, SDCardUtil.getCustomDetailPreviewCachePath(taskKey, generateFileName(itemState)), getPreviewBitmap.position);
        }

        return previewBitmap;
    }

    /**
     * True when any side of the selected property has at least one layer.
     */
    boolean hasDesign() {
        if (mCurItemStates != null) {
            for (DragLayout.ItemState itemState : mCurItemStates) {
                if (itemState != null && itemState.mItemStates != null && itemState.mItemStates.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True while the current page's progress bar is visible; launchDesignActivity ignores requests
     * then.
     */
    public boolean isLoadingPreviewBitmap() {
        if (mPreviewVp != null && mPreviewAdapter != null && mPreviewAdapter.getCurrentContainer() != null) {
            View progressBar = mPreviewAdapter.getCurrentContainer().progressBar;
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the design screen with the selected property's states, current side and material
     * settings. With a start rect the screen animates from it to the mBgBound rect; without one
     * both animations are off.
     */
    public void launchDesignActivity(Rect animateFrom, ArrayList<GoodsBean.SkuModel> skuModelList, StickerOrTemplateBean autoStickerOrTemplate) {
        if (isLoadingPreviewBitmap()) return;
        DragLayout.ItemState[] originItemStates = mItemStates[mIndex];

        DesignLaunchParams.Builder builder = new DesignLaunchParams.Builder(mGoodsBean.goodsId, skuModelList, mGoodsBean.config)
                .isFirstReedit(mIsFirstReedit)
                .autoApplySticker(autoStickerOrTemplate)
                .itemStates(originItemStates)
                .photoCheckPercent(mGoodsBean.photoCheckPercent)
                .side(mCurSidePosition, mSideNameList)
                .customBean(mDesignCustomBean)
                .suitableMaterialIds(mGoodsBean.effectMaterialList)
                .customBitmapFitCenterByDefault(mIsCustomBitmapFitCenterByDefault)
                .isLaserGoods(mGoodsBean.isLaserGoods())
                .setPhotoPath(mPhotoPath);
        if (null != animateFrom) {
            Rect animateTo = new Rect(mBgBound[0], mBgBound[1], mBgBound[2], mBgBound[3]);
            builder.animateEnter(true)
                    .animateExit(true)
                    .animateRect(animateFrom, animateTo);
        } else {
            builder.animateEnter(false)
                    .animateExit(false);
        }
        MeiYinDesignActivity.launch((MeiYinBaseActivity) getActivity(), builder.build());
        sGotoDesign = true;
    }

    /**
     * Manual mode simulates a tap on the current preview so the animated path runs; otherwise the
     * screen opens without animation.
     */
    public void launchDesignActivity(boolean isManual) {
        if (isManual) {
            if (mPreviewAdapter.getCurrentPreview() != null)
                mPreviewAdapter.getCurrentPreview().performClick();
        } else {
            launchDesignActivity(null, getCurrentSkuModels(), null);
        }
    }

    /**
     * Re-enables the preview tap that initPreview disabled. Result code 2 closes the host without
     * a transition.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPreviewAdapter.setPreviewClickable();
        if (resultCode == 2) {
            if (getActivity() != null) {
                getActivity().finish();
                getActivity().overridePendingTransition(0, 0);
            }
        }
        if (Activity.RESULT_OK == resultCode) {
            if (data == null) return;
            // Follows the side the user last edited on the design screen.
            int newCurSidePosition = data.getIntExtra("side_position", mCurSidePosition);
            if (newCurSidePosition != mCurSidePosition && mPreviewVp != null) {
                mCurSidePosition = newCurSidePosition;
                mPreviewVp.setCurrentItem(mCurSidePosition);
            }
            if (requestCode == RequestCode.LAUNCH_DESIGN) {
                boolean isContentAndPreChange = data.getBooleanExtra("is_content_change", false);
                if (isContentAndPreChange) {
                    mPreviewBase64Str = null;
                    clearCustomUris();
                    clearPreviewUris();
                    // A cancelled order keeps the existing zip data; otherwise the zip path, URL
                    // and MD5 are cleared so a new zip is built and uploaded.
                    boolean isOrderCancel = data.getBooleanExtra("is_order_cancel", false);
                    if (!isOrderCancel) {
                        mCustomZipFilePath = null;
                        mCustomZipFileUrl = null;
                        mCustomZipFileMd5 = null;
                    }
                    DragLayout.ItemState[] itemStates = null;
                    Parcelable[] parcelableArrayExtra = data.getParcelableArrayExtra("item_states");
                    if (parcelableArrayExtra != null) {
                        itemStates = new DragLayout.ItemState[parcelableArrayExtra.length];
                        for (int i = 0; i < parcelableArrayExtra.length; i++) {
                            Parcelable parcelable = parcelableArrayExtra[i];
                            if (parcelable == null) continue;
                            itemStates[i] = (DragLayout.ItemState) parcelable;
                        }
                    }
                    // Every state of every property is flagged, then the selected property is
                    // converted from the returned states; other properties convert lazily when
                    // they next load.
                    if (itemStates != null && itemStates.length > 0) {
                        for (DragLayout.ItemState[] items : mItemStates) {
                            for (DragLayout.ItemState itemState : items) {
                                if (itemState != null && itemState.mMaskParams != null) {
                                    itemState.mMaskParams.needConvert = true;
                                }
                            }
                        }
                        convertCurPropItemStates(itemStates);
                        // The adapter reports every page as changed, so all pages are rebuilt and
                        // re-rendered.
                        mPreviewAdapter.notifyDataSetChanged();
                    }
                    EventBus.getDefault().postSticky(new UpdateToolbarGoodsViewEvent());
                }
            } else if (requestCode == RequestCode.OPEN_SKU) {
                onSkuDialogBuyClick(data.getStringExtra("SKU_DATA"));
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run first, since both launch branches below read the grouped SKU models.
        initData();
        if (savedInstanceState == null && mDetailLaunchParams != null) {
            // Launched from an effect: the design screen opens right away with the chosen
            // material, and mPhotoPath is cleared so the detail page does not seed the photo
            // again.
            if (mIsFromEffect && getActivity() != null) {
                ((MeiYinCustomDetailActivity) getActivity()).keepEventBus();
                DesignLaunchParams params = new DesignLaunchParams.Builder(mGoodsBean.goodsId, getCurrentSkuModels(), mGoodsBean.config)
                        .isFirstReedit(mIsFirstReedit)
                        .setPhotoPath(mPhotoPath)   //设置定制照片Uri
                        .photoCheckPercent(mGoodsBean.photoCheckPercent)
                        .side(mCurSidePosition, mSideNameList)
                        .fromEffect(true)
                        .applyMaterial(mDetailLaunchParams.materialId, mDetailLaunchParams.materialType)
                        .suitableMaterialIds(mGoodsBean.effectMaterialList)
                        .animateEnter(false)
                        .animateExit(true)
                        .isLaserGoods(mGoodsBean.isLaserGoods())
                        .build();
                MeiYinDesignActivity.launch((MeiYinBaseActivity) getActivity(), params);
                mPhotoPath = null;
                sGotoDesign = true;
                return;
            } else if (!TextUtils.isEmpty(mCustomZipFileUrl) && !TextUtils.isEmpty(mCustomZipFileMd5) && getActivity() != null) {
                ((MeiYinCustomDetailActivity) getActivity()).keepEventBus();
                DesignLaunchParams params = new DesignLaunchParams.Builder(mGoodsBean.goodsId, getCurrentSkuModels(), mGoodsBean.config)
                        .isFirstReedit(mIsFirstReedit)
                        .side(mCurSidePosition, mSideNameList)
                        .animateEnter(false)
                        .animateExit(true)
                        .customZipUrl(mCustomZipFileUrl)
                        .customZipMd5(mCustomZipFileMd5)
                        .isLaserGoods(mGoodsBean.isLaserGoods())
                        .build();
                sGotoDesign = true;
                MeiYinDesignActivity.launch((MeiYinBaseActivity) getActivity(), params);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meiyin_custom_detail_goods_fragment, container, false);
    }

    /**
     * Deletes every property's preview cache directories, since their keys contain this instance's
     * hashCode and no other instance would match them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mPreviewAnimator && mPreviewAnimator.isRunning()) {
            mPreviewAnimator.end();
        }
        if (mSkuModelList != null) {
            for (int i = 0; i < mSkuModelList.size(); i++) {
                List<GoodsBean.SkuModel> skuModels = mSkuModelList.get(i);
                for (int j = 0; skuModels != null && j < skuModels.size(); j++) {
                    deletePreviewCacheFile(skuModels.get(j), j, i);
                }
            }
        }
    }

    /**
     * Saves the selected property and its side states; onViewCreated reads both back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(SAVED_INSTANCE_SALE_INDEX, mIndex);
        if (null != mCurItemStates) outState.putParcelableArray(SAVED_INSTANCE_STATE_CUSTOM, mCurItemStates);
    }

    /**
     * Sorts upload results by exact class, so UploadFileBean results set the zip URL and MD5
     * instead of being taken as images. Custom images and preview URLs are kept for a later buy,
     * then order confirmation opens.
     */
    public void onUploadSuccess(List<ImageBean> imageBeanList) {
        for (int i = 0; i < imageBeanList.size(); ++i) {
            ImageBean baseBean = imageBeanList.get(i);
            if (baseBean == null) continue;
            if (baseBean.getClass() == ImageBean.class) {
                if (baseBean.getImageType() == ImageBean.IMAGE_TYPE_CUSTOM) {
                    mCustomImageBeans.add(baseBean);
                } else {
                    mPreviewUrls.add(baseBean.getUploadUrl());
                }
            } else if (baseBean.getClass() == UploadFileBean.class) {
                mCustomZipFileUrl = baseBean.getUploadUrl();
                mCustomZipFileMd5 = baseBean.getMd5();
            }
        }
        setActivityProgressBarVisible(false);
        openGoodsOrderActivity(mCustomImageBeans, mPreviewUrls);
    }

    /**
     * Restores saved states into the rows initData rebuilt during onCreate, and re-links
     * mCurItemStates with that row before the pager is created.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            mLastIndex = mIndex = savedInstanceState.getInt(SAVED_INSTANCE_SALE_INDEX, -1);
            Parcelable[] parcelableArrExtra = savedInstanceState.getParcelableArray(SAVED_INSTANCE_STATE_CUSTOM);
            if (parcelableArrExtra != null && mIndex >= 0 && mIndex < mItemStates.length) {
                mCurItemStates = new DragLayout.ItemState[parcelableArrExtra.length];
                for (int i = 0; i < parcelableArrExtra.length; i++) {
                    mCurItemStates[i] = (DragLayout.ItemState) parcelableArrExtra[i];
                }
                mItemStates[mIndex] = mCurItemStates;
            }
        }
        initView(view);
    }

    public void setPreviewVpVisible(boolean isVisible) {
        if (null == mPreviewVp) return;
        mPreviewVp.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Holds the page container weakly so a pending load does not keep a destroyed page alive.
     */
    private class RefreshSkuHandler {

        private final WeakReference<GoodsViewContainer> mGoodsViewContainerWeakRef;

        RefreshSkuHandler(GoodsViewContainer view) {
            this.mGoodsViewContainerWeakRef = new WeakReference<>(view);
        }

        /**
         * Fills one page from the first available source: the activity's layout screenshot, then a
         * cached file when the side's mask is known and not flagged, then fresh downloads of base
         * and mask images that render through the callback below.
         */
        void refreshSkuImage(int position) {
            if (null == getActivity() || getActivity().isFinishing()) return;
            if (null == mPreviewVp || null == mPreviewAdapter) return;
            GoodsBean.SkuModel curSkuModel = getSkuModel(position);
            if (null == curSkuModel) return;
            Bitmap screenPreview = ((MeiYinCustomDetailActivity) getActivity()).getDragLayoutScreenShot(curSkuModel);
            final DragLayout.ItemState itemState;
            if (mCurItemStates != null && mCurItemStates.length > position) {
                itemState = mCurItemStates[position];
            } else {
                itemState = null;
            }

            String taskKey = generateDirFileName(curSkuModel, position, mIndex);
            final String previewCachePath = SDCardUtil.getCustomDetailPreviewCachePath(taskKey, generateFileName(itemState));
            if (mGoodsViewContainerWeakRef.get() != null &&
                    screenPreview != null // 先试试从截屏生成预览图
                    && !screenPreview.isRecycled()) {
                if (DEBUG)
                    TraceLog.d("MeiYinGoodsCustomFragment:refreshSkuImage", "使用截屏，previewCachePath = " + previewCachePath);
                // A screenshot counts as a successful load, so this property becomes the rollback
                // target.
                mLastIndex = mIndex;
                setPreviewImageBitmap(mGoodsViewContainerWeakRef.get(), screenPreview, position, mIndex);
                EventBus.getDefault().post(new UpdateToolbarGoodsViewEvent());
                savePreviewBitmap(screenPreview, taskKey, previewCachePath, position);
            } else {
                RequestBuilder request;
                if (mGoodsViewContainerWeakRef.get() != null && itemState != null
                        && itemState.mMaskParams != null
                        && !itemState.mMaskParams.needConvert
                        && new File(previewCachePath).exists()) {

                    final int index = mIndex;
                    request = Glide.with(MeiYinGoodsCustomFragment.this)
                            .applyDefaultRequestOptions(new RequestOptions()
                                    .format(DecodeFormat.PREFER_ARGB_8888)
                                    .disallowHardwareConfig())
                            .asBitmap()
                            .load(previewCachePath)
                            .listener(new SimpleBitmapRequestListener() {
                                @Override
                                public void onReady(Bitmap bitmap) {
                                    if (DEBUG)
                                        TraceLog.d("MeiYinGoodsCustomFragment:refreshSkuImage", "加载缓存，previewCachePath = " + previewCachePath);
                                    getActivity().runOnUiThread(() -> {
                                        mLastIndex = mIndex;
                                        setPreviewImageBitmap(mGoodsViewContainerWeakRef.get(), bitmap, position, index);
                                        EventBus.getDefault().post(new UpdateToolbarGoodsViewEvent());
                                    });
                                }
                            });
                } else {
                    // A save for this key is still running, so the page waits for it rather than
                    // rendering again.
                    if (mTaskKeyMap.containsKey(taskKey)) return;
                    if (DEBUG)
                        TraceLog.d("MeiYinGoodsCustomFragment:refreshSkuImage", "合成预览图，previewCachePath = " + previewCachePath);
                    // 直接拉图处理生成，并且在处理结束后自动缓存至本地
                    deletePreviewCacheFile(curSkuModel, position, mIndex);
                    SkuImageLoadListener<File, Bitmap> loadListener =
                            new SkuImageLoadListener<>(curSkuModel.baseUrl, curSkuModel.maskUrl, (Contract.View) getActivity(),
                                    mMaxSize, mSkuImageLoadCallback, position, mIndex, Bitmap.class);

                    loadListener.setHandleLoadingDialog(false);
                    // The base image request is submitted here; the mask request is submitted
                    // together with the cache branch's request below.
                    Glide.with(MeiYinGoodsCustomFragment.this)
                            .downloadOnly()
                            .load(curSkuModel.baseUrl)
                            .listener(loadListener)
                            .submit();
                    request = Glide.with(MeiYinGoodsCustomFragment.this)
                            .downloadOnly()
                            .load(curSkuModel.maskUrl)
                            .listener(loadListener);
                }
                request.submit();
            }
        }

        /**
         * Called once both base and mask are downloaded. It computes mask geometry, creates the
         * side's state if needed, converts it and renders the preview. Results for a property no
         * longer selected are ignored.
         */
        private final SkuImageLoadListener.Callback<Bitmap> mSkuImageLoadCallback = new SkuImageLoadListener.Callback<Bitmap>() {
            @Override
            public void onBothImageDownloaded(int position, int propIndex, Bitmap baseBitmap, Bitmap maskBitmap, String basePath, String maskPath, int sampleSize) {
                if (null == getActivity() || getActivity().isFinishing()) return;

                if (propIndex != mIndex) return;
                GoodsBean.SkuModel skuModel = mPreviewAdapter.getSkuModel(position);
                if (skuModel == null) return;
                double x = skuModel.getPercentX();
                double y = skuModel.getPercentY();
                int[] baseImageSize;
                int[] maskImageSize;
                float maskScale;
                if (!TextUtils.isEmpty(basePath) && !TextUtils.isEmpty(maskPath)) {
                    baseImageSize = BitmapUtil.getBitmapWidthAndHeightByUri(basePath);
                    maskImageSize = BitmapUtil.getBitmapWidthAndHeightByUri(maskPath);
                    maskScale = skuModel.maskScale;
                } else {
                    baseImageSize = new int[]{baseBitmap.getWidth(), baseBitmap.getHeight()};
                    maskImageSize = new int[]{maskBitmap.getWidth(), maskBitmap.getHeight()};
                    // Decoded bitmaps were downsampled, so the mask scale is multiplied back.
                    // Example: maskScale 0.5 with sampleSize 2 gives 1.0.
                    maskScale = skuModel.maskScale * sampleSize;
                }
                DragLayout.MaskParams maskParams = DragLayout.getMaskParams(baseImageSize,
                        maskImageSize,
                        maskScale,
                        x,
                        y,
                        true, PREVIEW_SIZE, PREVIEW_SIZE, mBgBound);
                if (mCurItemStates != null && mCurItemStates.length > position) {
                    if (mCurItemStates[position] == null) {
                        mCurItemStates[position] = new DragLayout.ItemState(null, maskParams);
                    }
                }
                mLastIndex = mIndex;
                convertPropItemStates(position, propIndex);
                handlePreviewBitmap(new GetPreviewBitmap(mMaxSize, PREVIEW_SIZE, PREVIEW_SIZE, position, false
                        , position == 0 ? mPhotoPath : null
                        , position == 0 ? mDefaultPicPath : null
                        , mGoodsViewContainerWeakRef));
                EventBus.getDefault().post(new UpdateToolbarGoodsViewEvent());
            }

            @Override
            public void onLoadingFailed() {
                backLastCheck();
            }
        };
    }

    /**
     * Supplies preview pages for the selected property's side list and tracks the current and
     * first page's views, which the fragment uses for screenshots and refreshes.
     */
    private class ViewPagerAdapter extends GoodsPreviewPager.GoodsPreviewAdapter {
        private ArrayList<GoodsBean.SkuModel> mSkuModels;
        private GoodsViewContainer mCurrentContainer;
        private ImageView mCurrentPreview;
        private ImageView mFirstPreview;

        ViewPagerAdapter(ArrayList<GoodsBean.SkuModel> skuModels) {
            mSkuModels = skuModels;
        }

        private GoodsViewContainer getCurrentContainer() {
            return mCurrentContainer;
        }

        private ImageView getCurrentPreview() {
            return mCurrentPreview;
        }

        private GoodsBean.SkuModel getCurrentSkuModel() {
            return getSkuModel(mCurSidePosition);
        }

        private ImageView getFirstPreview() {
            return mFirstPreview;
        }

        private GoodsBean.SkuModel getSkuModel(int index) {
            if (null != mSkuModels && index >= 0 && index < mSkuModels.size()) {
                return mSkuModels.get(index);
            }
            return null;
        }

        private ArrayList<GoodsBean.SkuModel> getSkuModels() {
            return mSkuModels;
        }

        /**
         * The page tap opens the design screen, guarded by the progress bar and the goods' minimum
         * SDK version. Page 0 waits for the default template, when a launch photo is set, and the
         * default picture before its first refresh.
         */
        private void initPreview(final GoodsViewContainer container, final int position) {
            container.previewIv.setOnClickListener((v) -> {
                if (null == container.previewIv ||
                        null == mGoodsBean ||
                        null == getActivity() || getActivity().isFinishing()) {
                    return;
                }

                MeiYinBaseActivity activity = (MeiYinBaseActivity) getActivity();
                boolean isProgressBarVisible = activity.isProgressBarVisible();
                if (isProgressBarVisible) return;

                if (!TextUtils.isEmpty(mGoodsBean.suitSdkVersion)) {
                    // Versions are compared numerically, component by component.
                    if (compareVersion(MeiYin.SDK_VERSION, mGoodsBean.suitSdkVersion) < 0) {
                        CustomToast.getInstance().show(mGoodsBean.sdkUpdateText);
                        return;
                    }
                }

                ((MeiYinCustomDetailActivity) getActivity()).keepEventBus();
                // The tap is disabled until onActivityResult calls setPreviewClickable.
                container.previewIv.setClickable(false);
                View dragLayoutContainer = ((MeiYinCustomDetailActivity) getActivity()).getVisibleTopBarContainer();
                Bitmap containerShot = null;
                if (dragLayoutContainer!=null) {
                    containerShot = BitmapUtil.screenShot(dragLayoutContainer, dragLayoutContainer.getWidth());
                }

                EventBus.getDefault().postSticky(new DesignEnterAnimEvent(
                        getGoodsShot(PREVIEW_SIZE),
                        containerShot));
                Rect animateFrom = new Rect();
                container.previewIv.getGlobalVisibleRect(animateFrom);
                // The start rect is made PREVIEW_SIZE tall, measured up from the preview's visible
                // bottom.
                animateFrom.top = animateFrom.bottom - PREVIEW_SIZE;
                launchDesignActivity(animateFrom, mSkuModels, null);
                if (mIsFirstReedit) mIsFirstReedit = false;
                MeiYin.logEvent("meiyin_productdetail_meihua", "商品ID", mGoodsBean.goodsId);
            });
            // 首个Item需要等待模板和默认图片加载完成
            if (position == 0) {
                if (null != mDefaultTemplateBean && mDefaultTemplateBean.preview != null) {
                    if (!TextUtils.isEmpty(mPhotoPath)) {
                        if (!mTemplatePreViewLoaded || !mTemplateMaskLoaded) {
                            return;
                        }
                    }
                }
                if (!TextUtils.isEmpty(mDetailLaunchParams.defaultPic) && !mDefaultPicDownloaded) {
                    return;
                }
            }

            RefreshSkuHandler handler = new RefreshSkuHandler(container);
            handler.refreshSkuImage(position);
        }

        private void setPreviewClickable() {
            if (null != mCurrentPreview) mCurrentPreview.setClickable(true);
        }

        private void updateData(ArrayList<GoodsBean.SkuModel> skuModels) {
            mSkuModels = skuModels;
        }

        @Override
        public void destroyItem2(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(((GoodsViewContainer) object).itemView);
        }

        @Override
        public int getCount2() {
            return mSkuModels != null ? mSkuModels.size() : 0;
        }

        /**
         * Reporting every page as changed makes notifyDataSetChanged rebuild all pages, which
         * reruns initPreview and refreshes each one.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public GoodsViewContainer instantiateItem2(@NonNull ViewGroup container, int position) {
            GoodsViewContainer goodsViewContainer =
                    new GoodsViewContainer(MeiYinGoodsCustomFragment.this.getLayoutInflater(), mPreviewVp);
            container.addView(goodsViewContainer.itemView);
            if (position == 0) {
                mFirstPreview = goodsViewContainer.previewIv;
            }
            initPreview(goodsViewContainer, position);
            return goodsViewContainer;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == ((GoodsViewContainer) object).itemView;
        }

        @Override
        public void setPrimaryItem2(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The primary page becomes the current container and preview, and its guide tip is
            // shown.
            mCurrentContainer = (GoodsViewContainer) object;
            mCurrentPreview = mCurrentContainer.previewIv;
            showGuideTips(mCurrentContainer, position);
        }
    }

    /**
     * Continues the purchase after login. If rendered previews, custom paths or the zip URL are
     * missing, or nothing is designed, they are regenerated on a worker thread and handleBuy runs
     * on the UI thread afterwards; otherwise handleBuy runs at once.
     */
    static class LoginToBuy extends BaseLoginFinishCallback<MeiYinGoodsCustomFragment> {

        private LoginToBuy(MeiYinGoodsCustomFragment fragment) {
            super(fragment);
        }

        @Override
        public void onLoginSuccess(MeiYinGoodsCustomFragment fragment) {

            MeiYinBaseActivity activity = (MeiYinBaseActivity) fragment.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            EventBus.getDefault().postSticky(new LoginSuccessEvent());
            activity.setProgressBarVisible(true, true);
            // No sides counts as one, matching the single preview uploadGoodsData sends without
            // custom paths.
            int sideCount = fragment.mSideCount > 0 ? fragment.mSideCount : 1;
            if (fragment.mPreviewPaths.size() < sideCount
                    || fragment.mCustomPaths == null || fragment.mCustomPaths.length < sideCount
                    || !fragment.hasDesign()
                    || TextUtils.isEmpty(fragment.mCustomZipFileUrl)) {
                new Thread(() -> {
                    fragment.handleCustomPhoto();
                    if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                        return;
                    }
                    fragment.getActivity().runOnUiThread(fragment::handleBuy);
                }, "MeiYinGoodsCustomFragment handleCustomPhoto-buy").start();
            } else {
                fragment.handleBuy();
            }
        }
    }
}
