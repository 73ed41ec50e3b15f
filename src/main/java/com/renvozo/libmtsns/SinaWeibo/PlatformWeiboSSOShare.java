/*
 * Sina Weibo share platform that turns typed share parameters into a WeiboMultiMessage and hands
 * it to the Weibo SDK's share handler. execute picks a share method by the runtime class of the
 * params and records its request code in requestType. Each share method validates its fields,
 * checks for the Weibo app where required, reports -1001 to the caller's listener, and sends.
 * Results return through the WbShareCallback methods after handleIntent passes an intent to the
 * handler, or through a local broadcast caught by ShareResultReceiver; both paths report under the
 * stored requestType. setActivity registers that receiver and discards the cached handler, and
 * clearSession unregisters the receiver.
 */
package com.renvozo.libmtsns.SinaWeibo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvozo.libmtsns.SinaWeibo.base.ShareObjects;
import com.renvozo.libmtsns.SinaWeibo.account.AccountStore;
import com.renvozo.libmtsns.framwork.response.PlatformResponse;
import com.renvozo.libmtsns.framwork.parser.Logger;
import com.renvozo.libmtsns.framwork.parser.PackageNames;
import com.renvozo.libmtsns.framwork.platform.Platform;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.WeiboAppManager;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WbAppInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;

/**
 * 新浪微博SSO平台分享
 */
public class PlatformWeiboSSOShare extends Platform implements WbShareCallback {
    /**
     * The single scope code this platform returns from getScopes.
     */
    public static final int[] supportedTypes = new int[] {
            32973
    };
    private static boolean sdkInstalled;
    private SsoHandler ssoHandler;
    private ShareResultReceiver receiver;// 通过广播接收分享结果
    /**
     * Overwritten by every execute call, so a result that arrives after a newer request is
     * reported under the newer request's code.
     */
    private int requestType; //分享类型标识

    private AuthInfo authInfo;

    /**
     * volatile so that the double-checked creation in getShareHandler and the reset in setActivity
     * are seen across threads.
     */
    private volatile WbShareHandler shareHandler;

    /**
     * The SDK is installed at construction with AuthInfo built from the platform config, before
     * any share is attempted.
     */
    public PlatformWeiboSSOShare(Activity activity) {
        super(activity);
        AuthInfo authInfo = getAuthInfo();
        WbSdk.install(getActivity(), authInfo);
    }

    private void shareText(TextShareParams params) {
        // A text share passes if any of description, title or videoPath is set; below, title is
        // used as an image path.
        if (TextUtils.isEmpty(params.description) && TextUtils.isEmpty(params.title) && TextUtils.isEmpty(params.videoPath)) {
            // Text or imagePath needed
            Logger.warn("params error text = " + params.description + " imagePath = " + params.title + " videoPath = " + params.videoPath);
            notifyStatus(params.getRequestCode(), PlatformResponse.create(getActivity(), -1004), params.listener);
            return;
        }

        // This path has no Weibo-installed check, unlike the image, web page and video shares.
        notifyStatus(params.getRequestCode(), new PlatformResponse(-1001, ""), params.listener);
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        if (!TextUtils.isEmpty(params.description)) {
            weiboMessage.textObject = ShareObjects.createTextObject(params.description);
        }

        // A video path takes precedence; title becomes an image only when no video path is given.
        if (!TextUtils.isEmpty(params.videoPath)) {
            weiboMessage.videoSourceObject = ShareObjects.createVideoObjectFromPath(params.videoPath);
        } else if (!TextUtils.isEmpty(params.title)) {
            weiboMessage.imageObject = ShareObjects.createImageObjectFromPath(params.title);
        }

        sendMessage(weiboMessage);
    }

    private void shareImage(ImageShareParams params) {
        // At least one of description, a valid bitmap or imagePath is required; otherwise the else
        // branch reports -1004.
        if (!TextUtils.isEmpty(params.description) || PackageNames.isBitmapValid(params.bitmap) || !TextUtils.isEmpty(params.imagePath)) {
            if (!isWeiboAppInstalled(getActivity())) {
                if (TextUtils.isEmpty(params.tipMessage)) {
                    params.tipMessage = getActivity().getString(SinaResources.Strings.share_uninstalled_sina);
                }

                // With showToast, which defaults to true, the user sees the tip and the listener
                // gets no status. Otherwise the tip goes to the listener as code -1006.
                if (params.showToast) {
                    Toast.makeText(getActivity(), params.tipMessage, Toast.LENGTH_SHORT).show();
                } else {
                    notifyStatus(params.getRequestCode(), new PlatformResponse(-1006, params.tipMessage), params.listener);
                }
                // 新浪微博没安装，不做分享动作
                return;
            }

            notifyStatus(params.getRequestCode(), new PlatformResponse(-1001, ""), params.listener);

            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            if (!TextUtils.isEmpty(params.description)) {
                weiboMessage.textObject = ShareObjects.createTextObject(params.description);
            }

            if (!TextUtils.isEmpty(params.imagePath)) {// Priority of imagePath
                weiboMessage.imageObject = ShareObjects.createImageObjectFromPath(params.imagePath);
            } else if (PackageNames.isBitmapValid(params.bitmap)) {
                weiboMessage.imageObject = ShareObjects.createImageObject(params.bitmap);
            }
            sendMessage(weiboMessage);
        } else {
            Logger.warn("params error empty: text and bitmap and image path.");
            // Text or imagePath or bitmap needed
            notifyStatus(params.getRequestCode(), PlatformResponse.create(getActivity(), -1004), params.listener);
        }
    }

    private void shareWebPage(WebPageShareParams params) {
        // Both a url and a valid thumbnail are required. The description is optional text added
        // alongside the web page object.
        if (!TextUtils.isEmpty(params.url) && PackageNames.isBitmapValid(params.thumbnail)) {
            if (!isWeiboAppInstalled(getActivity())) {
                if (TextUtils.isEmpty(params.tipMessage)) {
                    params.tipMessage = getActivity().getString(SinaResources.Strings.share_uninstalled_sina);
                }

                if (params.showToast) {
                    Toast.makeText(getActivity(), params.tipMessage, Toast.LENGTH_SHORT).show();
                } else {
                    notifyStatus(params.getRequestCode(), new PlatformResponse(-1006, params.tipMessage), params.listener);
                }
                // 新浪微博没安装，不做分享动作
                return;
            }

            notifyStatus(params.getRequestCode(), new PlatformResponse(-1001, ""), params.listener);
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

            if (!TextUtils.isEmpty(params.description)) {
                weiboMessage.textObject = ShareObjects.createTextObject(params.description);
            }

            weiboMessage.mediaObject = ShareObjects.createWebPageObject(params.url, params.defaultText,
                    params.duration, params.thumbnail, params.title2, params.description2);

            sendMessage(weiboMessage);
            return;
        }

        Logger.warn("params error" + params.url + " thumbImg:" + PackageNames.isBitmapValid(params.thumbnail));
        // Url and thumbnail needed.
        notifyStatus(params.getRequestCode(), PlatformResponse.create(getActivity(), -1004), params.listener);
    }

    private void shareVideo(VideoShareParams params) {
        // Same gate as for web pages: a url and a valid thumbnail, then the Weibo app must be
        // installed.
        if (!TextUtils.isEmpty(params.url) && PackageNames.isBitmapValid(params.thumbnail)) {
            if (!isWeiboAppInstalled(getActivity())) {
                if (TextUtils.isEmpty(params.tipMessage)) {
                    params.tipMessage = getActivity().getString(SinaResources.Strings.share_uninstalled_sina);
                }

                if (params.showToast) {
                    Toast.makeText(getActivity(), params.tipMessage, Toast.LENGTH_SHORT).show();
                } else {
                    notifyStatus(params.getRequestCode(), new PlatformResponse(-1006, params.tipMessage), params.listener);
                }
                // 新浪微博没安装，不做分享动作
                return;
            }

            notifyStatus(params.getRequestCode(), new PlatformResponse(-1001, ""), params.listener);
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

            if (!TextUtils.isEmpty(params.description)) {
                weiboMessage.textObject = ShareObjects.createTextObject(params.description);
            }

            weiboMessage.mediaObject = ShareObjects.createVideoMediaObject(params.title3, params.description3, params.url, params.thumbnail);

            sendMessage(weiboMessage);

            return;
        }

        Logger.warn("params error" + params.url + " thumbImg:" + PackageNames.isBitmapValid(params.thumbnail));
        // Url and thumbnail needed.
        notifyStatus(params.getRequestCode(), PlatformResponse.create(getActivity(), -1004), params.listener);

    }

    private void sendMessage(WeiboMultiMessage weiboMessage) {
        // Goes through getShareHandler, so the first send after construction or after setActivity
        // creates and registers a new handler.
        getShareHandler().shareMessage(weiboMessage, false);
    }

    public static boolean isWeiboAppInstalled(Context context) {
        // The app counts as installed only when the SDK finds app info and reports it legal; null
        // info counts as not installed.
        WbAppInfo wbAppInfo = WeiboAppManager.getInstance(context).getWbAppInfo();
        return wbAppInfo != null && wbAppInfo.isLegal();
    }

    /**
     * Empty, so the action SNSExtendsActivity passes in onDestroy has no effect for this platform.
     */
    @Override
    public void handleStatus(int action) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void setActivity(Activity activity) {
        super.setActivity(activity);

        reset();
        // The action string matches the one WeiboBaseActivity broadcasts, so its results reach
        // this receiver.
        IntentFilter filter = new IntentFilter("com.renvozo.libmtsns.Weibo.MessageFilter");
        // The receiver keeps the activity it was registered with, and clearSession later uses that
        // context to unregister it.
        receiver = new ShareResultReceiver(activity);
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);

        // Dropping the handler makes getShareHandler build a fresh one bound to the new activity
        // on the next send.
        if (shareHandler != null) {
            synchronized (this) {
                // 重置分享处理器，下次使用时重新创建
                shareHandler = null;
            }
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        // Intents that arrive before any send are ignored, since no handler exists yet.
        if (shareHandler != null) {
            shareHandler.doResultIntent(intent, this);
        }
    }

    @Override
    protected void ensureAuthorized(Callback callback) {
    }

    @Override
    protected void execute(@NonNull RequestParams params) {
        // The subclass checks run in this order. A params object of any other type gets neither a
        // share nor a status.
        if (params instanceof ImageShareParams) {
            ImageShareParams imageParams = (ImageShareParams) params;
            requestType = imageParams.getRequestCode();
            shareImage(imageParams);
        } else if (params instanceof VideoShareParams) {
            VideoShareParams videoParams = (VideoShareParams) params;
            requestType = videoParams.getRequestCode();
            shareVideo(videoParams);
        } else if (params instanceof WebPageShareParams) {
            WebPageShareParams webParams = (WebPageShareParams) params;
            requestType = webParams.getRequestCode();
            shareWebPage(webParams);
        } else if (params instanceof TextShareParams) {
            TextShareParams textParams = (TextShareParams) params;
            requestType = textParams.getRequestCode();
            shareText(textParams);
        }
    }

    @Override
    protected PlatformResponse buildError(int action) {
        return null;
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public void clearSession() {
        // Returns early when no receiver is registered. receiver is cleared only after the
        // unregister call succeeds.
        if (receiver == null) {
            return;
        }
        //判断受否移除广播
        try {
            LocalBroadcastManager.getInstance(receiver.appContext).unregisterReceiver(receiver);
            receiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isLoggedIn() {
        return AccountStore.hasSession(getActivity());
    }

    @Override
    public int[] getScopes() {
        return supportedTypes;
    }

    /**
     * Double-checked creation: the handler is registered before it is published to the volatile
     * field, so other threads see only a registered handler.
     */
    public WbShareHandler getShareHandler() {
        if (shareHandler == null) {
            synchronized (this) {
                if (shareHandler == null) {
                    WbShareHandler handler = new WbShareHandler(this.getActivity());
                    handler.registerApp();
                    shareHandler = handler;
                }
            }
        }
        return shareHandler;
    }

    @Override
    public void onWbShareSuccess() {
        // Success goes out through sendStatus with code 0, under the last request code.
        sendStatus(requestType, PlatformResponse.create(getActivity(), 0));
    }

    @Override
    public void onWbShareCancel() {
        // An SDK-reported cancel goes to cancelListener under the last request code.
        cancelListener(requestType);
    }

    @Override
    public void onWbShareFail() {
        // A failure uses code -1011 with the share_fail text, the same response
        // ShareResultReceiver sends for result code 2.
        sendStatus(requestType, new PlatformResponse(-1011, getActivity().getString(SinaResources.Strings.share_fail)));
    }

    // 重写只分享文字的参数
    public static class TextShareParams extends ShareParams {
        public String videoPath;

        @Override
        protected int getRequestCode() {
            // Each params type returns a fixed request code (text 2013, image 2010, video 2011,
            // web page 2012), which execute stores in requestType.
            return 2013;
        }
    }

    // 重写分享图片的参数
    public static class ImageShareParams extends ShareParams {
        public Bitmap bitmap;
        public String imagePath;

        @Override
        protected int getRequestCode() {
            return 2010;
        }
    }

    // 重写分享视频的参数
    public static class VideoShareParams extends ShareParams {
        public String url;
        public Bitmap thumbnail;
        public String description3;
        public String title3;

        @Override
        protected int getRequestCode() {
            return 2011;
        }
    }

    // 重写分享网页的参数
    public static class WebPageShareParams extends ShareParams {
        public String url;
        public Bitmap thumbnail;
        public String description2;
        public String defaultText;
        public int duration;
        public String title2;

        @Override
        protected int getRequestCode() {
            return 2012;
        }
    }

    private static class ShareParams extends RequestParams {
        public String tipMessage;
        /**
         * Defaults to a toast, which means no -1006 status is sent when Weibo is not installed.
         */
        public boolean showToast = true;
        {
            needsAuthorization = false;
        }

        @Override
        protected int getRequestCode() {
            return 0;
        }
    }

    private AuthInfo getAuthInfo() {
        if (authInfo == null) {
            // The cast assumes the platform config is a PlatformSinaWeiboConfig; any other config
            // type throws ClassCastException.
            PlatformSinaWeiboConfig config = (PlatformSinaWeiboConfig) getConfig();
            String scope = config.getScope();
            if (TextUtils.isEmpty(scope)) {
                // This default scope list is used only when the config scope is null or empty.
                scope = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write," +
                        "statuses_to_me_read,invitation_write";
            }

            // Built once and cached, so later config changes do not reach an existing instance.
            authInfo = new AuthInfo(getActivity(), config.getAppKey(), config.getRediretUrl(), scope);
        }
        return authInfo;
    }

    class ShareResultReceiver extends BroadcastReceiver {
        private final Context appContext;

        // 持有注册广播所用的上下文，用于注销
        private ShareResultReceiver(@NonNull Context context) {
            appContext = context;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Results are dropped once the platform's context is no longer valid.
            if (!isContextValid()) {
                return;
            }

            String ret = intent.getStringExtra("package");
            String curPack = PackageNames.getPackageName(context);
            Logger.info("Weibo receiver:" + ret + " curPack:" + curPack);
            // Only broadcasts stamped with this app's package name are handled; a missing or
            // foreign package is ignored.
            if (!TextUtils.isEmpty(ret)) {
                if (ret.equals(curPack)) {
                    // A missing errCode defaults to -1, which falls to the default branch and
                    // reports -1006.
                    int errCode = intent.getIntExtra("errCode", -1);

                    Logger.debug("Weibo Receiver running errCode:" + errCode
                            + " errMsg:" + intent.getStringExtra("errMsg"));
                    // 与WeiboBaseActivity发送的结果码一致: 0成功, 1取消, 2失败
                    switch (errCode) {
                        case 0:
                            sendStatus(requestType, PlatformResponse.create(context, 0));
                            break;
                        case 1:
                            cancelListener(requestType);
                            break;
                        case 2:
                            sendStatus(requestType,
                                    new PlatformResponse(-1011, context.getString(SinaResources.Strings.share_fail)));
                            break;
                        default:
                            sendStatus(requestType, PlatformResponse.create(context, -1006));
                            break;
                    }
                }
            }
        }
    }
}
