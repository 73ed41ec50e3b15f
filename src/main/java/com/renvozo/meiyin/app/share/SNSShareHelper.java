/*
 * Sends one image, with optional text and link, to Weibo, QQ friends, Qzone, WeChat friends or
 * WeChat Moments, or hands it to the Meipai launcher, and reports the outcome through
 * SNSShareActionListener. A share call stores its arguments in fields, shows the activity's
 * progress bar and starts a worker thread. That thread may shrink a large local image before
 * sharePlatform picks the platform method from the type id. Each platform method builds a request,
 * registers the shared MyPlatformActionListener, passes the request to the platform's login call
 * and then posts dismissDialog to the UI thread. Platform results arrive in onStatus, which turns
 * the platform's action and result codes into toasts and listener calls, so the listener must be
 * set before share is called.
 */
package com.renvozo.meiyin.app.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.renvozo.libmtsns.SinaWeibo.PlatformWeiboSSOShare;
import com.renvozo.libmtsns.Tencent.PlatformTencent;
import com.renvozo.libmtsns.Weixin.PlatformWeixin;
import com.renvozo.libmtsns.framwork.PlatformFactory;
import com.renvozo.libmtsns.framwork.platform.Platform;
import com.renvozo.libmtsns.framwork.platform.PlatformListener;
import com.renvozo.libmtsns.framwork.response.PlatformResponse;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.flavor.Launcher;
import com.renvozo.meiyin.util.BitmapUtil;
import com.renvozo.meiyin.util.SDCardUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SNSShareHelper {

    private static final String TAG = "SNSShareHelper";
    /**
     * Read once when the class loads; it gates every TraceLog call in this class, so release
     * builds log nothing here.
     */
    private static final boolean DEBUG = MeiYin.isDebug();
    public static final int SHARE_TO_SINA_THUMB_IMAGE_SIZE = 144;
    /**
     * Used as both the width and the height bound whenever a local image is reloaded. Images over
     * 2000 pixels on either side are re-saved within it, and the Weibo bitmap is always loaded
     * within it.
     */
    public static final int SHARE_IMAGE_MAX_SIZE = 800;

    /**
     * May be null, and every call site checks before using it. The platform callbacks read it
     * through the helper at callback time, so replacing it changes who hears results still to
     * come.
     */
    private SNSShareActionListener mSNSShareActionListener;
    private MeiYinBaseActivity mActivity;
    /**
     * Created once in the constructor and set on every platform before its login call, so all
     * platform results reach the same onStatus.
     */
    private PlatformListener mPlatformActionListener;
    /**
     * True by default. False stops showProgress from showing the bar, while dismissDialog still
     * hides it.
     */
    private boolean mShowProgress = true;

    /**
     * Per-share state written by share and read later on the worker thread and by the platform
     * methods. Each share call replaces all of it, so only the latest call's values are used.
     */
    private String mShareWeiboAt = "";
    private String mSharePicPath = "";
    private String mShareContent = "";
    private String mShareDescription = "";
    private String mLinkUrl = "";
    private String mShareTypeId = "";

    /**
     * One fixed file reused by every compression, so each compressed share overwrites the previous
     * one's output.
     */
    private final String TEMP_PATH = SDCardUtil.CACHE_PATH_TEMP + "share.png"; // 临时图片路径

    /**
     * The activity must be non-null, because share reads a string from it before any null check.
     */
    public SNSShareHelper(MeiYinBaseActivity activity) {
        mActivity = activity;
        mPlatformActionListener = new MyPlatformActionListener(this);
    }

    /**
     * Holds only a weak reference to the helper, so the platform objects that keep this listener
     * do not keep the helper and its activity reachable. Once the helper has been collected, every
     * callback returns early without notifying anyone.
     */
    private static class MyPlatformActionListener extends PlatformListener {
        private final WeakReference<SNSShareHelper> snsHelperRef;

        public MyPlatformActionListener(SNSShareHelper snsHelper) {
            this.snsHelperRef = new WeakReference<>(snsHelper);
        }

        @Override
        public void onActionProgress(Platform platform, int action, int progress) {

        }

        /**
         * 用户取消分享
         */
        @Override
        public void onCancel(Platform platform, int action) {
            if (DEBUG) {
                TraceLog.d(TAG, "platform:" + platform.getClass().getSimpleName() + " action:" + action + " user cancel");
            }
            // A user cancel is reported as a failure with code -1008 and a null share type, so the
            // listener cannot tell from it which channel was cancelled. -1008 is also the code the
            // Weibo branch of onStatus uses for a cancel.
            if (snsHelperRef.get() == null) {
                return;
            }
            SNSShareHelper snsHelper = snsHelperRef.get();
            if (null != snsHelper.mSNSShareActionListener) {
                snsHelper.mSNSShareActionListener.onShareFailed(null, -1008);
            }
        }

        /**
         * 状态回调
         */
        @Override
        public void onStatus(Platform platform, int action, PlatformResponse resultCode, Object... object) {
            if (DEBUG) {
                TraceLog.d(TAG,
                        "platform:" + platform.getClass().getSimpleName() + " action:" + action + " resultCode:"
                                + resultCode.getCode() +
                                " resultMsg:" + resultCode.getMessage());
            }
            // The platform is identified by its class's simple name, compared with the Weibo,
            // WeChat and QQ platform classes; a status from any other platform is ignored.
            String platformName = platform.getClass().getSimpleName();
            if (snsHelperRef.get() == null) {
                if (DEBUG) {
                    TraceLog.e(TAG, "The Activity is Finished!!!");
                }
                return;
            }
            SNSShareHelper snsHelper = snsHelperRef.get();
            SNSShareActionListener snsShareActionListener = snsHelper.mSNSShareActionListener;
            // Weibo results are split by action: the debug logs label 2011 the webpage share and
            // 2010 the text-and-image share, and other actions are ignored. Both actions treat
            // codes alike: 0 shows the success toast and reports success, -1011 shows the failure
            // toast, -1006 shows the uninstallAppToast message naming Weibo, -1001 reports the
            // start and -1008 reports a failure with -1008.
            if (platformName.equals(PlatformWeiboSSOShare.class.getSimpleName())) {
                switch (action) {
                    case 2011: {
                        switch (resultCode.getCode()) {
                            case 0: {
                                if (DEBUG) {
                                    TraceLog.d(TAG, "PlatformWeiboSSOShare.ACTION_SHARE_WEBPAGE RESULT_OK");
                                }
                                CustomToast.getInstance().show(R.string.meiyin_share_success);
                                if (null != snsShareActionListener) {
                                    snsShareActionListener.onShareSuccess("weibo");
                                }
                            }
                            break;
                            case -1011: {
                                if (DEBUG) {
                                    TraceLog.d(TAG, "PlatformWeiboSSOShare.ACTION_SHARE_WEBPAGE RESULT_FIALED");
                                }
                                CustomToast.getInstance().show(R.string.meiyin_share_failure);
                                if (null != snsShareActionListener) {
                                    snsShareActionListener.onShareFailed("weibo", -1011);
                                }
                            }
                            break;
                            case -1006: {
                                if (DEBUG) {
                                    TraceLog.d(TAG, "PlatformWeiboSSOShare.ACTION_SHARE_WEBPAGE RESULT_UNKNOW");
                                }
                                snsHelper.uninstallAppToast(snsHelper.mActivity.getString(R.string.meiyin_share_sina));
                                if (null != snsShareActionListener) {
                                    snsShareActionListener.onShareFailed("weibo", -1006);
                                }
                            }
                            break;
                            case -1001: {
                                if (DEBUG) {
                                    TraceLog.d(TAG, "PlatformWeiboSSOShare.ACTION_SHARE_WEBPAGE RESULT_START");
                                }
                                if (null != snsShareActionListener) {
                                    snsShareActionListener.onShareStart("weibo");
                                }
                            }
                            break;
                            case -1008:
                                if (DEBUG) {
                                    TraceLog.d(TAG, "PlatformWeiboSSOShare.ACTION_SHARE_USER_CANCEL");
                                }
                                if (snsShareActionListener != null) {
                                    snsShareActionListener.onShareFailed("weibo", -1008);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                    case 2010: {
                        switch (resultCode.getCode()) {
                            case 0: {
                                if (DEBUG) {
                                    TraceLog
                                            .d(TAG, "PlatformWeiboSSOShare.ACTION_SHARE_TEXT_IMAGE RESULT_OK");
                                }
                                CustomToast.getInstance().show(R.string.meiyin_share_success);
                                if (null != snsShareActionListener) {
                                    snsShareActionListener.onShareSuccess("weibo");
                                }
                            }
                            break;
                            case -1011: {
                                if (DEBUG) {
                                    TraceLog
                                            .d(TAG, "PlatformWeiboSSOShare.ACTION_SHARE_TEXT_IMAGE RESULT_FIALED");
                                }
                                CustomToast.getInstance().show(R.string.meiyin_share_failure);
                                if (null != snsShareActionListener) {
                                    snsShareActionListener.onShareFailed("weibo", -1011);
                                }
                            }
                            break;
                            case -1006: {
                                if (DEBUG) {
                                    TraceLog
                                            .d(TAG, "PlatformWeiboSSOShare.ACTION_SHARE_TEXT_IMAGE RESULT_UNKNOW");
                                }
                                snsHelper.uninstallAppToast(snsHelper.mActivity.getString(R.string.meiyin_share_sina));
                                if (null != snsShareActionListener) {
                                    snsShareActionListener.onShareFailed("weibo", -1006);
                                }
                            }
                            break;
                            case -1001: {
                                if (DEBUG) {
                                    TraceLog
                                            .d(TAG, "PlatformWeiboSSOShare.ACTION_SHARE_TEXT_IMAGE RESULT_START");
                                }
                                if (null != snsShareActionListener) {
                                    snsShareActionListener.onShareStart("weibo");
                                }
                            }
                            break;
                            case -1008:
                                if (DEBUG) {
                                    TraceLog.d(TAG, "PlatformWeiboSSOShare.ACTION_SHARE_TEXT_USER_CANCEL");
                                }
                                if (snsShareActionListener != null) {
                                    snsShareActionListener.onShareFailed("weibo", -1008);
                                }
                                break;
                            // Unlike action 2011, any other code for action 2010 is reported as a
                            // failure with -1006, without a toast.
                            default:
                                if (snsShareActionListener != null) {
                                    snsShareActionListener.onShareFailed("weibo", -1006);
                                }
                                break;
                        }
                    }
                    break;
                    default:
                        break;
                }
            } else if (platformName.equals(PlatformWeixin.class.getSimpleName())) {
                // WeChat results are split by result code only, not by action. The first extra
                // argument is a Boolean that selects "wechat_moments" when true and
                // "wechat_friend" when false, for both the success and the start reports.
                switch (resultCode.getCode()) {
                    case 0: { // 分享成功
                        if (DEBUG) {
                            TraceLog.d(TAG, "PlatformWeixin RESULT_OK");
                        }
                        // A success without extras or with a null flag returns before both the
                        // toast and the listener call.
                        if (object.length <= 0) {
                            return;
                        }
                        Boolean isSharedToFavorites = (Boolean)object[0];
                        if (isSharedToFavorites == null) {
                            return;
                        }
                        CustomToast.getInstance().show(R.string.meiyin_share_success);
                        if (isSharedToFavorites) {
                            if (DEBUG) {
                                TraceLog.d(TAG, ">>>share weixin circle success");
                            }
                            if (snsShareActionListener != null) {
                                snsShareActionListener
                                        .onShareSuccess("wechat_moments");
                            }
                        } else {
                            if (DEBUG) {
                                TraceLog.d(TAG, ">>>share weixin friend success");
                            }
                            if (snsShareActionListener != null) {
                                snsShareActionListener
                                        .onShareSuccess("wechat_friend");
                            }
                        }
                    }
                    break;
                    case -1001: {
                        if (DEBUG) {
                            TraceLog.d(TAG, "PlatformWeixin RESULT_START");
                        }
                        Boolean isSharedToFavorites = (Boolean)object[0];
                        if (isSharedToFavorites == null) {
                            return;
                        }
                        if (isSharedToFavorites) {
                            if (DEBUG) {
                                TraceLog.d(TAG, ">>>share weixin circle start");
                            }
                            if (snsShareActionListener != null) {
                                snsShareActionListener.onShareStart("wechat_moments");
                            }
                        } else {
                            if (DEBUG) {
                                TraceLog.d(TAG, ">>>share weixin friend start");
                            }
                            if (snsShareActionListener != null) {
                                snsShareActionListener.onShareStart("wechat_friend");
                            }
                        }
                    }
                    break;
                    case -1006: {
                        if (DEBUG) {
                            TraceLog.d(TAG, "PlatformWeixin RESULT_UNKNOW");
                        }
                        snsHelper.uninstallAppToast(
                                snsHelper.mActivity.getString(R.string.meiyin_share_app_name_weixin));
                        if (null != snsShareActionListener) {
                            snsShareActionListener.onShareFailed("wechat_friend", -1006);
                        }
                    }
                    break;
                    // Any other WeChat code is only logged in debug builds, and the listener hears
                    // nothing.
                    default: {
                        if (DEBUG) {
                            TraceLog.d(TAG, "PlatformWeixin resultCode=" + resultCode.getCode() + ", resultStr=" +
                                    resultCode.getMessage());
                        }
                    }
                    break;
                }
            } else if (platformName.equals(PlatformTencent.class.getSimpleName())) {
                // QQ handles actions 1008 to 1010 and ignores the rest. Channel 1 maps to "qq" and
                // channel 2 to "qzone", the same numbers shareToQQ is called with.
                switch (action) {
                    case 1008:
                    case 1009:
                    case 1010: {
                        // The channel defaults to 2 for action 1008 and to 1 for actions 1009 and
                        // 1010, and the first extra argument overrides it when present. For
                        // example, action 1009 with extra 2 is reported under "qzone".
                        int shareChannel = 1008 == action ? 2 : 1; // 默认
                        if (object.length > 0) {
                            shareChannel = (int) object[0];
                        }
                        switch (resultCode.getCode()) {
                            case 0: // 分享成功
                                if (DEBUG) {
                                    TraceLog.d(TAG, "PlatformTencent RESULT_OK");
                                }
                                CustomToast.getInstance().show(R.string.meiyin_share_success);
                                if (snsShareActionListener != null) {
                                    // A channel other than 1 or 2 still shows the toast but calls
                                    // no listener method.
                                    if (shareChannel == 1) {
                                        snsShareActionListener.onShareSuccess("qq");
                                        if (DEBUG) {
                                            TraceLog.d(TAG, "分享QQ好友成功");
                                        }
                                    } else if (shareChannel == 2) {
                                        snsShareActionListener.onShareSuccess("qzone");
                                        if (DEBUG) {
                                            TraceLog.d(TAG, "分享QZONE成功");
                                        }
                                    }
                                }
                                break;
                            case -1006: {
                                if (DEBUG) {
                                    TraceLog.d(TAG, "PlatformTencent RESULT_UNKNOW");
                                }
                                snsHelper.uninstallAppToast(
                                        snsHelper.mActivity.getString(R.string.meiyin_share_app_name_qq));
                                if (null != snsShareActionListener) {
                                    if (shareChannel == 1) {
                                        snsShareActionListener.onShareFailed("qq", -1006);
                                    } else if (shareChannel == 2) {
                                        snsShareActionListener.onShareFailed("qzone", -1006);
                                    }
                                }
                            }
                            break;
                            case -1001: {
                                if (DEBUG) {
                                    TraceLog.d(TAG, "PlatformTencent RESULT_START");
                                }
                                if (null != snsShareActionListener) {
                                    if (shareChannel == 1) {
                                        snsShareActionListener.onShareStart("qq");
                                    } else if (shareChannel == 2) {
                                        snsShareActionListener.onShareStart("qzone");
                                    }
                                }
                            }
                            break;
                            // Every code not listed above shows the failure toast and is reported
                            // with -1006, whatever code the platform gave.
                            default: { // 分享失败
                                if (DEBUG) {
                                    TraceLog.d(TAG, "PlatformTencent resultCode=" + resultCode.getCode() + ", " +
                                            "resultStr=" + resultCode.getMessage());
                                }
                                CustomToast.getInstance().show(R.string.meiyin_share_failure);
                                if (snsShareActionListener != null) {
                                    if (shareChannel == 1) {
                                        snsShareActionListener.onShareFailed("qq", -1006);
                                    } else if (shareChannel == 2) {
                                        snsShareActionListener.onShareFailed("qzone", -1006);
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs on the worker thread started by share. Paths starting with "http" are left unchanged.
     * For a local file, the width and height BitmapUtil reports are checked against 2000. An image
     * of 3000 by 1500 exceeds that on width, so it is reloaded within 800 by 800, saved to
     * TEMP_PATH, and mSharePicPath is pointed there. An image of 1800 by 1800 keeps its original
     * file. sharePlatform runs afterwards in both cases, still on the worker thread.
     */
    private void compressBitmap(final String picPath) {
        if (!picPath.startsWith("http")) {
            int[] imageSize = BitmapUtil.getBitmapWidthAndHeightByUri(picPath);
            if (imageSize[0] > 2000 || imageSize[1] > 2000) {
                Bitmap bitmap = BitmapUtil.loadBitmap(picPath, SHARE_IMAGE_MAX_SIZE, SHARE_IMAGE_MAX_SIZE);
                BitmapUtil.saveImage(bitmap, TEMP_PATH, false);
                mSharePicPath = TEMP_PATH;
            }
        }
        sharePlatform();
    }

    /**
     * Called from share on the caller's thread before the worker starts. It does nothing when the
     * activity is null or finishing or when mShowProgress is false; dismissDialog hides the bar
     * again after the platform call.
     */
    private void showProgress() {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        if (!mShowProgress) {
            return;
        }
        mActivity.setProgressBarVisible(true, true);
    }

    /**
     * Matches mShareTypeId exactly against six ids, and an id matching none of them does nothing.
     * Because this runs on the worker thread, the progress bar is hidden through runOnUiThread.
     */
    private void sharePlatform() {
        if ("weibo".equals(mShareTypeId)) {
            if (DEBUG) {
                TraceLog.d(TAG, ">>>share to sina");
            }
            shareToSina();
        } else if ("qq".equals(mShareTypeId)) {
            if (DEBUG) {
                TraceLog.d(TAG, ">>>share to qq");
            }
            // QQ friends use channel 1 and Qzone channel 2, the numbers onStatus maps back to "qq"
            // and "qzone".
            shareToQQ(1);

            if (mActivity != null) {
                mActivity.postDelayed(() -> {
                    // After 300 ms, puts a .nomedia file in the public "tmp" directory, which
                    // makes the media scanner skip that directory. This happens only for QQ friend
                    // shares and only if the directory already exists. An IOException is printed.
                    File file = Environment.getExternalStoragePublicDirectory("tmp");
                    if (file.exists()) {
                        try {
                            File noMedia = new File(file.getAbsolutePath() + "/.nomedia");
                            if (!noMedia.exists()) {
                                noMedia.createNewFile();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }, 300);
            }
        } else if ("qzone".equals(mShareTypeId)) {
            if (DEBUG) {
                TraceLog.d(TAG, ">>>share to qzone");
            }
            shareToQQ(2);
        } else if ("wechat_friend".equals(mShareTypeId)) {
            if (DEBUG) {
                TraceLog.d(TAG, ">>>share to weixin friend");
            }
            shareToWeixin(false);
        } else if ("wechat_moments".equals(mShareTypeId)) {
            if (DEBUG) {
                TraceLog.d(TAG, ">>>share to weixin circle");
            }
            shareToWeixin(true);
        } else if ("meipai".equals(mShareTypeId)) {
            if (DEBUG) {
                TraceLog.d(TAG, ">>>share to meipai");
            }
            // Meipai goes through no platform and no onStatus. The launcher receives the listener
            // and the image path, which may already be the compressed copy, directly.
            Launcher.launchMeiPaiShare(mActivity, mSNSShareActionListener, mSharePicPath);
            // Hides the progress bar on the UI thread, because this branch runs on the worker
            // thread.
            mActivity.runOnUiThread(this::dismissDialog);
        }
    }

    /**
     * Applies to share calls made after it, because showProgress reads the flag at share time.
     */
    public void setShowProgress(boolean showProgress) {
        this.mShowProgress = showProgress;
    }

    /**
     * The shorter overloads pass null for the missing description and Weibo mention.
     */
    public void share(String imagePath, String content, String shareTypeId, String url) {
        share(imagePath, content, shareTypeId, url, null);
    }

    public void share(String imagePath, String content, String shareTypeId, String url, String description) {
        share(imagePath, content, shareTypeId, url, description, null);
    }

    /**
     * Stores every argument first. It then fails at once with -1011 under the given type id when
     * the image path is null or empty, before any progress is shown. An empty Weibo mention falls
     * back to the meiyin_share_sina_2 string.
     */
    public void share(String imagePath, String content, String shareTypeId, String url, String description,
            String shareWeiboAt) {
        mShareWeiboAt = TextUtils.isEmpty(shareWeiboAt) ? mActivity.getString(R.string.meiyin_share_sina_2) :
                shareWeiboAt;
        mSharePicPath = imagePath;
        mShareContent = content;
        mShareTypeId = shareTypeId;
        mLinkUrl = url;
        mShareDescription = description;
        if (TextUtils.isEmpty(mSharePicPath)) {
            if (null != mSNSShareActionListener) {
                mSNSShareActionListener.onShareFailed(
                        mShareTypeId, -1011);
            }
            return;
        }
        if (!TextUtils.isEmpty(mLinkUrl)) {
            if (DEBUG) {
                TraceLog.d("SNSShareHelper:share:link", "origin link=" + mLinkUrl);
            }
            // Adds the app scheme as a fromApp query parameter, joined with "&" when the link
            // already has a query. For example, "page?id=3" becomes "page?id=3&fromApp=" plus the
            // scheme, and "page" becomes "page?fromApp=" plus the scheme. Every platform receives
            // this changed link.
            String connect = mLinkUrl.contains("?") ? "&" : "?";
            mLinkUrl = mLinkUrl + connect + "fromApp=" + MeiYin.getAppScheme();
        }
        if (DEBUG) {
            TraceLog.d("SNSShareHelper:share:link", "handled link=" + mLinkUrl);
        }

        showProgress();

        // Compression and the platform call run off the calling thread. The lambda reads
        // mSharePicPath when it runs, not when it is created.
        new Thread(() -> compressBitmap(mSharePicPath), "SNSShareHelper compressBitmap").start();

    }

    /**
     * Static. It resets the WeChat and Weibo platforms obtained from the factory without a
     * context, and skips either one when the factory returns null. The QQ platform is not reset
     * here.
     */
    public static void sharePlatformWithBroadcastLogout() {
        // 退出登录
        Platform weixPlatform = PlatformFactory.getPlatform(PlatformWeixin.class);
        if (null != weixPlatform) {
            weixPlatform.reset();
        }
        Platform weiboPlatform = PlatformFactory.getPlatform(PlatformWeiboSSOShare.class);
        if (null != weiboPlatform) {
            weiboPlatform.reset();
        }
    }

    /**
     * shareChannel 1 means QQ friends; any other value takes the Qzone path. When the factory
     * returns no platform, -1011 is reported under the matching type and nothing is sent.
     */
    private void shareToQQ(int shareChannel) {
        Platform qqPlatform = PlatformFactory.getPlatform(mActivity, PlatformTencent.class);
        if (null == qqPlatform) {
            if (null != mSNSShareActionListener) {
                mSNSShareActionListener.onShareFailed(shareChannel == 1 ? "qq" : "qzone", -1011);
            }
            return;
        }
        qqPlatform.setListener(mPlatformActionListener);
        Platform.RequestParams requestParams;

        // Without a link, both channels share the plain image, with the channel number as its
        // share type.
        if (TextUtils.isEmpty(mLinkUrl)) { // 分享图片
            PlatformTencent.QQImageShareRequest imageRequest = new PlatformTencent.QQImageShareRequest();
            imageRequest.imagePath = mSharePicPath;
            imageRequest.shareType = shareChannel;
            imageRequest.flag = false;

            requestParams = imageRequest;
        } else {
            if (shareChannel == 1) { // 分享到QQ好友
                PlatformTencent.QQShareRequest shareRequest = new PlatformTencent.QQShareRequest();
                shareRequest.imagePath = mSharePicPath;
                shareRequest.targetUrl = mLinkUrl;
                shareRequest.summary = mShareDescription;
                // An empty content falls back to the meiyin_share_content_default string as the
                // title; the Qzone branch below does the same.
                if (TextUtils.isEmpty(mShareContent)) {
                    shareRequest.title = mActivity.getString(R.string.meiyin_share_content_default);
                } else {
                    shareRequest.title = mShareContent;
                }
                shareRequest.shareType = shareChannel;
                shareRequest.flag = false;

                requestParams = shareRequest;
            } else { // 分享到QQ空间
                PlatformTencent.QzoneShareRequest shareRequest = new PlatformTencent.QzoneShareRequest();
                ArrayList<String> images = new ArrayList<>();
                images.add(mSharePicPath);
                shareRequest.images = images;
                shareRequest.targetUrl = mLinkUrl;
                shareRequest.summary = mShareDescription;
                if (TextUtils.isEmpty(mShareContent)) {
                    shareRequest.title = mActivity.getString(R.string.meiyin_share_content_default);
                } else {
                    shareRequest.title = mShareContent;
                }
                shareRequest.flag = false;
                requestParams = shareRequest;
            }
        }

        // Results of this call come back through onStatus under the QQ actions. The progress bar
        // is then hidden on the UI thread.
        qqPlatform.login(requestParams);
        mActivity.runOnUiThread(this::dismissDialog);
    }

    private void shareToSina() {
        PlatformWeiboSSOShare weiboPlatform =
                PlatformFactory.getPlatform(mActivity, PlatformWeiboSSOShare.class);
        if (null == weiboPlatform) {
            if (null != mSNSShareActionListener) {
                mSNSShareActionListener.onShareFailed("weibo", -1011);
            }
            return;
        }
        PlatformWeiboSSOShare.ImageShareParams requestParams = new PlatformWeiboSSOShare.ImageShareParams();
        if (TextUtils.isEmpty(mShareContent) || TextUtils.isEmpty(mLinkUrl)) {
            if (TextUtils.isEmpty(mLinkUrl)) {
                requestParams.description = mActivity.getString(R.string.meiyin_share_sina_2);
            } else {
                requestParams.description =
                        mActivity.getString(R.string.meiyin_share_sina_2) + " " + mLinkUrl;
            }
        } else {
            requestParams.description = mShareContent + " " + mShareWeiboAt + " " + mLinkUrl;
        }
        // The bitmap is always loaded within 800 by 800 from the current path, whether or not
        // compressBitmap replaced that path.
        requestParams.bitmap = BitmapUtil.loadBitmap(mSharePicPath, SHARE_IMAGE_MAX_SIZE, SHARE_IMAGE_MAX_SIZE);
        // The platform's own toasts are turned off, because onStatus shows the helper's toasts.
        requestParams.showToast = false;

        weiboPlatform.setListener(mPlatformActionListener);
        weiboPlatform.login(requestParams);

        mActivity.runOnUiThread(this::dismissDialog);
    }

    /**
     * A true isSharedToFavorites marks the request as a timeline share, reported as
     * "wechat_moments". onStatus picks the reported type from a Boolean in the result's first
     * extra argument.
     */
    private void shareToWeixin(boolean isSharedToFavorites) {
        Platform weixPlatform = PlatformFactory.getPlatform(mActivity, PlatformWeixin.class);
        if (null == weixPlatform) {
            if (null != mSNSShareActionListener) {
                mSNSShareActionListener.onShareFailed(isSharedToFavorites ? "wechat_moments" : "wechat_friend",
                        -1011);
            }
            return;
        }
        weixPlatform.setListener(mPlatformActionListener);
        Platform.RequestParams requestParams;
        // Without a link, an image request is sent, and a non-empty content fills both description
        // and title7.
        if (TextUtils.isEmpty(mLinkUrl)) { // 分享图片
            PlatformWeixin.ShareImageRequest shareRequest = new PlatformWeixin.ShareImageRequest();
            shareRequest.title = mSharePicPath;
            if (!TextUtils.isEmpty(mShareContent)) {
                shareRequest.description = mShareContent;
                shareRequest.title7 = mShareContent;
            }
            shareRequest.showToast = false;
            if (isSharedToFavorites) {
                shareRequest.isTimeLine = true;
            }

            requestParams = shareRequest;
        } else { // 分享WebPage
            // With a link, a webpage request is sent with a thumbnail decoded from the image file.
            // A null decode result, an exception while decoding or an empty path all fall back to
            // the bundled default logo drawable.
            PlatformWeixin.ShareWebpageRequest shareWebPageRequest = new PlatformWeixin.ShareWebpageRequest();
            if (!TextUtils.isEmpty(mSharePicPath)) {
                try {
                    shareWebPageRequest.thumbnail = BitmapFactory.decodeFile(mSharePicPath);
                    if (null == shareWebPageRequest.thumbnail) {
                        shareWebPageRequest.thumbnail = BitmapFactory
                                .decodeResource(mActivity.getResources(), R.drawable.meiyin_share_weixin_default_logo);
                    }
                } catch (Exception e) {
                    if (DEBUG) {
                        TraceLog.e(TAG, e);
                    }
                    shareWebPageRequest.thumbnail = BitmapFactory
                            .decodeResource(mActivity.getResources(), R.drawable.meiyin_share_weixin_default_logo);
                }
            } else {
                shareWebPageRequest.thumbnail = BitmapFactory
                        .decodeResource(mActivity.getResources(), R.drawable.meiyin_share_weixin_default_logo);
            }
            shareWebPageRequest.showToast = false;
            // The content and the description go to separate fields, and each is left unset when
            // empty.
            if (!TextUtils.isEmpty(mShareContent)) {
                shareWebPageRequest.description = mShareContent;
            }
            if (!TextUtils.isEmpty(mShareDescription)) {
                shareWebPageRequest.description6 = mShareDescription;
            }
            if (isSharedToFavorites) {
                shareWebPageRequest.isTimeLine = true;
            }
            shareWebPageRequest.webpageUrl = mLinkUrl;

            requestParams = shareWebPageRequest;
        }

        weixPlatform.login(requestParams);

        mActivity.runOnUiThread(this::dismissDialog);
    }

    /**
     * Shows the uninstall message formatted with the given app name. onStatus calls it with the
     * Weibo, WeChat or QQ name when a platform reports -1006.
     */
    private void uninstallAppToast(String appName) {
        if (DEBUG) {
            TraceLog.d(TAG, ">>>uninstall " + appName);
        }
        CustomToast.getInstance().show(mActivity.getString(R.string.meiyin_share_uninstall_message, appName));
    }

    /**
     * 也供外部使用
     */
    public void dismissDialog() {
        // Does nothing while the activity is finishing. Otherwise it hides the progress bar and
        // the soft keyboard. The platform methods post it through runOnUiThread because they run
        // on the worker thread.
        if (mActivity != null && mActivity.isFinishing()) {
            return;
        }
        if (mActivity != null) {
            mActivity.setProgressBarVisible(false);
            // The keyboard is hidden through the decor view's window token, which belongs to the
            // activity's whole window rather than to any single focused view.
            InputMethodManager imm = (InputMethodManager)mActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(),
                    0);
        }
    }

    /**
     * Set this before calling share so that early failures and platform results reach it; onStatus
     * reads it at callback time.
     */
    public void setSNSShareActionListener(SNSShareActionListener sNSShareActionListener) {
        mSNSShareActionListener = sNSShareActionListener;
    }

    /**
     * From this class, shareType is "weibo", "qq", "qzone", "wechat_friend" or "wechat_moments".
     * It can also be the raw type id from share when the image path is empty, or null from
     * onCancel. The errorCode values sent from here are -1011, -1006 and -1008.
     */
    public interface SNSShareActionListener {

        /**
         * 分享开始
         */
        void onShareStart(String shareType);

        /**
         * 分享成功
         */
        void onShareSuccess(String shareType);

        /**
         * 分享失败
         */
        void onShareFailed(String shareType, int errorCode);
    }
}
