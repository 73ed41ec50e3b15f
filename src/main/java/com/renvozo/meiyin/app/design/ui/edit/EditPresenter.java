/*
 * Serves the design edit panel: it loads sticker and template lists per category, starts and
 * tracks material downloads, runs art and sketch style processing, checks loaded photos for a
 * single face, and forwards the results to the edit view or to the custom presenter's view. Most
 * work arrives as EventBus events; main-thread handlers change views, and the SetPhotoEvent
 * handler loads and checks the photo on a background thread. Category lists come from an in-memory
 * SparseArray first, then from preferences when the category's updateTime is not newer, then from
 * an embedded config or an HTTP request. Download ids map to models in two static SparseArrays
 * that the sticky DownloadEvent handler updates and prunes. setCustomPresenter and
 * setBasePresenter must run before any handler or delegate that calls those presenters, and
 * initData must run before initView.
 */
package com.renvozo.meiyin.app.design.ui.edit;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.renvozo.core.facedetect.FaceDetector;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.meiyin.app.common.presenter.EventBusPresenter;
import com.renvozo.meiyin.app.design.ui.base.BaseContract;
import com.renvozo.meiyin.app.design.ui.custom.CustomContract;
import com.renvozo.meiyin.app.design.ui.custom.event.DragLayoutEditTextEvent;
import com.renvozo.meiyin.app.design.ui.custom.event.DragLayoutViewCanceledEvent;
import com.renvozo.meiyin.app.design.ui.custom.model.MaterialModel;
import com.renvozo.meiyin.app.design.ui.custom.model.MaterialTemplateModel;
import com.renvozo.meiyin.app.design.ui.edit.event.AddDownLoadMaterialEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.ApplyStyleDoneEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.ArtChangedEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.CancelStyleEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.ClickStickerEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.ClickTemplateEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.ConfirmEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.DownLoadSketchModelEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.MaterialCategoryCheckedEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.SelectTemplateEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.SetPhotoEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.SketchChangedEvent;
import com.renvozo.meiyin.app.design.ui.edit.event.SketchPhotoChanged;
import com.renvozo.meiyin.app.design.ui.edit.event.StyleChangedEvent;
import com.renvozo.meiyin.app.design.ui.edit.model.ArtProcessor;
import com.renvozo.meiyin.app.design.ui.edit.model.SketchProcessor;
import com.renvozo.meiyin.app.design.ui.text.event.TextEditAreaVisibilityChangedEvent;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.event.DownloadEvent;
import com.renvozo.meiyin.network.DownloadManager;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.MeiYinConfig;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.StorageUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the EditAdapter that the view receives in the constructor, so the view can call the
 * delegating methods below.
 */
public class EditPresenter extends EventBusPresenter implements EditAdapter, EditContract.Presenter {

    /**
     * Gates every TraceLog call in this class, so release builds skip the string building as well
     * as the logging.
     */
    private static final boolean DEG = MeiYinConfig.isDebug();

    private static final String TAG = "MaterialPresenter";
    /**
     * Preference key prefix for a category's list JSON; the category id is appended, so category
     * 12 uses "material_category_12".
     */
    private static final String PREF_PREFIX_MATERIAL_CATEGORY = "material_category_";
    /**
     * Preference key prefix for the updateTime that was stored alongside the list JSON; the
     * comparison against it decides whether the cached JSON can be used.
     */
    private static final String PREF_PREFIX_MATERIAL_CATEGORY_UPDATE_TIME = "material_category_update_time_";

    /**
     * Static, so it is shared by every presenter instance and survives presenter recreation. It
     * maps a download id to the sticker or template model whose progress field it feeds. Entries
     * are removed when progress reaches -1 or 100.
     */
    private static SparseArray<MaterialModel> sDownloadModels = new SparseArray<>();
    /**
     * Tracks mask downloads for templates, keyed by download id; their progress is written to
     * secondProgress rather than progress.
     */
    private static SparseArray<MaterialTemplateModel> sTemplateMaskDownloadModels = new SparseArray<>();
    /**
     * -1 means no sketch model download is tracked. It is set when a download starts, kept after
     * success, and reset to -1 on failure or when sketch processing fails, which lets a new
     * download start.
     */
    private int mSketchModelDownloadId = -1;
    private final EditContract.View mEditView;
    /**
     * Keyed by category id. It holds lists from the network, from preferences and from embedded
     * download configs, and is checked before any other source.
     */
    private SparseArray<List<StickerOrTemplateBean>> mMaterialBeans;
    private String mGoodsId;
    /**
     * After initData this list no longer contains freehand or art entries. It is the same list
     * object that was passed to initData.
     */
    private List<CustomBean.MaterialEntry> mMaterialEntryList;
    /**
     * Freehand entries, plus art entries when ArtProcessor supports art; built by initData.
     */
    private List<CustomBean.MaterialEntry> mStyleEntryList;
    private CustomContract.Presenter mCustomPresenter;
    private BaseContract.Presenter mBasePresenter;
    private CustomBean.MaterialEntry mCurrentMaterialEntry;
    private SketchProcessor mSketchProcessor;
    private ArtProcessor mArtProcessor;
    private FaceData mFaceData;
    private String mComicsPath;//漫画原图路径
    private boolean mIsComicsHasBg;
    /**
     * The last category reported by MaterialCategoryCheckedEvent.
     */
    private CustomBean.Material mCurrentSecondMaterial;

    public EditPresenter(EditContract.View view, String goodsId) {
        mEditView = view;
        mGoodsId = goodsId;
        // Registers this presenter with the view right away, so the view may call back before the
        // other presenters are set.
        mEditView.setEditAdapter(this);
        mMaterialBeans = new SparseArray<>();
        // The art processor is created eagerly; the sketch processor is created lazily by the
        // sketch handlers.
        mArtProcessor = new ArtProcessor();
    }

    @Override
    public EditContract.View getView() {
        return mEditView;
    }

    @Override
    public CustomBean.Material getCurrentSecondMaterial() {
        return mCurrentSecondMaterial;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStickerOrTemplateCategoryChecked(MaterialCategoryCheckedEvent event) {
        // Tries three sources in order: the in-memory or preference cache, then the category's own
        // downloadConfig JSON, then the material-list endpoint. Every failure path ends with the
        // view getting an empty list, so it never waits on a failed request.
        final CustomBean.Material material = event.getMaterial();
        mCurrentSecondMaterial = material;
        List<StickerOrTemplateBean> materialBeanList = getMaterialListCache(material);
        if(materialBeanList != null){
            mEditView.updateMaterialList(materialBeanList);
        }else {
            //特殊分类的下载配置直接来自于List，不需要请求接口
            if (!TextUtils.isEmpty(material.downloadConfig)) {
                try {
                    JSONObject json = new JSONObject(material.downloadConfig);
                    JSONArray array = json.getJSONArray("child_list");
                    List<StickerOrTemplateBean> stickerOrTemplateBeanList = new Gson().fromJson(array.toString(), new TypeToken<ArrayList<StickerOrTemplateBean>>() {
                    }.getType());
                    // For example, parentId 5 and preview "a.png" yield FILES_PATH_EFFECT_STICKER
                    // + "5/a.png".
                    String pathFormat = StorageUtil.FILES_PATH_EFFECT_STICKER + "%d" + File.separator + "%s";
                    // Child ids below 1000 are moved into a per-category range: category 5 with
                    // child id 7 becomes 5007. Ids of 1000 or more stay as they are.
                    int idBase = material.id * 1000;
                    for (StickerOrTemplateBean bean : stickerOrTemplateBeanList) {
                        bean.parentId = material.id;
                        if (bean.id < 1000) {
                            bean.id += idBase;
                        }
                        bean.preview = String.format(Locale.US, pathFormat, bean.parentId, bean.preview);
                        bean.thumbnail = Uri.fromFile(new File(String.format(Locale.US, pathFormat, bean.parentId, bean.thumbnail))).toString();
                    }
                    // Stored only in memory. Lists from downloadConfig are not written to
                    // preferences, so they are rebuilt from the config after a restart.
                    mMaterialBeans.put(material.id, stickerOrTemplateBeanList);
                    mEditView.updateMaterialList(stickerOrTemplateBeanList);
                } catch (JSONException e) {
                    // A malformed config or a missing "child_list" array shows an empty list
                    // instead of leaving the old one in place.
                    mEditView.updateMaterialList(new ArrayList<>());
                    e.printStackTrace();
                }
            } else {
                Map<String, String> params = new HashMap<>();
                // The request is keyed by category id only; updateTime is used later, when the
                // result is cached.
                params.put("category_id", String.valueOf(material.id));

                HttpClientUtil.getInstance().requestGetASync(ConstantApi.getMaterialListUrl(), params, new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure shows an empty list; nothing is cached, so the next
                        // check of this category tries the request again.
                        mEditView.updateMaterialList(new ArrayList<>());

                        if (DEG) {
                            TraceLog.e(TAG, "获取素材数据失败：网络错误", e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response != null) {
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                // Reads the whole body into memory before parsing; the list is
                                // taken from data.sticker_list.
                                String responseStr = responseBody.string();
                                if (!TextUtils.isEmpty(responseStr)) {
                                    if (DEG) {
                                        TraceLog.d(TAG, "获取素材数据：" + responseStr);
                                    }
                                    try {
                                        JSONObject json = new JSONObject(responseStr);
                                        JSONObject data = json.getJSONObject("data");
                                        String responseData = data.getString("sticker_list");
                                        ArrayList<StickerOrTemplateBean> beanList = new Gson().fromJson(responseData, new TypeToken<ArrayList<StickerOrTemplateBean>>() {
                                        }.getType());

                                        // Caches the list in memory and in preferences together
                                        // with the category's updateTime, so later checks with the
                                        // same updateTime skip the request.
                                        cacheMaterialList(material, beanList);

                                        mEditView.updateMaterialList(beanList);
                                        // Returning here skips the fallback below, which would
                                        // otherwise replace the list just shown with an empty one.
                                        return;
                                    } catch (JSONException e) {
                                        mEditView.updateMaterialList(new ArrayList<>());

                                        e.printStackTrace();
                                        return;
                                    }
                                }
                            }
                        }
                        // Reached when the response, its body or its text is null or empty.
                        if (DEG) {
                            TraceLog.e(TAG, "获取素材数据失败：网络错误");
                        }

                        mEditView.updateMaterialList(new ArrayList<>());
                    }
                });
            }
        }
    }

    @Override
    public EditContract.Presenter setCustomPresenter(CustomContract.Presenter customPresenter) {
        mCustomPresenter = customPresenter;
        // Returns this so that setter calls can be chained.
        return this;
    }

    @Override
    public EditContract.Presenter setBasePresenter(BaseContract.Presenter basePresenter) {
        mBasePresenter = basePresenter;
        return this;
    }

    @Override
    public CustomBean.MaterialEntry getCurrentMaterialEntry() {
        // Resolves the entry lazily from the custom presenter's current entry id once initData has
        // supplied the list.
        if (mCurrentMaterialEntry == null && mMaterialEntryList != null) {
            setCurrentMaterialEntry();
        }
        return mCurrentMaterialEntry;
    }


    @Override
    public void release() {
        if (mSketchProcessor != null) {
            // Only the sketch processor is destroyed here; the art processor is left as it is.
            mSketchProcessor.destroy();
        }
    }


    @Override
    public DragViewState getSaveState() {
        return mEditView.getSaveState();
    }

    @Override
    public void restoreEditState(List<DragViewState> states) {
        mEditView.restoreEditState(states);
    }

    @Override
    public void setPhoto(String photoPath) {
        mCustomPresenter.getView().setPhoto(photoPath, null, "art", 0, false);
    }

    @Override
    public boolean isProgressBarVisible() {
        return mBasePresenter.getView().isProgressBarVisible();
    }

    @Override
    public void setChangeSideEnable(boolean isChangeEnable) {
        mCustomPresenter.getView().setChangeSideEnable(isChangeEnable);
    }

    @Override
    public boolean isVertical() {
        return mCustomPresenter.isVertical();
    }

    @Override
    public String getGoodsID() {
        return mGoodsId;
    }

    private void setCurrentMaterialEntry() {
        // Searches only when there is no current entry or its id differs. If several entries share
        // the id the last one wins; if none matches, the previous entry is kept. mCustomPresenter
        // must already be set.
        long id = mCustomPresenter.getCurrentMaterialEntryId();
        if ((mCurrentMaterialEntry == null || mCurrentMaterialEntry.id != id) && mMaterialEntryList != null) {
            for (CustomBean.MaterialEntry materialEntry : mMaterialEntryList) {
                if (materialEntry.id == id) {
                    mCurrentMaterialEntry = materialEntry;
                }
            }
        }
    }

    @Override
    public void setCurrentMaterialEntry(CustomBean.MaterialEntry entry) {
        mCurrentMaterialEntry = entry;
    }

    @Override
    public CustomBean.MaterialEntry setCurrentMaterialEntry(int position) {
        // Indexes the filtered list left by initData, so a position counts only the entries that
        // remain, and an out-of-range position throws.
        mCurrentMaterialEntry = mMaterialEntryList.get(position);
        return mCurrentMaterialEntry;
    }

    @Override
    public String getPhotoPath() {
        // The view's path takes precedence; the presenter's current path is used only when the
        // view's is null or empty.
        String photoPath = mCustomPresenter.getView().getPhotoPath();
        if (TextUtils.isEmpty(photoPath)) {
            photoPath = mCustomPresenter.getCurPhotoPath();
        }
        return photoPath;
    }

    @Override
    public String getComicsPhotoPath() {
        // This is the only delegation here that checks for a missing custom presenter, so it may
        // be called before setCustomPresenter.
        return mCustomPresenter != null ? mCustomPresenter.getComicsPhotoPath() : null;
    }

    @Override
    public void initComicsData(String comicsPath, boolean isComicsHasBg) {
        mComicsPath = comicsPath;
        mIsComicsHasBg = isComicsHasBg;
    }

    @Override
    public String getComicsPath() {
        // A comics path is reported only on side position 0; any other side gets null, and
        // isComicsHasBg gets false.
        return mCustomPresenter.getCurrentSidePosition() == 0 ? mComicsPath : null;
    }

    @Override
    public boolean isComicsHasBg() {
        return mCustomPresenter.getCurrentSidePosition() == 0 && mIsComicsHasBg;
    }

    @Override
    public void setPhotoImage(Bitmap image, boolean isNeedAddHistory) {
        mCustomPresenter.getView().setPhotoImage(image, isNeedAddHistory);
    }

    @Override
    public boolean isPhotoNotNull() {
        return mCustomPresenter.getView().isPhotoNotNull();
    }

    @Override
    public void initData(List<CustomBean.MaterialEntry> materialEntryList) {
        // The style list is rebuilt on each call, while the passed list is changed in place
        // through the iterator and then kept as the material list.
        mStyleEntryList = new ArrayList<>();
        for (Iterator<CustomBean.MaterialEntry> iterator = materialEntryList.iterator(); iterator.hasNext(); ) {
            CustomBean.MaterialEntry entry = iterator.next();
            if ("freehand".equals(entry.type)) {
                mStyleEntryList.add(entry);
                iterator.remove();
            } else if ("art".equals(entry.type)) {
                // On devices without art support, art entries are removed without going to the
                // style list, so no art style is offered there.
                if (!ArtProcessor.isArtSupport()) {
                    iterator.remove();
                } else {
                    mStyleEntryList.add(entry);
                    iterator.remove();
                }
            } else if ("text".equals(entry.type)) {
                // Text entries stay in the material list; only the first child's font is
                // downloaded, and only when its file is missing.
                if (entry.childList != null && entry.childList.size() > 0) {
                    CustomBean.Material material = entry.childList.get(0);
                    String fontPath = SDCardUtil.getFontPath(material.name, material.packageUrl);
                    File file = new File(fontPath);
                    if (!file.exists()) {
                        DownloadManager.getInstance().download(material.packageUrl, fontPath);
                    }
                }
            }
        }
        mMaterialEntryList = materialEntryList;
    }

    @Override
    public void initView() {
        // Passes null lists if initData has not run yet.
        mEditView.init(mMaterialEntryList, mStyleEntryList);
    }

    @Override
    public boolean hasStyleEntry() {
        return mStyleEntryList != null && mStyleEntryList.size() > 0;
    }

    @Override
    public void onSkuPrepared() {
        mEditView.onSkuPrepared();
    }


    /**
     * 代表已经检测到人脸，返回检测用的NativeBitmap；未检测到则释放并返回null
     */
    private NativeBitmap containsOneFace(NativeBitmap nativeBitmap, Bitmap srcBitmap) {
        // A face counts only when exactly one is detected and its box area divided by the image
        // area exceeds FACE_MIN_RATIO. On a 2000x1500 image (3,000,000 px), a 100x120 face gives
        // 0.004 and is rejected, while a 110x130 face gives about 0.00477 and is accepted.
        NativeBitmap bitmap = null;
        if (srcBitmap != null) {
            long start = System.currentTimeMillis();
            NativeBitmap tempNativeBitmap = NativeBitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight());
            NativeBitmap.drawBitmap(srcBitmap, tempNativeBitmap);
            FaceDetector faceDetector = FaceDetector.instance();
            // The detector is initialised on every call, before each detection.
            faceDetector.faceDetect_init(MeiYinConfig.getApplication());
            // The detection result is kept in mFaceData whether or not the face passes the ratio
            // check, and onSetPhotoEvent hands it to the view either way.
            mFaceData = faceDetector.faceDetect_NativeBitmap(tempNativeBitmap);
            if (mFaceData != null && mFaceData.getFaceCount() == 1) {
                Rect faceRect = mFaceData.getFaceRect(0);
                int faceHeight = faceRect.bottom - faceRect.top;
                int faceWidth = faceRect.right - faceRect.left;
                float faceSize = faceWidth * faceHeight;
                float outputSize = srcBitmap.getWidth() * srcBitmap.getHeight();
                float ratio = faceSize / outputSize;
                if (DEG) {
                    TraceLog.v(TAG, "人脸检测时间(有人脸)：" + (System.currentTimeMillis() - start) + "ms");
                }
                if (ratio > FACE_MIN_RATIO) {
                    bitmap = tempNativeBitmap;
                }
            }
            if (bitmap == null) {
                if (DEG) {
                    TraceLog.v(TAG, "人脸检测时间(无人脸)：" + (System.currentTimeMillis() - start) + "ms");
                }
                // On rejection both the temporary bitmap and the caller's nativeBitmap are
                // recycled, so the caller must not use its NativeBitmap afterwards. When srcBitmap
                // is null, neither bitmap is touched.
                tempNativeBitmap.recycle();//认为没有人脸，则释放bitamp
                if (nativeBitmap != null && !nativeBitmap.isRecycled()) {
                    nativeBitmap.recycle();
                }

            }
        }
        return bitmap;
    }

    //做图最大支持是1500，则如果大于1500的，可以直接降清晰度
    private static final int ORIGINAL_BITMAP_MAX_SIZE = 3000;
    /**
     * Minimum share of the image that the single face box must cover for the photo to count as
     * having a face.
     */
    private static final float FACE_MIN_RATIO = 0.0045f;

    /**
     * 加载原图：
     * 先按最大3000加载，再压缩到最大1500；内存不足时直接按1500加载
     *
     * @param photoPath 图片路径
     * @return 返回原图，图片可能比较大
     */
    @Nullable
    @Override
    public Bitmap getOriginalBitmap(String photoPath, boolean isNoBgComics) {
        Bitmap originalBitmap;
        try {
            if (!TextUtils.isEmpty(photoPath) && new File(photoPath).exists()) {
                // A missing or empty path gives a null bitmap, and that null is still passed to
                // shrinkBitmapIfNeeded.
                originalBitmap = BitmapUtil.loadBitmap(photoPath, ORIGINAL_BITMAP_MAX_SIZE, ORIGINAL_BITMAP_MAX_SIZE);
            } else {
                originalBitmap = null;
            }
            originalBitmap = BitmapUtil.shrinkBitmapIfNeeded(originalBitmap, 1500, 1500);
        } catch (OutOfMemoryError e) {
            // After an out-of-memory error the image is loaded once more, after a GC request,
            // straight at 1500. A second out-of-memory error makes the method return null.
            originalBitmap = null;
            if (new File(photoPath).exists()) {
                try {
                    System.gc();
                    originalBitmap = BitmapUtil.loadBitmap(photoPath, 1500, 1500);
                } catch (OutOfMemoryError outOfMemoryError) {
                    outOfMemoryError.printStackTrace();
                }
            }
        }
        return originalBitmap;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSetPhotoEvent(SetPhotoEvent event) {
        Bitmap originalBitmap;
        // A bitmap carried by the event is used as is, with no disk load or shrinking.
        if (event.mOriginalBitmap != null) {
            originalBitmap = event.mOriginalBitmap;
        } else {
            originalBitmap = getOriginalBitmap(event.mPath, event.mIsNoBgComics);
        }
        NativeBitmap nativeBitmap = null;
        // Face detection is skipped when the event says the style list is empty, so the view then
        // gets a null NativeBitmap.
        if (!event.mIsEmptyStyleList) {
            nativeBitmap = containsOneFace(event.mOriginalNativeBitmap, originalBitmap);
        }
        // This call runs on the EventBus background thread, not on the main thread.
        getView().setPhoto(event.mPath, originalBitmap, nativeBitmap, mFaceData, event.mIsFromInit);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStyleChanged(StyleChangedEvent event) {
        // The result is saved as JPG unless the event's imageType is "png". The
        // ApplyStyleDoneEvent that follows is handled by onApplyStyleDone on the main thread,
        // where a null bitmap means failure.
        mArtProcessor.processArtPicture(event.getOriginBitmap(), event.getTargetModel().localPath, bitmap -> {
            boolean needJpgSuffix = !"png".equals(event.imageType);
            BitmapUtil.saveImage(bitmap, event.getArtLocalPath(), needJpgSuffix);
            EventBus.getDefault().post(new ApplyStyleDoneEvent(event.getTargetModel().data.id, bitmap));
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextEditAreaVisibilityChangedEvent(TextEditAreaVisibilityChangedEvent event) {
        // When the text area opens, both panels drop their translation at once. When it closes,
        // only the style area's translation comes back, after 150 ms, posted on the custom
        // presenter's view.
        if (event.visible) {
            getView().setStyleEditAreaTranslationY(false);
            getView().setMaterialTranslationY(false);
        } else {
            mCustomPresenter.getView().postDelayed(() -> getView().setStyleEditAreaTranslationY(true), 150);
        }
    }

    @i
    public void onSketchChanged(SketchChangedEvent event) {
        // The processor is built with the first event's context, and its three model files are
        // loaded only until hansInit reports true.
        if (mSketchProcessor == null) {
            mSketchProcessor = new SketchProcessor(event.context, SDCardUtil.CACHE_PATH_SKETCH);
        }
        if (!mSketchProcessor.hansInit()) {
            mSketchProcessor.init(SDCardUtil.getSketchMPHPath(), SDCardUtil.getSketchMPBPath()
                    , SDCardUtil.getSketchMPSPath());
        }
        // The callback holds the presenter only weakly, so a pending sketch job does not keep it
        // alive.
        mSketchProcessor.getSketchSelfie(event.photoPath, event.packagePath, new SketchCallback(this, event));
    }

    @i
    public void onSketchPhotoChanged(SketchPhotoChanged event) {
        if (mSketchProcessor == null) {
            // Creates the processor lazily here too, so a photo change can reach it before any
            // sketch has been requested.
            mSketchProcessor = new SketchProcessor(event.context, SDCardUtil.CACHE_PATH_SKETCH);
        }
        mSketchProcessor.resetPhoto(event.picPath, event.nativeBitmap, event.faceData, false);
    }


    /**
     * Keeps the event strongly, because its cache path, photo path and target model id are needed
     * when the result arrives.
     */
    private static class SketchCallback implements SketchProcessor.Callback {

        WeakReference<EditPresenter> mEditPresenterWeakReference;
        SketchChangedEvent mEvent;

        public SketchCallback(EditPresenter presenter, SketchChangedEvent event) {
            mEditPresenterWeakReference = new WeakReference<>(presenter);
            mEvent = event;
        }

        @Override
        public void onSuccess(String picPath, Bitmap bitmap) {
            EditPresenter presenter = mEditPresenterWeakReference.get();
            if (presenter != null) {
                // The third saveImage argument is true unless the current photo path ends in
                // ".png", the same rule onStyleChanged uses for its JPG flag.
                boolean hasAlpha = !presenter.getPhotoPath().endsWith(".png");
                BitmapUtil.saveImage(bitmap, mEvent.cachePath, hasAlpha);
                // The result is always written to the cache path, but it is applied to the view
                // only if it belongs to the photo that was requested, so a result for an older
                // photo is not shown.
                if (TextUtils.equals(mEvent.photoPath, picPath)) {
                    presenter.mEditView.onSketchApply(mEvent.targetModelId, bitmap);
                }
            }
        }

        @Override
        public void onFail(int code) {
            EditPresenter presenter = mEditPresenterWeakReference.get();
            if (presenter != null) {
                // Resets the model download id so that a later DownLoadSketchModelEvent can
                // download the model again.
                presenter.mSketchModelDownloadId = -1;
                presenter.mEditView.onStyleProcessFailed(mEvent.targetModelId);
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApplyStyleDone(ApplyStyleDoneEvent event) {
        // A null output bitmap from the art processor means the style could not be applied.
        if (event.outBitmap == null) {
            mEditView.onStyleProcessFailed(event.id);
        } else {
            mEditView.onApplyArtDone(event.id, event.outBitmap);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDownloadProgressChange(DownloadEvent event) {
        // The event maps download ids to progress values. Each id is looked up first among sticker
        // and template models, then among template masks, and last against the sketch model id.
        // Values of -1 (failure) and 100 (done) end the tracking. For example, id 42 in
        // sDownloadModels at 100 sets the model's progress, removes the entry and updates the
        // view.
        for (int i = 0; i < event.size(); i++) {
            int downloadId = event.keyAt(i);
            MaterialModel material = sDownloadModels.get(downloadId);
            int progress = 0;
            if (material != null) {
                progress = event.valueAt(i);
                material.progress = progress;
                if (progress == -1 || progress == 100) {
                    sDownloadModels.remove(downloadId);
                }
            } else {
                MaterialTemplateModel templateModel = sTemplateMaskDownloadModels.get(downloadId);
                if (templateModel != null) {
                    progress = event.valueAt(i);
                    templateModel.secondProgress = progress;
                    if (progress == -1 || progress == 100) {
                        sTemplateMaskDownloadModels.remove(downloadId);
                    }
                    // A template model is reported through the same view call as any other model,
                    // with its mask progress.
                    material = templateModel;
                }
            }
            if (material != null) {
                mEditView.updateDownloadProgress(material, progress);
            } else if (mSketchModelDownloadId == downloadId) {
                progress = event.valueAt(i);
                // After success the id is kept, so onDownloadSketchModel does not start another
                // download.
                if (progress == 100) {
                    mEditView.onSketchModelDownloadFinish(true);
                } else if (progress == -1) {
                    mEditView.onSketchModelDownloadFinish(false);
                    mSketchModelDownloadId = -1;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickTemplate(ClickTemplateEvent event) {
        MaterialTemplateModel material = event.getMaterial();
        File file;
        StickerOrTemplateBean data = material.data;
        // Id 0 is selected directly by its local path, with no file check and no download.
        if (data.getId() == 0) {
            getView().onSelectTemplate(data, material.localPath);
        } else {
            file = new File(material.localPath);
            if (file.exists()) {
                // A template without a mask is ready once its preview file exists. A template with
                // a mask but an empty secondLocalPath does nothing here.
                if (TextUtils.isEmpty(data.mask)) {
                    getView().onSelectTemplate(data, material.localPath);
                } else if (!TextUtils.isEmpty(material.secondLocalPath)) {
                    file = new File(material.secondLocalPath);
                    if (file.exists()) {
                        getView().onSelectTemplate(data, material.localPath, material.secondLocalPath);
                    } else if (material.secondProgress <= 0) {
                        int mid = DownloadManager.getInstance().download(data.mask, material.secondLocalPath);
                        if (mid >= 0) {
                            sTemplateMaskDownloadModels.put(mid, material);
                        }
                    }
                }
            } else if (sDownloadModels.indexOfValue(material) == -1 && sTemplateMaskDownloadModels.indexOfValue(material) == -1) {
                int mid = DownloadManager.getInstance().download(data.preview, material.localPath);
                if (mid >= 0) {
                    sDownloadModels.put(mid, material);
                    if (!TextUtils.isEmpty(data.mask) && material.secondProgress <= 0) {
                        mid = DownloadManager.getInstance().download(data.mask, material.secondLocalPath);
                        if (mid >= 0) {
                            sTemplateMaskDownloadModels.put(mid, material);
                        }
                    }
                }
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddDownloadModel(AddDownLoadMaterialEvent event) {
        // Registers downloads started elsewhere, so the progress handler can update their models.
        sDownloadModels.put(event.getDownloadId(), event.getMaterial());
        if (DEG) {
            TraceLog.v(TAG, "下载素材：download id：" + event.getDownloadId() + "  素材id：" + event.getMaterial());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickSticker(ClickStickerEvent event) {
        MaterialModel material = event.model;
        String stickerPath;
        // Without a local path, the file path is derived from the preview, the parent id and the
        // id.
        if (TextUtils.isEmpty(material.localPath)) {
            stickerPath = SDCardUtil.getStickerPath(((StickerOrTemplateBean) material.data).preview, ((StickerOrTemplateBean) material.data).parentId, ((StickerOrTemplateBean) material.data).id);
        } else {
            stickerPath = material.localPath;
        }
        // The sticker is added when its local file exists, or when a download reported 100 and the
        // derived file exists.
        if ((!TextUtils.isEmpty(material.localPath) && new File(material.localPath).exists()) || (material.progress == 100 && new File(stickerPath).exists())) {
            long id = mCustomPresenter.getCurrentMaterialEntryId();
            // preview is passed as the mask path only when it differs from stickerPath; when they
            // are equal the mask is null.
            String maskPath = !TextUtils.equals(stickerPath, ((StickerOrTemplateBean) material.data).preview) ? ((StickerOrTemplateBean) material.data).preview : null;
            mCustomPresenter.getView().addSticker(((StickerOrTemplateBean) material.data).id, id, ((StickerOrTemplateBean) material.data).parentId, stickerPath, maskPath);
        } else if (sDownloadModels.indexOfValue(material) == -1) {
            int mid = DownloadManager.getInstance().download(((StickerOrTemplateBean) material.data).preview, stickerPath);
            if (mid >= 0) {
                sDownloadModels.put(mid, material);
            }
        }
        if (TextUtils.equals("sdk", "app") && event.isClick) {
            MeiYinConfig.logEvent("meiyin_dingzhi_sucai_xuan", "sucaiCategoryID", String.valueOf(((StickerOrTemplateBean) material.data).parentId));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancelStyle(CancelStyleEvent event) {
        // Stops a running art job and hides the loading view; no ApplyStyleDoneEvent result is
        // handled here.
        mArtProcessor.cancelArtPictureProcess();
        mEditView.setLoadingVisibility(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConfirm(ConfirmEvent event) {
        if (event.isArtOrSketch()) {
            // For art or sketch, a selected id of 0 leaves the photo's material id unchanged. An
            // empty path sets the view's current path again.
            if (event.getSelectedID() != 0) {
                mCustomPresenter.getView().setPhotoMaterialId(event.getSelectedID());
            }
            if (!TextUtils.isEmpty(event.getPath())) {
                mCustomPresenter.getView().setPhotoPath(event.getPath());
            } else {
                mCustomPresenter.getView().setPhotoPath(mCustomPresenter.getView().getPhotoPath());
            }
        }
        // Item states are confirmed for every ConfirmEvent, art or not.
        mCustomPresenter.confirmItemStates(event.isCancelFocus());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectTemplate(SelectTemplateEvent event) {
        mCustomPresenter.getView().setTemplate(new DragLayout.TemplateInfo(event.getBean().id, event.getBean().parentId, event.getPreviewLocalPath(), event.getMaskLocalPath(), event.getBean().maskShowAreaStartOffset, event.getBean().maskShowAreaSize));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onArtChanged(ArtChangedEvent event) {
        mCustomPresenter.getView().setPhotoImage(event.getBitmap(), true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDragLayoutEditText(DragLayoutEditTextEvent event) {
        // With an entry already chosen, it is synced to the custom presenter's current id;
        // otherwise the first text entry in the filtered list becomes current.
        if (mCurrentMaterialEntry != null) {
            setCurrentMaterialEntry();
        } else if (mMaterialEntryList != null) {
            for (int i = 0; i < mMaterialEntryList.size(); i++) {
                CustomBean.MaterialEntry materialEntry = mMaterialEntryList.get(i);
                if (materialEntry != null && "text".equals(materialEntry.type)) {
                    setCurrentMaterialEntry(i);
                    break;
                }
            }
        }
        // getCurrentMaterialEntry may still resolve an entry lazily; item states are saved only if
        // some entry results.
        if (getCurrentMaterialEntry() != null) {
            mCustomPresenter.saveItemStates();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDragLayoutViewCanceled(DragLayoutViewCanceledEvent event) {
        if (event.category == DragLayout.Category.Sticker || event.category == DragLayout.Category.Template) {
            // Removing the last sticker or template while the material edit area is visible ends
            // the handling here; for templates the selected template id is also cleared to 0.
            if (event.itemCount == 0 && mEditView.isMaterialEditAreaVisible()) {
                if (event.category == DragLayout.Category.Template) {
                    mEditView.setSelectedTemplateId(0);
                }
                return;
            }
        }
        CustomBean.MaterialEntry materialEntry = getCurrentMaterialEntry();
        if (event.category == DragLayout.Category.Photo) {
            // Removing the photo hides the material area, if it is visible and an entry is
            // current, before the photo is cleared.
            if (mEditView.isMaterialEditAreaVisible() && materialEntry != null) {
                mEditView.setMaterialVisibility(false, false);
            }
            mEditView.setPhoto(null, false);
        }
    }

    @i
    public void onDownloadSketchModel(DownLoadSketchModelEvent event) {
        // Only one model download is started at a time. The id stays set after success, so later
        // events are ignored until a failure resets it.
        if (mSketchModelDownloadId < 0) {
            mSketchModelDownloadId = DownloadManager.getInstance().download(event.url, SDCardUtil.getSketchModelZipPath());
            if (DEG) {
                TraceLog.v(TAG, "下载手绘自拍model");
            }
        }
    }

    /**
     * Returns the in-memory list if there is one. Otherwise it reads the list from preferences,
     * but only when the category's updateTime is not newer than the stored value.
     * A null return means the list must be fetched again.
     */
    private List<StickerOrTemplateBean> getMaterialListCache(CustomBean.Material material) {
        List<StickerOrTemplateBean> materialBeanList = mMaterialBeans.get(material.id);
        if (materialBeanList != null) {
            if (DEG) {
                TraceLog.d(TAG, "素材不需要更新，从缓存获取: updateTime = " + material.updateTime + ", size = " + materialBeanList.size() + ", id = " + material.id);
            }
        } else {
            // A category never cached reads 0, so any positive updateTime forces a fetch. With a
            // stored value of 100, an updateTime of 120 fetches again while 100 reads preferences.
            long updateTime = SpUtils.getLong("custom_goods", PREF_PREFIX_MATERIAL_CATEGORY_UPDATE_TIME + material.id, 0L);
            if (material.updateTime > updateTime) {
                if (DEG) {
                    TraceLog.d(TAG, "素材需要更新: mUpdateTime = " + material.updateTime);
                }
            } else {
                String cacheStr = SpUtils.getString("custom_goods", PREF_PREFIX_MATERIAL_CATEGORY + material.id, null);
                try {
                    // A missing string makes Gson return null, which falls through to the "needs
                    // update" path like a parse error does.
                    materialBeanList = new Gson().fromJson(cacheStr, new TypeToken<List<StickerOrTemplateBean>>() {
                    }.getType());
                    if (materialBeanList != null) {
                        if (DEG) {
                            TraceLog.d(TAG, "素材不需要更新，从SharedPreferences获取: updateTime = " + material.updateTime + ", size = " + materialBeanList.size() + ", id = " + material.id);
                        }
                        // A list restored from preferences is also put in memory, so later checks
                        // skip preferences.
                        mMaterialBeans.put(material.id, materialBeanList);
                        return materialBeanList;
                    }
                } catch (JsonParseException e) {
                    if (DEG) {
                        TraceLog.e(TAG, e);
                    }
                }
                if (DEG) {
                    TraceLog.d(TAG, "素材需要更新: mUpdateTime = " + material.updateTime);
                }
            }
        }
        // Returns null when the list must be fetched again; otherwise it returns the in-memory
        // list.
        return materialBeanList;
    }

    private void cacheMaterialList(CustomBean.Material material, List<StickerOrTemplateBean> beanList) {
        if (DEG) {
            TraceLog.d(TAG, "保存素材分类数据：size = " + beanList.size() + ", id = " + material.id);
        }
        // Writes memory and both preference keys. The stored updateTime is the category's own,
        // which is exactly what getMaterialListCache compares against.
        mMaterialBeans.put(material.id, beanList);
        String listStr = new Gson().toJson(beanList);
        SpUtils.putLong("custom_goods", PREF_PREFIX_MATERIAL_CATEGORY_UPDATE_TIME + material.id, material.updateTime);
        SpUtils.putString("custom_goods", PREF_PREFIX_MATERIAL_CATEGORY + material.id, listStr);
    }
}
