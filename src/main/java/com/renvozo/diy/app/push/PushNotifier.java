/*
 * Turns incoming push messages into system notifications and routes taps on them. initPush sets up
 * the push SDK and starts it only in the main process, choosing channels by device maker.
 * showImagePush and showNormalPush load bitmaps with Glide, then hand off to private builders that
 * share configureNotification and a static counter for request codes and notification ids. Each
 * notification's content intent is a broadcast to PushClickReceiver carrying the PushInfo and
 * channel id. handleClick then either opens PushDialogActivity for messages with pop-up info or
 * opens the message uri.
 */
package com.renvozo.diy.app.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.renvozo.library.util.app.AppUtils;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.web.MeiYinNullActivity;
import com.renvozo.meiyin.util.DeviceUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.util.glide.SimpleBitmapRequestListener;
import com.renvozo.pushkit.sdk.InitOptions;
import com.renvozo.pushkit.sdk.MeituPush;
import com.renvozo.pushkit.sdk.info.PushChannel;
import com.renvozo.pushkit.sdk.info.PushInfo;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class PushNotifier {

    private static String TAG = "PushManager";

    /**
     * Shared by every notification in the process and starting at 0, so the first value drawn is
     * 1. Each notification takes two values: one as the PendingIntent request code and the next as
     * its notification id. Distinct request codes keep FLAG_UPDATE_CURRENT from overwriting the
     * extras of an earlier notification's pending intent.
     */
    private static AtomicInteger requestCodeCounter = new AtomicInteger();


    /**
     * 创建点击推送的广播Intent
     */
    public static Intent buildClickIntent(Context context, PushInfo pushInfo, int channelId) {
        // Explicit intent to PushClickReceiver. The PushInfo travels as a Serializable extra and
        // the channel id as an int, under the same keys that onReceive reads back.
        Intent intent = new Intent(context, PushClickReceiver.class);
        intent.setAction("com.renvozo.diy.flavor.push.PushClickReceiver");
        intent.putExtra(PushClickReceiver.EXTRA_PUSH_INFO, pushInfo);
        intent.putExtra(PushClickReceiver.EXTRA_PUSH_CHANNEL, channelId);
        return intent;
    }

    /**
     * 初始化第三方推送
     */
    public static void initPush() {
        // The context and small icon are set in every process; the rest of the setup runs only in
        // the main process.
        MeituPush.initContextAndSmallIcon(MeiYin.getApplication(), R.drawable.notification_small_ic);
        if (MeiYin.isAppMainProcess(MeiYin.getApplication())) {
            InitOptions initOptions = new InitOptions()
                    .setShowLog(true)
                    .setFlavor(MeiYin.getChannel())
                    .setCountry(Locale.getDefault().getCountry())
                    .setImei(DeviceUtil.getImeiValue())
                    .setUid(MeiYin.getUserId());
            String gid = MeiYin.getGid();
            // The GID is passed to the SDK only when it is non-empty.
            if (!TextUtils.isEmpty(gid)) {
                initOptions.setGID(gid);
            }
            PushChannel[] channels;
            // Lower-casing with Locale.ROOT keeps the maker match independent of the device
            // language. A maker name containing one of the three vendor names registers that
            // vendor's channel plus MT_PUSH. Any other maker registers all three vendor channels
            // plus MT_PUSH, four channels in all.
            String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
            if (manufacturer.contains("xiaomi")) {
                channels = new PushChannel[]{PushChannel.XIAO_MI, PushChannel.MT_PUSH};
            } else if (manufacturer.contains("huawei")) {
                channels = new PushChannel[]{PushChannel.HUA_WEI, PushChannel.MT_PUSH};
            } else if (manufacturer.contains("meizu")) {
                channels = new PushChannel[]{PushChannel.MEI_ZU, PushChannel.MT_PUSH};
            } else {
                channels = new PushChannel[]{PushChannel.XIAO_MI, PushChannel.HUA_WEI, PushChannel.MEI_ZU, PushChannel.MT_PUSH};
            }
            MeituPush.initAsync(initOptions, MeiYin.isDebug(), channels);
        }
    }

    /**
     * 绑定用户
     */
    public static void bindUser() {
        MeituPush.bindUid(MeiYin.getUserId());
    }

    /**
     * 解绑用户
     */
    public static void unbindUser() {
        MeituPush.unbindUid();
    }

    /**
     * 显示普通推送，Android 6.0 以下先加载大图标
     */
    public static void showNormalPush(Context context, int channel, PushInfo pushInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showNormalNotification(context, channel, pushInfo, null);
        } else {
            String URI_PREFIX = ContentResolver.SCHEME_ANDROID_RESOURCE + "://";
            String uri = URI_PREFIX + AppUtils.getPackageName() + "/" + R.drawable.notification_large_ic;
            Glide
                    .with(context)
                    .asBitmap()
                    .listener(new SimpleBitmapRequestListener() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            if (MeiYin.isDebug()) {
                                TraceLog.e(TAG, "showNormalPush() Data Error: largeIcon = null");
                            }
                            // A failed icon load still posts the notification, only without a
                            // large icon. Returning true stops Glide from passing the failure on
                            // to the target.
                            showNormalNotification(context, channel, pushInfo, null);
                            return true;
                        }

                        @Override
                        public void onReady(Bitmap resource) {
                            // Success path: the decoded bitmap becomes the large icon.
                            showNormalNotification(context, channel, pushInfo, resource);
                        }
                    })
                    .load(uri)
                    .submit();
        }
    }

    /**
     * 显示带图片的推送，图片下载失败时改为显示普通推送
     */
    public static void showImagePush(Context context, int channel, PushInfo pushInfo) {
        if (MeiYin.isDebug()) {
            TraceLog.d(TAG, "showImagePush() 下载图片ing");
        }
        // The attachment is the image url the caller has already matched by extension. The bitmap
        // is center-cropped to the screen width by a height of 192 dp.
        Glide
                .with(context)
                .asBitmap()
                .load(pushInfo.attachment)
                .apply(RequestOptions.centerCropTransform())
                .listener(new SimpleBitmapRequestListener() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        if (MeiYin.isDebug()) {
                            TraceLog.e(TAG, "showImagePush() 图片下载失败");
                        }
                        // Failure falls back to a normal push, which below API 23 starts a second
                        // Glide load for the large icon. Returning false lets Glide also report
                        // the failure to the target.
                        showNormalPush(context, channel, pushInfo);
                        return false;
                    }

                    @Override
                    public void onReady(@Nullable Bitmap resource) {
                        // A null bitmap is treated the same as a failed download.
                        if (resource != null) {
                            if (MeiYin.isDebug()) {
                                TraceLog.d(TAG, "showImagePush() 图片下载成功");
                            }
                            showImageNotification(context, channel, pushInfo, resource);
                        } else {
                            if (MeiYin.isDebug()) {
                                TraceLog.e(TAG, "showImagePush() 图片下载失败");
                            }
                            showNormalPush(context, channel, pushInfo);
                        }
                    }
                })
                .submit(DeviceUtil.getScreenWidth(), DeviceUtil.dip2px(192f));
    }

    /**
     *处理点击事件
     */
    public static void handleClick(Context context, PushInfo pushInfo) {
        // Pop-up info takes precedence: such messages open the dialog activity, and their uri is
        // reachable only through its positive button. Without pop-up info, a null or empty uri
        // makes the tap do nothing beyond the click report the callers send to the SDK.
        if (pushInfo.popInfo != null) {
            PushDialogActivity.startPushDialog(context, pushInfo);
        } else if (!TextUtils.isEmpty(pushInfo.uri)) {
            openUri(context, pushInfo.uri);
        }
    }
    /**
     * 打开Uri
     */
    public static void openUri(Context context, String uri) {
        // The uri is passed as intent data to MeiYinNullActivity. FLAG_ACTIVITY_NEW_TASK is
        // required because callers may pass a non-activity context, such as a broadcast
        // receiver's.
        Intent intent = new Intent(context, MeiYinNullActivity.class);
        intent.setData(Uri.parse(uri));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Builds and posts a text notification; a null largeIcon leaves the large icon unset. A null
     * PushInfo is logged in debug builds and dropped, and a missing NotificationManager drops the
     * notification silently.
     */
    private static void showNormalNotification(Context context, int channel, PushInfo pushInfo, Bitmap largeIcon) {
        if (pushInfo == null) {
            if (MeiYin.isDebug()) {
                TraceLog.e(TAG, "showNormalPush() Data Error: PushInfo = null");
            }
            return;
        }
        if (MeiYin.isDebug()) {
            TraceLog.d(TAG, "showNormalPush()");
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "normal");
            builder.setLargeIcon(largeIcon)
                    .setContentIntent(PendingIntent.getBroadcast(context, requestCodeCounter.incrementAndGet(),
                            PushNotifier.buildClickIntent(context, pushInfo, channel), PendingIntent.FLAG_UPDATE_CURRENT));
            configureNotification(context, pushInfo, builder, nm);
            // The id is drawn after the request code, so it always differs from it. The value 1001
            // is skipped: if the counter returns 1001, the notification uses 1002.
            int id = requestCodeCounter.incrementAndGet();
            if (1001 == id) {
                id = requestCodeCounter.incrementAndGet();
            }
            // The tag pushInfo.id plus the numeric id identify the notification. Because the
            // numeric id is new each time, repeated pushes with the same tag appear separately
            // instead of replacing each other.
            nm.notify(pushInfo.id, id, builder.build());
        }
    }

    /**
     * Same flow as showNormalNotification, but with a big-picture style. The image serves as the
     * collapsed large icon, the expanded picture and the expanded large icon, and the push title
     * and description are repeated in the expanded view. The image must be non-null.
     */
    private static void showImageNotification(Context context, int channel, PushInfo pushInfo, @NonNull Bitmap image) {
        if (MeiYin.isDebug()) {
            TraceLog.d(TAG, "showImagePush()");
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "normal");
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                    .setBigContentTitle(pushInfo.title)
                    .setSummaryText(pushInfo.desc)
                    .bigLargeIcon(image)
                    .bigPicture(image);
            builder.setLargeIcon(image)
                    .setStyle(bigPictureStyle)
                    .setContentIntent(PendingIntent.getBroadcast(context, requestCodeCounter.incrementAndGet(),
                            PushNotifier.buildClickIntent(context, pushInfo, channel), PendingIntent.FLAG_UPDATE_CURRENT));
            configureNotification(context, pushInfo, builder, nm);
            int id = PushNotifier.requestCodeCounter.incrementAndGet();
            if (1001 == id) {
                id = PushNotifier.requestCodeCounter.incrementAndGet();
            }
            nm.notify(pushInfo.id, id, builder.build());
        }
    }

    /**
     * Applies the settings shared by both notification kinds and, from API 26 (O), creates the
     * channel the notification is posted to. Callers must run it before builder.build() because it
     * sets the icon, texts and channel id.
     */
    private static void configureNotification(Context context, PushInfo pushInfo, NotificationCompat.Builder builder, @NonNull NotificationManager notificationManager) {
        builder
                .setSmallIcon(R.drawable.notification_small_ic)
                .setPriority(0)
                .setColor(0xFFFF517E)
                .setContentTitle(pushInfo.title)
                .setContentText(pushInfo.desc)
                .setTicker(pushInfo.title)
                .setAutoCancel(true);
        final String SOUND_1 = "铃声1";
        Uri sound = null;
        // Only an exact match of pushInfo.sound with SOUND_1 selects the bundled raw sound. In
        // that case vibration and lights keep their defaults, but DEFAULT_SOUND is left out so it
        // does not override the custom sound. Any other value, including null, uses all defaults.
        if (TextUtils.equals(pushInfo.sound, SOUND_1)) {
            sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.sound_1);
            builder.setSound(sound);
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } else {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId;
            // A channel's sound cannot be changed after the channel is created. So the custom
            // sound gets its own id, "normal" followed by the sound name, while every other
            // message uses "normal".
            if (sound != null) {
                channelId = "normal" + pushInfo.sound;
            } else {
                channelId = "normal";
            }
            // post to the channel that is created below
            builder.setChannelId(channelId);
            // The channel is created again for every notification. Recreating an existing id keeps
            // the sound and vibration it was first created with, so only the first call for each
            // id fixes them.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "通知", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("普通消息");
            notificationChannel.enableVibration(true);
            if (sound != null) {
                notificationChannel.setSound(sound, null);
            } else {
                notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                        Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }
            notificationChannel.setLightColor(Color.BLUE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
