/*
 * Shows a paged list of combination materials for one goods ID, where each row can be downloaded
 * or, once downloaded, used. Each page is requested with the combination type, the goods ID and
 * the page number, and the reply's "list" array is parsed into beans. A LiveData from
 * EffectViewModel reports which of the passed IDs are already downloaded, and that list is cached
 * and applied both to rows already shown and to each new page. Row holders start downloads through
 * DownloadManager, observe them with the fragment as lifecycle owner, and write progress and
 * downloaded state onto the bean itself, so a reused holder redraws correctly from the bean.
 */
package com.renvozo.meiyin.app.morematerial;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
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
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.reflect.TypeToken;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.database.viewmodels.EffectViewModel;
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

/**
 * 组合包更多列表页
 *
 */
public class MeiYinMoreCombinationFragment extends BaseRefreshFragment<MoreMaterialBean> {

    private static final String TAG = "MeiYinMoreCombinationFragment";
    private static final boolean debugMode = MeiYin.isDebug();

    /**
     * Read from the arguments in onCreate; it stays null when the fragment has no arguments.
     */
    private String mGoodsId;
    /**
     * IDs passed to the view model to learn which of them are already downloaded.
     */
    private int[] mCombinationIds;
    /**
     * Latest list emitted by the view model. It is null until the first emission, and while it is
     * null updateDataIfNeed marks every bean as not downloaded.
     */
    private List<Integer> mDownloadCombinationIds;
    /**
     * Created lazily by getParser and reused for every page.
     */
    private ResponseUtil.Parser<List<MoreMaterialBean>> mParser;

    /**
     * Stores the values under "goods_id" and "material_ids", the same keys onCreate reads back, so
     * they survive the system recreating the fragment.
     */
    public static MeiYinMoreCombinationFragment newInstance(String goodsId, int[] materialIds) {
        MeiYinMoreCombinationFragment fragment = new MeiYinMoreCombinationFragment();
        Bundle args = new Bundle();
        args.putString("goods_id", goodsId);
        args.putIntArray("material_ids", materialIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mGoodsId = getArguments().getString("goods_id");
            mCombinationIds = getArguments().getIntArray("material_ids");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Padding of 5dp on the left, top and right, with clipToPadding off, lets rows scroll
        // through the padding instead of being cut at its inner edge.
        int spacing = DimenUtil.dp2px(5);
        mRecyclerView.setPadding(spacing, spacing, spacing, 0);
        mRecyclerView.setVerticalScrollBarEnabled(false);
        mRecyclerView.setClipToPadding(false);
        setRefreshMode(4);

        EffectViewModel effectViewModel = ViewModelProviders.of(this).get(EffectViewModel.class);
        // Each non-null emission replaces the cached list, recomputes downloaded on every loaded
        // item and redraws the whole list. A null emission is ignored and the previous list is
        // kept. If the adapter does not exist yet, only the cache is updated, for updateDataIfNeed
        // to use later.
        effectViewModel.getDownloadCombinationsIdsByIds(mCombinationIds).observe(this, downloadCombinationIds -> {
            if (downloadCombinationIds != null) {
                mDownloadCombinationIds = downloadCombinationIds;
                if (getAdapter() != null) {
                    for (int i = 0; i < getAdapter().getItemCount(); i++) {
                        MoreMaterialBean item = getAdapter().getItem(i);
                        if (item != null) {
                            // Set to true or false each time, so an item that is no longer in the
                            // list goes back to not downloaded.
                            item.downloaded = mDownloadCombinationIds.contains(item.materialId);
                        }
                    }
                    getAdapter().notifyDataSetChanged();
                }
            }
        });
    }

    @NonNull
    @Override
    public ApiCall getApiCall(int page) {
        Map<String, String> map = new ArrayMap<>();
        map.put("type", String.valueOf(EffectMaterialType.COMBINATION.getTypeId()));
        map.put("goods_id", mGoodsId);
        map.put("page", String.valueOf(page));
        return new ApiCall(ConstantApi.getMoreMaterialUrl(), map);
    }

    @NonNull
    @Override
    public ResponseUtil.Parser<List<MoreMaterialBean>> getParser() {
        if (mParser == null) {
            // Reads the "list" field from the reply JSON and lets Gson turn it into a list of
            // beans. For example, a reply whose "list" holds three objects gives three beans.
            // Malformed JSON is printed and the parser returns null.
            mParser = (data, gson) -> {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String stickersData = jsonObject.optString("list");
                    return gson.fromJson(stickersData, new TypeToken<ArrayList<MoreMaterialBean>>() {
                    }.getType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            };
        }
        return mParser;
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @NonNull
    @Override
    protected RefreshRecyclerAdapter<MoreMaterialBean> newAdapter() {
        return new CombinationAdapter();
    }

    /**
     * 组合包适配器
     */
    private class CombinationAdapter extends RefreshRecyclerAdapter<MoreMaterialBean> {

        @Override
        public RecyclerBaseHolder<MoreMaterialBean> onCreateViewHolder2(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meiyin_more_combination_item, parent, false);
            return new CombinationViewHolder(view);
        }
    }


    @Override
    public int getEmptyDataLayoutId() {
        return R.layout.meiyin_more_material_empty_layout;
    }

    @Override
    public void setEmptyDataLayout(View view) {
        if (view != null) {
            TextView textView = view.findViewById(R.id.meiyin_more_material_empty_tv);
            if (textView != null) {
                String combinationName = getString(R.string.meiyin_material_combination);
                textView.setText(getString(R.string.meiyin_more_material_empty, combinationName));
            }
        }
        super.setEmptyDataLayout(view);
    }

    @NonNull
    @Override
    public List<MoreMaterialBean> updateDataIfNeed(List<MoreMaterialBean> beans) {
        for (MoreMaterialBean bean : beans) {
            bean.downloaded = mDownloadCombinationIds != null && mDownloadCombinationIds.contains(bean.materialId);
        }
        return beans;
    }

    /**
     * 组合包ViewHolder
     */
    private class CombinationViewHolder extends RecyclerBaseHolder<MoreMaterialBean> {

        private TextView downloadUseTv;
        private ProgressBar progressBar;
        private ImageView coverIv;
        /**
         * Bean this holder currently shows. Download callbacks compare against it so that a holder
         * reused for another row is not redrawn with an older download's state.
         */
        private MoreMaterialBean mBoundBean;

        /**
         * Cover width is the screen width minus 20dp, and the cover height is 0.69 of it: a 1000px
         * width gives a 690px-high cover. The same width is also passed when building the image
         * URL.
         */
        int size = DimenUtil.SCREEN_WIDTH - DimenUtil.dp2px(20);

        CombinationViewHolder(View itemView) {
            super(itemView);
            downloadUseTv = itemView.findViewById(R.id.meiyin_more_combination_download_tv);
            progressBar = itemView.findViewById(R.id.meiyin_more_combination_download_pb);
            coverIv = itemView.findViewById(R.id.meiyin_more_combination_cover_iv);
            coverIv.getLayoutParams().height = (int) (size * 0.69);

            itemView.setOnClickListener(v -> {
                // The bean is looked up from the adapter position at tap time, not captured,
                // because this listener is set once per holder while the holder is rebound to
                // different rows.
                MoreMaterialBean bean = MeiYinMoreCombinationFragment.this.getAdapter()
                        .getItem(getAdapterPosition());
                // Taps that come while MeiYinBaseActivity.isProcessing(500) is true are dropped.
                if (MeiYinBaseActivity.isProcessing(500)) {
                    return;
                }
                if (bean == null) {
                    return;
                }
                // A downloaded combination goes to the host activity through ClickMaterialEvent
                // and is logged; otherwise the tap starts its download.
                if (bean.downloaded) {
                    EventBus.getDefault().post(new ClickMaterialEvent(bean.materialId));
                    MeiYin.logEvent("mtdz_design_combo_use", "组合包ID", String.valueOf(bean.materialId));
                } else {
                    startDownload(bean);
                }
            });
        }

        @Override
        public void bindData(MoreMaterialBean bean, int position) {
            // Recorded first so that download callbacks arriving later compare against this bean.
            mBoundBean = bean;
            Context context = coverIv.getContext();
            Glide.with(context)
                    .load(ImageUrlUtil.getMaxWidthImageUrl(bean.coverPic, size, true))
                    .apply(new RequestOptions().placeholder(R.drawable.meiyin_template_list_item_default_image_bg))
                    .into(coverIv);
            updateText(bean.downloaded);
            // A downloaded row always shows the button. Otherwise updateProgress decides from the
            // stored progress: a negative value shows the button, and zero or more shows the
            // progress bar.
            if (bean.downloaded) {
                downloadUseTv.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                updateProgress(bean.progress);
            }
            // Replaced on every bind so the button acts on the bean bound now; it behaves the same
            // way as the row click.
            downloadUseTv.setOnClickListener(v -> {
                if (MeiYinBaseActivity.isProcessing(500)) {
                    return;
                }
                if (bean.downloaded) {
                    EventBus.getDefault().post(new ClickMaterialEvent(bean.materialId));
                    MeiYin.logEvent("mtdz_design_combo_use", "组合包ID", String.valueOf(bean.materialId));
                } else {
                    startDownload(bean);
                }
            });

            // Reattaches to a download started earlier, replacing any earlier observer so only the
            // holder now showing this bean receives its updates.
            if (!bean.downloaded) {
                DownloadLiveData liveData = DownloadManager.getInstance().getDownloadStateIfExist(bean.downloadUrl);
                if (liveData != null) {
                    liveData.removeObservers(MeiYinMoreCombinationFragment.this);
                    liveData.observe(MeiYinMoreCombinationFragment.this,
                            downloadState -> onDownloadStateChanged(downloadState, bean));
                }
            }
        }

        /**
         * 开始下载
         */
        private void startDownload(MoreMaterialBean bean) {
            // Configures one download. The file is saved inside the material's directory, its MD5
            // is checked, it is unzipped into that same directory, insertDatabase is given the
            // material ID and the combination type, and progress is posted.
            DownloadParams downloadParams = DownloadParams.Builder.create(bean.downloadUrl, getDownloadPath(bean))
                    .checkMd5(bean.downloadMd5)
                    .unZip(getDownloadDirectory(bean))
                    .insertDatabase(bean.materialId, EffectMaterialType.COMBINATION.getTypeId())
                    .postProgress()
                    .build();
            DownloadLiveData downloadLiveData = DownloadManager.getInstance().download(downloadParams);
            // If the returned LiveData already has active observers, for example after a repeated
            // tap or a holder reattaching in bindData, no second observer is added and the
            // download is not logged again.
            if (downloadLiveData.hasActiveObservers()) {
                return;
            }
            downloadLiveData.observe(MeiYinMoreCombinationFragment.this, status -> onDownloadStateChanged(status, bean));
            MeiYin.logEvent("mtdz_design_combo_download", "组合包ID", String.valueOf(bean.materialId));
        }

        /**
         * 下载状态发生变化时
         */
        private void onDownloadStateChanged(DownloadStatus status, MoreMaterialBean bean) {
            if (status == null) {
                return;
            }
            if (debugMode) {
                TraceLog.v(TAG, "download status:" + status);
            }

            // Only INSERT_DATABASE_SUCCESS marks the bean downloaded. DOWNLOAD_SUCCESS and
            // UNZIP_SUCCESS are only logged, so the row keeps showing progress until that final
            // status arrives.
            if (status.getStatus() == DownloadStatus.DOWNLOAD_ERROR) {
                downloadFail(bean);
            } else if (status.getStatus() == DownloadStatus.DOWNLOAD_DOWNLOADING) {
                // The bean is updated even after this holder has moved to another row, so the
                // right progress shows when the bean is bound again.
                bean.progress = status.getProgress();
                if (mBoundBean == bean) {
                    updateProgress(bean.progress);
                }
            } else if (status.getStatus() == DownloadStatus.DOWNLOAD_SUCCESS) {
                if (debugMode) {
                    TraceLog.d(TAG, "download done");
                }
            } else if (status.getStatus() == DownloadStatus.UNZIP_SUCCESS) {
                if (debugMode) {
                    TraceLog.d(TAG, "unzipFile done");
                }
            } else if (status.getStatus() == DownloadStatus.INSERT_DATABASE_SUCCESS) {
                if (debugMode) {
                    TraceLog.d(TAG, "database insert done");
                }
                // Progress is set to 100 along with downloaded, so the bean's state agrees when it
                // is rebound.
                bean.downloaded = true;
                bean.progress = 100;
                if (mBoundBean == bean) {
                    updateText(true);
                    downloadUseTv.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        /**
         * 下载失败
         */
        private void downloadFail(MoreMaterialBean bean) {
            // Progress -1 makes updateProgress show the download button again. The whole material
            // directory, including the archive path and the unzipped files, is deleted so that
            // nothing from the failed attempt remains.
            bean.downloaded = false;
            bean.progress = -1;
            if (mBoundBean == bean) {
                updateText(false);
                updateProgress(-1);
            }
            deleteDownloadFile(bean);
        }

        private void deleteDownloadFile(MoreMaterialBean bean) {
            File downFile = new File(getDownloadDirectory(bean));
            SDCardUtil.deleteDir(downFile);
        }

        private String getDownloadDirectory(MoreMaterialBean bean) {
            return StorageUtil.FILES_PATH_EFFECT_COMBINATION + bean.materialId;
        }

        private String getDownloadPath(MoreMaterialBean bean) {
            // Takes the extension from the URL's last dot. For example, a URL ending in /pack.zip
            // with materialId 12 gives the combination files path + "12/12.zip". A null or empty
            // URL gives no extension.
            String urlExtend = bean.downloadUrl == null || TextUtils.isEmpty(bean.downloadUrl) ? "" : bean.downloadUrl.substring(bean.downloadUrl.lastIndexOf("."));
            return getDownloadDirectory(bean) + File.separator + bean.materialId + urlExtend;
        }

        /**
         * 更新进度
         */
        private void updateProgress(int progress) {
            // A negative value means there is no running download, so the button is shown and the
            // bar is hidden.
            if (progress < 0) {
                downloadUseTv.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                return;
            }
            downloadUseTv.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
        }

        /**
         * 更新下载/使用的文字
         */
        private void updateText(boolean downloaded) {
            // Downloaded rows get the use label in white on the red selector background. Other
            // rows get the download label on the other red background, in the meiyin_color_ff3267
            // text color.
            TextView textView;
            Resources resources;
            int color;
            if (downloaded) {
                downloadUseTv.setBackgroundResource(R.drawable.meiyin_common_red_bg_sel);
                downloadUseTv.setText(R.string.meiyin_more_material_use);
                textView = downloadUseTv;
                resources = getResources();
                color = R.color.meiyin_white;
            } else {
                downloadUseTv.setBackgroundResource(R.drawable.meiyin_common_red_text_bg);
                downloadUseTv.setText(R.string.meiyin_more_material_download);
                textView = downloadUseTv;
                resources = getResources();
                color = R.color.meiyin_color_ff3267;
            }
            textView.setTextColor(resources.getColor(color));
        }
    }
}
