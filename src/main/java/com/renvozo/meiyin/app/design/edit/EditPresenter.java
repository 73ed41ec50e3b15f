/*
 * Runs the material and style editing panel of a product customization screen, talking to its own
 * view and to a separate custom-area presenter that owns the photo, stickers and templates on the
 * canvas. init splits the server's category list into material tabs and style entries, and
 * EventBus handlers then react to clicks: they download missing files through DownloadManager,
 * observe the returned LiveData with the view as lifecycle owner, and hand finished files to the
 * canvas. Material lists come from a memory SparseArray first, then from SharedPreferences checked
 * against each category's update time, and finally from the network, which refills both caches.
 * Photos are loaded with size bounds and scanned for a single face before style processing.
 * setCustomPresenter and setBasePresenter must be called before any handler that reaches those
 * presenters, and init before setCurrentMaterialEntry(int).
 */
package com.renvozo.meiyin.app.design.edit;

import android.arch.lifecycle.LiveData;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.util.io.SpUtils;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.mvp.presenter.BasePresenter;
import com.renvozo.meiyin.app.design.activity.ActivityContract;
import com.renvozo.meiyin.app.design.activity.event.LaunchAlbumEvent;
import com.renvozo.meiyin.app.design.custom.CustomContract;
import com.renvozo.meiyin.app.design.custom.event.DragLayoutEditTextEvent;
import com.renvozo.meiyin.app.design.custom.event.DragLayoutViewCanceledEvent;
import com.renvozo.meiyin.app.design.edit.event.ApplyStyleDoneEvent;
import com.renvozo.meiyin.app.design.edit.event.ArtChangedEvent;
import com.renvozo.meiyin.app.design.edit.event.CancelStyleEvent;
import com.renvozo.meiyin.app.design.edit.event.ClickStickerEvent;
import com.renvozo.meiyin.app.design.edit.event.ClickTemplateEvent;
import com.renvozo.meiyin.app.design.edit.event.DownLoadSketchModelEvent;
import com.renvozo.meiyin.app.design.edit.event.DownloadCombinationEvent;
import com.renvozo.meiyin.app.design.edit.event.MaterialCategoryCheckedEvent;
import com.renvozo.meiyin.app.design.edit.event.SelectTemplateEvent;
import com.renvozo.meiyin.app.design.edit.event.SetCombinationEvent;
import com.renvozo.meiyin.app.design.edit.event.SetPhotoEvent;
import com.renvozo.meiyin.app.design.edit.event.SketchChangedEvent;
import com.renvozo.meiyin.app.design.edit.event.SketchPhotoChanged;
import com.renvozo.meiyin.app.design.edit.event.StyleChangedEvent;
import com.renvozo.meiyin.app.design.edit.processors.ArtProcessor;
import com.renvozo.meiyin.app.design.edit.processors.SketchProcessor;
import com.renvozo.meiyin.app.design.text.event.TextEditAreaVisibilityChangedEvent;
import com.renvozo.meiyin.bean.CombinationBean;
import com.renvozo.meiyin.bean.CustomBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;
import com.renvozo.meiyin.bean.base.Unique;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.network.download.DownloadLiveData;
import com.renvozo.meiyin.network.download.DownloadManager;
import com.renvozo.meiyin.network.download.DownloadParams;
import com.renvozo.meiyin.network.download.DownloadStatus;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.CollectionUtils;
import com.renvozo.meiyin.util.FaceDetectorHolder;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.StorageUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragViewState;
import com.renvozo.meiyin.widget.toast.CustomToast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class EditPresenter extends BasePresenter<EditContract.View> implements EditContract.Presenter, EditAdapter {
    private static final String TAG = "MaterialPresenter";

    /**
     * Read once when the class loads; every trace log in this class is gated on it.
     */
    private static final boolean DEBUG = MeiYin.isDebug();
    /**
     * 原图可显示的最大像素
     */
    private static final int ORIGINAL_BITMAP_MAX_SIZE = 3000;

    /**
     * The category id is appended to each prefix, so category 12 is stored under
     * "material_category_update_time_12" and "material_category_12" in the "custom_goods"
     * preferences.
     */
    private static final String PREF_PREFIX_MATERIAL_CATEGORY_UPDATE_TIME = "material_category_update_time_";
    private static final String PREF_PREFIX_MATERIAL_CATEGORY = "material_category_";

    private String mGoodsId;
    private CustomContract.Presenter mCustomPresenter;
    /**
     * Assigned in init to the same list object held by the CustomBean after the style entries were
     * removed from it, so indexes here are tab indexes.
     */
    private List<CustomBean.MaterialEntry> mMaterialEntryList;
    private List<CustomBean.MaterialEntry> mStyleEntryList;

    private ActivityContract.Presenter mBasePresenter;
    /**
     * Null until one of the setCurrentMaterialEntry overloads or onDragLayoutEditText picks an
     * entry.
     */
    private CustomBean.MaterialEntry mCurrentMaterialEntry;

    /**
     * Written by containsOneFace on the background thread of onSetPhoto and passed to the view
     * from there; it holds the last detection result even when the face was rejected.
     */
    private FaceData mFaceData;
    /**
     * Minimum share of the image a single face must cover: in a 1000x1000 photo a 68x68 face (4624
     * px, 0.0046) passes and a 67x67 face (4489 px, 0.0045) does not, since the test is strictly
     * greater.
     */
    private static final float FACE_MIN_RATIO = 0.0045f;

    /**
     * Created lazily by the first sketch event and destroyed in release.
     */
    private SketchProcessor mSketchProcessor;

    /**
     * Material lists keyed by category id; filled from preferences or network and never cleared,
     * so an entry stays in use for the presenter's lifetime regardless of later update times.
     */
    private SparseArray<List<? extends Unique>> mMaterialBeans;
    private ArtProcessor mArtProcessor;

    /**
     * Registers itself as the view's EditAdapter, so the view can call back into the getters below
     * as soon as construction ends.
     */
    public EditPresenter(EditContract.View editView, String goodsId) {
        super(editView);
        mGoodsId = goodsId;
        getView().setEditAdapter(this);
        mMaterialBeans = new SparseArray<>();
        mArtProcessor = new ArtProcessor();
    }

    @Override
    public CustomBean.MaterialEntry getCurrentMaterialEntry() {
        return mCurrentMaterialEntry;
    }

    @Override
    public double getCustomAreaRatio() {
        return mCustomPresenter.getCustomAreaRatio();
    }

    @Override
    public String getGoodsId() {
        return mGoodsId;
    }

    @Override
    public int[] getMinimumPhotoSize(int percent) {
        int[] size = mCustomPresenter.getMinimumPhotoSize();
        return new int[] {size[0] * percent / 100, size[1] * percent / 100};
    }

    @Nullable
    @Override
    public Bitmap getOriginalBitmap(String photoPath) {
        Bitmap originalBitmap;
        Bitmap resultBitmap = null;
        try {
            // An empty or missing path leaves originalBitmap null, which is then handed to
            // shrinkBitmapIfNeeded as is.
            originalBitmap = (!TextUtils.isEmpty(photoPath)) && new File(photoPath).exists() ?
                    BitmapUtil.loadBitmap(photoPath, ORIGINAL_BITMAP_MAX_SIZE, ORIGINAL_BITMAP_MAX_SIZE) : null;
            resultBitmap = BitmapUtil.shrinkBitmapIfNeeded(originalBitmap, ORIGINAL_BITMAP_MAX_SIZE / 2,
                    ORIGINAL_BITMAP_MAX_SIZE / 2);
        } catch (OutOfMemoryError e) {
            if ((new File(photoPath)).exists()) {
                try {
                    System.gc();
                    resultBitmap = BitmapUtil.loadBitmap(photoPath, ORIGINAL_BITMAP_MAX_SIZE / 2,
                            ORIGINAL_BITMAP_MAX_SIZE / 2);
                } catch (OutOfMemoryError e2) {
                    e2.printStackTrace();
                }
            }
        }
        return resultBitmap;
    }

    @Override
    public String getPhotoPath() {
        String path = mCustomPresenter.getView().getPhotoPath();
        if (TextUtils.isEmpty(path)) {
            path = mCustomPresenter.getCurPhotoPath();
        }
        return path;
    }

    @Override
    public DragViewState getSaveState() {
        return getView().getSaveState();
    }

    @Override
    public List<CustomBean.MaterialEntry> getStyleEntryList() {
        return mStyleEntryList;
    }

    @Override
    public void init(CustomBean customBean) {
        if (customBean == null || CollectionUtils.isEmpty(customBean.materialEntryList)) {
            return;
        }

        mStyleEntryList = new ArrayList<>();

        CustomBean.MaterialEntry tabEntry = null;
        // The preselected category is honoured only when its index is in range and it is an
        // ordinary material tab; text, album, art and freehand entries cannot be the default tab.
        if (customBean.selectedCategoryIndex >= 0 && customBean.selectedCategoryIndex < customBean.materialEntryList
                .size()) {
            CustomBean.MaterialEntry tempEntry = customBean.materialEntryList.get(customBean.selectedCategoryIndex);
            if (!"text".equals(tempEntry.type) && !"album".equals(tempEntry
                    .type)
                    && !"art".equals(tempEntry.type)
                    && !"freehand".equals(tempEntry.type)) {
                tabEntry = tempEntry;
            }
        }

        // Style entries (freehand, art) are moved out of the material tabs into the style list
        Iterator<CustomBean.MaterialEntry> entryIterator = customBean.materialEntryList.iterator();
        // Freehand entries always move to the style list; art entries move only when
        // ArtProcessor.isArtSupport() is true and are otherwise dropped from both lists, because
        // the removal below runs for every art entry.
        while (entryIterator.hasNext()) {
            CustomBean.MaterialEntry entry = entryIterator.next();
            if ("freehand".equals(entry.type)) {
                mStyleEntryList.add(entry);
            } else if ("art".equals(entry.type)) {
                if (ArtProcessor.isArtSupport()) {
                    mStyleEntryList.add(entry);
                }
            } else if ("text".equals(entry.type)) {
                // Text entries stay as tabs; the first child's font file is downloaded in advance
                // when it is not already on disk, and nothing observes that download.
                if (entry.childList != null && entry.childList.size() > 0) {
                    CustomBean.Material material = entry.childList.get(0);
                    String destPath = SDCardUtil.getFontPath(material.name, material.packageUrl);
                    File destFile = new File(destPath);
                    if (!destFile.exists()) {
                        DownloadParams downloadParams = DownloadParams.Builder.create(material.packageUrl, destPath)
                                .build();
                        DownloadManager.getInstance().download(downloadParams);
                    }
                }
                continue;
            } else {
                // Ordinary entries stay as tabs, and the first non-album one becomes the default
                // when no valid preselection was found.
                if (tabEntry == null && !"album".equals(entry.type)) {
                    tabEntry = entry;
                }
                continue;
            }
            // Reached only for freehand and art entries, since every other branch continues past
            // it.
            entryIterator.remove();
        }

        mMaterialEntryList = customBean.materialEntryList;
        // indexOf(null) yields -1 when no tab qualified, and that -1 is what the view receives.
        int selectedIndex = mMaterialEntryList.indexOf(tabEntry);
        getView().initEditTabData(mMaterialEntryList, mStyleEntryList, selectedIndex);
    }

    @Override
    public boolean isPhotoNotNull() {
        return mCustomPresenter.getView().isPhotoNotNull();
    }

    @Override
    public boolean isProgressBarVisible() {
        return mBasePresenter.getView().isProgressBarVisible();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApplyStyleDone(ApplyStyleDoneEvent event) {
        if (event.outBitmap == null) {
            getView().onStyleProcessFailed(event.id);
            return;
        }

        getView().onApplyArtDone(event.id, event.outBitmap);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onArtChanged(ArtChangedEvent event) {
        mCustomPresenter.getView().setPhotoImage(event.getBitmap(), true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancelStyle(CancelStyleEvent event) {
        mArtProcessor.cancelArtPictureProcess();
        getView().setLoadingVisibility(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickSticker(final ClickStickerEvent event) {
        String localPath;
        if (!TextUtils.isEmpty(event.bean.localPath)) {
            localPath = event.bean.localPath;
        } else {
            localPath = SDCardUtil.getStickerPath(event.bean.preview);
        }
        if ((!TextUtils.isEmpty(event.bean.localPath) && new File(event.bean.localPath).exists())
                || (event.bean.progress == 100 && new File(localPath).exists())) {
            long id = mCustomPresenter.getCurrentMaterialEntryId();
            String imgPath = null;
            // The remote preview URL is passed along only for stickers that did not come from a
            // download.
            if (!event.bean.isFromDownload) {
                imgPath = event.bean.preview;
            }
            mCustomPresenter.getView().addSticker(event.bean, id, localPath, imgPath);
        } else {
            // Without a network the toast is shown but the download is still requested, so its
            // error status later sets progress to -1.
            if (!NetworkUtils.isNetworkAvailable(MeiYin.getApplication())) {
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
            }
            DownloadParams downloadParams = DownloadParams.Builder.create(event.bean.preview, localPath)
                    .postProgress()
                    .build();
            DownloadLiveData liveData = DownloadManager.getInstance().download(downloadParams);
            // Returning when the LiveData already has an active observer keeps to a single
            // observer, so each status, including the sticker add on success, is handled once.
            if (liveData.hasActiveObservers()) {
                return;
            }

            // Observed with the view as lifecycle owner; success adds the sticker under its
            // parentId, an error sets progress to -1 as the failed marker, and every status
            // refreshes the item in the list.
            liveData.observe(getView(), (status) -> {
                if (status == null) {
                    return;
                }
                if (status.getStatus() == DownloadStatus.DOWNLOAD_SUCCESS) {
                    if (DEBUG) {
                        TraceLog.v(TAG, "download status:" + status);
                    }
                    mCustomPresenter.getView().addSticker(event.bean, event.bean.parentId, localPath, event.bean
                            .preview);
                }
                if (status.getStatus() == DownloadStatus.DOWNLOAD_ERROR) {
                    CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                    event.bean.progress = -1;
                } else {
                    event.bean.progress = status.getProgress();
                }
                getView().updateStickerProgress(event.bean);
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickTemplate(ClickTemplateEvent event) {
        StickerOrTemplateBean template = event.getMaterial();
        // Id 0 marks a local template that is applied at once with only its preview path and no
        // photo check.
        if (template.getId() == 0) {
            getView().onSelectTemplate(template, new String[] {template.localPath});
        } else {
            boolean onGoing = false;
            boolean needReFresh = false;
            // A template needs two files, the preview at localPath and the mask at
            // secondLocalPath; an empty path counts as present, and only a set path whose file is
            // missing starts a download.
            if ((!TextUtils.isEmpty(template.localPath)) && (!new File(template.localPath).exists())) {
                onGoing = true;
            }

            if ((!TextUtils.isEmpty(template.secondLocalPath)) && (!new File(template.secondLocalPath).exists())) {
                needReFresh = true;
            }

            if (onGoing) {
                DownloadParams downloadParams = DownloadParams.Builder.create(template.preview, template.localPath)
                        .postProgress()
                        .build();
                DownloadLiveData liveData = DownloadManager.getInstance().download(downloadParams);
                observeDownloadStatus(template, liveData);
            }

            if (needReFresh) {
                DownloadParams downloadParams = DownloadParams.Builder.create(template.mask, template.secondLocalPath)
                        .postProgress()
                        .build();
                DownloadLiveData liveData = DownloadManager.getInstance().download(downloadParams);
                observeDownloadStatus(template, liveData);
            }

            // While either file is downloading the template is not applied; the user must tap it
            // again once the downloads finish.
            if (onGoing || needReFresh) {
                return;
            }

            // When checkPhoto is set and no photo is placed, the user is told a photo is needed
            // and the album is requested instead of applying the template.
            if (event.checkPhoto && !isPhotoNotNull()) {
                String errorInfo = getResources()
                        .getString(R.string.meiyin_more_material_need_photo, getResources().getString(R.string
                                .meiyin_material_template));
                CustomToast.getInstance().show(errorInfo);
                EventBus.getDefault().post(new LaunchAlbumEvent());
                return;
            }
            getView().onSelectTemplate(template, new String[] {template.localPath, template.secondLocalPath});
        }
    }

    @Subscribe
    public void onDownLoadSketchModel(DownLoadSketchModelEvent event) {
        String targetPath = SDCardUtil.getSketchModelZipPath();
        String unZipFilePath = SDCardUtil.getSketchModelPath();
        DownloadParams downloadParams = DownloadParams.Builder.create(event.url, targetPath)
                .unZip(unZipFilePath)
                .replaceIfExist()
                .build();
        LiveData<DownloadStatus> liveData = DownloadManager.getInstance().download(downloadParams);
        if (liveData.hasActiveObservers()) {
            return;
        }
        liveData.observe(getView(), (status) -> {
            if (status == null) {
                return;
            }
            // Success is reported only once the model is unzipped; download success and progress
            // statuses are ignored here.
            if (status.getStatus() == DownloadStatus.UNZIP_SUCCESS) {
                getView().onSketchModelDownloadFinish(true);
            } else if (status.getStatus() == DownloadStatus.DOWNLOAD_ERROR) {
                getView().onSketchModelDownloadFinish(false);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadCombination(DownloadCombinationEvent event) {
        final CombinationBean combinationBean = event.material;
        String destFilePath = StorageUtil.getCombinationPackagePath(combinationBean.id);
        DownloadParams downloadParams = DownloadParams.Builder.create(combinationBean.packageUrl, destFilePath)
                .unZip(StorageUtil.getCombinationPath(combinationBean.id, true))
                .postProgress()
                .build();
        DownloadLiveData liveData = DownloadManager.getInstance().download(downloadParams);
        if (liveData.hasActiveObservers()) {
            return;
        }
        liveData.observe(getView(), (status) -> {
            if (status == null) {
                return;
            }
            if (DEBUG) {
                TraceLog.v(TAG, "download status:" + status);
            }
            combinationBean.progress = status.getProgress();
            if (status.getStatus() == DownloadStatus.DOWNLOAD_ERROR) {
                // An error keeps 100 if the download itself had finished and otherwise marks -1 as
                // failed.
                if (combinationBean.progress != 100) {
                    combinationBean.progress = -1;
                }
            } else if (status.getStatus() == DownloadStatus.DOWNLOAD_SUCCESS) {
                if (DEBUG) {
                    TraceLog.v(TAG, "download combination success");
                }
            } else if (status.getStatus() == DownloadStatus.UNZIP_SUCCESS) {
                // After unzipping, the bean is filled from its config file scaled by the custom
                // area ratio, and the zip is deleted because only the unpacked folder is used
                // afterward.
                String destPath = StorageUtil.getHotCombinationConfigPath(combinationBean.id);
                File destFile = new File(destPath);
                if (destFile.exists()) {
                    String unzipFile = StorageUtil.readString(destFile);
                    combinationBean.parseConfig(unzipFile, getCustomAreaRatio(),
                            StorageUtil.getCombinationPath(combinationBean.id, true));
                }
                new File(StorageUtil.getCombinationPackagePath(combinationBean.id)).delete();
            }
            getView().updateCombinationProgress(combinationBean, status);
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDragLayoutEditText(DragLayoutEditTextEvent event) {
        // Switches to the first text category so the text editor has a current entry, then saves
        // the canvas item states whenever any entry is current, even one chosen earlier.
        if (mMaterialEntryList != null) {
            for (int i = 0; i < mMaterialEntryList.size(); i++) {
                CustomBean.MaterialEntry materialEntry = mMaterialEntryList.get(i);
                if (materialEntry != null && "text".equals(materialEntry.type)) {
                    setCurrentMaterialEntry(i);
                    break;
                }
            }
        }
        if (getCurrentMaterialEntry() != null) {
            mCustomPresenter.saveItemStates();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDragLayoutViewCanceled(DragLayoutViewCanceledEvent event) {
        // Canceling the photo clears it and removes the template; other categories besides
        // stickers and templates are ignored.
        if (event.category != DragLayout.Category.Sticker && event.category != DragLayout.Category.Template) {
            if (event.category == DragLayout.Category.Photo) {
                getView().setPhoto(null, false);
                getView().onRemoveTemplate();
            }
            return;
        }
        // For stickers and templates, only the removal of the last item counts, and only the
        // template case changes the view.
        if (event.itemCount != 0) {
            return;
        }
        if (event.category == DragLayout.Category.Template) {
            getView().onRemoveTemplate();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMaterialCategoryChecked(MaterialCategoryCheckedEvent event) {
        // Tries the memory and preference caches before the network; a cache hit returns without
        // any request.
        final CustomBean.Material material = event.getMaterial();
        if (TextUtils.equals(event.type, "combination")) {
            List<CombinationBean> list = getMaterialListCache(event.type, material);
            if (list != null) {
                for (CombinationBean combinationBean : list) {
                    String packagePath = StorageUtil.getHotCombinationConfigPath(combinationBean.id);
                    File packageFile = new File(packagePath);
                    if (packageFile.exists()) {
                        String unzipFile = StorageUtil.readString(packageFile);
                        combinationBean.parseConfig(unzipFile, getCustomAreaRatio(),
                                StorageUtil.getCombinationPath(combinationBean.id, true));
                    }
                    // Cached combinations get progress 100 when their parsed config produced
                    // stickers or a template, and -1 otherwise.
                    combinationBean.progress = combinationBean.stickerList == null
                            && combinationBean.templateBean == null ? -1 : 100;
                }
                getView().updateCombinationList(list, material);
                return;
            }
        } else {
            List<StickerOrTemplateBean> stickerOrTemplateList = getMaterialListCache(event.type, material);
            if (stickerOrTemplateList != null) {
                getView().updateStickerOrTemplateList(stickerOrTemplateList, event.type);
                return;
            }
        }

        // On a cache miss the list is requested; a null result is passed to the view as null, and
        // only a non-null list is stored in the memory cache.
        EditPresenter.requestMaterialListData(event.type, material, (list) -> {
            if (list == null) {
                if (TextUtils.equals(event.type, "combination")) {
                    getView().updateCombinationList(null, material);
                } else {
                    getView().updateStickerOrTemplateList(null, event.type);
                }
            } else {
                if (TextUtils.equals(event.type, "combination")) {
                    // Network results are parsed from existing config files the same way as cached
                    // ones, but their progress fields are left as delivered.
                    for (Unique unique : list) {
                        CombinationBean combinationBean = (CombinationBean) unique;
                        String packagePath = StorageUtil.getHotCombinationConfigPath(combinationBean.id);
                        File packageFile = new File(packagePath);
                        if (packageFile.exists()) {
                            String unzipFile = StorageUtil.readString(packageFile);
                            combinationBean.parseConfig(unzipFile, getCustomAreaRatio(),
                                    StorageUtil.getCombinationPath(combinationBean.id, true));
                        }
                    }
                    getView().updateCombinationList((List<CombinationBean>) list, material);
                } else {
                    getView().updateStickerOrTemplateList((List<StickerOrTemplateBean>) list, event.type);
                }
                // Only the memory cache is filled here; requestMaterialListData writes the
                // preference cache itself.
                mMaterialBeans.put(material.id, list);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectTemplate(SelectTemplateEvent event) {
        // Builds the canvas template from the bean's ids, mask display area and remote URLs plus
        // the two local file paths carried by the event.
        mCustomPresenter.getView().setTemplate(new DragLayout.TemplateInfo(event.getBean().id, event.getBean()
                .parentId, event.getPreviewLocalPath(), event.getMaskLocalPath(), event.getBean()
                .maskShowAreaStartOffset, event.getBean().maskShowAreaSize, event.getBean().isFromDownload,
                event.getBean().preview, event.getBean().mask));
    }

    @Subscribe
    public void onSetCombination(SetCombinationEvent event) {
        // A photo is required only when the combination contains a template and checkPhoto is set;
        // sticker-only combinations apply without a photo.
        if (event.combinationBean.templateBean != null && event.checkPhoto && !isPhotoNotNull()) {
            String errorInfo = getResources().getString(R.string.meiyin_more_material_need_photo, getResources()
                    .getString(R.string.meiyin_material_combination));
            CustomToast.getInstance().show(errorInfo);
            EventBus.getDefault().post(new LaunchAlbumEvent());
            return;
        }
        mCustomPresenter.getView().setCombination(event.combinationBean);
        getView().onSelectCombination(event.combinationBean);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSetPhoto(SetPhotoEvent event) {
        Bitmap originalBitmap = event.originalBitmap != null ? event.originalBitmap : getOriginalBitmap(event.path);
        NativeBitmap nativeBitmap = null;

        // Face detection is skipped when there are no styles, leaving nativeBitmap null.
        if (!event.isEmptyStyleList) {
            nativeBitmap = containsOneFace(event.originalNativeBitmap, originalBitmap);
        }
        getView().setPhoto(event.path, originalBitmap, nativeBitmap, mFaceData, event.isRestore);
    }

    @Subscribe
    public void onSketchChanged(SketchChangedEvent event) {
        // Built lazily with the application context; onSketchPhotoChanged may build it with the
        // event's context instead, whichever event comes first.
        if (mSketchProcessor == null) {
            mSketchProcessor = new SketchProcessor(MeiYin.getApplication(), SDCardUtil.CACHE_PATH_SKETCH);
        }
        // The callback keeps only a weak reference to this presenter, so a pending sketch job does
        // not keep it alive.
        mSketchProcessor.getSketchSelfie(event.photoPath, event.packagePath, new SketchCallback(this, event));
    }

    @Subscribe
    public void onSketchPhotoChanged(SketchPhotoChanged event) {
        if (mSketchProcessor == null) {
            mSketchProcessor = new SketchProcessor(event.context, SDCardUtil.CACHE_PATH_SKETCH);
        }
        mSketchProcessor.resetPhoto(event.picPath, event.nativeBitmap, event.faceData, false);
    }

    @Override
    public void onSkuPrepared() {
        getView().onSkuPrepared();
        DragLayout.CombinationInvalidListener listener = () -> getView().onCombinationDisable();
        mCustomPresenter.getView().setCombinationInvalidListener(listener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStyleChanged(StyleChangedEvent event) {
        // The result is saved with a jpg suffix unless the event says png, then posted as
        // ApplyStyleDoneEvent so onApplyStyleDone shows it on the main thread whatever thread ran
        // the callback.
        mArtProcessor.processArtPicture(event.getOriginBitmap(), event.getTargetModel().localPath,
                (Bitmap bitmap) -> {
                    boolean needJpgSuffix = !"png".equals(event.imageType);
                    BitmapUtil.saveImage(bitmap, event.getArtLocalPath(), needJpgSuffix);
                    EventBus.getDefault().post(new ApplyStyleDoneEvent(event.getTargetModel()
                            .data.id, bitmap));
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextEditAreaVisibilityChanged(TextEditAreaVisibilityChangedEvent event) {
        // The material panel is hidden while the text edit area is visible and shown again when it
        // closes, after a 150 ms delay on the custom view.
        mCustomPresenter.getView().postDelayed(() -> getView().setMaterialVisibility(!event.visible), 150L);
    }

    @Override
    public void release() {
        if (mSketchProcessor != null) {
            mSketchProcessor.destroy();
        }
    }

    @Override
    public void restoreEditState(List<DragViewState> savedEntry) {
        getView().restoreEditState(savedEntry);
    }

    @Override
    public EditContract.Presenter setBasePresenter(ActivityContract.Presenter basePresenter) {
        mBasePresenter = basePresenter;
        return this;
    }

    @Override
    public void setChangeSideEnable(boolean enable) {
        mCustomPresenter.getView().setChangeSideEnable(enable);
    }

    @Override
    public CustomBean.MaterialEntry setCurrentMaterialEntry(int position) {
        mCurrentMaterialEntry = mMaterialEntryList.get(position);
        return mCurrentMaterialEntry;
    }

    @Override
    public void setCurrentMaterialEntry(CustomBean.MaterialEntry currentMaterialEntry) {
        mCurrentMaterialEntry = currentMaterialEntry;
    }

    @Override
    public EditContract.Presenter setCustomPresenter(CustomContract.Presenter presenter) {
        mCustomPresenter = presenter;
        return this;
    }

    @Override
    public void setPhotoImage(Bitmap bitmap, boolean resetPosition) {
        mCustomPresenter.getView().setPhotoImage(bitmap, resetPosition);
    }

    private static void cacheMaterialList(int id, long updateTime, String json, List<? extends Unique> list) {
        // The update time is stored next to the raw JSON so getMaterialCacheFromFile can tell
        // whether it is still current; the parsed list is used only for its size in the log.
        if (DEBUG) {
            TraceLog.d(TAG, "保存素材分类数据：size = " + list.size() + ", id = " + id);
        }
        SpUtils.putLong("custom_goods", PREF_PREFIX_MATERIAL_CATEGORY_UPDATE_TIME + id, updateTime);
        SpUtils.putString("custom_goods", PREF_PREFIX_MATERIAL_CATEGORY + id, json);
    }

    private NativeBitmap containsOneFace(NativeBitmap targetBitmap, Bitmap bitmap) {
        // Copies the bitmap into a native bitmap and runs face detection on it; it returns that
        // native bitmap only for exactly one face of sufficient size and returns null otherwise.
        if (bitmap == null) {
            return null;
        }
        long startTime = System.currentTimeMillis();
        NativeBitmap nativeBitmap = NativeBitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight());
        NativeBitmap.drawBitmap(bitmap, nativeBitmap);
        mFaceData = FaceDetectorHolder.getFaceDetectorInstance().faceDetect_NativeBitmap(nativeBitmap);
        if (mFaceData != null && mFaceData.getFaceCount() == 1) {
            Rect faceRect = mFaceData.getFaceRect(0);
            // Area ratio in float: a 2000x1500 photo has 3,000,000 px, so a 100x100 face gives
            // 0.0033 and is rejected while a 150x120 face gives 0.006 and is accepted.
            float faceRatio = (faceRect.bottom - faceRect.top) * (faceRect.right - faceRect.left)
                    / (float) (bitmap.getWidth() * bitmap.getHeight());
            if (DEBUG) {
                TraceLog.v(TAG, "人脸检测时间(有人脸)：" + (System.currentTimeMillis() - startTime) + "ms");
            }
            if (faceRatio / 1 > FACE_MIN_RATIO) {
                return nativeBitmap;
            }
        }

        if (DEBUG) {
            TraceLog.v(TAG, "人脸检测时间(无人脸)：" + (System.currentTimeMillis() - startTime) + "ms");
        }

        // On rejection the new native bitmap and the caller's native bitmap are both recycled, so
        // the caller must not reuse the one it passed in.
        nativeBitmap.recycle();
        if (targetBitmap != null && !targetBitmap.isRecycled()) {
            targetBitmap.recycle();
        }
        return null;
    }

    @Nullable
    public static <T extends Unique> List<T> getMaterialCacheFromFile(String type, CustomBean.Material material) {
        // The stored list counts as current when the category's updateTime is not newer than the
        // stored time; with stored time 1700 an updateTime of 1700 reads the JSON and 1800 returns
        // null to force a network request.
        long cacheUpdateTime = SpUtils.getLong("custom_goods",
                PREF_PREFIX_MATERIAL_CATEGORY_UPDATE_TIME + material.id, 0L);
        if (material.updateTime <= cacheUpdateTime) {
            String materialListJson = SpUtils.getString("custom_goods",
                    PREF_PREFIX_MATERIAL_CATEGORY + material.id, null);
            // With no stored JSON, Gson returns null for a null string and the method falls
            // through to null, the same as a stale cache.
            try {
                List<T> list;
                if (TextUtils.equals(type, "combination")) {
                    list = (List<T>) new Gson().fromJson(materialListJson, new TypeToken<List<CombinationBean>>() {}
                            .getType());
                } else {
                    list = (List<T>) new Gson().fromJson(materialListJson, new TypeToken<List<StickerOrTemplateBean>>
                            () {}.getType());
                }
                if (list != null) {
                    if (DEBUG) {
                        TraceLog.d(TAG, "素材不需要更新，从SharedPreferences获取: updateTime = " + material.updateTime + ", size = " +
                                list.size() + ", id = " + material.id);
                    }
                    return list;
                }
            } catch (JsonParseException e) {
                if (DEBUG) {
                    TraceLog.e(TAG, e);
                }
            }
        }
        if (DEBUG) {
            TraceLog.d(TAG, "素材需要更新: mUpdateTime = " + material.updateTime);
        }
        return null;
    }

    private <T extends Unique> List<T> getMaterialListCache(String type, CustomBean.Material material) {
        // The cast is unchecked, so callers must ask for the same element type that was stored
        // under this category id; the memory lookup ignores both type and update time.
        List<T> list = (List<T>) mMaterialBeans.get(material.id);
        if (list != null) {
            if (DEBUG) {
                TraceLog.d(TAG, "素材不需要更新，从缓存获取: updateTime = " + material.updateTime + ", size = " +
                        list.size() + ", id = " + material.id);
            }
            return list;
        }
        // SparseArray中不存在，从本地缓存中获取
        list = getMaterialCacheFromFile(type, material);
        if (list != null) {
            mMaterialBeans.put(material.id, list);
        }
        return list;
    }

    private Resources getResources() {
        return MeiYin.getApplication().getResources();
    }

    private void observeDownloadStatus(final StickerOrTemplateBean template, DownloadLiveData liveData) {
        // Shared by the preview and mask downloads of one template; a LiveData that already has an
        // active observer is skipped so each status is handled once.
        if (liveData.hasActiveObservers()) {
            return;
        }

        liveData.observe(getView(), (downloadStatus) -> {
            if (downloadStatus == null) {
                return;
            }

            if (DEBUG) {
                TraceLog.v(TAG, "download status:" + downloadStatus);
            }

            // Statuses are told apart by URL: the preview URL updates progress and any other URL
            // updates secondProgress.
            if (TextUtils.equals(downloadStatus.getUrl(), template.preview)) {
                template.progress = downloadStatus.getProgress();
            } else {
                template.secondProgress = downloadStatus.getProgress();
            }
            getView().updateTemplateProgress(template, downloadStatus);
            // An error marks each side of the template that has not reached 100 as -1.
            if (downloadStatus.getStatus() == DownloadStatus.DOWNLOAD_ERROR) {
                if (template.progress != 100) {
                    template.progress = -1;
                }
                if (template.secondProgress != 100) {
                    template.secondProgress = -1;
                }
            }
        });
    }

    public static void requestMaterialListData(String type, CustomBean.Material material,
                                               RequestMaterialListCallback callback) {
        // fetch data from network
        Map<String, String> params = new HashMap<>();
        params.put("category_id", String.valueOf(material.id));
        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getMaterialListUrl(), params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onLoadFinish(null);
                if (DEBUG) {
                    TraceLog.e(TAG, "获取素材数据失败：网络错误", e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String data = responseBody.string();
                        if (!TextUtils.isEmpty(data)) {
                            if (DEBUG) {
                                TraceLog.d(TAG, "获取素材数据：" + data);
                            }

                            try {
                                JSONObject root = new JSONObject(data);
                                String stickerList = root.getJSONObject("data").getString("sticker_list");
                                List<? extends Unique> list;
                                if (TextUtils.equals(type, "combination")) {
                                    list = new Gson().fromJson(stickerList, new TypeToken<ArrayList<CombinationBean>>
                                            () {}.getType());
                                    callback.onLoadFinish(list);
                                    // Cached after the callback with the category's current
                                    // updateTime, so getMaterialCacheFromFile accepts it until the
                                    // server reports a newer time.
                                    cacheMaterialList(material.id, material.updateTime, stickerList, list);
                                    return;
                                } else {
                                    list = new Gson().fromJson(stickerList, new TypeToken<ArrayList<StickerOrTemplateBean>>
                                            () {}.getType());
                                    callback.onLoadFinish(list);
                                    cacheMaterialList(material.id, material.updateTime, stickerList, list);
                                    return;
                                }
                            } catch (JSONException e) {
                                callback.onLoadFinish(null);
                                e.printStackTrace();
                                return;
                            }
                        }
                    }
                }
                if (DEBUG) {
                    TraceLog.e(TAG, "获取素材数据失败：网络错误");
                }
                // A missing or empty body reuses the failure path with a null exception, so the
                // callback still gets null.
                onFailure(call, null);
            }
        });
    }

    public interface RequestMaterialListCallback {
        /**
         * 加载完成
         *
         * @param list 加载结果，为null表示加载失败
         */
        void onLoadFinish(List<? extends Unique> list);
    }

    /**
     * Carries the sketch event to SketchProcessor's result and reaches the presenter through a
     * weak reference, dropping the result if the presenter is gone.
     */
    private static class SketchCallback implements SketchProcessor.Callback {
        WeakReference<EditPresenter> mEditPresenterWeakReference;
        SketchChangedEvent mEvent;

        SketchCallback(EditPresenter reference, SketchChangedEvent event) {
            mEditPresenterWeakReference = new WeakReference<>(reference);
            mEvent = event;
        }

        @Override
        public void onFail(int faultCode) {
            EditPresenter present = mEditPresenterWeakReference.get();
            if (present != null) {
                present.getView().onStyleProcessFailed(mEvent.targetModelId);
            }
        }

        @Override
        public void onSuccess(String filePath, Bitmap bitmap) {
            EditPresenter present = mEditPresenterWeakReference.get();
            if (present != null) {

                // The file suffix follows the current photo: any path not ending in ".png" is
                // saved with a jpg suffix.
                boolean needJpgSuffix = !present.getPhotoPath().endsWith(".png");
                BitmapUtil.saveImage(bitmap, mEvent.cachePath, needJpgSuffix);
                // The sketch is saved in any case but applied only when the processed file matches
                // the photo this event asked for, so a result for a replaced photo is not shown.
                if (TextUtils.equals(mEvent.photoPath, filePath)) {
                    present.getView().onSketchApply(mEvent.targetModelId, bitmap);
                }
            }
        }
    }
}
