/*
 * Turns a cloud-effect URI into album launch arguments and checks a chosen photo's face count
 * against the face_count rule, showing a toast when it fails. The rule is: "-1" skips the check,
 * "0" needs no face, "1" or a value that is empty or not an integer needs exactly one face, and
 * any other integer needs more than one. showTip picks its hint by the same rule.
 */
package com.renvozo.meiyin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvozo.core.facedetect.FaceDetector;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class CloudBeautyUtils {

    private static final String ARG_API_URL = "api";
    private static final String ARG_METHOD = "method";
    private static final String ARG_FACE_COUNT = "face_count";
    private static final String ARG_MAX_SIZE = "max_size";
    private static final String ARG_EFFECT_TYPE = "effect_type";
    /**
     * title is not in MAIN_ARGS, so it travels inside extraArgs and getTitle pulls it out.
     */
    private static final String ARG_TITLE= "title";

    private static final List<String> MAIN_ARGS = Arrays.asList(
            ARG_API_URL,
            ARG_METHOD,
            ARG_FACE_COUNT,
            ARG_MAX_SIZE,
            ARG_EFFECT_TYPE
    );

    /**
     * Sets the shared detector's faceLimit to 2, which is enough to tell 0, 1 and more than one
     * apart; the limit stays on the detector after the call.
     */
    private static int getCount(FaceDetector detector, NativeBitmap bitmap) {
        detector.getConfig().faceLimit = 2;
        detector.flushConfig();
        return detector.faceDetect_NativeBitmap(bitmap).getFaceCount();
    }

    /**
     * Returns the value of the first "title=value" entry that has a non-empty value and removes
     * that entry from the caller's list; otherwise returns defaultTitle.
     */
    public static String getTitle(List<String> extraArgs, String defaultTitle) {
        String title = defaultTitle;
        if (!CollectionUtils.isEmpty(extraArgs)) {
            for (Iterator<String> iterator = extraArgs.iterator(); iterator.hasNext(); ) {
                String arg = iterator.next();
                if (arg.startsWith(ARG_TITLE + "=")) {
                    // Example: "title=a=b" splits into 3 parts and "title=" into 1, so both are
                    // skipped.
                    String[] s = arg.split("=");
                    if (s.length == 2 && !TextUtils.isEmpty(s[1])) {
                        title = s[1];
                        // Removing through the iterator avoids a ConcurrentModificationException,
                        // and break stops after the first match.
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        return title;
    }

    public static void handleCloudEffect(MeiYinBaseActivity activity, Uri uri) {
        String api = uri.getQueryParameter(ARG_API_URL);
        String method = uri.getQueryParameter(ARG_METHOD);
        String faceCountStr = uri.getQueryParameter(ARG_FACE_COUNT);
        String maxSizeStr = uri.getQueryParameter(ARG_MAX_SIZE);
        String effectId = uri.getQueryParameter(ARG_EFFECT_TYPE);

        int maxSize = 0;
        try {
            // A missing or non-numeric max_size leaves maxSize at 0; parseInt(null) also throws
            // and is caught.
            maxSize = Integer.parseInt(maxSizeStr);
        } catch (Exception ignore) {}



        //处理额外的参数
        Set<String> paramNames = uri.getQueryParameterNames();
        // Each query name not in MAIN_ARGS becomes "name=value" with its first decoded value; the
        // names come from a Set, so each appears once.
        ArrayList<String> extraArgs = new ArrayList<>();
        if(paramNames != null && paramNames.size() > 0) {
            for(String paramName : paramNames) {
                if(!MAIN_ARGS.contains(paramName)) {
                    extraArgs.add(paramName + "=" + uri.getQueryParameter(paramName));
                }
            }
        }
        MeiYinAlbumActivity.launch(activity, api, method, faceCountStr, effectId, maxSize, extraArgs);
    }

    /**
     * A non-numeric or empty count shows the single-face tip, and "2" or "-2" shows the multi-face
     * tip.
     */
    public static void showTip(Context context, String faceCountStr) {
        if (!TextUtils.isEmpty(faceCountStr)) {
            if (faceCountStr.equals("-1")) {
                return;
            } else if (faceCountStr.equals("0")) {
                Toast.makeText(context.getApplicationContext(), R.string.meiyin_cloud_none_photo_tip, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    int faceCount = Integer.parseInt(faceCountStr);
                    if (faceCount == 1) {
                        Toast.makeText(context.getApplicationContext(), R.string.meiyin_cloud_single_photo_tip, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context.getApplicationContext(), R.string.meiyin_cloud_multi_photo_tip, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(context.getApplicationContext(), R.string.meiyin_cloud_single_photo_tip, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(context.getApplicationContext(), R.string.meiyin_cloud_single_photo_tip, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the photo from the path and copies it into a NativeBitmap for the detector, even when
     * the rule is "-1". A path that does not load returns false after a toast.
     */
    public static boolean verify(Context context, String faceCountStr, String originPhoto) {
        FaceDetector detector = FaceDetectorHolder.getFaceDetectorInstance();
        Bitmap bitmap = BitmapUtil.loadBitmap(originPhoto);
        if(bitmap == null) {
            Toast.makeText(context.getApplicationContext(), R.string.meiyin_cloud_path_not_exist, Toast.LENGTH_SHORT).show();
            return false;
        }
        NativeBitmap nativeBitmap = NativeBitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight());
        NativeBitmap.drawBitmap(bitmap, nativeBitmap);
        // Only the native copy is used after this, so the Java bitmap is freed here.
        bitmap.recycle();
        if (!TextUtils.isEmpty(faceCountStr)) {
            if (faceCountStr.equals("-1")) {
                //不需要检测
                return true;
            } else if (faceCountStr.equals("0")) {
                //检测没有人脸的图片
                int faceCount = getCount(detector, nativeBitmap);
                if (faceCount != 0) {
                    Toast.makeText(context.getApplicationContext(), R.string.meiyin_cloud_none_photo, Toast.LENGTH_SHORT).show();
                }
                return faceCount == 0;
            } else {
                try {
                    int specialFaceCount = Integer.parseInt(faceCountStr); //传入多少张脸
                    if(specialFaceCount == 1) {
                        int faceCount = getCount(detector, nativeBitmap); //实际检测到多少张脸
                        if (faceCount != 1) {
                            Toast.makeText(context.getApplicationContext(), R.string.meiyin_cloud_single_photo, Toast.LENGTH_SHORT).show();
                        }
                        return faceCount == 1;
                    } else {
                        // Calls the detector directly rather than through getCount, so it uses
                        // whatever faceLimit was last set on the shared detector.
                        int faceCount = detector.faceDetect_NativeBitmap(nativeBitmap).getFaceCount(); //实际检测到多少张脸
                        if (faceCount > 1) {
                            return true;
                        } else {
                            Toast.makeText(context.getApplicationContext(), R.string.meiyin_cloud_multi_photo, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }
                } catch (Exception e) {
                    //只检测单张脸的图片
                    int faceCount = getCount(detector, nativeBitmap); //实际检测到多少张脸
                    // Reached when face_count is not an integer, such as "abc"; it is handled like
                    // "1".
                    if (faceCount != 1) {
                        Toast.makeText(context.getApplicationContext(), R.string.meiyin_cloud_single_photo, Toast.LENGTH_SHORT).show();
                    }
                    return faceCount == 1;
                }
            }
        } else {
            //只检测单张脸的图片
            int faceCount = getCount(detector, nativeBitmap); //实际检测到多少张脸
            if (faceCount != 1) {
                Toast.makeText(context.getApplicationContext(), R.string.meiyin_cloud_single_photo, Toast.LENGTH_SHORT).show();
            }
            return faceCount == 1;
        }
    }
}
