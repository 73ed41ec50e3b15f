/*
 * Shows a paged, two-column staggered grid of template materials for one goods id, loaded from the
 * more-material endpoint and parsed from the response's "list" field. Each item's downloaded flag
 * follows a database query of downloaded template ids: updateDataIfNeed marks each new page, and a
 * LiveData observer re-marks every loaded item whenever the query result changes. Tapping a
 * downloaded item posts a ClickMaterialEvent on the EventBus. Tapping one not yet downloaded
 * starts a download that checks MD5, unzips into a per-material directory and inserts a database
 * record. Each view holder watches at most one download LiveData and drives its progress bar and
 * download overlay from the reported status.
 */
package com.renvozo.meiyin.app.morematerial;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.gson.reflect.TypeToken;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.database.viewmodels.EffectViewModel;
import com.renvozo.meiyin.app.design.edit.widget.DesignProgressBar;
import com.renvozo.meiyin.app.morematerial.event.ClickMaterialEvent;
import com.renvozo.meiyin.app.refresh.ApiCall;
import com.renvozo.meiyin.app.refresh.BaseRefreshFragment;
import com.renvozo.meiyin.app.refresh.RefreshRecyclerAdapter;
import com.renvozo.meiyin.bean.EffectMaterialType;
import com.renvozo.meiyin.bean.MoreMaterialBean;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.download.DownloadLiveData;
import com.renvozo.meiyin.network.download.DownloadManager;
import com.renvozo.meiyin.network.download.DownloadParams;
import com.renvozo.meiyin.network.download.DownloadStatus;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.ImageUrlUtil;
import com.renvozo.meiyin.util.ResponseUtil;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.StorageUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.recyclerview.RecyclerBaseHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MeiYinMoreTemplateFragment extends BaseRefreshFragment<MoreMaterialBean> {
    private static final String TAG = "MeiYinMoreTemplateFragment";
    /**
     * Read once when the class loads; it gates the verbose TraceLog output in the download
     * callbacks.
     */
    private static final boolean DEG = MeiYin.isDebug();

    /**
     * Read from the arguments in onCreate and sent as the goods_id parameter on every page
     * request.
     */
    private String mGoodsId;
    /**
     * Ids handed to the database query in onViewCreated; it stays null when the fragment has no
     * arguments.
     */
    private int[] mTemplateIds;
    /**
     * Latest ids reported by the database query. It is null until the first result arrives, and
     * until then updateDataIfNeed marks every item as not downloaded.
     */
    private List<Integer> mDownloadTemplateIds;
    /**
     * Created on the first getParser call and reused for every later page.
     */
    private ResponseUtil.Parser<List<MoreMaterialBean>> mParser;

    /**
     * Stores the arguments under "goods_id" and "material_ids"; onCreate reads back the same keys,
     * so the two places must stay in step.
     */
    public static MeiYinMoreTemplateFragment newInstance(String goodsId, int[] templateId) {
        MeiYinMoreTemplateFragment meiYinTemplateFragment = new MeiYinMoreTemplateFragment();
        Bundle bundle = new Bundle();
        bundle.putString("goods_id", goodsId);
        bundle.putIntArray("material_ids", templateId);
        meiYinTemplateFragment.setArguments(bundle);
        return meiYinTemplateFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mGoodsId = getArguments().getString("goods_id");
            mTemplateIds = getArguments().getIntArray("material_ids");
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The 5dp side padding adds to the 3dp left and right offsets from TemplateItemDecoration,
        // giving 8dp at the screen edges and 6dp between columns. With clipToPadding off, items
        // scroll through the padding.
        mRecyclerView.addItemDecoration(new TemplateItemDecoration());
        mRecyclerView.setPadding(DimenUtil.dp2px(5), 0, DimenUtil.dp2px(5), 0);
        mRecyclerView.setVerticalScrollBarEnabled(false);
        mRecyclerView.setClipToPadding(false);
        setRefreshMode(4);
        // Runs on each change of the query result, so a template recorded in the database after
        // the list loaded flips its row to downloaded.
        ViewModelProviders.of(this)
                .get(EffectViewModel.class)
                .getDownloadTemplatesIdsByIds(mTemplateIds)
                .observe(this, templateIds -> {
                    // A null result leaves both the cached ids and the items unchanged.
                    if (templateIds != null) {
                        mDownloadTemplateIds = templateIds;
                        for (int i = 0; i < getAdapter().getItemCount(); i++) {
                            MoreMaterialBean m = getAdapter().getItem(i);
                            if (m != null) {
                                m.downloaded = mDownloadTemplateIds.contains(m.materialId);
                            }
                        }
                        // The whole list is refreshed because any number of rows may have changed
                        // state.
                        getAdapter().notifyDataSetChanged();
                    }
                });
    }

    @NonNull
    @Override
    public ApiCall getApiCall(int page) {
        // The type parameter is the template material type id, and page is the number passed in by
        // the base class.
        Map<String, String> params = new ArrayMap<>();
        params.put("type", String.valueOf(EffectMaterialType.TEMPLATE.getTypeId()));
        params.put("goods_id", mGoodsId);
        params.put("page", String.valueOf(page));
        return new ApiCall(ConstantApi.getMoreMaterialUrl(), params);
    }

    @NonNull
    @Override
    public ResponseUtil.Parser<List<MoreMaterialBean>> getParser() {
        if (mParser == null) {
            mParser = (responseBody, gson) -> {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // Only the "list" field is deserialized into beans; the rest of the response
                    // is ignored.
                    String responseData = jsonObject.optString("list");
                    return gson.fromJson(responseData, new TypeToken<ArrayList<MoreMaterialBean>>() {
                    }.getType());
                } catch (JSONException e) {
                    // Malformed JSON is logged, and the parser returns null instead of throwing.
                    e.printStackTrace();
                }
                return null;
            };
        }
        return mParser;
    }

    @Override
    public int getEmptyDataLayoutId() {
        return R.layout.meiyin_more_material_empty_layout;
    }

    @Override
    public void setEmptyDataLayout(View emptyView) {
        // Fills the message with the template material label before the base class installs the
        // view; a missing view or text view is skipped.
        if (emptyView != null) {
            TextView emptyTv = emptyView.findViewById(R.id.meiyin_more_material_empty_tv);
            if (emptyTv != null) {
                emptyTv.setText(getString(R.string.meiyin_more_material_empty, getString(R.string.meiyin_material_template)));
            }
        }
        super.setEmptyDataLayout(emptyView);
    }

    @NonNull
    @Override
    public List<MoreMaterialBean> updateDataIfNeed(List<MoreMaterialBean> data) {
        // Data must not be null or the loop throws. A bean is marked downloaded only when the
        // database ids have arrived and contain its materialId. Any bean marked wrongly before
        // then is corrected by the observer in onViewCreated.
        for (MoreMaterialBean moreMaterialBean : data) {
            moreMaterialBean.downloaded = mDownloadTemplateIds != null && mDownloadTemplateIds.contains(moreMaterialBean.materialId);
        }
        return data;
    }

    @NonNull
    @Override
    protected RefreshRecyclerAdapter<MoreMaterialBean> newAdapter() {
        return new TemplateAdapter();
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager() {
        // Two vertical columns, matching the half-screen width that TemplateViewHolder uses for
        // covers.
        return new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
    }

    /**
     * Supplies only the item views; the list itself lives in the base adapter.
     */
    private class TemplateAdapter extends RefreshRecyclerAdapter<MoreMaterialBean> {
        @Override
        public RecyclerBaseHolder<MoreMaterialBean> onCreateViewHolder2(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.meiyin_more_template_item, parent, false);
            return new TemplateViewHolder(itemView);
        }
    }

    private class TemplateViewHolder extends RecyclerBaseHolder<MoreMaterialBean> {

        private ImageView coverIv;
        private TextView descriptionTv;
        private View downloadFl;
        private View downloadIv;
        private DesignProgressBar progressBar;
        private DownloadLiveData observedLiveData;
        private Observer<DownloadStatus> downloadObserver;
        /**
         * Sizes the cover height and is passed to the image URL builder. For example, on a
         * 1080px-wide screen at 3x density it is 540 - 30 = 510px.
         */
        private int width = DimenUtil.SCREEN_WIDTH / 2 - DimenUtil.dp2px(10f);

        TemplateViewHolder(View itemView) {
            super(itemView);
            coverIv = itemView.findViewById(R.id.meiyin_more_template_cover_iv);
            descriptionTv = itemView.findViewById(R.id.meiyin_more_template_description_tv);
            downloadFl = itemView.findViewById(R.id.meiyin_more_template_download_fl);
            downloadIv = itemView.findViewById(R.id.meiyin_more_template_download_iv);
            progressBar = itemView.findViewById(R.id.meiyin_more_template_download_pb);
            // Reads the item at the current adapter position instead of a captured bean, so the
            // handler stays correct after the holder is rebound. A true result from
            // isProcessing(500) drops the click.
            itemView.setOnClickListener(v -> {
                MoreMaterialBean material = MeiYinMoreTemplateFragment.this.getAdapter()
                        .getItem(getAdapterPosition());
                if (MeiYinBaseActivity.isProcessing(500)) {
                    return;
                }
                if (material == null) {
                    return;
                }
                if (material.downloaded) {
                    EventBus.getDefault().post(new ClickMaterialEvent(material.materialId));
                    // Logs a usage event carrying the template id.
                    MeiYin.logEvent("mtdz_design_template_use", "模板ID", String.valueOf(material.materialId));
                } else {
                    startDownload(material);
                }
            });
        }

        @Override
        public void bindData(MoreMaterialBean material, int position) {
            // Detaches any observer left from the previous bind before the holder shows another
            // item.
            stopObservingDownload();
            descriptionTv.setText(material.title);
            // The height keeps the cover's aspect ratio at column width, rounded to the nearest
            // pixel. For example, a 600x900 cover at width 510 gives rate 1.5 and a height of 766;
            // a missing or zero size falls back to wrap_content.
            if (!(material.coverPicWidth > 0f && material.coverPicHeight > 0f)) {
                coverIv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                float rate = material.coverPicHeight / material.coverPicWidth;
                coverIv.getLayoutParams().height = (int) (width * rate + 0.5);
            }
            // With SIZE_ORIGINAL, Glide keeps the loaded image's own pixel size rather than
            // resizing it to the view. The requested size comes from the URL ImageUrlUtil builds
            // from the cover and column width.
            Glide.with(coverIv.getContext())
                    .load(ImageUrlUtil.getMaxWidthImageUrl(material.coverPic, width, true))
                    .apply(new RequestOptions().override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL))
                    .into(coverIv);
            // INVISIBLE hides the overlay but keeps its space in the layout.
            downloadFl.setVisibility(material.downloaded ? View.INVISIBLE : View.VISIBLE);
            if (!material.downloaded) {
                // A negative saved progress shows the download icon; zero or more shows the bar at
                // that value.
                updateProgress(material.progress);
                // The listener captures this bind's bean; if that bean has meanwhile become
                // downloaded, the click only hides the overlay.
                downloadIv.setOnClickListener(view -> {
                    if (MeiYinBaseActivity.isProcessing(500)) {
                        return;
                    }
                    if (material.downloaded) {
                        downloadFl.setVisibility(View.INVISIBLE);
                    } else {
                        startDownload(material);
                    }
                });
                // Reattaches to a download DownloadManager already tracks for this URL. A null
                // result means there is none, so the row shows only the saved progress.
                DownloadLiveData downloadStatusLiveData = DownloadManager.getInstance().getDownloadStateIfExist(material.downloadUrl);
                // Each holder keeps at most one observer, removed on rebind, so a recycled holder
                // does not stack observers. A download already in progress still reports to this
                // row after it scrolls back into view.
                if (downloadStatusLiveData != null) {
                    observeDownload(downloadStatusLiveData, material);
                }
            }
        }

        private void startDownload(MoreMaterialBean material) {
            String downloadPath = getDownloadPath(material);
            String downloadDirectory = getDownloadDirectory(material);
            DownloadParams params = DownloadParams.Builder.create(material.downloadUrl, downloadPath)
                    .checkMd5(material.downloadMd5)
                    .unZip(downloadDirectory)
                    .insertDatabase(material.materialId, EffectMaterialType.TEMPLATE.getTypeId())
                    .postProgress()
                    .build();
            DownloadLiveData downloadLiveData = DownloadManager.getInstance().download(params);
            // When the returned LiveData already has an active observer, this holder adds none and
            // logs nothing. Otherwise it observes the LiveData and logs a download event with the
            // template id.
            if (downloadLiveData.hasActiveObservers()) {
                return;
            }
            observeDownload(downloadLiveData, material);
            MeiYin.logEvent("mtdz_design_template_download", "模板ID", String.valueOf(material.materialId));
        }

        private void observeDownload(DownloadLiveData liveData, MoreMaterialBean material) {
            // Clearing the previous pairing first keeps at most one observer per holder. The
            // observer is bound to the fragment's lifecycle, not the row's view.
            stopObservingDownload();
            observedLiveData = liveData;
            downloadObserver = status -> onDownloadStateChanged(status, material);
            liveData.observe(MeiYinMoreTemplateFragment.this, downloadObserver);
        }

        private void stopObservingDownload() {
            if (observedLiveData != null && downloadObserver != null) {
                observedLiveData.removeObserver(downloadObserver);
            }
            // Both fields are reset even when nothing was attached, so a later call never removes
            // a stale observer.
            observedLiveData = null;
            downloadObserver = null;
        }

        /**
         * Only the error, downloading and database-insert states change the UI; DOWNLOAD_SUCCESS
         * and UNZIP_SUCCESS only log. Progress and downloaded are written to the bean so a later
         * rebind shows the same state.
         */
        private void onDownloadStateChanged(DownloadStatus status, MoreMaterialBean material) {
            if (status == null) {
                return;
            }
            if (DEG) TraceLog.v(TAG, "download status:" + status);
            if (status.getStatus() == DownloadStatus.DOWNLOAD_ERROR) {
                if (DEG) TraceLog.d(TAG, "download error");
                downloadFail(material);
            } else if (status.getStatus() == DownloadStatus.DOWNLOAD_DOWNLOADING) {
                material.progress = status.getProgress();
                updateProgress(material.progress);
            } else if (status.getStatus() == DownloadStatus.DOWNLOAD_SUCCESS) {
                if (DEG) TraceLog.d(TAG, "download done");
            } else if (status.getStatus() == DownloadStatus.UNZIP_SUCCESS) {
                if (DEG) TraceLog.d(TAG, "unzipFile done");
            } else if (status.getStatus() == DownloadStatus.INSERT_DATABASE_SUCCESS) {
                // Here downloaded becomes true only when the database insert succeeds, the last
                // step configured in startDownload.
                material.downloaded = true;
                material.progress = 100;
                downloadFl.setVisibility(View.INVISIBLE);
            }
        }

        private void updateProgress(int progress) {
            // Negative progress, which downloadFail sets to -1, means no active download.
            if (progress < 0) {
                downloadIv.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                downloadIv.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }
        }

        /**
         * Resets the bean to not downloaded, shows the download icon again, and deletes the
         * material's directory to remove partly downloaded or unzipped files.
         */
        private void downloadFail(MoreMaterialBean material) {
            material.downloaded = false;
            material.progress = -1;
            updateProgress(material.progress);
            SDCardUtil.deleteDir(new File(getDownloadDirectory(material)));
        }

        private String getDownloadDirectory(MoreMaterialBean material) {
            // The directory is the template files path with the material id appended; for id 42
            // that is FILES_PATH_EFFECT_TEMPLATE followed by "42".
            return StorageUtil.FILES_PATH_EFFECT_TEMPLATE + material.materialId;
        }

        private String getDownloadPath(MoreMaterialBean material) {
            // The extension is everything from the URL's last dot, so a URL ending in "b.zip" with
            // id 42 gives the directory, a separator, then "42.zip". An empty URL gives no
            // extension.
            String ext = TextUtils.isEmpty(material.downloadUrl) ? "" : material.downloadUrl.substring(material.downloadUrl.lastIndexOf("."));
            return getDownloadDirectory(material) + File.separator + material.materialId + ext;
        }
    }

    private class TemplateItemDecoration extends RecyclerView.ItemDecoration {

        private int divide = DimenUtil.dp2px(3f);
        private int divide1 = DimenUtil.dp2px(4f);
        private int divide2 = DimenUtil.dp2px(7f);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            int position = params.getViewLayoutPosition();
            // The first two layout positions get a 7dp top gap and later items get 4dp; every item
            // gets 3dp left and right and nothing at the bottom.
            if (position == 0 || position == 1) {
                outRect.set(divide, divide2, divide, 0);
            } else {
                outRect.set(divide, divide1, divide, 0);
            }
        }
    }
}
