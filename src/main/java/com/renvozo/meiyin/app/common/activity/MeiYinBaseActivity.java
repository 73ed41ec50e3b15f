/*
 * Base activity that gives every screen of the app the same shared behaviour. It handles toolbar
 * setup, back navigation chosen from intent extras, and EventBus registration tied to the
 * lifecycle by two flags. It starts and stops page tracking, runs permission requests through one
 * pending bundle settled in onRequestPermissionsResult, and captures photos through openCamera,
 * onActivityResult and getCameraPhotoPath into a one-shot callback. The progress, empty-data and
 * network-error overlays are kept in fields and shown or hidden through NPEUtil. The nested
 * BaseRequestCallback turns OkHttp responses into success or error calls and hides the progress
 * bar.
 */
package com.renvozo.meiyin.app.common.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.AnimRes;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.renvozo.libmtsns.SinaWeibo.PlatformWeiboSSOShare;
import com.renvozo.libmtsns.framwork.PlatformFactory;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.meiyin.app.common.mvp.contract.Contract;
import com.renvozo.meiyin.app.common.npe.NPEUtil;
import com.renvozo.meiyin.app.common.npe.holder.EmptyDataHolder;
import com.renvozo.meiyin.app.common.npe.holder.NetworkErrorLayoutHolder;
import com.renvozo.meiyin.app.common.npe.holder.ProgressBarHolder;
import com.renvozo.meiyin.app.common.npe.info.ProgressBarSplashInfo;
import com.renvozo.meiyin.app.common.npe.initializer.EmptyDataLayoutInitializer;
import com.renvozo.meiyin.app.common.npe.initializer.NetworkErrorLayoutInitializer;
import com.renvozo.meiyin.app.share.SNSShareHelper;
import com.renvozo.meiyin.app.template.MeiyinTemplateGoodsActivity;
import com.renvozo.meiyin.app.web.MeiYinFloatWebViewActivity;
import com.renvozo.meiyin.app.web.MeiYinHomeActivity;
import com.renvozo.meiyin.bean.PermissionRequestBundle;
import com.renvozo.meiyin.constant.RequestCode;
import com.renvozo.meiyin.flavor.Launcher;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.ResponseUtil;
import com.renvozo.meiyin.util.StatusBarLightUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements the overlay holder and initializer interfaces by keeping the overlay views in fields
 * that NPEUtil fills and toggles; subclasses fill in hooks such as pullData, getPageName and
 * initEmptyDataLayout.
 */
public abstract class MeiYinBaseActivity extends AppCompatActivity implements Contract.View, EmptyDataHolder, NetworkErrorLayoutHolder, ProgressBarHolder, EmptyDataLayoutInitializer, NetworkErrorLayoutInitializer {

    public static final String MT_FAMILY_GIF_URL = "http://static.example/5a28e6eb43a5554049.gif";
    /**
     * When this extra is true, onBackPressed hands navigation to Launcher.backFromOrderList before
     * checking any other back flag.
     */
    public static final String EXTRA_BACK_FROM_ORDER_LIST = "back_from_order_list";
    public static final String URL_PARAM_TRADE_ID = "trade_id";

    private static final String TAG = "MeiYinBaseActivity";
    /**
     * Read once when the class loads, so changing the debug setting later does not affect logging
     * here.
     */
    private static final boolean DEBUG = MeiYin.isDebug();

    /**
     * These two extras are read in onCreate and, with EXTRA_BACK_FROM_ORDER_LIST, pick the branch
     * taken by onBackPressed.
     */
    protected static final String EXTRA_BACK_TO_HOME = "back_to_home";
    protected static final String EXTRA_BACK_TO_CLEAR_TASK = "back_to_clear";

    /**
     * When true, onDestroy logs out of the share platforms and onActivityResult forwards every
     * result to PlatformFactory.
     */
    protected boolean mSupportShare;
    protected Toolbar mToolBar;
    /**
     * Filled lazily with the android.R.id.content frame; while it is null, postDelayed silently
     * drops its runnable.
     */
    public ViewGroup mRootView;

    /**
     * Time in milliseconds of the last back press accepted by isProcessing, shared by all
     * instances; onDestroy of any instance resets it to 0.
     */
    private static long sIsProcessing;

    /**
     * Stored by uriToTemplateList so the category is still known when the album result comes back
     * later in onActivityResult.
     */
    private String mTemplateCategoryId;

    private View mProgressBar;
    private View mEmptyTipLayout;
    private View mNetworkErrorView;

    /**
     * One-shot gate: setProgressBarVisible clears it the first time it asks NPEUtil to show the
     * loading animation, and setNetworkErrorVisible(true) sets it again.
     */
    protected boolean mCanLoadMtFamily = true;
    protected boolean mMtFamilyLoading;

    /**
     * Only one listener is remembered, so a second addOnGlobalLayoutListener call replaces it and
     * only the last one is removed in onDestroy.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    /**
     * Set by openCamera and used once when an IMAGE_CAPTURE result arrives with RESULT_OK, then
     * cleared.
     */
    private OpenCameraCallback mOpenCameraCallback;
    /**
     * Only one permission request is tracked at a time; a newer request overwrites this before the
     * earlier answer arrives.
     */
    private PermissionRequestBundle mCurrentRequestPermissionBundle;

    private ProgressBarSplashInfo mProgressBarSplashInfo;
    private boolean mIsGuideDialogShowed;
    /**
     * Fallback returned by getCameraPhotoPath when the result intent carries no output path.
     */
    public static String sCameraPhotoPath;

    protected boolean mHasPaused;
    /**
     * Subclasses must set these before calling super.onCreate; long-lived means registered from
     * onCreate to onDestroy, otherwise from onResume to onPause.
     */
    protected boolean mEventBusOn;//标记需要 EventBus
    protected boolean mEventBusLastLong;//标记 EventBus 需要长期有效
    protected boolean mOpenCameraFromSystem; // 拍照是否使用系统相机
    private boolean mBackToHome;
    private boolean mBackToClear;
    private boolean mBackFromOrderList;

    /**
     * 初始化标题栏
     */
    protected void initToolBar(int toolbarId, String titleStr) {
        // The title is applied only when setSupportActionBar produced an action bar.
        initToolBar(toolbarId);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleStr);
        }
    }

    protected void initToolBar(int toolBarId) {
        // Needs the layout to be set already, because mToolBar is used without a null check below.
        mToolBar = findViewById(toolBarId);
        setSupportActionBar(mToolBar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The navigation icon goes through onBackPressed so the same back routing and debounce
        // apply.
        mToolBar.setNavigationOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBackToHome = getIntent().getBooleanExtra(EXTRA_BACK_TO_HOME, false);
        mBackFromOrderList = getIntent().getBooleanExtra(EXTRA_BACK_FROM_ORDER_LIST, false);
        mBackToClear = getIntent().getBooleanExtra(EXTRA_BACK_TO_CLEAR_TASK, false);

        // A subclass may assign mRootView before this point; otherwise the window content frame is
        // used.
        if (mRootView == null) {
            mRootView = findViewById(android.R.id.content);
        }

        // The light status bar attribute exists from API 23, so only then is the theme read and
        // the light style applied; the TypedArray is recycled before use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TypedArray ta = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowLightStatusBar});
            boolean isLightStatusBar = ta.getBoolean(0, false);
            ta.recycle();
            if (isLightStatusBar) {
                StatusBarLightUtil.setStatusBarLight(this);
            }
        }
        if (mEventBusOn && mEventBusLastLong) {
            EventBus.getDefault().register(this);
        }
    }

    @CallSuper
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is shown only while the network is up and the error overlay is hidden;
        // setNetworkErrorVisible triggers invalidateOptionsMenu so this is evaluated again.
        return NetworkUtils.isNetworkAvailable(this) && !isNetworkErrorLayoutVisible();
    }

    @SuppressWarnings("deprecation")
    @CallSuper
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSupportShare) {
            SNSShareHelper.sharePlatformWithBroadcastLogout();
            PlatformFactory.removeActivity(this);
        }
        // Removes the listener from the same first child of the content frame that
        // addOnGlobalLayoutListener attached it to.
        if (mGlobalLayoutListener != null) {
            FrameLayout contentFrameLayout = findViewById(android.R.id.content);
            View parentView = contentFrameLayout.getChildAt(0);
            ViewTreeObserver viewTreeObserver = parentView.getViewTreeObserver();
            // removeOnGlobalLayoutListener exists from API 16; older versions use the deprecated
            // name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                viewTreeObserver.removeOnGlobalLayoutListener(mGlobalLayoutListener);
            } else {
                viewTreeObserver.removeGlobalOnLayoutListener(mGlobalLayoutListener);
            }
        }
        setProgressBarVisible(false);
        if (mEventBusOn && mEventBusLastLong) {
            EventBus.getDefault().unregister(this);
        }
        PlatformFactory.removeActivity(this);
        // Clearing the shared timestamp means the next screen's first back press is not swallowed
        // by isProcessing.
        sIsProcessing = 0;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passes new intents to the share platform so sign-in results delivered through
        // onNewIntent reach it.
        PlatformFactory.handleIntent(this, PlatformWeiboSSOShare.class, intent);
    }

    @CallSuper
    @Override
    protected void onPause() {
        super.onPause();
        mHasPaused = true;
        // Short-lived registration ends here, mirroring the register call in onResume.
        if (mEventBusOn && !mEventBusLastLong) {
            EventBus.getDefault().unregister(this);
        }
        if (shouldTrackPage()) {
            MeiYin.stopTrackPage(getPageName());
        }
    }

    @CallSuper
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The answer counts as granted only when it has the same request code, the same
        // permissions in the same order, and every entry is PERMISSION_GRANTED. For example,
        // asking for [CAMERA] and receiving [CAMERA] with [GRANTED] runs grantedRunnable. A
        // denial, a different order or a different length, such as the empty arrays of a cancelled
        // dialog, runs rejectedRunnable instead.
        if (mCurrentRequestPermissionBundle != null) {
            if (requestCode == mCurrentRequestPermissionBundle.requestCode) {
                if (permissions.length == mCurrentRequestPermissionBundle.requestPermissions.length) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (!permissions[i].equals(mCurrentRequestPermissionBundle.requestPermissions[i])
                                || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            if (mCurrentRequestPermissionBundle.rejectedRunnable != null) {
                                mCurrentRequestPermissionBundle.rejectedRunnable.run();
                            }
                            mCurrentRequestPermissionBundle = null;
                            return;
                        }
                    }

                    if (mCurrentRequestPermissionBundle.grantedRunnable != null) {
                        mCurrentRequestPermissionBundle.grantedRunnable.run();
                    }
                } else {
                    if (mCurrentRequestPermissionBundle.rejectedRunnable != null) {
                        mCurrentRequestPermissionBundle.rejectedRunnable.run();
                    }
                }
            }
            // The bundle is cleared even when the request code did not match, so a later answer
            // for it is ignored.
            mCurrentRequestPermissionBundle = null;
        }
    }

    @CallSuper
    @Override
    protected void onResume() {
        super.onResume();
        mHasPaused = false;
        // Short-lived EventBus registration starts on each resume, paired with the unregister in
        // onPause.
        if (mEventBusOn && !mEventBusLastLong) {
            EventBus.getDefault().register(this);
        }
        if (shouldTrackPage()) {
            MeiYin.startTrackPage(getPageName());
        }
        Launcher.clearAccountActivity(this);
    }

    public void onPageSuccess(String page) {
        // Override me
    }

    /**
     * An empty name turns page tracking off through shouldTrackPage; subclasses return a name to
     * be tracked.
     */
    protected String getPageName() {
        return "";
    }

    @Override
    public void onRetryButtonClick(View v) {
        // 收起网络错误提示界面
        setNetworkErrorVisible(false);
        // 重新加载数据
        pullData();
    }

    public void onCameraResult(String cameraPhotoPath) {
        // Override me
    }

    /**
     * The callback receives the photo path later from onActivityResult. If MeiYin.openCamera
     * returns false, the system camera is used instead, behind the CAMERA permission, and a toast
     * is shown when the permission is refused.
     */
    public void openCamera(OpenCameraCallback openCameraCallback) {
        mOpenCameraCallback = openCameraCallback;
        mOpenCameraFromSystem = false;
        if (!MeiYin.openCamera(this, RequestCode.IMAGE_CAPTURE)) {
            mOpenCameraFromSystem = true;
            requestPermissionTo(new String[]{Manifest.permission.CAMERA},
                    () -> MeiYin.openCameraImpl(this, RequestCode.IMAGE_CAPTURE),
                    () -> CustomToast.getInstance().show(R.string.meiyin_no_camera_permission));
        }
    }

    protected void pullData() {
        // Override me
    }

    public void showClaimResult(Uri uri) {
        // Override me
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        // Every activity started from here, including through startActivity(Intent), gets
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent, options);
    }

    @Override
    public View getEmptyDataLayout() {
        return mEmptyTipLayout;
    }

    @Override
    public int getEmptyDataLayoutId() {
        return 0;
    }

    @Override
    public void initEmptyDataLayout(View layout) {
        // Override me
    }

    @Override
    public View getNetworkErrorLayout() {
        return mNetworkErrorView;
    }

    @Override
    public int getNetworkErrorLayoutId() {
        return R.layout.meiyin_common_network_error_click_retry_layout;
    }

    @Override
    public View getNetworkRetryButton(View parentRootView) {
        return parentRootView.findViewById(R.id.meiyin_error_tips_btn);
    }

    @Override
    public int getNpeMarginTop() {
        // Adds the status bar height only when the window is translucent on API 19+. For example,
        // a 24 px status bar, a 56 px toolbar and a 4 px shadow give a 84 px top margin.
        if (mToolBar != null) {
            int top = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0) {
                top += DimenUtil.STATUS_BAR_HEIGHT;
            }
            top += getToolbarHeight() + DimenUtil.getPixel(R.dimen.meiyin_tool_bar_shadow_height);
            return top;
        }
        // Without a toolbar the overlays start at the top of the container.
        return 0;
    }

    public int getToolbarHeight() {
        return (int) getResources().getDimension(R.dimen.meiyin_top_bar_height);
    }

    @Override
    public View getProgressBarLayout() {
        return mProgressBar;
    }

    @Override
    public ProgressBarSplashInfo getSplashInfo() {
        return mProgressBarSplashInfo;
    }

    @Override
    public boolean isNetworkErrorLayoutVisible() {
        return mNetworkErrorView != null && mNetworkErrorView.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isProgressBarVisible() {
        return mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setEmptyDataLayout(View layout) {
        mEmptyTipLayout = layout;
    }

    protected void setEmptyDataTipVisible(boolean visible) {
        if (DEBUG) TraceLog.v(TAG + ":npe:empty", (visible ? "显示" : "隐藏") + "空页面提示");
        NPEUtil.setEmptyDataVisible(getViewContainer(), this, this, visible);
    }

    @Override
    public void setNetworkErrorLayout(View networkErrorView) {
        mNetworkErrorView = networkErrorView;
    }

    @Override
    public void setNetworkErrorVisible(boolean visible) {
        if (DEBUG) TraceLog.v(TAG + ":npe:error", (visible ? "显示" : "隐藏") + "网络错误");
        // Showing the error overlay re-arms the loading-animation gate used by
        // setProgressBarVisible.
        if (visible) mCanLoadMtFamily = true;
        NPEUtil.setNetworkErrorVisible(getViewContainer(), this, this, visible);
        // The menu is rebuilt 10 ms later on mRootView, so onCreateOptionsMenu reads the new
        // overlay visibility; nothing happens if mRootView is null.
        postDelayed(this::invalidateOptionsMenu, 10);
    }

    @Override
    public void setProgressBarLayout(View progressBarView) {
        mProgressBar = progressBarView;
    }

    @Override
    public void setProgressBarVisible(boolean visible) {
        setProgressBarVisible(visible, false);
    }

    @Override
    public void setProgressBarVisible(boolean visible, boolean isSeamless) {
        if (DEBUG) TraceLog.v(TAG + ":npe", (visible ? "显示" : "隐藏") + "进度条");
        // show is true only when the bar is being shown, is not already visible, mMtFamilyLoading
        // is set and the gate is open. It then closes the gate, so a second show call before a
        // network error passes false.
        boolean show = false;
        if (visible && !isProgressBarVisible()) {
            if (mMtFamilyLoading) {
                if (mCanLoadMtFamily) {
                    mCanLoadMtFamily = false;
                    show = true;
                }
            }
        }
        NPEUtil.setProgressBarVisible(getViewContainer(), this, visible, show, isSeamless);
    }

    @Override
    public void setSplashInfo(ProgressBarSplashInfo splashInfo) {
        mProgressBarSplashInfo = splashInfo;
    }

    @Override
    public void post(Runnable runnable) {
        // runOnUiThread runs the runnable at once when already on the UI thread, otherwise it
        // queues it.
        runOnUiThread(runnable);
    }

    @Override
    public void postDelayed(Runnable runnable, long delay) {
        if (mRootView != null) {
            mRootView.postDelayed(runnable, delay);
        }
    }

    /**
     * Same lazy fallback as in onCreate, for callers that run before onCreate has set the root
     * view.
     */
    protected ViewGroup getViewContainer() {
        if (mRootView == null) {
            mRootView = findViewById(android.R.id.content);
        }
        return mRootView;
    }

    public void closeInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user forced it open.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Picks the final photo path from the flags in the result intent. Take original /a/x.jpg and
     * temp file /b/y.jpg: both flags give /b/y.jpg, rename only gives /a/y.jpg, move only gives
     * /b/x.jpg, and neither flag leaves /a/x.jpg. If the rename fails, the original path is
     * returned.
     */
    protected String getCameraPhotoPath(Intent intent) {
        // With no intent or no output extra, the static sCameraPhotoPath is used as the result.
        if (intent == null || TextUtils.isEmpty(intent.getStringExtra(MediaStore.EXTRA_OUTPUT))) {
            return sCameraPhotoPath;
        }

        String originalPhotoPath = intent.getStringExtra(MediaStore.EXTRA_OUTPUT);
        boolean needRename = intent.getBooleanExtra("need_rename", false);
        boolean moveToCameraFolder = intent.getBooleanExtra("move_to_camera_folder", false);

        File file = new File(originalPhotoPath);
        // If the file at the original path is missing, that path is returned unchanged without
        // renaming.
        if (file.exists()) {
            File targetFile = MeiYin.getCameraOutputTempFile();
            if (!needRename || !moveToCameraFolder) {
                // 两个标记位都为真时直接使用相机输出临时文件，否则按有效的标记位调整目标路径
                if (needRename) {
                    // 重命名至输出目录
                    targetFile = new File(file.getParent() + "/" + targetFile.getName());
                } else if (moveToCameraFolder) {
                    // 重命名至相册目录
                    targetFile = new File(targetFile.getParent() + "/" + file.getName());
                } else {
                    // 全部为假不需要重命名，但为了后面代码简化此处进行空值填充
                    targetFile = null;
                }
            }

            if (targetFile != null && file.renameTo(targetFile)) {
                originalPhotoPath = targetFile.getAbsolutePath();
                // Only a successful move into the camera folder is added to the gallery.
                if (moveToCameraFolder) {
                    MeiYin.addImageToGallery(this, originalPhotoPath);
                }
            }
        }

        return originalPhotoPath;
    }

    public boolean isGuideDialogShowed() {
        return mIsGuideDialogShowed;
    }

    public void setGuideDialogShowed(boolean shareDialogShow) {
        this.mIsGuideDialogShowed = shareDialogShow;
    }

    /**
     * 判断是否需要统计当前页面
     */
    protected boolean shouldTrackPage() {
        return !TextUtils.isEmpty(getPageName());
    }

    /**
     * With needPhoto=true a chooser opens: item 0 opens the camera and launches the template
     * screen from its callback, while any other item opens the album with ALBUM_TO_TEMPLATE,
     * finished in onActivityResult. Otherwise the photo_path query value, which may be null, goes
     * straight to the template screen.
     */
    public void uriToTemplateList(Uri uri) {
        boolean needPhoto = uri.getBooleanQueryParameter("needPhoto", false);
        mTemplateCategoryId = uri.getQueryParameter("category_id");
        if (needPhoto) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setItems(R.array.recommend_photo_select_dialog_items, (dialog, which) -> {
                        if (which == 0) {
                            openCamera(cameraPhotoPath -> {
                                MeiyinTemplateGoodsActivity.launch(MeiYinBaseActivity.this,
                                        cameraPhotoPath, mTemplateCategoryId);
                            });
                        } else {
                            MeiYinAlbumActivity.launch(MeiYinBaseActivity.this, RequestCode.ALBUM_TO_TEMPLATE);
                        }
                    }).create();
            alertDialog.show();
        } else {
            String photoPath = uri.getQueryParameter("photo_path");
            MeiyinTemplateGoodsActivity.launch(this, photoPath, mTemplateCategoryId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Share results are forwarded before this class handles its own request codes.
        if (mSupportShare) {
            PlatformFactory.onActivityResult(requestCode, resultCode, data);
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == RequestCode.IMAGE_CAPTURE) {
                if (mOpenCameraCallback != null) {
                    // The callback is cleared after one use, so a repeated result does not call it
                    // twice.
                    mOpenCameraCallback.onResult(getCameraPhotoPath(data));
                    mOpenCameraCallback = null;
                }
                // The album screen closes itself once a capture started from it has been
                // delivered.
                if (this instanceof MeiYinAlbumActivity) {
                    finish();
                }
            } else if (requestCode == RequestCode.ALBUM_TO_TEMPLATE) {
                // Uses the category saved earlier by uriToTemplateList.
                String albumPhotoPath = MeiYinAlbumActivity.getImagePath(data);
                MeiyinTemplateGoodsActivity.launch(MeiYinBaseActivity.this, albumPhotoPath, mTemplateCategoryId);
            }
        }
    }

    /**
     * Before API 23, or when every permission is already granted, grantedRunnable runs at once, so
     * it must not be null on that path. If even one is missing, the whole array is requested. The
     * request code is the sum of the two runnables' hash codes cut to 16 bits, as the support
     * activity accepts only 16-bit codes; for example 0x12345 + 0x10 = 0x12355 becomes 0x2355.
     */
    protected void requestPermissionTo(String[] permissions, Runnable grantedRunnable, Runnable rejectedRunnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    int requestCode = ((grantedRunnable == null ? 0 : grantedRunnable.hashCode()) + (rejectedRunnable == null ? 0 : rejectedRunnable.hashCode())) & 0xffff;
                    mCurrentRequestPermissionBundle = new PermissionRequestBundle(requestCode, permissions, grantedRunnable, rejectedRunnable);
                    requestPermissions(permissions, requestCode);
                    return;
                }
            }
        }
        grantedRunnable.run();
    }

    public void requestStoragePermissionTo(Runnable grantedRunnable, Runnable rejectedRunnable) {
        String[] permissions;
        // READ_EXTERNAL_STORAGE exists only from API 16, so older versions request write access
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        requestPermissionTo(permissions, grantedRunnable, rejectedRunnable);
    }

    protected boolean isSoftKeyboardShowing() {
        // The keyboard counts as shown when more than 200 px of the decor view lies below the
        // visible frame; for example, 1920 - 1100 = 820 gives true.
        int softKeyboardHeight = 200;
        int contentHeight = getWindow().getDecorView().getHeight();
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return contentHeight - frame.bottom > softKeyboardHeight;
    }

    @Override
    public void onBackPressed() {
        // Order matters: the order-list flag wins over back-to-home, which wins over
        // back-to-clear; only the first two branches fall through to the close animation and
        // finish.
        if (mBackFromOrderList) {
            Launcher.backFromOrderList(this);
        } else if (mBackToHome) {
            Launcher.launchHome(this);
        } else {
            if (mBackToClear) {
                // Clears the task and returns without running finish or a close animation here.
                MeiYin.clearTask();
                return;
            }
            // When this is the last activity in its task, a home screen is launched first so
            // leaving does not exit the app.
            if (isTaskRoot()) {
                if (this instanceof MeiYinHomeActivity) {
                    Launcher.launchHostMain(this);
                } else {
                    Launcher.launchHome(this);
                }
                overrideClosePendingTransition();
            }
            try {
                // Back presses within 500 ms of the last accepted one, across all instances, are
                // ignored.
                if (isProcessing(500)) {
                    return;
                }
                super.onBackPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        overrideClosePendingTransition();
        finish();
    }

    public void overrideClosePendingTransition() {
        overrideClosePendingTransition(this);
    }

    /**
     * Must be called after the content view exists, since it reads the first child of the content
     * frame; the listener is removed again in onDestroy.
     */
    public void addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
        mGlobalLayoutListener = onGlobalLayoutListener;
        FrameLayout contentFrameLayout = findViewById(android.R.id.content);
        View parentView = contentFrameLayout.getChildAt(0);
        ViewTreeObserver observer = parentView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    /**
     * Returns true when the previous accepted call was less than period ms ago and the timestamp
     * is left unchanged. For example, with a stored 1000 and period 500, a call at 1300 returns
     * true, while one at 1600 returns false and stores 1600. A difference of zero or less also
     * counts as not processing.
     */
    public static synchronized boolean isProcessing(long period) {
        long nowTime = System.currentTimeMillis();

        if (nowTime - sIsProcessing < period && (nowTime - sIsProcessing) > 0) {
            return true;
        }

        sIsProcessing = nowTime;
        return false;
    }

    /**
     * Turns off the transition only when the started component is the floating web view activity
     * and the context is an Activity.
     */
    public static void dismissPendingTransitionIfFloating(Context context, Intent intent) {
        ComponentName c = intent.getComponent();
        if (c != null) {
            String classname = c.getClassName();
            if (!TextUtils.isEmpty(classname)
                    && classname.equals(MeiYinFloatWebViewActivity.class.getName()) //启动的是浮层 WEB 页
                    && context instanceof Activity) {
                ((Activity) context).overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Reads the theme's window animation style, then its activity-open enter and exit animations;
     * a missing attribute yields 0.
     */
    protected static int[] getActivityOpenPendingTransitionIds(Resources.Theme theme) {

        TypedArray ta = theme.obtainStyledAttributes(new int[]{
                android.R.attr.windowAnimationStyle
        });
        int windowAnimationStyleResId = ta.getResourceId(0, 0);
        ta.recycle();

        ta = theme.obtainStyledAttributes(windowAnimationStyleResId, new int[]{
                android.R.attr.activityOpenEnterAnimation,
                android.R.attr.activityOpenExitAnimation
        });

        int[] ids = new int[2];
        ids[0] = ta.getResourceId(0, 0);
        ids[1] = ta.getResourceId(1, 0);
        ta.recycle();

        return ids;
    }

    protected void overrideOpenPendingTransition(@AnimRes int enterAnimResId) {
        overrideOpenPendingTransition(this, enterAnimResId);
    }

    /**
     * 设置 activity 启动动画
     *
     * @param enterAnimResId 进入的动画
     */
    protected void overrideOpenPendingTransition(Activity activity, @AnimRes int enterAnimResId) {

        TypedArray ta = activity.getTheme().obtainStyledAttributes(new int[]{
                android.R.attr.windowAnimationStyle
        });
        int windowAnimationStyleResId = ta.getResourceId(0, 0);
        ta.recycle();

        ta = activity.getTheme().obtainStyledAttributes(windowAnimationStyleResId, new int[]{
                android.R.attr.activityCloseEnterAnimation,
                android.R.attr.activityCloseExitAnimation,
        });

        int[] ids = new int[1];
        ids[0] = ta.getResourceId(0, 0);
        ta.recycle();

        activity.overridePendingTransition(enterAnimResId, ids[0]);
    }

    /**
     * Applies the theme's activity-close enter and exit animations, with 0 for any that are
     * missing.
     */
    protected static void overrideClosePendingTransition(Activity activity) {

        TypedArray ta = activity.getTheme().obtainStyledAttributes(new int[]{
                android.R.attr.windowAnimationStyle
        });
        int windowAnimationStyleResId = ta.getResourceId(0, 0);
        ta.recycle();

        ta = activity.getTheme().obtainStyledAttributes(windowAnimationStyleResId, new int[]{
                android.R.attr.activityCloseEnterAnimation,
                android.R.attr.activityCloseExitAnimation,
        });

        int[] ids = new int[2];
        ids[0] = ta.getResourceId(0, 0);
        ids[1] = ta.getResourceId(1, 0);
        ta.recycle();

        activity.overridePendingTransition(ids[0], ids[1]);
    }

    /**
     * Starts the stored intent once login succeeds, holding only the application context.
     */
    public static class LoginToStartActivity extends BaseLoginFinishCallback<Context> {

        private final Intent mIntent;

        public LoginToStartActivity(Context context, Intent intent) {
            // The application context is stored, so the callback does not keep the activity alive;
            // NEW_TASK is needed because startActivity is then called on a non-activity context.
            super(context.getApplicationContext());
            this.mIntent = intent;
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        @Override
        public void onLoginSuccess(Context context) {
            context.startActivity(mIntent);
            dismissPendingTransitionIfFloating(context, mIntent);
        }
    }

    public interface OpenCameraCallback {

        void onResult(String cameraPhotoPath);
    }

    /**
     * Non-static inner class, so it holds the outer activity and calls its setProgressBarVisible.
     * onFailure and onResponse are final; subclasses supply parseServerResponse and
     * onResponseSuccess and may override onResponseError.
     */
    public abstract class BaseRequestCallback<DATA> implements Callback {

        /**
         * Subclasses may change this before the request runs to show a different failure toast.
         */
        protected int defaultFailureStrId = R.string.meiyin_error_network_check;

        protected BaseRequestCallback() {
        }

        /**
         * 网络请求错误
         */
        @Override
        public final void onFailure(Call call, IOException e) {
            // 弹出 Toast 提示
            CustomToast.getInstance().show(defaultFailureStrId);
            // 隐藏进度条
            setProgressBarVisible(false);
            // An empty message makes the default onResponseError skip a second toast after the
            // failure toast.
            onResponseError(0, "");
        }

        /**
         * 接收到服务器响应结果
         */
        @Override
        public final void onResponse(Call call, Response response) throws IOException {
            // 隐藏进度条
            setProgressBarVisible(false);

            ResponseBody body = response.body();
            if (body == null) {
                onResponseError(0, "");
                return;
            }

            // 服务器响应结果
            String responseStr = body.string();
            if (DEBUG) TraceLog.d(TAG, "response=" + responseStr);

            // ResponseUtil parses with parseServerResponse and then calls exactly one of the two
            // methods below.
            ResponseUtil.parseResponse(responseStr, this::parseServerResponse, new ResponseUtil.Callback<DATA>() {
                @Override
                public void onFail(int errorCode, String errorMsg) {
                    BaseRequestCallback.this.onResponseError(errorCode, errorMsg);
                }

                @Override
                public void onSuccess(DATA data) {
                    BaseRequestCallback.this.onResponseSuccess(data);
                }
            });
        }

        protected abstract DATA parseServerResponse(String responseStr, Gson gson);

        protected abstract void onResponseSuccess(DATA data);

        /**
         * Shows a toast such as "#404: Not found" only when a message is present; an empty message
         * only logs in debug.
         */
        protected void onResponseError(int errorCode, String errorMsg) {
            if (DEBUG) TraceLog.d(TAG, "onResponseError() called with: errorCode = [" + errorCode + "], errorMsg = [" + errorMsg + "]");
            if (!TextUtils.isEmpty(errorMsg)) {
                CustomToast.getInstance().show("#" + errorCode + ": " + errorMsg);
            }
        }
    }
}
