/*
 * Shows a paged list of sticker packs for one goods id, where each row shows a pack's thumbnails
 * in a four-column grid and a button to download or use the pack. Each page is requested by
 * getApiCall and decoded by getParser. updateDataIfNeed then cuts each pack's thumbnails to a
 * four-item preview and marks packs as downloaded using the ids reported by the EffectViewModel
 * LiveData. A download goes through DownloadManager with an md5 check, unzip and database insert,
 * and each row holder watches at most one DownloadLiveData at a time. Using a pack, from its
 * button or from a thumbnail, posts a ClickMaterialEvent on EventBus.
 */
package com.renvozo.meiyin.app.morematerial;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.gson.reflect.TypeToken;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.database.EffectRepository;
import com.renvozo.meiyin.app.database.viewmodels.EffectViewModel;
import com.renvozo.meiyin.app.design.edit.model.StickerPageBean;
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

/**
 * 更多贴纸.
 *
 */
public class MeiYinMoreStickerFragment extends BaseRefreshFragment<MoreMaterialBean> {

    private static final boolean DEBUG = MeiYin.isDebug();
    private static final String TAG = "MeiYinMoreStickerFragment";

    /**
     * Built lazily on the first getParser call and reused for every later page.
     */
    private ResponseUtil.Parser<List<MoreMaterialBean>> mParser;
    /**
     * Read from the arguments in onCreate and sent as the goods_id query parameter on every page
     * request.
     */
    private String mGoodsId;
    /**
     * Read from the arguments in onCreate, which runs before onViewCreated, where these ids are
     * used to ask the view model which packs are already stored.
     */
    private int[] mStickerIds;
    /**
     * Stays null until the view model's LiveData first emits. Items loaded before that are marked
     * later by the observer in onViewCreated, and items loaded after it are marked in
     * updateDataIfNeed, so the flags end up set whichever arrives first.
     */
    private List<Integer> mDownloadStickerIds;

    /**
     * 初始化实例
     *
     * @param goodsId 商品id
     * @param stickerIds  列表中的贴纸id
     */
    public static MeiYinMoreStickerFragment newInstance(String goodsId, int[] stickerIds) {
        // The bundle keys written here must match the ones onCreate reads back.
        MeiYinMoreStickerFragment fragment = new MeiYinMoreStickerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("goods_id", goodsId);
        bundle.putIntArray("material_ids", stickerIds);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    @Override
    public ApiCall getApiCall(int page) {
        // Each request asks for the sticker material type, for this goods id and for the given
        // page number sent as text.
        Map<String, String> params = new ArrayMap<>();
        params.put("type", String.valueOf(EffectMaterialType.STICKER.getTypeId()));
        params.put("goods_id", mGoodsId);
        params.put("page", String.valueOf(page));
        return new ApiCall(ConstantApi.getMoreMaterialUrl(), params);
    }

    @Override
    public int getEmptyDataLayoutId() {
        return R.layout.meiyin_more_material_empty_layout;
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @NonNull
    @Override
    public ResponseUtil.Parser<List<MoreMaterialBean>> getParser() {
        if (mParser == null) {
            // The response is parsed as a JSON object, and its "list" field is passed to Gson as a
            // list of MoreMaterialBean. If the JSON cannot be parsed, the trace is printed and
            // null is returned.
            mParser = (response, gson) -> {
                try {
                    JSONObject json = new JSONObject(response);
                    String list = json.optString("list");
                    return gson.fromJson(list, new TypeToken<ArrayList<MoreMaterialBean>>() {
                    }.getType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            };
        }
        return mParser;
    }

    @NonNull
    @Override
    protected RefreshRecyclerAdapter<MoreMaterialBean> newAdapter() {
        return new StickerAdapter();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mGoodsId = getArguments().getString("goods_id");
            mStickerIds = getArguments().getIntArray("material_ids");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A top padding with clipToPadding off leaves a gap above the first row but lets rows
        // scroll through it.
        mRecyclerView.setPadding(0, DimenUtil.dp2px(10), 0, 0);
        mRecyclerView.setVerticalScrollBarEnabled(false);
        mRecyclerView.setClipToPadding(false);
        setRefreshMode(4);
        // The view model is scoped to this fragment, and its LiveData is observed with the
        // fragment as lifecycle owner.
        EffectViewModel viewModel = ViewModelProviders.of(this).get(EffectViewModel.class);
        LiveData<List<Integer>> stickerLiveData = viewModel.getDownloadStickersIdsByIds(mStickerIds);
        // On each emission, every loaded item's downloaded flag is recomputed and all rows are
        // redrawn, so flags from the database can replace flags set earlier during a download.
        stickerLiveData.observe(this, downloadStickerIds -> {
            if (downloadStickerIds != null) {
                mDownloadStickerIds = downloadStickerIds;
                for (int i = 0; i < getAdapter().getItemCount(); i++) {
                    MoreMaterialBean m = getAdapter().getItem(i);
                    if (m != null) {
                        m.downloaded = mDownloadStickerIds.contains(m.materialId);
                    }
                }
                getAdapter().notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setEmptyDataLayout(View emptyLayout) {
        // The generic empty-state string is filled with the sticker material name before the base
        // class shows the layout.
        if (emptyLayout != null) {
            TextView tv = (TextView) emptyLayout.findViewById(R.id.meiyin_more_material_empty_tv);
            if (tv != null) {
                tv.setText(getString(R.string.meiyin_more_material_empty,
                        getString(R.string.meiyin_material_sticker)));
            }
        }
        super.setEmptyDataLayout(emptyLayout);
    }

    @NonNull
    @Override
    public List<MoreMaterialBean> updateDataIfNeed(List<MoreMaterialBean> data) {
        // Requires thumbnails to be non-null. With 10 thumbnails, lessList becomes a new list
        // holding the first 4, and localList starts out collapsed as that list. With 3 thumbnails,
        // lessList and localList are simply the thumbnails list itself.
        for (MoreMaterialBean m : data) {
            m.lessList = m.thumbnails.size() > 4 ? new ArrayList<>(m.thumbnails.subList(0, 4))
                    : m.thumbnails;
            m.localList = m.lessList;
            if (mDownloadStickerIds != null) {
                m.downloaded = mDownloadStickerIds.contains(m.materialId);
            }
        }
        return data;
    }



    /**
     * One per visible row. Because a holder is reused for different items, it tracks the single
     * DownloadLiveData and observer it attached, so it can detach them before following another
     * item.
     */
    private class StickerViewHolder extends RecyclerBaseHolder<MoreMaterialBean> {

        private View divider;
        private View expandIv;
        private TextView titleTv;
        private TextView downloadUseTv;
        private ProgressBar progressBar;
        private RecyclerView recyclerView;
        private CoverAdapter coverAdapter;
        /**
         * The LiveData this holder is currently observing, or null. It is paired with
         * downloadObserver and replaced only through observeDownload.
         */
        private DownloadLiveData observedLiveData;
        private Observer<DownloadStatus> downloadObserver;

        public StickerViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.meiyin_more_sticker_expand_divider);
            expandIv = itemView.findViewById(R.id.meiyin_more_sticker_expand_iv);
            titleTv = (TextView) itemView.findViewById(R.id.meiyin_more_sticker_title_tv);
            downloadUseTv = (TextView) itemView.findViewById(R.id.meiyin_more_sticker_download_tv);
            progressBar = (ProgressBar) itemView.findViewById(R.id.meiyin_more_sticker_download_pb);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.meiyin_more_sticker_rv);
            // Four thumbnails per grid row, which matches the four-item collapsed preview.
            recyclerView.setLayoutManager(new GridLayoutManager(MeiYinMoreStickerFragment.this.getContext(), 4));
            recyclerView.setPadding(DimenUtil.dp2px(2), 0, DimenUtil.dp2px(2), 0);
            recyclerView.setHasFixedSize(true);
            coverAdapter = new CoverAdapter();
            recyclerView.setAdapter(coverAdapter);
            // Here position is the thumbnail index inside this row, while getAdapterPosition gives
            // the row itself. Taps within 500 ms of an earlier one are ignored through
            // isProcessing.
            coverAdapter.setOnItemClickListener(position -> {
                if (MeiYinBaseActivity.isProcessing(500)) {
                    return;
                }

                MoreMaterialBean data = MeiYinMoreStickerFragment.this.getAdapter()
                        .getItem(getAdapterPosition());
                if (data == null) {
                    return;
                }
                // For a downloaded pack, the stored page for this single material id is looked up,
                // and the file at the same index as the tapped thumbnail is chosen. The event then
                // carries its full path: the pack directory plus that entry's preview path.
                if (data.downloaded) {
                    int[] ids = new int[1];
                    ids[0] = data.materialId;
                    EffectRepository repository = EffectRepository.
                            getInstance(MeiYinMoreStickerFragment.this.getContext());
                    LiveData<List<StickerPageBean>> liveData = repository.getStickersByIds(ids);
                    // If the repository LiveData already has an active observer, no second
                    // observer is added, so one tap cannot post the event twice.
                    if (liveData.hasActiveObservers()) {
                        return;
                    }
                    liveData.observe(MeiYinMoreStickerFragment.this, result -> {
                        if (result != null) {
                            if (result.isEmpty()) {
                                return;
                            }
                            StickerPageBean pageBean = result.get(0);
                            // Returns when the stored material list is shorter than the thumbnail
                            // list, so a tapped index with no stored entry does nothing.
                            if (pageBean.materialList.size() <= position) {
                                return;
                            }
                            String subPath = pageBean.materialList.get(position).preview;
                            String parentDir = getDownloadDirectory(data);
                            EventBus.getDefault().post(new ClickMaterialEvent(data.materialId,
                                    parentDir + File.separator + subPath));
                            MeiYin.logEvent("mtdz_design_stickers_use", "贴纸包ID", String.valueOf(data.materialId));
                        }
                    });
                } else {
                    startDownload(data);
                }
            });
        }

        /**
         * Detaches the previous observer before attaching a new one. Passing null only detaches,
         * which bindData uses to stop a recycled holder from updating the item it showed before.
         */
        private void observeDownload(DownloadLiveData liveData, MoreMaterialBean bean) {
            if (observedLiveData != null) {
                observedLiveData.removeObserver(downloadObserver);
            }
            observedLiveData = liveData;
            if (liveData != null) {
                // The lambda captures bean, so status updates write progress and flags to the item
                // this holder was bound to when it attached.
                downloadObserver = downloadStatus -> onDownloadStateChanged(downloadStatus, bean);
                liveData.observe(MeiYinMoreStickerFragment.this, downloadObserver);
            }
        }

        private void downloadFail(MoreMaterialBean bean) {
            bean.downloaded = false;
            // A progress of -1 makes updateProgress hide the bar and show the download button
            // again.
            bean.progress = -1;
            updateText(false);
            updateProgress(-1);
            // 失败删除文件夹
            File file = new File(getDownloadDirectory(bean));
            SDCardUtil.deleteDir(file);
        }

        /**
         * Builds the directory as the sticker storage root followed directly by the material id,
         * with no separator added here. The same directory is the unzip target, the place a
         * failure deletes, and the parent of the preview paths.
         */
        private String getDownloadDirectory(MoreMaterialBean bean) {
            return StorageUtil.FILES_PATH_EFFECT_STICKER + bean.materialId;
        }

        /**
         * Of the stages in this chain, only an error and the database insert change the row's
         * state. Progress updates move the bar, while download and unzip success are only logged
         * in debug builds. A pack therefore counts as downloaded only after its database record
         * exists, which also fits the view model's download query.
         */
        private void onDownloadStateChanged(DownloadStatus downloadStatus, MoreMaterialBean bean) {
            if (downloadStatus == null) {
                return;
            }
            if (DEBUG) {
                TraceLog.v(TAG, "download status:" + downloadStatus);
            }
            if (downloadStatus.getStatus() == DownloadStatus.DOWNLOAD_ERROR) {
                downloadFail(bean);
            } else if (downloadStatus.getStatus() == DownloadStatus.DOWNLOAD_DOWNLOADING) {
                bean.progress = downloadStatus.getProgress();
                updateProgress(bean.progress);
            } else if (downloadStatus.getStatus() == DownloadStatus.DOWNLOAD_SUCCESS) {
                if (!DEBUG)
                    return;
                TraceLog.d(TAG, "download done");
            } else if (downloadStatus.getStatus() == DownloadStatus.UNZIP_SUCCESS) {
                if (!DEBUG)
                    return;
                TraceLog.d(TAG, "unzipFile done");
            } else if (downloadStatus.getStatus() == DownloadStatus.INSERT_DATABASE_SUCCESS) {
                if (DEBUG) {
                    TraceLog.d(TAG, "database insert done");
                }
                bean.downloaded = true;
                bean.progress = 100;
                updateText(true);
                downloadUseTv.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * The file extension is taken from the last dot in the URL. For example, a URL ending in
         * "pack.zip" for material 12 gives the path "<directory>12/12.zip"; with an empty URL, no
         * extension is added.
         */
        private String getDownloadPath(MoreMaterialBean bean) {
            String extra = "";
            if (!TextUtils.isEmpty(bean.downloadUrl)) {
                extra = bean.downloadUrl.substring(bean.downloadUrl.lastIndexOf("."));
            }
            return getDownloadDirectory(bean) + File.separator + bean.materialId + extra;
        }

        /**
         * Chains the steps for this pack: download to the archive path, check the md5, unzip into
         * the pack directory, then insert a sticker record with progress updates posted along the
         * way.
         */
        private void startDownload(MoreMaterialBean bean) {
            String zipFilePath = getDownloadPath(bean);
            DownloadParams params = DownloadParams.Builder
                    .create(bean.downloadUrl, zipFilePath)
                    .checkMd5(bean.downloadMd5)
                    .unZip(getDownloadDirectory(bean))
                    .insertDatabase(bean.materialId, EffectMaterialType.STICKER.getTypeId())
                    .postProgress()
                    .build();
            DownloadLiveData liveData = DownloadManager.getInstance().download(params);
            // If the returned LiveData is already observed, this holder neither attaches to it nor
            // logs the download event again.
            if (liveData.hasActiveObservers()) {
                return;
            }
            observeDownload(liveData, bean);
            MeiYin.logEvent("mtdz_design_stickers_download", "贴纸包ID", String.valueOf(bean.materialId));
        }

        /**
         * Any negative value shows the button and hides the bar. A value of 0 or more hides the
         * button and shows the bar at that value, for example 37 for 37 percent.
         */
        private void updateProgress(int progress) {
            if (progress < 0) {
                downloadUseTv.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                downloadUseTv.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }
        }

        /**
         * Switches the button between the filled "use" style (true) and the outlined "download"
         * style (false).
         */
        private void updateText(boolean use) {
            if (use) {
                downloadUseTv.setBackgroundResource(R.drawable.meiyin_common_red_bg_sel);
                downloadUseTv.setText(R.string.meiyin_more_material_use);
                downloadUseTv.setTextColor(MeiYinMoreStickerFragment.this.getResources().getColor(R.color.meiyin_white));
            } else {
                downloadUseTv.setBackgroundResource(R.drawable.meiyin_common_red_text_bg);
                downloadUseTv.setText(R.string.meiyin_more_material_download);
                downloadUseTv.setTextColor(MeiYinMoreStickerFragment.this.getResources().getColor(R.color.meiyin_color_ff3267));
            }
        }

        @Override
        public void bindData(MoreMaterialBean item, int position) {
            titleTv.setText(item.title);
            // Detaching first matters because this holder may still be observing the download of
            // the item it showed before.
            observeDownload(null, item);
            updateText(item.downloaded);
            if (item.downloaded) {
                downloadUseTv.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                updateProgress(item.progress);
            }

            downloadUseTv.setOnClickListener(v -> {
                if (MeiYinBaseActivity.isProcessing(500)) {
                    return;
                }
                if (item.downloaded) {
                    // This event carries only the material id, unlike the thumbnail tap, which
                    // also sends a file path.
                    EventBus.getDefault().post(new ClickMaterialEvent(item.materialId));
                    MeiYin.logEvent("mtdz_design_stickers_use", "贴纸包ID", String.valueOf(item.materialId));
                } else {
                    startDownload(item);
                }
            });

            if (!item.downloaded) {
                // Holders are recycled, so an unfinished download is looked up by URL and
                // re-attached to this row after the holder's previous observer is removed.
                DownloadLiveData liveData = DownloadManager.getInstance()
                        .getDownloadStateIfExist(item.downloadUrl);
                if (liveData != null) {
                    observeDownload(liveData, item);
                }
            }

            if (coverAdapter != null) {
                // Shows the list last chosen for this item, so a pack left expanded stays expanded
                // when its row is bound again.
                coverAdapter.setData(item.localList);
            }

            // The toggle appears only for packs with more than four thumbnails. Its state lives in
            // item.localList, and the arrow is turned 180 degrees while expanded.
            if (item.thumbnails.size() > 4) {
                divider.setVisibility(View.VISIBLE);
                expandIv.setVisibility(View.VISIBLE);
                expandIv.setRotation(item.localList.size() > 4 ? 180 : 0);
                expandIv.setOnClickListener(v -> {
                    // For example, with 10 thumbnails a collapsed row shows 4, so a tap switches
                    // to all 10 and turns the arrow to 180. A second tap goes back to lessList and
                    // turns it to 0.
                    item.localList = item.localList.size() > 4 ?
                            item.lessList : item.thumbnails;
                    expandIv.setRotation(item.localList.size() > 4 ? 180 : 0);
                    coverAdapter.setData(item.localList);
                });
            } else {
                divider.setVisibility(View.GONE);
                expandIv.setVisibility(View.GONE);
            }
        }
    }

    private class StickerAdapter extends RefreshRecyclerAdapter<MoreMaterialBean> {

        @Override
        public RecyclerBaseHolder<MoreMaterialBean> onCreateViewHolder2(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.meiyin_more_sticker_item, parent, false);
            return new StickerViewHolder(itemView);
        }
    }

    /**
     * A grid adapter of thumbnail image URLs, with each position used as its stable id. Taps are
     * passed to the listener by index, and the row holder turns that index into a material entry.
     */
    private static class CoverAdapter extends RecyclerView.Adapter<CoverAdapter.CoverViewHolder> {

        private List<String> data;
        private OnItemClickListener itemClickListener;

        CoverAdapter() {
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(@NonNull CoverViewHolder holder, int position) {
            // Binding loads the URL at this position with a cross-fade through Glide. A null URL
            // returns without loading anything.
            if (position < data.size()) {
                String url = data.get(position);
                if (url == null) {
                    return;
                }
                Glide.with(holder.itemView)
                        .load(url)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.coverIv);
            }
        }

        @NonNull
        @Override
        public CoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            // The parent's layout params are passed along only so that each holder can copy them
            // into its own margin params.
            return new CoverViewHolder(imageView, parent.getLayoutParams());
        }

        public void setData(List<String> data) {
            this.data = data;
            // The whole grid is redrawn because the list is swapped as a single reference, either
            // on bind or when expanding or collapsing.
            notifyDataSetChanged();
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            itemClickListener = listener;
        }

        interface OnItemClickListener {
            void onItemClick(int position);
        }

        /**
         * A non-static inner class, so its click handler reads the adapter's current data and
         * listener at tap time.
         */
        class CoverViewHolder extends RecyclerView.ViewHolder {

            private ImageView coverIv;
            /**
             * Each cell is a quarter of the screen width minus 28 dp, which equals its 14 dp left
             * and right margins, so four cells with margins fill one grid row. For example, with a
             * 1080 px screen and dp2px(28) at 84 px, each cell is 270 - 84 = 186 px.
             */
            private int size = (DimenUtil.SCREEN_WIDTH / 4) - DimenUtil.dp2px(28);

            CoverViewHolder(View itemView, ViewGroup.LayoutParams lp) {
                super(itemView);
                coverIv = (ImageView) itemView;
                coverIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(lp);
                params.width = size;
                params.height = size;
                params.leftMargin = DimenUtil.dp2px(14);
                params.rightMargin = params.leftMargin;
                params.bottomMargin = DimenUtil.dp2px(5);
                coverIv.setLayoutParams(params);
                coverIv.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    // Ignores taps whose position is beyond the current list, which can happen
                    // right after the list is swapped for a shorter one.
                    if (data == null || data.size() <= position) {
                        return;
                    }
                    itemClickListener.onItemClick(position);
                });
            }
        }
    }
}
