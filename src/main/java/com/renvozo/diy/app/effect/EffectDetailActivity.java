/*
 * Shows one effect material (template, sticker or combination) chosen by intent extras, renders
 * its fetched HTML description in a web view, and runs its download so it can then be used.
 * Control flows from onCreate through initViews, initWebView and parseIntent into pullData, whose
 * DetailRequestCallback checks the local EffectRepository, sets the downloaded flag and
 * detailBean, and fills in the views. The use button either opens GoodsSelectActivity or calls
 * startDownload, whose LiveData statuses pass through dispatchDownloadStatus to
 * handleDownloadStatus and end in cancelDownload or onDownloadFinished. startDownload depends on
 * detailBean and downloadFilePath, which only onDetailLoaded sets. Following a designer goes
 * through a login step and then FollowLoginCallback.toggleFollow.
 */
package com.renvozo.diy.app.effect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.renvozo.diy.app.designer.DesignerActivity;
import com.renvozo.diy.app.designer.event.FollowEvent;
import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.diy.widget.FollowButton;
import com.renvozo.diy.widget.RectToCircleView;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.database.EffectRepository;
import com.renvozo.meiyin.bean.EffectDetailBean;
import com.renvozo.meiyin.bean.EffectMaterialType;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.network.download.DownloadLiveData;
import com.renvozo.meiyin.network.download.DownloadManager;
import com.renvozo.meiyin.network.download.DownloadParams;
import com.renvozo.meiyin.network.download.DownloadStatus;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.ImageUrlUtil;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.StorageUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.progress.CircleProgressView;
import com.renvozo.meiyin.widget.toast.CustomToast;
import com.renvozo.webview.core.CommonWebView;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class EffectDetailActivity extends MeiYinBaseActivity {

    private static final boolean DEBUG = MeiYin.isDebug();

    private int materialId;
    private int materialType;
    private String downloadDir;
    private String downloadFilePath;
    private boolean fromSource;

    /**
     * Written in onDetailLoaded, which hands its view work to runOnUiThread, and read by the click
     * listeners and the download callbacks; it selects between "use" and "download" everywhere on
     * this page.
     */
    private volatile boolean downloaded;

    /**
     * Cleared in onStop and set in onResume; onDownloadFinished opens goods selection only while
     * this is true, so a download that finishes while the page is stopped does not launch a new
     * screen.
     */
    private boolean active = true;

    private TextView titleView;
    private TextView downloadStatusView;
    private FrameLayout contentLayout;
    private CommonWebView webView;
    private TextView useButton;
    private View downloadProgressLayout;
    private CircleProgressView progressView;
    private View designerLayout;
    private TextView designerNameView;
    private TextView designerInfoView;
    private ImageView designerAvatarView;
    private FollowButton followButton;
    private RectToCircleView downloadAnimView;

    /**
     * Stays null until the detail response arrives; the cancel-download listener checks for null
     * before using it.
     */
    private EffectDetailBean detailBean;

    public static void start(Activity activity, int materialId, int materialType) {
        start(activity, materialId, materialType, false);
    }

    /**
     * The extra keys here must match the ones parseIntent reads.
     */
    public static void start(Activity activity, int materialId, int materialType, boolean fromSource) {
        Intent intent = new Intent(activity, EffectDetailActivity.class);
        intent.putExtra("material_id", materialId);
        intent.putExtra("material_type", materialType);
        intent.putExtra("from_source", fromSource);
        activity.startActivity(intent);
    }

    public EffectDetailActivity() {
        mEventBusLastLong = true;
        mEventBusOn = true;
    }

    /**
     * Static, so it holds no implicit reference to the page; the activity is passed in and
     * re-checked with isFinishing before each step, since the login and the request both finish
     * later.
     */
    private static class FollowLoginCallback extends BaseLoginFinishCallback {

        FollowLoginCallback(EffectDetailActivity activity) {
            super(activity);
        }

        /**
         * Sends the designer's uid to the unfollow URL if the button currently shows following,
         * and to the follow URL otherwise; the button flips only after the server confirms.
         */
        public void toggleFollow(final EffectDetailActivity activity) {
            if (activity.isFinishing()) {
                return;
            }
            Map<String, String> map = new ArrayMap<>();
            map.put("author_uid", activity.detailBean.designer.uid);
            String url = activity.followButton.isFollowing() ? ConstantApi.getUnfollowDesignerUrl() : ConstantApi.getFollowDesignerUrl();
            HttpClientUtil.getInstance().requestGetASync(url, map, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    showError();
                }

                private void showError() {
                    if (activity.isFinishing()) {
                        return;
                    }
                    // Network callbacks may arrive off the main thread, so the toast is posted
                    // through runOnUiThread.
                    activity.runOnUiThread(() -> CustomToast.getInstance().show(R.string.meiyin_error_network_toast));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The response is closed when the page is finishing so its connection is
                    // released even though the body is never read.
                    if (activity.isFinishing()) {
                        if (response != null) {
                            response.close();
                        }
                        return;
                    }
                    if (response != null) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            String string = body.string();
                            if (!TextUtils.isEmpty(string)) {
                                try {
                                    JSONObject json = new JSONObject(string);
                                    int code = json.optInt("code");
                                    // Only code 0 flips the button; a parsed reply with any other
                                    // code, e.g. {"code":1}, returns at the next return without a
                                    // toast, while a null or empty body falls through to the error
                                    // toast.
                                    if (code == 0) {
                                        // success
                                        activity.runOnUiThread(() -> activity.followButton.toggleFollowing());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showError();
                                }
                                return;
                            }
                        }
                    }
                    showError();
                }
            });
        }

        @Override
        public void onLoginSuccess(Object o) {
            // The cast assumes the login flow hands back the activity this callback was built
            // with.
            EffectDetailActivity activity = (EffectDetailActivity) o;
            toggleFollow(activity);
        }
    }

    /**
     * Keeps this page's button in step when the follow state changes elsewhere; it runs on the
     * main thread because it touches a view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        followButton.setFollowing(event.following);
    }

    private void parseIntent(Intent intent) {
        // Defaults of -1 make a missing extra fail the range check below.
        materialId = intent.getIntExtra("material_id", -1);
        materialType = intent.getIntExtra("material_type", -1);
        // On bad input the page shows an error toast and finishes; the return keeps pullData from
        // running on a finishing page.
        if (materialId < 0 || materialType < 0 || materialType > EffectMaterialType.size()) {
            CustomToast.getInstance().show(R.string.effect_error);
            finish();
            return;
        }
        fromSource = intent.getBooleanExtra("from_source", false);
        String title;
        // Any type that is neither template nor sticker takes the combination branch; each
        // directory is a type-specific base path with the id appended, e.g. id 42 gives base +
        // "42".
        if (materialType == EffectMaterialType.TEMPLATE.getTypeId()) {
            title = getString(R.string.effect_template_detail);
            downloadDir = StorageUtil.FILES_PATH_EFFECT_TEMPLATE + materialId;
        } else if (materialType == EffectMaterialType.STICKER.getTypeId()) {
            title = getString(R.string.effect_sticker_detail);
            downloadDir = StorageUtil.FILES_PATH_EFFECT_STICKER + materialId;
        } else {
            title = getString(R.string.effect_combination_detail);
            downloadDir = StorageUtil.FILES_PATH_EFFECT_COMBINATION + materialId;
        }

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(title);
        }
        downloadStatusView.setVisibility(materialType == EffectMaterialType.STICKER.getTypeId() ? View.VISIBLE : View.GONE);

        pullData();
    }

    /**
     * A new intent replaces the web view so the previous material's description does not stay on
     * screen, then reparses and reloads; detailBean and downloaded keep their old values until the
     * new detail arrives.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initWebView();

        parseIntent(intent);
    }

    private void initWebView() {
        contentLayout.removeAllViews();
        webView = new CommonWebView(this);
        webView.setIsCanSaveImageOnLongPress(false);

        webView.getSettings().setSupportZoom(false);
        // Consuming long clicks stops the web view's default long-press handling.
        webView.setOnLongClickListener(v -> true);

        contentLayout.addView(webView);
    }

    /**
     * removeFile is true only after a failed download, so partial files in downloadDir are
     * deleted; a user cancel keeps them. Afterwards the progress ring is hidden and the button
     * animates back, and the show event is logged with downloaded false, i.e. the download
     * variant.
     */
    private void cancelDownload(boolean removeFile) {
        if (DEBUG) {
            TraceLog.d("EffectDetailActivity", "cancel download");
        }
        downloaded = false;
        if (removeFile) {
            SDCardUtil.deleteDir(new File(downloadDir));
        }
        downloadProgressLayout.setVisibility(View.INVISIBLE);
        downloadAnimView.animateShow(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                useButton.setVisibility(View.VISIBLE);
                logShowEvent();
            }
        });
    }

    /**
     * Static bridge that the LiveData observer lambdas call to reach handleDownloadStatus.
     */
    static void dispatchDownloadStatus(EffectDetailActivity activity, DownloadStatus status) {
        activity.handleDownloadStatus(status);
    }

    /**
     * Maps each pipeline status onto the UI, and statuses not listed are ignored. Progress arrives
     * as a percentage, e.g. 37 becomes a ring ratio of 0.37. Completion is declared only at
     * INSERT_DATABASE_SUCCESS, after download and unzip, so the use path runs only once the
     * material is recorded in the database.
     */
    private void handleDownloadStatus(DownloadStatus status) {
        if (DEBUG) {
            TraceLog.v("EffectDetailActivity", "download status:" + status);
        }
        if (status.getStatus() == DownloadStatus.DOWNLOAD_ERROR) { // failed
            CustomToast.getInstance().show(R.string.effect_download_fail);
            cancelDownload(true);
        } else if (status.getStatus() == DownloadStatus.DOWNLOAD_CANCEL) { // cancelled
            cancelDownload(false);
        } else if (status.getStatus() == DownloadStatus.DOWNLOAD_DOWNLOADING) { // progress
            progressView.setProgressBarRatio(status.getProgress() / 100F);
        } else if (status.getStatus() == DownloadStatus.DOWNLOAD_SUCCESS) { // downloaded
            if (DEBUG) {
                TraceLog.d("EffectDetailActivity", "download done");
            }
            progressView.setProgressBarRatio(1F);
        } else if (status.getStatus() == DownloadStatus.UNZIP_SUCCESS) { // unzipped
            if (DEBUG) {
                TraceLog.d("EffectDetailActivity", "unzipFile done");
            }
        } else if (status.getStatus() == DownloadStatus.INSERT_DATABASE_SUCCESS) { // inserted into database
            if (DEBUG) {
                TraceLog.d("EffectDetailActivity", "insert database done");
            }
            onDownloadFinished();
        }
    }

    private void initViews() {
        initToolBar(R.id.effect_detail_toolbar);
        contentLayout = (FrameLayout) findViewById(R.id.effect_detail_content_Fl);
        downloadProgressLayout = findViewById(R.id.effect_detail_download_progress_fl);
        designerLayout = findViewById(R.id.effect_detail_designer_layout);
        titleView = (TextView) findViewById(R.id.effect_detail_title_tv);
        downloadStatusView = (TextView) findViewById(R.id.effect_detail_download_status_tv);
        useButton = (TextView) findViewById(R.id.effect_detail_download_use_tv);
        designerNameView = (TextView) findViewById(R.id.effect_detail_designer_name_tv);
        designerInfoView = (TextView) findViewById(R.id.effect_detail_designer_info_tv);
        designerAvatarView = (ImageView) findViewById(R.id.effect_detail_designer_avatar_iv);
        followButton = (FollowButton) findViewById(R.id.effect_detail_designer_follow_btn);
        downloadAnimView = (RectToCircleView) findViewById(R.id.effect_detail_download_anim_view);
        progressView = (CircleProgressView) findViewById(R.id.effect_detail_download_progress);
        progressView.setRestCircleColor(ContextCompat.getColor(this, R.color.meiyin_color_c4c4c4));
        progressView.setProgressCircleColor(ContextCompat.getColor(this, R.color.meiyin_color_ff5c86));
        progressView.setCirclePaintWidth(3F);
        progressView.setDisableTips(true);

        // Taps are throttled by isProcessing(500) and ignored once downloaded; the cancel is
        // routed through DownloadManager by URL, and its result returns as a DOWNLOAD_CANCEL
        // status that restores the button.
        downloadProgressLayout.setOnClickListener(v -> {
            if (DEBUG) {
                TraceLog.d("EffectDetailActivity", "click cancel download");
            }
            if (isProcessing(500)) {
                // ignore
                return;
            }
            if (downloaded) {
                return;
            }
            if (detailBean != null) {
                DownloadManager.getInstance().cancel(detailBean.downloadUrl);
            }
        });

        useButton.setOnClickListener(v -> {
            if (isProcessing(500)) {
                // ignore
                return;
            }
            // When not yet downloaded, startDownload only starts an animation, so downloaded is
            // still false when the event below is chosen and the "down_click" name is logged.
            if (downloaded) {
                GoodsSelectActivity.launch(this, materialId, materialType);
            } else {
                startDownload();
            }
            final String event;
            final String paramVal;
            if (materialType == EffectMaterialType.TEMPLATE.getTypeId()) {
                if (downloaded) {
                    event = "mtdz_store_template_detail_use_click";
                } else {
                    event = "mtdz_store_template_detail_down_click";
                }
                paramVal = "模板ID";
            } else if (materialType == EffectMaterialType.STICKER.getTypeId()) {
                if (downloaded) {
                    event = "mtdz_store_sticker_detail_use_click";
                } else {
                    event = "mtdz_store_sticker_detail_down_click";
                }
                paramVal = "贴纸包ID";
            } else if (materialType == EffectMaterialType.COMBINATION.getTypeId()) {
                if (downloaded) {
                    event = "mtdz_store_combo_detail_use_click";
                } else {
                    event = "mtdz_store_combo_detail_down_click";
                }
                paramVal = "组合包ID";
            } else {
                // An unknown type still runs the action above but logs no event.
                return;
            }
            MeiYin.logEvent(event, paramVal, String.valueOf(materialId));
        });

        designerLayout.setOnClickListener(v -> {
            if (isProcessing(500)) {
                // ignore
                return;
            }
            if (detailBean.designer == null) {
                return;
            }
            // Copies the button's current follow state into the designer object so the designer
            // page opens with the latest state.
            detailBean.designer.follow = followButton.isFollowing() ? 1 : 0;
            DesignerActivity.start(this, detailBean.designer);
        });

        followButton.setOnClickListener(v -> {
            if (isProcessing(500)) {
                // ignore
                return;
            }
            // Checks the network before any login or request, and shows the network error toast if
            // it is unavailable.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                return;
            }
            // Unfollowing needs a confirmation dialog first, while following goes straight to
            // login; both end in FollowLoginCallback.toggleFollow once login succeeds.
            if (followButton.isFollowing()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.meiyin_prompt)
                        .setMessage(R.string.designer_unfollow_tips)
                        .setNegativeButton(R.string.meiyin_cancel, null)
                        .setPositiveButton(R.string.meiyin_ok, (dialog, which) -> MeiYin.loginTo(EffectDetailActivity.this, new FollowLoginCallback(EffectDetailActivity.this)))
                        .create().show();
            } else {
                MeiYin.loginTo(EffectDetailActivity.this, new FollowLoginCallback(EffectDetailActivity.this));
            }
        });
    }

    /**
     * Picks the show event from the material type and the downloaded flag; it is called on resume,
     * after a cancelled download and after a finished one.
     */
    private void logShowEvent() {
        final String event;
        final String paramVal;
        if (materialType == EffectMaterialType.TEMPLATE.getTypeId()) {
            if (downloaded) {
                event = "mtdz_store_template_detail_use_show";
            } else {
                event = "mtdz_store_template_detail_down_show";
            }
            paramVal = "模板ID";
        } else if (materialType == EffectMaterialType.STICKER.getTypeId()) {
            if (downloaded) {
                event = "mtdz_store_sticker_detail_use_show";
            } else {
                event = "mtdz_store_sticker_detail_down_show";
            }
            paramVal = "贴纸包ID";
        } else if (materialType == EffectMaterialType.COMBINATION.getTypeId()) {
            if (downloaded) {
                event = "mtdz_store_combo_detail_use_show";
            } else {
                event = "mtdz_store_combo_detail_down_show";
            }
            paramVal = "组合包ID";
        } else {
            return;
        }
        MeiYin.logEvent(event, paramVal, String.valueOf(materialId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effect_detail);

        // Views must exist before parseIntent, because it sets downloadStatusView and triggers
        // pullData, whose callback writes into these views and the web view.
        initViews();
        initWebView();

        parseIntent(getIntent());
    }

    @Override
    protected String getPageName() {
        return "effect-detail";
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    public void onBackPressed() {
        // With from_source set and an app activity count of at most 2, back opens MainActivity's
        // "shop" tab and finishes instead of the default back behaviour.
        if (fromSource && MeiYin.getActivityCount() <= 2) {
            MainActivity.launchTab(this, true, "shop");
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // No show event is logged while a download is in progress, because the button is hidden
        // then.
        if (downloadProgressLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        logShowEvent();
    }

    @Override
    protected void pullData() {
        setProgressBarVisible(true);
        Map<String, String> params = new ArrayMap<>();
        params.put("material_id", String.valueOf(materialId));
        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getEffectDetailUrl(), params, new DetailRequestCallback());
    }

    /**
     * Inner (non-static) class, so it reads and writes the activity's fields directly.
     */
    private class DetailRequestCallback extends BaseRequestCallback {

        @Override
        protected Object parseServerResponse(String result, Gson gson) {
            return parseDetail(result, gson);
        }

        protected EffectDetailBean parseDetail(String result, Gson gson) {
            return gson.fromJson(result, EffectDetailBean.class);
        }

        @Override
        protected void onResponseSuccess(Object o) {
            onDetailLoaded((EffectDetailBean) o);
        }

        protected void onDetailLoaded(final EffectDetailBean bean) {
            if (isFinishing()) {
                return;
            }
            // A missing bean or download URL shows an error toast and leaves the page as it is.
            if (bean == null || bean.downloadUrl == null) {
                CustomToast.getInstance().show(R.string.effect_error);
                return;
            }

            // The local database decides downloaded before any view changes, so the button label
            // and the status text agree.
            EffectRepository repository = EffectRepository.getInstance(EffectDetailActivity.this);
            if (materialType == EffectMaterialType.TEMPLATE.getTypeId()) {
                downloaded = repository.isTemplateExist(materialId);
            } else if (materialType == EffectMaterialType.STICKER.getTypeId()) {
                downloaded = repository.isStickerExist(materialId);
            } else {
                downloaded = repository.isCombinationExist(materialId);
            }
            detailBean = bean;
            runOnUiThread(() -> {
                titleView.setText(bean.title);
                downloadStatusView.setText(downloaded ? R.string.effect_download_done : R.string.effect_price_free);
                webView.loadDataWithBaseURL(null, bean.description, "text/html", "UTF-8", null);

                useButton.setVisibility(View.VISIBLE);
                if (downloaded) {
                    useButton.setBackgroundResource(R.drawable.meiyin_common_blue_btn_bg);
                    useButton.setText(R.string.effect_detail_use);
                } else {
                    // The target path is downloadDir, then the id, then the URL's extension from
                    // its last '.', e.g. id 42 and ".../pack.zip" give downloadDir + "/42.zip".
                    downloadFilePath = downloadDir + File.separator + materialId + (!TextUtils.isEmpty(detailBean.downloadUrl) ? detailBean.downloadUrl.substring(detailBean.downloadUrl.lastIndexOf(".")) : "");
                    // If a download of the same URL already exists, this page observes it again so
                    // reopening the page resumes progress; a current progress of 0 or more shows
                    // the ring instead of the download button.
                    DownloadLiveData liveData = DownloadManager.getInstance().getDownloadStateIfExist(detailBean.downloadUrl);
                    if (liveData != null) {
                        liveData.observe(EffectDetailActivity.this, status -> dispatchDownloadStatus(EffectDetailActivity.this, status));
                    }
                    if (liveData != null && liveData.getCurrentProgress() >= 0) {
                        useButton.setVisibility(View.INVISIBLE);
                        downloadProgressLayout.setVisibility(View.VISIBLE);
                    } else {
                        useButton.setBackgroundResource(R.drawable.effect_download_btn_bg);
                        useButton.setText(R.string.effect_detail_download);
                    }
                }

                // This return leaves only the lambda, skipping the designer section when there is
                // no designer.
                if (detailBean.designer == null) {
                    return;
                }
                designerLayout.setVisibility(View.VISIBLE);

                // isDestroyed exists only from API 17, so older devices skip the check; newer ones
                // avoid starting a Glide load on a destroyed activity.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed()) {
                    Glide.with(EffectDetailActivity.this)
                            .load(ImageUrlUtil.getMaxWidthImageUrl(detailBean.designer.avatar, DimenUtil.dp2px(45F), true))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(RequestOptions.placeholderOf(R.drawable.default_avatar_bg).circleCrop())
                            .into(designerAvatarView);
                }
                designerNameView.setText(detailBean.designer.name);
                designerInfoView.setText(getString(R.string.designer_info, detailBean.designer.authentication));
                followButton.setFollowing(detailBean.designer.follow == 1);
            });
        }

        @Override
        protected void onResponseError(int errorCode, String errorMsg) {
            setNetworkErrorVisible(true);
        }

    }

    /**
     * The button hides at once, but the download starts only when the hide animation ends. It
     * fetches to downloadFilePath, verifies the MD5, unzips into downloadDir, records the material
     * in the database and posts progress.
     */
    private void startDownload() {
        downloadAnimView.animateHide(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                downloadProgressLayout.setVisibility(View.VISIBLE);
                progressView.setProgressBarRatio(0F);
                DownloadLiveData liveData = DownloadManager.getInstance()
                        .download(DownloadParams.Builder
                                .create(detailBean.downloadUrl, downloadFilePath)
                                .checkMd5(detailBean.downloadMd5)
                                .unZip(downloadDir)
                                .insertDatabase(detailBean.materialId, materialType)
                                .postProgress()
                                .build());
                // If onDetailLoaded already observes this same LiveData, a second observer would
                // handle each status twice, so none is added.
                if (liveData.hasActiveObservers()) {
                    return;
                }
                liveData.observe(EffectDetailActivity.this, status -> dispatchDownloadStatus(EffectDetailActivity.this, status));
            }
        });
        useButton.setVisibility(View.INVISIBLE);
    }

    /**
     * downloaded is set before the animation so that logShowEvent logs the "use" variant and the
     * button's click path opens goods selection.
     */
    public void onDownloadFinished() {
        downloaded = true;
        if (materialType == EffectMaterialType.STICKER.getTypeId()) {
            downloadStatusView.setText(R.string.effect_download_done);
        }
        downloadProgressLayout.setVisibility(View.INVISIBLE);
        downloadAnimView.updateGradient();

        downloadAnimView.animateShow(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                useButton.setVisibility(View.VISIBLE);
                useButton.setBackgroundResource(R.drawable.meiyin_common_blue_btn_bg);
                useButton.setText(R.string.effect_detail_use);

                logShowEvent();
                if (active) {
                    GoodsSelectActivity.launch(EffectDetailActivity.this, materialId, materialType);
                }
            }
        });
    }

}
