/*
 * Bridges the shared Platform framework to the Weixin opensdk. execute receives a typed request
 * object, stores its request code in currentAction and routes it to a handler that validates
 * input, checks that Weixin is installed and recent enough, builds an opensdk message and sends
 * it. Share and login results come back later as a broadcast handled by MessageReceiver, which
 * reads currentAction to choose between reporting a share status, exchanging an auth code for an
 * access token, or reporting the user-info login step. That receiver exists only after setActivity
 * has registered it, and clearSession unregisters it. Access tokens, open ids, auth codes and
 * profiles are persisted through AuthStore, and updateUserInfo reads them back to query the Weixin
 * HTTP API through WeixinApi.
 */
package com.renvozo.libmtsns.Weixin;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvozo.libmtsns.Weixin.api.WeixinApi;
import com.renvozo.libmtsns.Weixin.store.AuthStore;
import com.renvozo.libmtsns.Weixin.model.UserInfo;
import com.renvozo.libmtsns.net.callback.ApiCallback;
import com.renvozo.libmtsns.framwork.response.PlatformResponse;
import com.renvozo.libmtsns.framwork.parser.BitmapHelper;
import com.renvozo.libmtsns.framwork.parser.Logger;
import com.renvozo.libmtsns.framwork.parser.PackageNames;
import com.renvozo.libmtsns.framwork.platform.Platform;
import com.renvozo.libmtsns.framwork.ui.ProgressDialogs;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformWeixin extends Platform {
    /**
     * Flag value passed to registerReceiver on API level 33 and above, so the message receiver is
     * registered with an explicit export flag; it is used only in setActivity.
     */
    private static final int RECEIVER_NOT_EXPORTED = 0x4;
    /**
     * API level compared against Build.VERSION.SDK_INT in setActivity to choose between the
     * flag-based and the permission-based registerReceiver overloads.
     */
    private static final int SDK_TIRAMISU = 33;

    /**
     * Receiver registered by setActivity for result broadcasts; clearSession unregisters it and
     * sets the field to null, so null means nothing is registered through this field.
     */
    private MessageReceiver messageReceiver;

    /**
     * Tags each outgoing transaction string with a prefix naming the scene it was shared to, so
     * the result broadcast can tell timeline shares from chat shares without keeping any other
     * state.
     */
    protected enum Scene {
        WXLINE("line"),
        WXFRIEND("friend");

        /**
         * The prefix is the scheme plus an underscore, so WXLINE yields "line_" and WXFRIEND
         * yields "friend_".
         */
        Scene(String scheme) {
            this.scheme = scheme;
            uriPrefix = scheme + "_";
        }

        String scheme;

        String uriPrefix;

        protected String withPrefix(String str) {
            return uriPrefix + str;
        }

        /**
         * Returns true only when the transaction echoed back in a result starts with "line_". Null
         * or empty input gives false, "line_img12345" gives true and "friend_img12345" gives
         * false.
         */
        protected static boolean isTimeLineScene(String transaction) {
            if (!TextUtils.isEmpty(transaction)) {
                Logger.debug("isTimeLineScene:" + transaction + " " + transaction.startsWith(WXLINE.uriPrefix));
                return transaction.startsWith(WXLINE.uriPrefix);
            }
            return false;
        }
    }

    /**
     * Builds a transaction id from an optional type prefix, the current millisecond time and the
     * scene prefix. With prefix "img", timeline true and a clock reading of 12345 the result is
     * "line_img12345"; with a null prefix it is "line_12345". Two calls in the same millisecond
     * with the same arguments give the same id.
     */
    private static String buildTransaction(String prefix, boolean isTimeLine) {
        String trans = (prefix == null ? String.valueOf(System.currentTimeMillis()) : (prefix + System.currentTimeMillis()));
        return isTimeLine ? Scene.WXLINE.withPrefix(trans) : Scene.WXFRIEND.withPrefix(trans);
    }


    public PlatformWeixin(Activity activity) {
        super(activity);
    }

    /**
     * Only creates an opensdk handle for the configured app key and registers the app with Weixin,
     * returning early when the context is no longer valid.
     */
    @Override
    protected void ensureAuthorized(Callback callback) {
        if (!isContextValid()) {
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), getConfig().getAppKey(), false);
        api.registerApp(getConfig().getAppKey());
    }

    /**
     * Reports true unconditionally; the login state is not derived from AuthStore here.
     */
    @Override
    public boolean isLoggedIn() {
        return true;
    }

    public String getAppKey() {
        return getConfig().getAppKey();
    }

    /**
     * Request code of the most recent request passed to execute. MessageReceiver reads it to tag
     * results and to pick the follow-up step after an auth code arrives, so a newer request
     * changes where any still-pending result is reported.
     */
    private int currentAction;

    /**
     * Dispatches on the runtime type of the request, storing its request code in currentAction
     * before calling the handler. ShareMiniProgramRequest extends LaunchMiniProgramRequest, so its
     * branch must stay above the launch branch; otherwise a share would be routed to
     * launchMiniProgram. A request of any other type is ignored without a status.
     */
    @Override
    protected void execute(@NonNull RequestParams params) {
        if (!isContextValid()) {
            return;
        }
        if (params instanceof ShareImageRequest) {
            currentAction = ((ShareImageRequest) params).getRequestCode();
            shareImage((ShareImageRequest) params);
        } else if (params instanceof ShareEmojiRequest) {
            currentAction = ((ShareEmojiRequest) params).getRequestCode();
            shareEmoji((ShareEmojiRequest) params);
        } else if (params instanceof ShareWebpageRequest) {
            currentAction = ((ShareWebpageRequest) params).getRequestCode();
            shareWebpage((ShareWebpageRequest) params);
        } else if (params instanceof OpenWeixinRequest) {
            currentAction = ((OpenWeixinRequest) params).getRequestCode();
            openWeixin((OpenWeixinRequest) params);
        } else if (params instanceof AccessTokenRequest) {
            currentAction = ((AccessTokenRequest) params).getRequestCode();
            sendAccessTokenRequest((AccessTokenRequest) params);
        } else if (params instanceof UpdateUserInfoRequest) {
            currentAction = ((UpdateUserInfoRequest) params).getRequestCode();
            updateUserInfo((UpdateUserInfoRequest) params);
        } else if (params instanceof ShareFileRequest) {
            currentAction = ((ShareFileRequest) params).getRequestCode();
            shareFile((ShareFileRequest) params);
        } else if (params instanceof UserInfoRequest) {
            currentAction = ((UserInfoRequest) params).getRequestCode();
            sendUserInfoRequest((UserInfoRequest) params);
        } else if (params instanceof ShareImageWithQualityRequest) {
            currentAction = ((ShareImageWithQualityRequest) params).getRequestCode();
            shareImageWithQuality((ShareImageWithQualityRequest) params);
        } else if (params instanceof ShareMiniProgramRequest) {
            currentAction = ((ShareMiniProgramRequest) params).getRequestCode();
            shareMiniProgram((ShareMiniProgramRequest) params);
        } else if (params instanceof LaunchMiniProgramRequest) {
            currentAction = ((LaunchMiniProgramRequest) params).getRequestCode();
            launchMiniProgram((LaunchMiniProgramRequest) params);
        }
    }

    @Override
    public void reset() {
        super.reset();
    }

    /**
     * Besides rebinding the activity, registers a fresh MessageReceiver for the library's result
     * action on that activity and stores it in messageReceiver, which clearSession later
     * unregisters.
     */
    @Override
    public void setActivity(Activity activity) {
        super.setActivity(activity);
        reset();
        IntentFilter filter = new IntentFilter("com.renvozo.libmtsns.Weixin.MessageFilter");
        messageReceiver = new MessageReceiver(activity);
        // From API level 33 the receiver is registered with the not-exported flag; on earlier
        // levels senders must instead hold a permission named after this app's package.
        if (Build.VERSION.SDK_INT >= SDK_TIRAMISU) {
            activity.registerReceiver(messageReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(messageReceiver, filter,
                    activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Maps a Weixin error code to a PlatformResponse with a localized message. Codes 0, 42001 and
     * 42005 are handed to PlatformResponse.create with framework codes 0 and -1002; each other
     * listed code gets its own string resource, and an unlisted code such as 99999 gets the
     * generic unknown-error text with "(99999)" appended.
     */
    @Override
    protected PlatformResponse buildError(int errcode) {
        String errormessage;
        switch (errcode) {
            case -1:
                errormessage = getActivity().getString(R.string.weixin_error_1);
                break;
            case 0:
                return PlatformResponse.create(getActivity(), 0);
            case 40001:
                errormessage = getActivity().getString(R.string.weixin_error_3);
                break;
            case 40002:
                errormessage = getActivity().getString(R.string.weixin_error_4);
                break;
            case 40003:
                errormessage = getActivity().getString(R.string.weixin_error_5);
                break;
            case 40013:
                errormessage = getActivity().getString(R.string.weixin_error_6);
                break;
            case 40029:
                errormessage = getActivity().getString(R.string.weixin_error_21);
                break;
            case 41001:
                errormessage = getActivity().getString(R.string.weixin_error_7);
                break;
            case 41002:
                errormessage = getActivity().getString(R.string.weixin_error_8);
                break;
            case 41003:
                errormessage = getActivity().getString(R.string.weixin_error_9);
                break;
            case 41004:
                errormessage = getActivity().getString(R.string.weixin_error_10);
                break;
            case 41005:
                errormessage = getActivity().getString(R.string.weixin_error_11);
                break;
            case 41006:
                errormessage = getActivity().getString(R.string.weixin_error_12);
                break;
            case 42001:
            case 42005:
                return PlatformResponse.create(getActivity(), -1002);
            case 43001:
                errormessage = getActivity().getString(R.string.weixin_error_15);
                break;
            case 43002:
                errormessage = getActivity().getString(R.string.weixin_error_16);
                break;
            case 43003:
                errormessage = getActivity().getString(R.string.weixin_error_17);
                break;
            case 48001:
                errormessage = getActivity().getString(R.string.weixin_error_18);
                break;
            case 50001:
                errormessage = getActivity().getString(R.string.weixin_error_19);
                break;
            case 50002:
                errormessage = getActivity().getString(R.string.weixin_error_20);
                break;
            default:
                errormessage = getActivity().getString(R.string.share_error_unknow);
                errormessage = errormessage + "(" + errcode + ")";
                break;
        }
        return new PlatformResponse(errcode, errormessage);
    }

    /**
     * Unregisters the receiver from the context it was registered on, which may differ from the
     * current activity. A failure is only printed, and in that case messageReceiver keeps its
     * value.
     */
    @Override
    public void clearSession() {
        if (messageReceiver == null) {
            return;
        }
        try {
            messageReceiver.context.unregisterReceiver(messageReceiver);
            messageReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void handleStatus(int code) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Handles the result broadcast for share and login requests; it keeps the registering context
     * so clearSession can unregister from that same context.
     */
    class MessageReceiver extends BroadcastReceiver {
        private final Context context;


        MessageReceiver(@NonNull Context context) {
            this.context = context;
        }

        /**
         * Drops broadcasts whose "package" extra is empty or names another package, so results
         * meant for other apps using this library are ignored. A non-null "authCode" extra marks a
         * login result, otherwise the broadcast is a share result; errCode defaults to -1 when the
         * extra is missing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isContextValid()) {
                return;
            }
            String packageName = intent.getStringExtra("package");
            String curPack = PackageNames.getPackageName(context);
            Logger.debug("weixin receiver:" + packageName + " curPack:" + curPack);
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            if (!packageName.equals(curPack)) {
                return;
            }
            int errorCode = intent.getIntExtra("errCode", -1);
            String code = intent.getStringExtra("authCode");
            String transation = intent.getStringExtra("transation");
            Logger.info("Chat Receiver running errCode:" + errorCode + " transation:" + transation);
            // Login branch: only ERR_OK saves the code, and the follow-up depends on
            // currentAction, 3005 exchanging the code for a token and 3008 reporting success for
            // the user-info flow. Any other errCode here, or any other currentAction, produces no
            // status.
            if (code != null) {
                Logger.info("from command_sendauth, errorCode:" + errorCode + " currentAction " + currentAction);
                if (errorCode == BaseResp.ErrCode.ERR_OK) {
                    AuthStore.saveAuthCode(getActivity(), code);
                    if (currentAction == 3005) {
                        requestAccessToken(code);
                    } else if (currentAction == 3008) {
                        requestUserInfo();
                    }
                }

            } else {
                // Share branch: success is reported with the timeline flag recovered from the
                // echoed transaction prefix, a denial becomes -1008 with the deny text, a user
                // cancel calls cancelListener, and every other code becomes -1006.
                switch (errorCode) {
                    case BaseResp.ErrCode.ERR_OK: {
                        boolean isTimeLine = Scene.isTimeLineScene(transation);
                        Logger.debug("isTimeLine:" + isTimeLine);
                        sendStatus(currentAction, PlatformResponse.create(context, 0), isTimeLine);
                        break;
                    }
                    case BaseResp.ErrCode.ERR_AUTH_DENIED: {
                        sendStatus(currentAction, new PlatformResponse(-1008,
                                context.getString(R.string.weixin_errcode_deny)));
                        break;
                    }
                    case BaseResp.ErrCode.ERR_USER_CANCEL: {
                        cancelListener(currentAction);
                        break;
                    }
                    default: {
                        sendStatus(currentAction, PlatformResponse.create(context, -1006));
                    }
                    break;
                }
            }

        }
    }

    /**
     * Shares a local image whose path is carried in request.title. Checks run in a fixed order: an
     * empty path reports -1004, an unusable Weixin shows a toast or reports -1006, and a path with
     * no file reports -1004. A -1001 status goes out just before the message is handed to the
     * opensdk; the final result arrives later through MessageReceiver.
     */
    private void shareImage(ShareImageRequest request) {
        if (TextUtils.isEmpty(request.title)) {
            notifyStatus(request.getRequestCode(), PlatformResponse.create(getActivity(), -1004),
                    request.listener);
            return;
        }
        Logger.info("getPlatformConfig().getAppKey():" + getConfig().getAppKey());
        IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), getConfig().getAppKey(), false);
        api.registerApp(getConfig().getAppKey());
        // 将该app注册到微信
        if (!isWeixinSupported(getActivity(), api)) {
            // With showToast true the user only sees the toast and the listener is not notified;
            // with it false the listener gets -1006 carrying the message. A caller's own
            // errorMessage replaces the default not-installed text.
            if (TextUtils.isEmpty(request.errorMessage)) {
                request.errorMessage = getActivity().getString(R.string.share_uninstalled_weixin);
            }
            if (request.showToast) {
                Toast.makeText(getActivity(), request.errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                notifyStatus(request.getRequestCode(), new PlatformResponse(-1006,
                        request.errorMessage), request.listener);
            }
            return;
        }
        File imageFile = new File(request.title);
        if (!imageFile.exists()) {
            notifyStatus(request.getRequestCode(), PlatformResponse.create(getActivity(), -1004),
                    request.listener);
            return;
        }
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(request.title);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // A missing title falls back to the app_name string resource followed by the current
        // millisecond time, and the fallback is written back into the request.
        if (TextUtils.isEmpty(request.title7)) {
            request.title7 = PackageNames.getStringResource(getActivity(), "app_name") + System.currentTimeMillis();
        }
        msg.title = request.title7;

        // The thumbnail edge comes from the config but is capped at 96, so a configured 120
        // becomes 96 while 64 stays 64; the decoded bitmap is then converted to bytes for
        // thumbData.
        int frameSize = ((PlatformWeixinConfig) getConfig()).getThumbnailSize();
        if (frameSize > 96) {
            frameSize = 96;
        }
        Bitmap bmp = BitmapHelper.decodeThumbnail(request.title, frameSize, frameSize);
        msg.thumbData = BitmapHelper.toBytes(bmp, true);

        notifyStatus(request.getRequestCode(), new PlatformResponse(-1001, ""), request.listener, request.isTimeLine);
        // A null transaction starts a new share in the chosen scene with a freshly built id; a
        // non-null one answers an existing request from Weixin with a GetMessageFromWX response
        // that reuses that transaction and has no scene.
        if (request.transaction == null) {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img", request.isTimeLine);
            req.message = msg;
            req.scene = request.isTimeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
        } else {
            GetMessageFromWX.Resp req = new GetMessageFromWX.Resp();
            req.transaction = request.transaction;
            req.message = msg;
            api.sendResp(req);
        }

    }

    /**
     * Parameters for shareImage: errorMessage overrides the not-installed text, title7 is the
     * message title, and a set transaction selects the answer-to-Weixin path.
     */
    public static class ShareImageRequest extends RequestParams {
        public String errorMessage;
        public String transaction;
        public String title7;
        public boolean showToast = true;
        public boolean isTimeLine = false;

        /**
         * 3001 identifies image shares in currentAction and in each status sent for them.
         */
        @Override
        protected int getRequestCode() {
            return 3001;
        }
    }


    /**
     * Shares an animated image file from request.title with the same checks and title fallback as
     * shareImage, but always into a chat session, never the timeline, so the pending status
     * carries the timeline flag false.
     */
    private void shareEmoji(ShareEmojiRequest request) {
        if (TextUtils.isEmpty(request.title)) {
            notifyStatus(request.getRequestCode(), PlatformResponse.create(getActivity(), -1004),
                    request.listener);
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), getConfig().getAppKey(), false);
        api.registerApp(getConfig().getAppKey());
        // 将该app注册到微信
        if (!isWeixinSupported(getActivity(), api)) {
            if (TextUtils.isEmpty(request.errorMessage)) {
                request.errorMessage = getActivity().getString(R.string.share_uninstalled_weixin);
            }
            if (request.showToast) {
                Toast.makeText(getActivity(), request.errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                notifyStatus(request.getRequestCode(), new PlatformResponse(-1006,
                        request.errorMessage), request.listener);
            }
            return;
        }
        File imageFile = new File(request.title);
        if (!imageFile.exists()) {
            notifyStatus(request.getRequestCode(), PlatformResponse.create(getActivity(), -1004),
                    request.listener);
            return;
        }
        WXEmojiObject emoji = new WXEmojiObject();
        emoji.emojiPath = request.title;
        WXMediaMessage msg = new WXMediaMessage(emoji);
        if (TextUtils.isEmpty(request.title6)) {
            request.title6 = PackageNames.getStringResource(getActivity(), "app_name") + System.currentTimeMillis();

        }
        msg.title = request.title6;

        int frameSize = ((PlatformWeixinConfig) getConfig()).getThumbnailSize();
        if (frameSize > 96) {
            frameSize = 96;
        }
        Bitmap bmp = BitmapHelper.decodeThumbnail(request.title, frameSize, frameSize);
        msg.thumbData = BitmapHelper.toBytes(bmp, true);
        notifyStatus(request.getRequestCode(), new PlatformResponse(-1001, ""), request.listener, false);

        // As in shareImage, a set transaction answers a request from Weixin rather than starting a
        // new chat share.
        if (request.transaction == null) {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("emoji", false);
            req.scene = SendMessageToWX.Req.WXSceneSession;
            req.message = msg;
            api.sendReq(req);
        } else {
            GetMessageFromWX.Resp req = new GetMessageFromWX.Resp();
            req.transaction = request.transaction;
            req.message = msg;
            api.sendResp(req);
        }

    }

    /**
     * Parameters for shareEmoji: title6 is the message title and transaction, when set, ties the
     * reply to a request from Weixin.
     */
    public static class ShareEmojiRequest extends RequestParams {
        public String errorMessage;
        public String transaction;
        public String title6;
        public boolean showToast = true;

        @Override
        protected int getRequestCode() {
            return 3002;
        }
    }


    /**
     * Shares a link. The URL and description are required; a thumbnail source, either a path in
     * title or a ready bitmap, is required only when needThumbnail is true. The description
     * becomes the message title, and description6, when present, the message body.
     */
    private void shareWebpage(ShareWebpageRequest request) {
        if ((request.needThumbnail && TextUtils.isEmpty(request.title) && request.thumbnail == null)
                || TextUtils.isEmpty(request.webpageUrl) || TextUtils.isEmpty(request.description)) {
            notifyStatus(request.getRequestCode(), PlatformResponse.create(getActivity(), -1004),
                    request.listener);
            return;
        }

        IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), getConfig().getAppKey(), false);
        api.registerApp(getConfig().getAppKey());
        // 将该app注册到微信
        if (!isWeixinSupported(getActivity(), api)) {
            if (TextUtils.isEmpty(request.errorMessage)) {
                request.errorMessage = getActivity().getString(R.string.share_uninstalled_weixin);
            }
            if (request.showToast) {
                Toast.makeText(getActivity(), request.errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                notifyStatus(request.getRequestCode(), new PlatformResponse(-1006,
                                request.errorMessage),
                        request.listener);
            }
            return;
        }
        WXWebpageObject web = new WXWebpageObject();
        web.webpageUrl = request.webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(web);
        msg.title = request.description;
        if (!TextUtils.isEmpty(request.description6)) {
            msg.description = request.description6;
        }
        // The pending status is sent before the thumbnail is resolved, so a failed decode later
        // reports -1004 after the listener has already seen -1001.
        notifyStatus(request.getRequestCode(), new PlatformResponse(-1001, ""), request.listener, request.isTimeLine);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage", request.isTimeLine);
        req.message = msg;
        req.scene = request.isTimeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        // Thumbnail priority: none when needThumbnail is false, then the caller's bitmap, then a
        // bitmap decoded from the title path at the capped size; a decoded bitmap is stored back
        // into request.thumbnail.
        if (!request.needThumbnail) {
            api.sendReq(req);
            return;
        }

        if (request.thumbnail != null) {
            msg.thumbData = BitmapHelper.toBytes(request.thumbnail, true);
            api.sendReq(req);
            return;
        }

        int frameSize = ((PlatformWeixinConfig) getConfig()).getThumbnailSize();
        if (frameSize > 96) {
            frameSize = 96;
        }
        Bitmap bmp = BitmapHelper.decodeThumbnail(request.title, frameSize, frameSize);
        if (bmp != null) {
            request.thumbnail = bmp;
            msg.thumbData = BitmapHelper.toBytes(request.thumbnail, true);
            api.sendReq(req);
            return;
        }

        // Reached only when decoding the title path yields no bitmap, in which case nothing is
        // sent to Weixin.
        notifyStatus(request.getRequestCode(), PlatformResponse.create(getActivity(), -1004),
                request.listener);
    }

    /**
     * Parameters for shareWebpage; needThumbnail defaults to true, making a thumbnail source
     * mandatory unless the caller turns it off.
     */
    public static class ShareWebpageRequest extends RequestParams {
        public String errorMessage;
        public String webpageUrl;
        public Bitmap thumbnail;
        public String description6;
        public boolean showToast = true;
        public boolean isTimeLine = false;
        public boolean needThumbnail = true;

        @Override
        protected int getRequestCode() {
            return 3003;
        }
    }


    /**
     * Opens the Weixin launcher activity with the caller's intent action. The component is named
     * explicitly so the intent reaches that activity directly; a launch failure is only logged,
     * and neither success nor failure sends a status.
     */
    private void openWeixin(OpenWeixinRequest request) {
        if (TextUtils.isEmpty(request.action)) {
            notifyStatus(request.getRequestCode(), PlatformResponse.create(getActivity(), -1004),
                    request.listener);
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), getConfig().getAppKey(), false);
        api.registerApp(getConfig().getAppKey());
        // 将该app注册到微信
        if (!isWeixinSupported(getActivity(), api)) {
            if (TextUtils.isEmpty(request.uninstalledMessage)) {
                request.uninstalledMessage = getActivity().getString(R.string.share_uninstalled_weixin);
            }
            if (request.showToast) {
                Toast.makeText(getActivity(), request.uninstalledMessage, Toast.LENGTH_SHORT).show();
            } else {
                notifyStatus(request.getRequestCode(), new PlatformResponse(-1006,
                        request.uninstalledMessage), request.listener);
            }
            return;
        }

        try {

            Intent intent = new Intent(request.action);
            intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("LauncherUI_From_Biz_Shortcut", true);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            Logger.error("关注微信失败");
        }

    }


    /**
     * Parameters for openWeixin: action is required, and uninstalledMessage replaces the default
     * not-installed text.
     */
    public static class OpenWeixinRequest extends RequestParams {
        public String uninstalledMessage;
        public String action;
        public boolean showToast = true;

        @Override
        protected int getRequestCode() {
            return 3004;
        }
    }

    /**
     * Exchanges an auth code for an access token; MessageReceiver calls it when a login result
     * arrives while currentAction is 3005. A progress dialog covers the network call and is
     * dismissed in both callbacks, and results go out through sendStatus under code 3005.
     */
    private void requestAccessToken(final String code) {
        if (!isContextValid()) {
            return;
        }
        final Dialog dialog = ProgressDialogs.create(getActivity(), getActivity().getString(R.string.share_processing), false);
        dialog.show();
        PlatformWeixinConfig config = (PlatformWeixinConfig) getConfig();
        WeixinApi.getAccessToken(config.getAppKey(), config.getAppSecret(), code, new ApiCallback() {
            @Override
            public boolean onResponse(String url, long timestamp, String result) {
                Logger.debug("doRealAccesstokenByCode response received");
                if (!isContextValid()) {
                    return false;
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
                // A response with access_token stores the token and open id and reports 0; one
                // without it is read as a Weixin error and reported with its errcode and errmsg.
                // An empty body or a JSON failure, including a missing key in either branch, falls
                // through to -1006.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("access_token")) {
                            String accessToken = json.getString("access_token");
                            int expiresIn = json.getInt("expires_in");
                            String openId = json.getString("openid");
                            AuthStore.saveAccessToken(getActivity(), accessToken);
                            AuthStore.saveOpenId(getActivity(), openId);
                            Logger.debug("doRealAccesstokenByCode: -expiresIn" + expiresIn + " saveOpenId:" +
                                    openId);
                            sendStatus(3005, PlatformResponse.create(getActivity(), 0));
                            return true;
                        } else {
                            int errcode = json.getInt("errcode");
                            String errmsg = json.getString("errmsg");
                            Logger.debug("doRealAccesstokenByCode:" + errcode + " -expiresIn" + errmsg);
                            sendStatus(3005, new PlatformResponse(errcode, errmsg));
                            return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error(e.getMessage());
                    }
                }

                sendStatus(3005, PlatformResponse.create(getActivity(), -1006));
                return false;
            }

            // Transport failures, as opposed to error bodies, are reported as -1005.
            @Override
            public void onError(String url, long timestamp, int statusCode, Exception e) {
                if (!isContextValid()) {
                    return;
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
                sendStatus(3005, PlatformResponse.create(getActivity(), -1005));
            }

        });

    }


    /**
     * Shares an image like shareImage but lets the caller set thumbnail compression. Here title
     * must name an existing file and is used only for the thumbnail, while imagePath is the image
     * actually sent; quality must lie in 0..100 inclusive, so 101 or -1 is rejected with -1004.
     */
    private void shareImageWithQuality(ShareImageWithQualityRequest request) {
        if (TextUtils.isEmpty(request.title) || TextUtils.isEmpty(request.imagePath) || request.quality < 0
                || request.quality > 100) {
            notifyStatus(request.getRequestCode(), PlatformResponse.create(getActivity(), -1004),
                    request.listener);
            return;
        }

        IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), getConfig().getAppKey(), false);
        api.registerApp(getConfig().getAppKey());
        // 将该app注册到微信
        if (!isWeixinSupported(getActivity(), api)) {
            if (TextUtils.isEmpty(request.errorMessage)) {
                request.errorMessage = getActivity().getString(R.string.share_uninstalled_weixin);
            }
            if (request.showToast) {
                Toast.makeText(getActivity(), request.errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                notifyStatus(request.getRequestCode(), new PlatformResponse(-1006,
                                request.errorMessage),
                        request.listener);
            }
            return;
        }
        File imageFile = new File(request.title);
        if (!imageFile.exists()) {
            notifyStatus(request.getRequestCode(), PlatformResponse.create(getActivity(), -1004),
                    request.listener);
            return;
        }

        WXImageObject imgObj = new WXImageObject();
        imgObj.imagePath = request.imagePath;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        if (TextUtils.isEmpty(request.title8)) {
            request.title8 = PackageNames.getStringResource(getActivity(), "app_name") + System.currentTimeMillis();

        }
        msg.title = request.title8;

        int frameSize = ((PlatformWeixinConfig) getConfig()).getThumbnailSize();
        if (frameSize > 96) {
            frameSize = 96;
        }
        Bitmap bmp = BitmapHelper.decodeThumbnail(request.title, frameSize, frameSize);
        // Thumbnail bytes use the request's format and quality, which are PNG at 100 unless the
        // caller changes them.
        msg.thumbData = BitmapHelper.toBytes(bmp, true, request.compressFormat, request.quality);
        notifyStatus(request.getRequestCode(), new PlatformResponse(-1001, ""), request.listener, request.isTimeLine);
        if (request.transaction == null) {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img", request.isTimeLine);
            req.message = msg;
            req.scene = request.isTimeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
        } else {
            GetMessageFromWX.Resp req = new GetMessageFromWX.Resp();
            req.transaction = request.transaction;
            req.message = msg;
            api.sendResp(req);
        }
    }


    /**
     * Parameters for shareImageWithQuality: inherits compressFormat and quality from
     * ImageCompressOptions and uses title8 as the message title.
     */
    public static class ShareImageWithQualityRequest extends ImageCompressOptions {
        public String errorMessage;
        public String imagePath;
        public String title8;
        public String transaction;
        public boolean showToast = true;
        public boolean isTimeLine = false;

        @Override
        protected int getRequestCode() {
            return 3009;
        }
    }


    /**
     * Starts a login whose code will be exchanged for a token; the receiver picks
     * requestAccessToken because execute stored 3005 in currentAction.
     */
    private void sendAccessTokenRequest(AccessTokenRequest request) {
        BaseAuthRequest params = request;
        sendAuthRequest(params);
    }

    /**
     * 3005 is the value MessageReceiver and requestAccessToken both use for the token flow, so it
     * must stay in step with them.
     */
    public static class AccessTokenRequest extends BaseAuthRequest {

        @Override
        protected int getRequestCode() {
            return 3005;
        }
    }

    /**
     * Starts a login for the user-info flow; because execute stored 3008, the receiver answers the
     * returned code with requestUserInfo.
     */
    private void sendUserInfoRequest(UserInfoRequest request) {
        BaseAuthRequest params = request;
        sendAuthRequest(params);
    }

    /**
     * 3008 must match the value checked in MessageReceiver and sent by requestUserInfo.
     */
    public static class UserInfoRequest extends BaseAuthRequest {

        @Override
        protected int getRequestCode() {
            return 3008;
        }
    }

    /**
     * Shares a file as app data. The path in title must exist and title4 and description4 must be
     * non-empty, otherwise -1004 is reported. The thumbnail is decoded from the same path at the
     * capped size, and extInfo is attached only when non-empty.
     */
    private void shareFile(ShareFileRequest request) {
        if (TextUtils.isEmpty(request.title) || !new File(request.title).exists() ||
                TextUtils.isEmpty(request.title4) || TextUtils.isEmpty(request.description4)) {
            notifyStatus(request.getRequestCode(), PlatformResponse.create(getActivity(), -1004),
                    request.listener);
            return;
        }

        IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), getConfig().getAppKey(), false);
        api.registerApp(getConfig().getAppKey());
        // 将该app注册到微信
        if (!isWeixinSupported(getActivity(), api)) {
            if (TextUtils.isEmpty(request.errorMessage)) {
                request.errorMessage = getActivity().getString(R.string.share_uninstalled_weixin);
            }
            if (request.showToast) {
                Toast.makeText(getActivity(), request.errorMessage, Toast.LENGTH_SHORT).show();
            } else {
                notifyStatus(request.getRequestCode(), new PlatformResponse(-1006,
                                request.errorMessage),
                        request.listener);
            }
            return;
        }
        WXAppExtendObject appdata = new WXAppExtendObject();
        appdata.filePath = request.title;

        if (!TextUtils.isEmpty(request.extInfo)) {
            appdata.extInfo = request.extInfo;
        }

        int frameSize = ((PlatformWeixinConfig) getConfig()).getThumbnailSize();
        if (frameSize > 96) {
            frameSize = 96;
        }
        Bitmap bmp = BitmapHelper.decodeThumbnail(request.title, frameSize, frameSize);

        WXMediaMessage msg = new WXMediaMessage();
        msg.setThumbImage(bmp);
        msg.title = request.title4;
        msg.description = request.description4;
        msg.mediaObject = appdata;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction uses the "appdata" prefix plus the scene prefix, so MessageReceiver can
        // recover the timeline flag for this share too.
        req.transaction = buildTransaction("appdata", request.isTimeLine);
        req.message = msg;
        req.scene = request.isTimeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * Parameters for shareFile: title4 and description4 become the message title and body.
     */
    public static class ShareFileRequest extends RequestParams {
        public String errorMessage;
        public String title4;
        public String extInfo;
        public String description4;
        public boolean showToast = true;
        public boolean isTimeLine = false;

        @Override
        protected int getRequestCode() {
            return 3007;
        }
    }

    /**
     * Options for updateUserInfo: silent true or showDialog false suppresses the progress dialog;
     * checkUserInterval enables the cache and refresh-interval checks, and checkData decides
     * whether a cached hit is followed by a refresh check.
     */
    public static class UpdateUserInfoRequest extends RequestParams {
        public boolean silent = false;
        public boolean showDialog = true;
        public boolean checkData = true;
        public boolean checkUserInterval = true;

        @Override
        protected int getRequestCode() {
            return 3006;
        }

    }

    /**
     * Fetches the Weixin profile for the access token and open id saved by an earlier token
     * exchange; when either is empty it reports -1002 and sends no request.
     */
    private void updateUserInfo(final UpdateUserInfoRequest request) {
        final Dialog dialog;
        String accessToken = AuthStore.getAccessToken(getActivity());
        String openId = AuthStore.getOpenId(getActivity());
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(openId)) {
            notifyStatus(request.getRequestCode(), PlatformResponse.create(getActivity(), -1002),
                    request.listener);
            return;
        }

        UserInfo userInfo = null;
        // With checkUserInterval, a cached profile is reported at once with code 0; then checkData
        // false stops there, and otherwise the fetch goes ahead only if the configured interval
        // says an update is due. The listener can therefore hear success twice, first with cached
        // and then with fresh data. Without checkUserInterval both checks are skipped and the
        // fetch always runs.
        if (request.checkUserInterval) {
            userInfo = AuthStore.getCachedUserInfo(getActivity());
            if (userInfo != null) {
                notifyStatus(request.getRequestCode(), PlatformResponse.create(getActivity(), 0),
                        request.listener, userInfo);
                if (!request.checkData) {
                    Logger.info("You choose no check data lately");
                    return;
                }
            }

            if (!AuthStore.shouldUpdateUserInfo(getActivity(), ((PlatformWeixinConfig) getConfig()).getUserInterval())) {
                Logger.info("No need to update UserInfo");
                return;
            }
        }

        if (request.silent || !request.showDialog) {
            dialog = null;
        } else {
            dialog = ProgressDialogs.create(getActivity(), getActivity().getString(R.string.share_processing), true);
            dialog.show();
        }

        notifyStatus(request.getRequestCode(), new PlatformResponse(-1001, ""), request.listener);
        final Dialog progressDialog = dialog;


        // The request itself is passed to WeixinApi along with the token and open id.
        WeixinApi.fetchUserInfo(accessToken, openId, request, new ApiCallback() {
            @Override
            public boolean onResponse(String url, long timestamp, String result) {
                if (!isContextValid()) {
                    return false;
                }
                // Dismissal is posted through runOnUiThread, and an exception from dismiss is
                // printed rather than thrown.
                if (progressDialog != null && progressDialog.isShowing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                if (!TextUtils.isEmpty(result)) {
                    try {
                        // parse the result Json
                        JSONObject json = new JSONObject(result);
                        // A body with errcode is translated through buildError. Otherwise the
                        // profile is reported with code 0 only if parsing returns a user and
                        // saving succeeds; anything else, including a JSON parse failure, falls
                        // through to -1006.
                        if (json.has("errcode")) {
                            int errorCode = json.getInt("errcode");
                            notifyStatus(request.getRequestCode(), buildError(errorCode), request.listener);
                            return false;
                        }
                        // try to parse user info from json
                        UserInfo user = AuthStore.parseUserInfo(result);
                        if (user != null) {
                            if (AuthStore.saveUserInfo(getActivity(), result)) {
                                notifyStatus(request.getRequestCode(), PlatformResponse.create(getActivity(), 0),
                                        request.listener, user);
                                return true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                notifyStatus(request.getRequestCode(), PlatformResponse.create(getActivity(), -1006),
                        request.listener);
                return false;
            }


            // A network failure dismisses the dialog and reports -1005.
            @Override
            public void onError(String url, long timestamp, int statusCode, Exception e) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                notifyStatus(request.getRequestCode(), PlatformResponse.create(getActivity(), -1005),
                        request.listener);
            }
        });

    }


    /**
     * Shared fields for login requests: failMessage overrides the not-installed text and showToast
     * chooses between a toast and a listener status. Its code 0 is replaced by 3005 or 3008 in the
     * two subclasses.
     */
    private static class BaseAuthRequest extends RequestParams {
        public String failMessage;
        public boolean showToast = true;

        @Override
        protected int getRequestCode() {
            return 0;
        }
    }

    /**
     * Weixin counts as usable only when it is installed and also reports a supported API level at
     * or above the fixed threshold.
     */
    private static boolean isWeixinSupported(
            Context context, IWXAPI api) {
        boolean installed = api.isWXAppInstalled();
        boolean supportApi = api.getWXAppSupportAPI() >= 0x21020001;
        return (installed && supportApi);
    }


    /**
     * Sends a login request asking for the snsapi_userinfo scope with state "none". No status is
     * sent here; the auth code returns through the result broadcast, where MessageReceiver saves
     * it and picks the next step from currentAction.
     */
    private void sendAuthRequest(BaseAuthRequest request) {
        final IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), getConfig().getAppKey(), false);
        api.registerApp(getConfig().getAppKey());
        // 将该app注册到微信
        if (!isWeixinSupported(getActivity(), api)) {
            if (TextUtils.isEmpty(request.failMessage)) {
                request.failMessage = getActivity().getString(R.string.share_uninstalled_weixin);
            }
            if (request.showToast) {
                Toast.makeText(getActivity(), request.failMessage, Toast.LENGTH_SHORT).show();
            } else {
                notifyStatus(request.getRequestCode(), new PlatformResponse(-1006,
                                request.failMessage),
                        request.listener);
            }
            return;
        }

        PlatformWeixinConfig config = (PlatformWeixinConfig) getConfig();

        //这里实现客户端获取auth_code
        String mScope = "snsapi_userinfo";
        String mState = "none";
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = mScope;
        req.state = mState;
        api.sendReq(req);
    }

    /**
     * Shares a mini program card, copying each field from the request unchanged. The transaction
     * and scene come from the caller rather than from buildTransaction, so the timeline flag
     * recovered by MessageReceiver depends on the caller's transaction prefix.
     */
    private void shareMiniProgram(ShareMiniProgramRequest request) {
        IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), getConfig().getAppKey(), false);
        api.registerApp(getConfig().getAppKey());
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = request.webpageUrl;
        miniProgram.userName = request.userName;
        miniProgram.path = request.path;
        miniProgram.miniprogramType = request.miniprogramType;
        WXMediaMessage miniProgramMsg = new WXMediaMessage(miniProgram);
        miniProgramMsg.title = request.title5;
        miniProgramMsg.description = request.description5;
        miniProgramMsg.setThumbImage(request.thumbnail);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = request.transaction;
        req.message = miniProgramMsg;
        req.scene = request.scene;
        api.sendReq(req);
    }

    /**
     * Opens a mini program in Weixin; when Weixin is unusable it shows the default not-installed
     * toast and notifies no listener. path is copied only when non-null, leaving the opensdk
     * default otherwise.
     */
    private void launchMiniProgram(LaunchMiniProgramRequest request) {
        IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), getConfig().getAppKey(), false);
        api.registerApp(getConfig().getAppKey());
        if (!isWeixinSupported(getActivity(), api)) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.share_uninstalled_weixin), Toast.LENGTH_SHORT).show();
            return;
        }

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = request.userName;
        if (request.path != null) {
            req.path = request.path;
        }
        req.miniprogramType = request.miniprogramType;
        api.sendReq(req);
    }

    /**
     * Completes the user-info login step by reporting success under 3008; the profile itself is
     * fetched separately through updateUserInfo.
     */
    private void requestUserInfo() {
        sendStatus(3008, PlatformResponse.create(getActivity(), 0));
    }


    /**
     * Base for requests that control thumbnail compression; the defaults are PNG at quality 100,
     * the upper end of the range shareImageWithQuality accepts.
     */
    protected static abstract class ImageCompressOptions extends RequestParams {
        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        public int quality = 100;
    }


    /**
     * Inherits userName, path and miniprogramType from LaunchMiniProgramRequest and adds the card
     * content; its code 3010 replaces the inherited 3011, and this inheritance is why execute
     * tests for it first.
     */
    public static class ShareMiniProgramRequest extends LaunchMiniProgramRequest {
        public String webpageUrl;
        public String title5;
        public String description5;
        public Bitmap thumbnail;
        public String transaction;
        public int scene;

        @Override
        protected int getRequestCode() {
            return 3010;
        }
    }

    /**
     * Parameters for launchMiniProgram; miniprogramType defaults to the opensdk's release type
     * constant.
     */
    public static class LaunchMiniProgramRequest extends RequestParams {
        public String userName;
        public String path;
        public int miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;

        @Override
        protected int getRequestCode() {
            return 3011;
        }
    }


}
