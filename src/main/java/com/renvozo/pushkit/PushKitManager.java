/*
 * Coordinates push-channel setup and token uploads on one background HandlerThread. Several entry
 * points pack their arguments into a Message tagged with a WORK_HANDLE_* code and post it to
 * workHandler. On that thread, handleMessage sends each message to the network requests in
 * PushRequests, to the channel proxy, or to the tag, task and device managers, which are built on
 * first use. The singleton needs appContext to be set through init before getInstance is called.
 * notifyUploadToken chooses a single or combined upload from PushConfig state, and
 * updateTokenCache drops any upload whose tokens match those already queued. The flags
 * hasRequestStrategy and needLaunchBind are written by the work thread and read by callers.
 */
package com.renvozo.pushkit;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Pair;
import android.util.SparseArray;

import com.renvozo.library.optimus.log.LogSwitch;
import com.renvozo.pushkit.sdk.InitOptions;
import com.renvozo.pushkit.sdk.MeituPush;
import com.renvozo.pushkit.sdk.info.PushChannel;
import com.renvozo.pushkit.sdk.info.PushInfo;
import com.renvozo.pushkit.sdk.info.TokenInfo;

import okhttp3.OkHttpClient;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Implements Handler.Callback so the work thread's Handler delivers every message to handleMessage
 * below; one instance exists per process and is reached through getInstance.
 */
public class PushKitManager implements Handler.Callback {

    /**
     * Message.what codes for the work handler; each must stay distinct because handleMessage
     * switches on them. Codes 16, 18 and 19 are package-visible so other classes in this package
     * can post them.
     */
    private static final int WORK_HANDLE_REQ_INIT = 1;
    private static final int WORK_HANDLE_UPLOAD_TOKEN = 2;
    private static final int WORK_HANDLE_REQ_STRATEGY = 3;
    private static final int WORK_HANDLE_RELEASE_LAZYINIT_CHANNEL = 4;
    private static final int WORK_HANDLE_REQ_PUSH_CLICKED = 5;
    private static final int WORK_HANDLE_RECEIVE_PUSHINFO_ACK = 6;
    private static final int WORK_HANDLE_BIND_ALIASES = 7;
    private static final int WORK_HANDLE_UNBIND_ALIASES = 8;
    private static final int WORK_HANDLE_ON_ALIAS_BINDED = 9;
    private static final int WORK_HANDLE_ON_ALIAS_UNBINDED = 10;
    private static final int WORK_HANDLE_CHECK_REQ_DEV_ID = 11;
    private static final int WORK_HANDLE_CONFIRM_DEV_ID = 12;
    private static final int WORK_HANDLE_BIND_TAGS = 13;
    private static final int WORK_HANDLE_UNBIND_ALL_TAGS = 14;
    private static final int WORK_HANDLE_UNBIND_TAGS = 15;
    static final int WORK_HANDLE_UPLOAD_DEV_ID = 16;
    private static final int WORK_HANDLE_DELAY_CHECK_IF_REQUEST = 17;
    static final int WORK_HANDLE_UPLOAD_BEEN_WAKE = 18;
    static final int WORK_HANDLE_UPLOAD_PUSH_TASKS = 19;

    static boolean initialized = false;
    /**
     * Double-checked locking in getInstance relies on volatile so another thread never sees a
     * half-built instance.
     */
    private static volatile PushKitManager instance;
    /**
     * Created lazily under the class lock in getInstance's constructor path; volatile for the
     * double-checked read in getWorkHandler.
     */
    private volatile Handler workHandler;
    /**
     * Must be non-null before the first getInstance call, otherwise getInstance throws; init is
     * the setter that also builds the instance.
     */
    public static volatile Context appContext = null;

    /**
     * 策略请求是否已成功
     */
    private boolean hasRequestStrategy = false;
    /**
     * Non-null means registration has been posted; registerConnectivityReceiver returns early on
     * non-null, and turnOffChannels unregisters it and resets it to null.
     */
    private InnerReceiver connectivityReceiver;
    /**
     * Starts true, so the first notifyUploadToken after launch requests an upload even with
     * unchanged tokens; after each upload message it becomes the negation of the upload call's
     * result.
     */
    private boolean needLaunchBind = true;
    private TagManager tagManager;
    private PushTaskManager pushTaskManager;
    private DeviceManager deviceManager;
    private AppMonitor appMonitor;
    private WakeManager wakeManager;
    /**
     * Last TokenInfo queued for upload, keyed by push channel id; only touched through the
     * synchronized updateTokenCache and clearTokenCache.
     */
    private SparseArray<TokenInfo> tokenCache = new SparseArray<>();
    /**
     * One HTTP client with the common-params and signature interceptors, built when the manager is
     * constructed and handed out by getTaskExecutor.
     */
    private OkHttpClient taskExecutor = PushKitHelper.buildHttpClient(new CommonParamsInterceptor(), new SignatureInterceptor());
    private PushChannelProxy channelRouter;
    private TokenFilter tokenFilter = new TokenFilter();
    /**
     * Shared by PushTaskManager and DeviceManager. Trigger 2 also refreshes the device id, and
     * every trigger is forwarded to the task manager and to markNoWake.
     */
    private PushStatusListener stateListener = new PushStatusListener() {
        @Override
        public void onStatus(int trigger) {
            if (trigger == 2) {
                getDeviceManager().refreshDeviceId();
            }
            getPushTaskManager().onTrigger(trigger);
            PushConfig.getInstance().markNoWake(trigger);
        }
    };

    /**
     * The context is cast to Application, so it must be the application context, or the cast
     * throws.
     */
    private PushKitManager(Context context) {
        appContext = context;
        Application application = (Application) context;
        Application.ActivityLifecycleCallbacks callbacks = new ActivityLifecycleTracker(this);
        application.registerActivityLifecycleCallbacks(callbacks);
        channelRouter = new PushChannelProxy();
        // Creates the work thread here, so the workHandler field is non-null once the singleton
        // exists; later methods use the field directly. After 2000 ms the device manager runs
        // checkIfRequest.
        getWorkHandler().sendEmptyMessageDelayed(WORK_HANDLE_DELAY_CHECK_IF_REQUEST, 2000);
    }

    /**
     * Throws until appContext has been set; init sets it and then calls this method.
     */
    public static PushKitManager getInstance() {
        if (instance == null) {
            synchronized (PushKitManager.class) {
                if (instance == null) {
                    if (appContext == null) {
                        throw new AndroidRuntimeException("Must call MeituPush.initContextAndSmallIcon(context, int) when Application.onCreate() first.");
                    }
                    instance = new PushKitManager(appContext);
                }
            }
        }
        return instance;
    }

    /**
     * Null is rejected before being stored; calling again replaces appContext but reuses the
     * existing instance.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new AndroidRuntimeException("applicationContext is null");
        }
        PushKitManager.appContext = context;
        getInstance();
    }

    /**
     * Both cache updates always run (no short-circuit), so each channel's slot is refreshed.
     * Example: the main token is unchanged and the manufacturer token is new, so changeMt=false
     * and changeManu=true, and the pair is posted. A null token counts as unchanged.
     */
    private void uploadTokenIfChanged(TokenInfo reqTokenInfoMt, TokenInfo reqTokenInfoManu) {
        boolean changeMt = updateTokenCache(reqTokenInfoMt);
        boolean changeManu = updateTokenCache(reqTokenInfoManu);
        boolean needUlpoad = changeMt || changeManu;
        PushKitHelper.getLogger().info("notifyUploadToken=" + needUlpoad + ", main="
                + changeMt + " manu=" + changeManu);
        if (needUlpoad) {
            Message msg = Message.obtain();
            msg.what = WORK_HANDLE_UPLOAD_TOKEN;
            // A null second element makes handleMessage take the single-token upload path.
            msg.obj = new Pair<TokenInfo, TokenInfo>(reqTokenInfoMt, reqTokenInfoManu);
            workHandler.sendMessage(msg);
        }
    }

    /**
     * Only a reported change of the stored notification switch (enable maps to 1, disable to 0)
     * leads to a token re-upload; repeating the same value does nothing.
     */
    public static void setPushEnabled(boolean enable) {
        boolean change = PushConfig.getInstance().setShowNewNotification(enable ? 1 : 0);
        if (change) {
            PushKitManager.getInstance().notifyNeedUploadToken();
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns the stored device id when one exists; otherwise it derives one, persists it, and
     * returns it, so later calls return the same value.
     */
    public static String generateDeviceId(Context context) {
        String res = PushConfig.getInstance().getDeviceId();
        if (!TextUtils.isEmpty(res)) {
            return res;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The fixed prefix "35" is followed by 13 single digits, each the length of a Build field
        // mod 10, then Build.SERIAL. Example: a BRAND of length 12 contributes 2 and a MODEL of
        // length 7 contributes 7.
        String serial = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
                + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
                + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
                + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
                + (Build.USER.length() % 10) //13 digits
                + Build.SERIAL;
        // Each int hashCode is widened to a long half of the UUID, so equal serial and ANDROID_ID
        // strings always give the same id.
        UUID uuid = new UUID(serial.hashCode(), androidId.hashCode());
        res = uuid.toString();
        PushConfig.getInstance().setDeviceId(res);
        return res;
    }

    /**
     * Returns true and stores the token only when TokenInfo.isDiff finds it differs from the
     * cached entry for its channel (null when there is none); a null token returns false.
     */
    private synchronized boolean updateTokenCache(TokenInfo tokenInfo) {
        if (tokenInfo == null) {
            return false;
        }
        int key = tokenInfo.pushChannel.getPushChannelId();
        boolean bDiff = TokenInfo.isDiff(tokenCache.get(key), tokenInfo);
        if (bDiff) {
            tokenCache.put(key, tokenInfo);
        }
        return bDiff;
    }

    /**
     * A country stored in PushConfig wins; otherwise the default locale's country code is used,
     * which may be an empty string.
     */
    public static String getCountry(Context context) {
        String country = PushConfig.getInstance().getCountry();
        if (TextUtils.isEmpty(country)) {
            Locale defaultLocale = Locale.getDefault();
            country = defaultLocale.getCountry();
        }
        return country;
    }

    /**
     * A stored app language wins; otherwise Locale.getDefault().toString() is returned, for
     * example "en_US".
     */
    public static String getLocale(Context context) {
        String language = PushConfig.getInstance().getAppLang();
        if (!TextUtils.isEmpty(language)) {
            return language;
        }
        Resources curResources = context.getResources();
        Configuration config = curResources.getConfiguration();
        Locale local = config.locale;
        Locale curLocale = Locale.getDefault();
        return curLocale.toString();
    }

    /**
     * 注册网络变化及应用安装/卸载的监听
     */
    private void registerConnectivityReceiver() {
        // Guards against double registration; the field is assigned before the main-thread post
        // runs, so a second call returns here even if registration has not happened yet.
        if (connectivityReceiver != null) {
            return;
        }
        // The receiver is only registered on API 24 and above; on API 26 and above the filter also
        // takes package add and remove broadcasts, whose intents carry package: data URIs matched
        // by the added scheme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                filter.addDataScheme("package");
            }
            connectivityReceiver = new InnerReceiver();
            // Registration is posted to run on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    appContext.registerReceiver(connectivityReceiver, filter);
                    PushKitHelper.getLogger().info("pushkit register CONNECTIVITY_ACTION "
                            + Build.VERSION.SDK_INT);
                }
            });
        }
    }

    /**
     * Turns off every channel in the list except the two given ids; callers pass
     * PushChannel.NONE's id as exceptId2 to keep only one channel.
     */
    public void disableOtherChannels(int exceptId1, int exceptId2) {
        int[] arr = new int[8];
        arr[0] = PushChannel.GE_TUI.getPushChannelId();
        arr[1] = PushChannel.XIAO_MI.getPushChannelId();
        arr[2] = PushChannel.FCM.getPushChannelId();
        arr[3] = PushChannel.MT_PUSH.getPushChannelId();
        arr[4] = PushChannel.HUA_WEI.getPushChannelId();
        arr[5] = PushChannel.MEI_ZU.getPushChannelId();
        arr[6] = PushChannel.OPPO.getPushChannelId();
        arr[7] = PushChannel.VIVO.getPushChannelId();
        for (int i = 0; i < arr.length; i++) {
            // NONE is skipped, so a channel constant that maps to NONE's id is never turned off.
            if (arr[i] == PushChannel.NONE.getPushChannelId()) {
                continue;
            }
            if (arr[i] == exceptId1) {
                continue;
            }
            if (arr[i] == exceptId2) {
                continue;
            }
            Class resClazz = null;
            if (channelRouter != null) {
                resClazz = channelRouter.getPushChannelClass(arr[i]);
            }
            // Only ids that the router resolves to a class are turned off; unknown ids are
            // ignored.
            if (resClazz != null) {
                PushChannelProxy.invokeTurnOff(resClazz);
            }
        }
    }

    /************REMOTE USER INTERFACE****************/

    public void requestInit(InitOptions options, boolean isDebug, PushChannel[] arr) {
        // Only queues the work; initInternal runs later on the work thread, with isDebug passed as
        // 1 or 0 in arg1 and the options and channels in a Pair.
        Message msg = Message.obtain();
        msg.what = WORK_HANDLE_REQ_INIT;
        msg.arg1 = isDebug ? 1 : 0;
        msg.obj = new Pair<InitOptions, PushChannel[]>(options, arr);
        workHandler.sendMessage(msg);
    }

    /**
     * Queues the channel so the work thread releases its lazy initialization through
     * channelRouter.releaseLazyInit.
     */
    public void handleChannelChange(PushChannel pushChannel) {
        Message msg = new Message();
        msg.what = WORK_HANDLE_RELEASE_LAZYINIT_CHANNEL;
        msg.obj = pushChannel;
        workHandler.sendMessage(msg);
    }

    /**
     * Without a current token nothing is acknowledged; pushes whose id is "0" are also skipped.
     * Other pushes are acknowledged from the work thread.
     */
    public void notifyMessageReceived(PushInfo pushInfo) {
        if (MeituPush.getTokenInfo() == null) {
            PushKitHelper.getLogger().warn("notifyMsgReceived deviceToken is null");
            return;
        }
        if (pushInfo != null) {
            if ("0".equals(pushInfo.id)) {
                return;
            }
            Message msg = Message.obtain();
            msg.what = WORK_HANDLE_RECEIVE_PUSHINFO_ACK;
            msg.obj = pushInfo;
            workHandler.sendMessage(msg);
        }
    }


    /**
     * Needs a current token like notifyMessageReceived; the click acknowledgement is sent from the
     * work thread after the logger is initialized there.
     */
    public void requestMessageClicked(PushInfo pushInfo, PushChannel pushChannel) {
        if (MeituPush.getTokenInfo() == null) {
            PushKitHelper.getLogger().warn("requestMsgClicked deviceToken is null");
            return;
        }
        Pair<PushInfo, PushChannel> pair = new Pair<PushInfo, PushChannel>(pushInfo, pushChannel);
        Message msg = Message.obtain();
        msg.what = WORK_HANDLE_REQ_PUSH_CLICKED;
        msg.obj = pair;
        workHandler.sendMessage(msg);
    }

    /**
     * Runs on the caller's thread. It returns early when offline or while the combine mode is
     * undecided (-1). The given token is first stored as pending, so the comparisons below see it.
     */
    public void notifyUploadToken(@Nullable TokenInfo reqTokenInfo) {
        if (!PushKitHelper.isNetworkConnected(appContext)) {
            return;
        }
        int combinePush = MeituPush.isCombine();
        if (combinePush == -1) {
            return;
        }
        PushConfig.getInstance().setPendingTokenInfo(reqTokenInfo);
        //单推状态下收到厂商 token 且 mt 可用时，切换为组推
        if (combinePush == 0 && PushChannel.isManufactor(reqTokenInfo)) {
            // In single mode, a manufacturer token arriving while an MT_PUSH token exists (stored
            // or pending) switches the configuration to combined on that manufacturer's channel;
            // combinePush becomes 1 for the rest of this call.
            TokenInfo curTokenInfo = PushConfig.getInstance().getTokenInfoOf(PushChannel.MT_PUSH);
            if (curTokenInfo == null) {
                curTokenInfo = PushConfig.getInstance().getPendingTokenInfo(PushChannel.MT_PUSH.getPushChannelId());
            }
            if (PushChannel.isMeitu(curTokenInfo)) {
                PushConfig.getInstance().setCombineChannel(reqTokenInfo.pushChannel.getPushChannelId());
                combinePush = 1;
                PushKitHelper.getLogger().info("switch single meitu to combine. notify is manu.");
            }
        }
        TokenInfo realMtToUpload;
        TokenInfo realOtherTokenInfoToUpload;
        TokenInfo curTokenInfo;
        boolean needRequest;
        boolean isReupload = PushConfig.getInstance().isReuploadFlag();
        // Combined mode: for each side, the pending token replaces the stored one when they
        // differ. Example: stored MT_PUSH token A and pending B give diffMt=true, so B is
        // uploaded.
        if (combinePush == 1) {
            realMtToUpload = PushConfig.getInstance().getTokenInfoOf(PushChannel.MT_PUSH);
            realOtherTokenInfoToUpload = PushConfig.getInstance().getCombineTokenInfo();
            curTokenInfo = PushConfig.getInstance().getPendingTokenInfo(PushChannel.MT_PUSH.getPushChannelId());
            TokenInfo curTokenInfoOfShark = PushConfig.getInstance().getPendingTokenInfo(PushConfig.getInstance().getCombineChannel());
            boolean diffMt = TokenInfo.isDiff(realMtToUpload, curTokenInfo);
            boolean diffOthers = TokenInfo.isDiff(realOtherTokenInfoToUpload, curTokenInfoOfShark);
            if (diffMt) {
                realMtToUpload = curTokenInfo;
            }
            if (diffOthers) {
                realOtherTokenInfoToUpload = curTokenInfoOfShark;
            }

            boolean isDiffToUpload = diffMt || diffOthers;
            // The action includes the PUSH_KIT_APP_ID meta-data value; the same explicit intent
            // and request code 0 are used both to arm and to cancel the alarm, so both refer to
            // the same PendingIntent.
            String action = "action.token.timeout." + PushKitHelper.getMetaDataString(PushKitManager.appContext,
                    "PUSH_KIT_APP_ID");
            Intent intent = new Intent(action);
            intent.setClassName(appContext, InnerReceiver.class.getName());
            intent.setPackage(appContext.getPackageName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext,
                    0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            //进行超时设定
            if (realOtherTokenInfoToUpload == null || realMtToUpload == null) {
                // While either token is missing, a 15000 ms alarm is armed and nothing is
                // uploaded; a later call that has both tokens cancels it below.
                PushKitHelper.scheduleAlarm(appContext, pendingIntent, 15000L);
                PushKitHelper.getLogger().warn("setAlarmForTimeout, return");
                return;
            }
            // The second token must come from a manufacturer channel; otherwise the call returns
            // and the alarm set by an earlier call stays armed.
            if (!PushChannel.isManufactor(realOtherTokenInfoToUpload)) {
                PushKitHelper.getLogger().warn("notifyUploadToken return. reqTokenInfoManu is NOT manu. "
                        + realOtherTokenInfoToUpload);
                return;
            }
            PushKitHelper.cancelAlarm(appContext, pendingIntent);//清除超时闹钟
            PushKitHelper.getLogger().info("notifyUploadToken cancelAlarmForTimeout");
            // Any of these three reasons is enough: changed tokens, the re-upload flag, or the
            // first bind after launch.
            needRequest = isDiffToUpload || isReupload || needLaunchBind;
            PushKitHelper.getLogger().info("notifyUploadToken combine:" + needRequest
                    + ", isReupload=" + isReupload
                    + " isDiff=" + isDiffToUpload
                    + " diffMain=" + diffMt
                    + " diffManu=" + diffOthers
                    + " needLaunchBind=" + needLaunchBind);
            if (!needRequest) {
                return;
            }
        } else if (combinePush == 0) {
            // Single mode: when the new token equals the stored single token, the stored instance
            // is uploaded; with no second token, the worker takes the single upload path.
            curTokenInfo = PushConfig.getInstance().getSingleTokenInfo();
            boolean isDiffMain = TokenInfo.isDiff(curTokenInfo, reqTokenInfo);
            if (!isDiffMain) {
                reqTokenInfo = curTokenInfo;
            }
            realMtToUpload = reqTokenInfo;
            realOtherTokenInfoToUpload = null;
            needRequest = isDiffMain || isReupload || needLaunchBind;
            PushKitHelper.getLogger().info("notifyUploadToken single:" + needRequest
                    + ", isReupload=" + isReupload
                    + " isDiff=" + isDiffMain
                    + " needLaunchBind=" + needLaunchBind);
            if (!needRequest) {
                return;
            }
        } else {
            // Any combine value other than 0 or 1 uploads nothing.
            return;
        }
        // Even a needed request is dropped here if both tokens equal the ones already queued;
        // onTokenRequestDone clears that cache so the same tokens can be sent again.
        uploadTokenIfChanged(realMtToUpload, realOtherTokenInfoToUpload);
    }

    /**
     * Accepts one channel (single mode) or two channels of which exactly one is MT_PUSH (combined
     * mode). Example: [X, MT_PUSH] becomes [MT_PUSH, X] below. More than two channels, a null
     * array or an empty array changes nothing.
     */
    public void switchChannels(PushChannel[] arr) {
        if (arr == null || arr.length == 0) {
            PushKitHelper.getLogger().warn("No PushChannel to switch");
            return;
        }
        TokenInfo tokenInfo;
        PushChannel srcChannel;
        PushChannel newChannel = null;
        PushChannel channelOther = null;
        PushChannel channelMine = null;
        if (arr.length == 1) {
            newChannel = arr[0];
        } else if (arr.length == 2) {
            for (int i = 0; i < arr.length; i++) {
                PushChannel channel = arr[i];
                // A null entry is skipped, which leaves one of the two slots empty, so the checks
                // below return.
                if (channel == null) {
                    PushKitHelper.getLogger().warn("channel is null.continue.i=" + i);
                    continue;
                }
                if (channel.getPushChannelId() == PushChannel.MT_PUSH.getPushChannelId()) {
                    channelMine = channel;
                } else {
                    channelOther = channel;
                }
            }
            if (channelMine == null) {
                PushKitHelper.getLogger().warn("arrChannel.length=2 but no MT_PUSH,return.");
                return;
            }
            if (channelOther == null) {
                PushKitHelper.getLogger().warn("arrChannel.length=2 but both are MT_PUSH,return.");
                return;
            }
            newChannel = channelMine;
        } else if (arr.length > 2) {
            PushKitHelper.getLogger().warn("PushChannel.length > 2, return.");
            return;
        }
        PushChannel[] newChannels = null;
        if (channelOther == null) {//单推
            tokenInfo = MeituPush.getTokenInfo();
            srcChannel = tokenInfo != null ? tokenInfo.pushChannel : PushChannel.NONE;
            newChannels = new PushChannel[]{newChannel};
            PushKitHelper.getLogger().info("switch single, switch channel from " + srcChannel + " to channel " + newChannel);
        } else {//组推
            PushKitHelper.getLogger().info("switch combine, channel["
                    + channelOther.name() + "," + "MT_PUSH]");
            newChannels = new PushChannel[]{newChannel, channelOther};
        }
        // NONE stands in for the missing second id; disableOtherChannels skips NONE anyway.
        if (channelOther == null) {
            channelOther = PushChannel.NONE;
        }
        int vendor1 = newChannel.getPushChannelId();
        int vendor2 = channelOther.getPushChannelId();
        // Channels are disabled before the chosen ones are initialized and turned on.
        disableOtherChannels(vendor1, vendor2);//这里即使是单推也要把其它通道置为不可用
        turnOnChannels(newChannels);
    }
    /************REMOTE USER INTERFACE****************/

    public synchronized boolean isFiltered(String token) {
        // A null or empty token counts as filtered (true); otherwise the result of
        // tokenFilter.isUnique is returned, under the instance lock.
        if (TextUtils.isEmpty(token)) {
            return true;
        } else {
            return tokenFilter.isUnique(token);
        }
    }

    /**
     * Runs on the work thread for WORK_HANDLE_REQ_INIT. It stores the init options in PushConfig,
     * records the channel list, queues the strategy request, schedules tasks and registers the
     * receiver. Nothing happens without an app id prefix.
     */
    public void initInternal(InitOptions options, boolean isDebug, PushChannel[] arr) {
        try {
            String appId = PushKitHelper.getAppIdPrefix(appContext);
            if (TextUtils.isEmpty(appId)) {
                PushKitHelper.getLogger().warn("PushkitAppId is null");
                return;
            }

            if (appContext != null) {
                // Switching between debug and release sets the re-upload flag, so the next
                // notifyUploadToken requests an upload even with unchanged tokens.
                if (isDebug != PushConfig.getInstance().isDebug()) {
                    PushConfig.getInstance().setReuploadFlag(true);
                }
                PushConfig.getInstance().setDebug(isDebug);
                if (null != options) {
                    if (options.getShowLog()) {
                        LogSwitch.enable(PushKitHelper.getLogger());
                    } else {
                        LogSwitch.disable(PushKitHelper.getLogger());
                    }
                    PushConfig.getInstance().setShowLog(options.getShowLog());
                    if (!TextUtils.isEmpty(options.getFlavor())) {
                        PushConfig.getInstance().setFlavor(options.getFlavor());
                    }

                    // A uid of 0 and empty strings mean "not given": previously stored values are
                    // kept.
                    if (0 != options.getUid()) {
                        PushConfig.getInstance().setUid(options.getUid());
                    }

                    String imei = options.getImei();
                    if (!TextUtils.isEmpty(imei)) {
                        PushConfig.getInstance().setImei(imei);
                    }
                    String sGID = options.getGID();
                    if (!TextUtils.isEmpty(sGID)) {
                        PushConfig.getInstance().setGid(sGID);
                    }
                    if (!TextUtils.isEmpty(options.getCountry())) {
                        PushConfig.getInstance().setCountry(options.getCountry());
                    }
                    if (!TextUtils.isEmpty(options.getAppLang())) {
                        PushConfig.getInstance().setAppLang(options.getAppLang());
                    }
                    PushConfig.getInstance().setUseHttpSig(options.isUseHttpSig());
                    channelRouter.addLazyInitChannels(options.getLazyInitList());
                }
                JSONArray channelArrays = new JSONArray();
                // arr must not be null: iterating null throws, and the catch below handles it.
                for (PushChannel channel : arr) {
                    channelArrays.put(channel.getPushChannelId());
                }
                String arrayString = channelArrays.toString();
                PushConfig.getInstance().setChannelArray(arrayString);
                PushKitHelper.getLogger().info("Client Channel Array:" + arrayString + " SDK=" + "2.3.0"
                        + (isDebug ? "(debug) " : " ") + appContext.getPackageName() + "=" + Process.myPid());
                PushConfig.getInstance().setVersion(PushKitHelper.getVersionName(appContext));
                PushConfig.getInstance().setOsVersion(PushKitHelper.getSdkVersion());
                // Queued on the same thread that is running this method, so the strategy request
                // starts only after initialization finishes.
                workHandler.sendEmptyMessage(WORK_HANDLE_REQ_STRATEGY);
                getPushTaskManager().scheduleTasks();
                registerConnectivityReceiver();
            } else {
                return;
            }
        } catch (Throwable throwable) {
            // In test mode failures propagate; otherwise they are only logged.
            if (MeituPush.isOpenTest) {
                throw throwable;
            }
            PushKitHelper.getLogger().info("MeituPush init failed", throwable);
        }
    }

    /**
     * Each channel is initialized, then turned on; any exception is logged and the rest are not
     * processed.
     */
    public void turnOnChannels(PushChannel[] arr) {
        try {
            if (channelRouter != null) {
                channelRouter.initChannels(arr);
                channelRouter.turnOnChannels(arr);
            }
        } catch (Exception e) {
            PushKitHelper.getLogger().error(e);
        }
    }

    /**
     * Lazily starts the "pushkit.work" thread, whose Handler calls back into this object. It locks
     * the class object like getInstance, which is reentrant when reached from the constructor.
     */
    public Handler getWorkHandler() {
        if (workHandler == null) {
            synchronized (PushKitManager.class) {
                if (workHandler == null) {
                    HandlerThread thread = new HandlerThread("pushkit.work");
                    thread.start();
                    workHandler = new Handler(thread.getLooper(), this);
                }
            }
        }
        return workHandler;
    }

    /**
     * The receiver is unregistered even when turning the channels off throws.
     */
    public void turnOffChannels(PushChannel[] arr) {
        try {
            if (channelRouter != null) {
                channelRouter.turnOffChannels(arr);
            }
        } catch (Exception e) {
            PushKitHelper.getLogger().error(e);
        }
        if (connectivityReceiver != null) {
            appContext.unregisterReceiver(connectivityReceiver);
            PushKitHelper.getLogger().info("pushkit unregister CONNECTIVITY_ACTION");
            connectivityReceiver = null;
        }
    }

    /**
     * Only acts in combined mode. If both tokens are present, or the MT_PUSH token is missing, it
     * changes nothing. If only an MT_PUSH token exists, the configuration falls back to single
     * MT_PUSH mode and that token is offered for upload.
     */
    public void checkTokenTimeout() {
        int combine = MeituPush.isCombine();
        if (combine != 1) {
            PushKitHelper.getLogger().warn("checkTokenTimeout return. combine=" + combine);
            return;
        }
        TokenInfo mtTokenInfo = PushConfig.getInstance().getTokenInfoOf(PushChannel.MT_PUSH);
        if (mtTokenInfo == null) {
            mtTokenInfo = PushConfig.getInstance().getPendingTokenInfo(PushChannel.MT_PUSH.getPushChannelId());
        }
        TokenInfo combineTokenInfo = PushConfig.getInstance().getCombineTokenInfo();
        if (mtTokenInfo != null && combineTokenInfo != null) {
            PushKitHelper.getLogger().warn("checkTokenTimeout return. token main and manu ok.");
            return;
        }
        if (mtTokenInfo != null && mtTokenInfo.pushChannel != null) {
            int channelId = mtTokenInfo.pushChannel.getPushChannelId();
            if (channelId == PushChannel.MT_PUSH.getPushChannelId()) {
                //设置单推后上传
                PushKitHelper.getLogger().info("checkTokenTimeout, setCombine false, switch to single");
                PushConfig.getInstance().setSingleChannel(PushChannel.MT_PUSH.getPushChannelId());
                // Passes the MT_PUSH token back through notifyUploadToken, which applies the usual
                // network, diff and cache checks.
                notifyUploadToken(mtTokenInfo);
            } else {
                PushKitHelper.getLogger().warn("checkTokenTimeout return. not mtTokenInfo, " + channelId);
            }
        } else {
            PushKitHelper.getLogger().warn("checkTokenTimeout return. mtTokenInfo null.");
        }
    }

    /**
     * Without a valid token, it turns the active channels back on instead of uploading.
     */
    public void notifyNeedUploadToken() {
        if (!PushConfig.getInstance().hasValidToken()) {
            PushKitHelper.getLogger().warn("notifyNeedUploadToken() goto turnOnPush. "
                    + "isTokenReady false.");
            switchChannels(PushConfig.getActiveChannels());
            return;
        }
        // While no strategy has succeeded and the combine mode is still undecided, this call uploads nothing.
        if (!hasRequestStrategy && PushConfig.getInstance().getCombine() == -1) {
            PushKitHelper.getLogger().warn("notifyNeedUploadToken return. strategy not ready.");
            return;
        }
        // The language is refreshed before the upload decision; passing null lets
        // notifyUploadToken work from the stored and pending tokens.
        PushConfig.getInstance().setLang(getLocale(appContext));
        notifyUploadToken(null);
    }

    public void clearNotifications() {
        try {
            if (channelRouter != null) {
                channelRouter.clearChannelNotification();
            }
        } catch (Exception e) {
            PushKitHelper.getLogger().warn("clear notification failed" + e.getMessage());
        }
    }

    /**
     * Returns true only when a strategy request was queued: the combine mode is still -1 and no
     * request has succeeded yet. A false return tells start to go straight to the token upload.
     */
    public boolean requestStrategy() {
        if (PushConfig.getInstance().getCombine() != -1) {
            return false;
        }
        if (hasRequestStrategy) {
            return false;
        }
        workHandler.sendEmptyMessage(WORK_HANDLE_REQ_STRATEGY);
        return true;
    }

    public synchronized void clearTokenCache() {
        tokenCache.clear();
    }

    /**
     * Queues WORK_HANDLE_ON_ALIAS_BINDED, which calls PushRequests.bindAliases on the work thread.
     */
    public void startBackgroundTasks() {
        workHandler.sendEmptyMessage(WORK_HANDLE_ON_ALIAS_BINDED);
    }

    /**
     * Queues WORK_HANDLE_ON_ALIAS_UNBINDED, which calls PushRequests.unbindAliases on the work
     * thread.
     */
    public void stopBackgroundTasks() {
        workHandler.sendEmptyMessage(WORK_HANDLE_ON_ALIAS_UNBINDED);
    }

    /**
     * Either queues the strategy request or tries the token upload, then queues the bind and
     * unbind alias messages, which the single work thread handles in that order, then syncs tags.
     */
    public void start() {
        if (!requestStrategy()) {
            notifyNeedUploadToken();
        }
        startBackgroundTasks();
        stopBackgroundTasks();
        getTagManager().syncTags();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Any Throwable from a handler branch is logged, and the method returns true, so the
        // Handler does no further handling of the message.
        try {
            boolean needUpload;
            boolean isDebug;
            switch (msg.what) {
                case WORK_HANDLE_REQ_INIT: {
                    Pair<InitOptions, PushChannel[]> pair = (Pair<InitOptions, PushChannel[]>) msg.obj;
                    initInternal(pair.first, msg.arg1 == 1, pair.second);
                    break;
                }
                case WORK_HANDLE_UPLOAD_TOKEN: {
                    Pair<TokenInfo, TokenInfo> pair = (Pair<TokenInfo, TokenInfo>) msg.obj;
                    TokenInfo reqTokenInfoMt = pair.first;
                    TokenInfo reqTokenInfoManu = pair.second;
                    // Both tokens lead to a combined upload and only the main token to a single
                    // upload; with no main token nothing is sent and needLaunchBind keeps its
                    // value.
                    if (reqTokenInfoMt != null && reqTokenInfoManu != null) {

                        needUpload = PushRequests.combineToken(reqTokenInfoMt, reqTokenInfoManu);
                    } else if (reqTokenInfoMt != null) {
                        needUpload = PushRequests.uploadToken(reqTokenInfoMt);
                    } else {
                        break;
                    }
                    // Records the negation of the upload call's result; as long as this stays
                    // true, later notifyUploadToken calls keep requesting an upload.
                    needLaunchBind = !needUpload;
                    break;
                }
                case WORK_HANDLE_REQ_STRATEGY: {
                    needUpload = PushRequests.requestStrategy();
                    // Stores the request's result, so a false result lets requestStrategy queue
                    // another attempt.
                    hasRequestStrategy = needUpload;
                    break;
                }
                case WORK_HANDLE_RELEASE_LAZYINIT_CHANNEL: {
                    PushChannel channel = (PushChannel) msg.obj;
                    channelRouter.releaseLazyInit(channel);
                    break;
                }
                case WORK_HANDLE_REQ_PUSH_CLICKED: {
                    PushKitHelper.initLogger(appContext);
                    Pair<PushInfo, PushChannel> pair = (Pair<PushInfo, PushChannel>) msg.obj;
                    PushRequests.requestMsgClickedAck(pair.first, pair.second);
                    break;
                }
                case WORK_HANDLE_RECEIVE_PUSHINFO_ACK: {
                    PushInfo pushInfo = (PushInfo) msg.obj;
                    PushRequests.requestMsgReceivedAck(pushInfo);
                    break;
                }
                case WORK_HANDLE_BIND_ALIASES: {
                    getPushTaskManager().handleBindAliases();
                    break;
                }
                case WORK_HANDLE_UNBIND_ALIASES: {
                    getPushTaskManager().handleUnbindAliases();
                    break;
                }
                case WORK_HANDLE_ON_ALIAS_BINDED: {
                    PushRequests.bindAliases();
                    break;
                }
                case WORK_HANDLE_ON_ALIAS_UNBINDED: {
                    PushRequests.unbindAliases();
                    break;
                }
                case WORK_HANDLE_CHECK_REQ_DEV_ID: {
                    Pair<String, String> pair = (Pair<String, String>) msg.obj;
                    getDeviceManager().checkRequestDeviceId(pair);
                    break;
                }
                case WORK_HANDLE_CONFIRM_DEV_ID: {
                    // The device id travels as the message object and the delay in arg1.
                    String deviceId = msg.obj.toString();
                    int delay = msg.arg1;
                    getDeviceManager().confirmDeviceId(deviceId, delay);
                    break;
                }
                case WORK_HANDLE_BIND_TAGS: {
                    Map<String, String> tags = (Map<String, String>) msg.obj;
                    getTagManager().bindTags(tags);
                    break;
                }
                case WORK_HANDLE_UNBIND_ALL_TAGS: {
                    // arg1 carries the debug flag as 1 or 0, and the object is converted to the
                    // tag string with toString.
                    isDebug = msg.arg1 == 1;
                    String deltaTag = msg.obj.toString();
                    getTagManager().unbindAllTags(isDebug, deltaTag);
                    break;
                }
                case WORK_HANDLE_UNBIND_TAGS: {
                    List<String> tags = (List<String>) msg.obj;
                    getTagManager().unbindTags(tags);
                    break;
                }
                case WORK_HANDLE_UPLOAD_DEV_ID: {
                    // The object must be a Boolean; unboxing null throws, and the catch below logs
                    // it.
                    needUpload = (Boolean) msg.obj;
                    getDeviceManager().uploadDeviceId(needUpload);
                    break;
                }
                case WORK_HANDLE_DELAY_CHECK_IF_REQUEST: {
                    getDeviceManager().checkIfRequest();
                    break;
                }
                case WORK_HANDLE_UPLOAD_BEEN_WAKE: {
                    PushRequests.uploadBeenWakeCount(msg.obj.toString());
                    break;
                }
                case WORK_HANDLE_UPLOAD_PUSH_TASKS: {
                    getPushTaskManager().uploadPendingTasks();
                    break;
                }
                default:
                    break;
            }
        } catch (Throwable throwable) {
            PushKitHelper.getLogger().info("all handleMessage catch throwable", throwable);
        }
        return true;
    }

    public TagManager getTagManager() {
        // Built on first use and bound to the work handler.
        if (tagManager == null) {
            tagManager = new TagManager(getWorkHandler());
        }
        return tagManager;
    }

    public PushTaskManager getPushTaskManager() {
        // Built on first use with the work handler and the shared stateListener.
        if (pushTaskManager == null) {
            pushTaskManager = new PushTaskManager(getWorkHandler(), stateListener);
        }
        return pushTaskManager;
    }

    public OkHttpClient getTaskExecutor() {
        return taskExecutor;
    }

    public synchronized AppMonitor getAppMonitor() {
        // Built on first use under the instance lock.
        if (appMonitor == null) {
            appMonitor = new AppMonitor();
        }
        return appMonitor;
    }

    public synchronized WakeManager getWakeManager() {
        // Built on first use under the instance lock and bound to the work handler.
        if (wakeManager == null) {
            wakeManager = new WakeManager(getWorkHandler());
        }
        return wakeManager;
    }

    /**
     * A token upload finished (either way): the requested-token cache is cleared, so the same
     * token can be sent again when a re-upload is due.
     */
    public void onTokenRequestDone() {
        clearTokenCache();
    }

    public void requestBindAlias() {
        getWorkHandler().sendEmptyMessage(WORK_HANDLE_BIND_ALIASES);
    }

    public void requestUnbindAlias() {
        getWorkHandler().sendEmptyMessage(WORK_HANDLE_UNBIND_ALIASES);
    }

    /**
     * Country or app language changed: the token is uploaded again with the new locale.
     */
    public void requestUpdateLocale() {
        // The flag is set before posting, so the re-upload is requested even when the tokens are
        // unchanged; the upload check itself then runs on the work thread.
        PushConfig.getInstance().setReuploadFlag(true);
        getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                notifyNeedUploadToken();
            }
        });
    }

    /**
     * A parsed push that is shown by the host; null (dry run) is only counted.
     */
    public void dispatchPushInfo(PushInfo pushInfo) {
        if (pushInfo == null) {
            PushKitHelper.getLogger().info("dispatch dry-run push");
            return;
        }
        // The token check and the id "0" check happen inside notifyMessageReceived.
        notifyMessageReceived(pushInfo);
    }

    void onAppForeground() {
        // Going to the foreground queues the upload of pending push tasks on the work thread.
        getWorkHandler().sendEmptyMessage(WORK_HANDLE_UPLOAD_PUSH_TASKS);
    }

    public DeviceManager getDeviceManager() {
        // Built on first use with the work handler and the shared stateListener; the delayed check
        // posted by the constructor also reaches it through this getter.
        if (deviceManager == null) {
            deviceManager = new DeviceManager(getWorkHandler(), stateListener);
        }
        return deviceManager;
    }
}
