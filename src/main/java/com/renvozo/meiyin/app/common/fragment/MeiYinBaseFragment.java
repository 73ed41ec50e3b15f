/*
 * Base fragment that ties several lifecycle concerns to flags and fields that subclasses set.
 * EventBus registration follows mEventBusOn and mEventLastLong, and page tracking follows
 * getPageName. Progress, empty-data and network-error overlays are shown through NPEUtil, which
 * stores and reads their views through the holder and initializer methods implemented here.
 * Runtime permissions keep one pending PermissionRequestBundle, which onRequestPermissionsResult
 * resolves. BaseRequestCallback turns OkHttp responses into onResponseSuccess or onResponseError
 * and hides the progress bar.
 */
package com.renvozo.meiyin.app.common.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.npe.NPEUtil;
import com.renvozo.meiyin.app.common.npe.holder.EmptyDataHolder;
import com.renvozo.meiyin.app.common.npe.holder.NetworkErrorLayoutHolder;
import com.renvozo.meiyin.app.common.npe.holder.ProgressBarHolder;
import com.renvozo.meiyin.app.common.npe.info.ProgressBarSplashInfo;
import com.renvozo.meiyin.app.common.npe.initializer.EmptyDataLayoutInitializer;
import com.renvozo.meiyin.app.common.npe.initializer.NetworkErrorLayoutInitializer;
import com.renvozo.meiyin.bean.PermissionRequestBundle;
import com.renvozo.meiyin.util.ResponseUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class MeiYinBaseFragment extends Fragment
    implements EmptyDataHolder, EmptyDataLayoutInitializer,
    NetworkErrorLayoutHolder, NetworkErrorLayoutInitializer,
    ProgressBarHolder {

    private static final boolean debugMode = MeiYin.isDebug();
    private static final Gson GSON = new Gson();

    /**
     * Enables EventBus registration, and mEventLastLong picks the window: true registers from
     * onCreate to onDestroy, false from onResume to onPause. Both flags must be set before
     * onCreate, as the footer subclass does in its constructor.
     */
    protected boolean mEventBusOn;
    protected boolean mEventLastLong;
    protected Dialog mShareDialog;
    /**
     * mMtFamilyLoading asks for the splash animation on the progress bar; mCanLoadMtFamily is a
     * one-shot gate that setProgressBarVisible clears and setNetworkErrorVisible(true) sets again.
     */
    protected boolean mMtFamilyLoading;
    protected boolean mCanLoadMtFamily = true;

    /**
     * True between onPause and the next onResume.
     */
    protected boolean mHasPaused;
    /**
     * Class name plus identity hash in hex, such as "DemoFragment{1b2c3d}", so log lines from
     * different instances of one class can be told apart.
     */
    private final String TAG = getClass().getSimpleName() + "{" + hashHex(this) + "}";

    private View mProgressBar;
    private ProgressBarSplashInfo mProgressBarSplashInfo;

    private View mEmptyTipLayout;
    private View mNetworkErrorView;
    /**
     * Only one permission request is tracked: starting another replaces it, and
     * onRequestPermissionsResult clears it.
     */
    private PermissionRequestBundle mCurrentRequestPermissionBundle;

    public boolean onBackPressed() {
        return false;
    }

    /**
     * Null before the view exists; the root view must be a ViewGroup or the cast throws.
     */
    protected ViewGroup getViewContainer() {
        return getView() != null ? (ViewGroup) getView() : null;
    }

    /**
     * identityHashCode ignores any overridden hashCode, so the value stays tied to the object
     * itself.
     */
    public static String hashHex(Object object) {
        return Integer.toHexString(System.identityHashCode(object));
    }

    @Override
    public void onRetryButtonClick(View btnNetRetry) {
        // Hides the error overlay first, then reloads through pullData, which does nothing unless
        // a subclass overrides it.
        setNetworkErrorVisible(false);
        pullData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the fragment stops being visible to the user, Glide's in-memory cache is dropped;
        // the call is skipped when the fragment has no context.
        if (!isVisibleToUser) {
            if (getContext() != null) {
                Glide.get(getContext()).clearMemory();

            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Long-lived registration, paired with the unregister in onDestroy under the same
        // condition.
        if (mEventLastLong && mEventBusOn) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mEventLastLong && mEventBusOn) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mHasPaused = true;
        // Short-lived registration ends here and starts again in onResume.
        if (!mEventLastLong && mEventBusOn) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Resolves the pending request only when the request code matches. Permissions count as
     * granted only when the result lists the same permissions in the same order and each one was
     * granted. Asking for [READ, WRITE] and getting grants [GRANTED, DENIED] runs
     * rejectedRunnable, and an empty result array also counts as rejected. A finishing activity
     * returns early without clearing the pending bundle.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity.isFinishing()) {
                return;
            }

            final PermissionRequestBundle bundle = mCurrentRequestPermissionBundle;

            if (bundle != null) {
                if (requestCode == bundle.requestCode) {
                    boolean allGranted = false;
                    if (permissions.length == bundle.requestPermissions.length) {
                        allGranted = true;
                        for (int i = 0; i < permissions.length; i++) {
                            String permission = permissions[i];
                            if (!permission.equals(bundle.requestPermissions[i])) {
                                allGranted = false;
                                break;
                            }
                            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                allGranted = false;
                                break;
                            }
                        }
                    }
                    if (allGranted) {
                        if (bundle.grantedRunnable != null) {
                            bundle.grantedRunnable.run();
                        }
                    } else {
                        if (bundle.rejectedRunnable != null) {
                            bundle.rejectedRunnable.run();
                        }
                    }
                }
                // The pending bundle is cleared even when the code did not match, so a later
                // result finds nothing to run.
                mCurrentRequestPermissionBundle = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mHasPaused = false;
        if (!mEventLastLong && mEventBusOn) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tracking starts and stops only when getPageName returns a non-empty name, so the two
        // calls stay paired.
        if (shouldTrackPage()) {
            MeiYin.startTrackPage(getPageName());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (shouldTrackPage()) {
            MeiYin.stopTrackPage(getPageName());
        }
        // A showing share dialog is dismissed once the fragment stops.
        if (mShareDialog != null && mShareDialog.isShowing()) {
            mShareDialog.dismiss();
        }
    }

    /**
     * 返回此{@link MeiYinBaseFragment}对应的页面名称。
     *
     * @return 此{@link MeiYinBaseFragment}对应的页面名称。
     */
    protected String getPageName() {
        // The empty default turns page tracking off through shouldTrackPage.
        return "";
    }

    /**
     * 是否应该跟踪该{@link MeiYinBaseFragment}的生命周期。
     *
     * @return {@code true} 如果是跟踪该{@link MeiYinBaseFragment}的生命周期，{@link #getPageName()}方法以避免为空；
     * {@code false} 如果不跟踪。
     * @see #getPageName()
     */
    protected boolean shouldTrackPage() {
        return !TextUtils.isEmpty(getPageName());
    }

    /**
     * 显示进度条。
     *
     * @param visible true: 显示进度条。false: 隐藏进度条。
     */
    protected void setProgressBarVisible(boolean visible) {
        setProgressBarVisible(visible, false);
    }

    /**
     * 显示进度条。
     *
     * @param visible      true: 显示进度条。false: 隐藏进度条。
     * @param skipSplashGo true: 立刻跳过显示。
     */
    protected void setProgressBarVisible(boolean visible, boolean skipSplashGo) {
        if (debugMode) {
            TraceLog.v(TAG + ":npe:progress", (visible ? "显示" : "隐藏") + "进度条");
        }

        // The splash is used only when the bar goes from hidden to shown with both flags set.
        // Clearing mCanLoadMtFamily means a later show, for example after a reload, gets no splash
        // until a network error sets the flag again.
        boolean splash = false;
        if (visible && !isProgressBarVisible()) {
            if (mMtFamilyLoading && mCanLoadMtFamily) {
                splash = true;

                // mCanLoadMtFamily的意图是：仅在第一次显示进度条的时候启动加载动画。
                mCanLoadMtFamily = false;
            }
        }

        // NPEUtil receives this fragment as the progress holder and stores and reads the bar view
        // and splash info through it.
        NPEUtil.setProgressBarVisible(getViewContainer(), this, visible, splash, skipSplashGo);
    }

    public boolean isProgressBarVisible() {
        // False until a progress view has been stored through setProgressBarLayout.
        return mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE;
    }

    @Override
    public View getProgressBarLayout() {
        return mProgressBar;
    }

    @Override
    public void setProgressBarLayout(View progressBar) {
        mProgressBar = progressBar;
    }

    @Override
    public ProgressBarSplashInfo getSplashInfo() {
        return mProgressBarSplashInfo;
    }

    @Override
    public void setSplashInfo(ProgressBarSplashInfo info) {
        mProgressBarSplashInfo = info;
    }

    @Override
    public void setEmptyDataLayout(View view) {
        mEmptyTipLayout = view;
    }

    @Override
    public View getEmptyDataLayout() {
        return mEmptyTipLayout;
    }

    /**
     * 显示或隐藏空数据布局。
     *
     * @param visible true: 显示。false: 隐藏。
     */
    protected void setEmptyDataTipVisible(boolean visible) {
        if (debugMode) {
            TraceLog.v(TAG + ":npe:empty", (visible ? "显示" : "隐藏") + "空页面提示");
        }

        // This fragment is passed both as holder and as initializer of the empty-data layout.
        NPEUtil.setEmptyDataVisible(getViewContainer(), this, this, visible);
    }

    @Override
    public void initEmptyDataLayout(View view) {

    }

    @Override
    public int getEmptyDataLayoutId() {
        return 0; // 空数据无需提示展示。
    }

    @Override
    public int getNpeMarginTop() {
        return 0;
    }

    @Override
    public void setNetworkErrorLayout(View view) {
        mNetworkErrorView = view;
    }

    @Override
    public View getNetworkErrorLayout() {
        return mNetworkErrorView;
    }

    @Override
    public boolean isNetworkErrorLayoutVisible() {
        return mNetworkErrorView != null && mNetworkErrorView.getVisibility() == View.VISIBLE;
    }

    /**
     * 显示或隐藏网络错误布局。
     *
     * @param visible true: 显示。false: 隐藏。
     */
    protected void setNetworkErrorVisible(boolean visible) {
        if (debugMode) {
            TraceLog.v(TAG + ":npe:error", (visible ? "显示" : "隐藏") + "网络错误");
        }

        if (visible) {
            // Showing the error sets the splash gate again, so the next progress display after a
            // retry animates again.
            mCanLoadMtFamily = true;
        }

        NPEUtil.setNetworkErrorVisible(getViewContainer(), this, this, visible);

        // The options menu is refreshed 10 ms later; the activity is fetched again at run time
        // because the fragment may have been detached by then.
        if (getView() != null) {
            getView().postDelayed(() -> {
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }, 10);
        }
    }

    @Override
    public int getNetworkErrorLayoutId() {
        return R.layout.meiyin_common_network_error_click_retry_layout;
    }

    @Override
    public View getNetworkRetryButton(View networkErrorLayout) {
        // The retry button is looked up by id inside the inflated error layout.
        return networkErrorLayout.findViewById(R.id.meiyin_error_tips_btn);
    }

    /**
     * 发起请求。
     * 点击网络错误重试按钮时会被调用，由子类实现。
     */
    protected void pullData() {
    }

    /**
     * 基础请求回调。
     *
     * @param <DATA> 自定义请求数据泛型。
     */
    public abstract class BaseRequestCallback<DATA> implements Callback {

        /**
         * 默认请求失败提示。
         */
        protected int defaultFailureStrId = R.string.meiyin_error_network_check;

        /**
         * As an inner class, each callback keeps a reference to its fragment, which it needs in
         * order to call setProgressBarVisible.
         */
        protected BaseRequestCallback() {
        }

        @Override
        public final void onFailure(Call call, IOException e) {
            // On a transport failure it shows the default toast, hides the progress bar and
            // reports code 0 with an empty message, so onResponseError adds no second toast.
            CustomToast.getInstance().show(defaultFailureStrId);
            setProgressBarVisible(false);
            onResponseError(0, "");
        }

        @Override
        public final void onResponse(Call call, Response response) throws IOException {
            // The progress bar is hidden before any parsing, for every response, including server
            // errors.
            setProgressBarVisible(false);

            ResponseBody body = response.body();
            if (body == null) {
                // A missing body is reported as code 0 with an empty message.
                onResponseError(0, "");

                return;
            }
            // string() reads the whole body into memory and can be called only once.
            String responseString = body.string();

            if (debugMode) {
                TraceLog.d(TAG, "response=" + responseString);
            }

            // ResponseUtil parses the text with this callback's parseServerResponse and reports
            // back through onFail or onSuccess, which forward to this callback's own methods.
            ResponseUtil.parseResponse(responseString, this::parseServerResponse, new ResponseUtil.Callback<DATA>() {
                @Override
                public void onFail(int errorCode, String errorMsg) {
                    BaseRequestCallback.this.onResponseError(errorCode, errorMsg);
                }

                @Override
                public void onSuccess(DATA items) {
                    BaseRequestCallback.this.onResponseSuccess(items);
                }
            });
        }

        /**
         * 请求出错时的回调。
         *
         * @param errorCode 错误码。
         * @param errorMsg  错误信息。
         */
        protected void onResponseError(int errorCode, String errorMsg) {
            if (debugMode) {
                TraceLog.d(TAG, "onResponseError() called with: errorCode = [" + errorCode + "], errorMsg = [" + errorMsg + "]");
            }
            // With a message the toast reads like "#500: busy"; with none, only the debug log is
            // written.
            if (!TextUtils.isEmpty(errorMsg)) {
                CustomToast.getInstance().show("#" + errorCode + ": " + errorMsg);
            }
        }

        /**
         * 服务器请求成功，且解析正确的回调。
         *
         * @param items 服务器返回的数据。
         */
        protected abstract void onResponseSuccess(DATA items);

        /**
         * 解析服务器返回的数据。
         *
         * @param response 服务器Response。
         * @param gson     Gson实例。
         * @return 服务器返回的数据。
         */
        protected abstract DATA parseServerResponse(final String response, final Gson gson);

    }

    protected void requestPermissionTo(String[] permissions, Runnable grantedRunnable, Runnable rejectedRunnable) {
        // Below Android M, permissions are granted at install time, so grantedRunnable runs at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean needPermission = false;
            // One missing permission is enough to request the whole array.
            for (String permission : permissions) {
                int result = ContextCompat.checkSelfPermission(getContext(), permission);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    needPermission = true;
                    break;
                }
            }
            if (needPermission) {
                int grantedRunableHashCode = 0;
                if (grantedRunnable != null) {
                    grantedRunableHashCode = grantedRunnable.hashCode();
                }
                int rejectedRunableHashCode = 0;
                if (rejectedRunnable != null) {
                    rejectedRunableHashCode = rejectedRunnable.hashCode();
                }
                // The request code is the sum of the two runnables' hashCodes, with a null one
                // counting as 0, masked to its low 16 bits because the support library accepts
                // only 16-bit codes for fragment permission requests. For example, 0x12345678 +
                // 0x00010002 = 0x1235567A becomes 0x567A.
                int requestCode = grantedRunableHashCode + rejectedRunableHashCode;
                requestCode &= 0xffff;
                mCurrentRequestPermissionBundle = new PermissionRequestBundle(requestCode, permissions, grantedRunnable, rejectedRunnable);
                requestPermissions(permissions, requestCode);
            } else {
                // Every permission is already held, so no dialog is shown.
                grantedRunnable.run();
            }
        } else {
            grantedRunnable.run();
        }
    }

    public void requestStoragePermissionTo(Runnable grantedRunnable, Runnable rejectedRunnable) {
        String[] permissions;
        // READ_EXTERNAL_STORAGE exists only from API 16 (JELLY_BEAN), so older versions ask for
        // write access alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        requestPermissionTo(permissions, grantedRunnable, rejectedRunnable);
    }

}
