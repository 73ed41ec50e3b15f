/*
 * Builds display text for coupons and claims a coupon from the server. The condition methods pick
 * a string resource by discountType and fill it with discountLimit and discountValue. The date
 * methods turn the second-based startTime and finishTime into formatted ranges. getCoupon posts
 * the coupon id asynchronously and reports through GetCouponCallback. On success it decrements the
 * coupon's userRemainCount, so the caller's Coupon object is changed on the network thread.
 */
package com.renvozo.meiyin.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.bean.Coupon;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.HttpClientUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponUtil {

    private static final String DATE_FORMAT_PATTERN = "yyyy.MM.dd";
    private static final String DATE_FORMAT_PATTERN_MM_DD = "MM.dd";

    /**
     * Each known discountType picks its own resource and format arguments. Types 1 and 2 take only
     * discountValue, 3 takes none, and 13 takes only discountLimit. Types 11, 12, 21 and 22 take
     * discountLimit, then discountValue. Any other type gives an empty string, so callers get
     * blank text rather than an exception.
     */
    public static String getCondition(@NonNull Context context, @NonNull Coupon coupon) {
        switch (coupon.discountType) {
            case 1:
                return context.getString(R.string.meiyin_coupon_condition_1, coupon.discountValue);
            case 2:
                return context.getString(R.string.meiyin_coupon_condition_2, coupon.discountValue);
            case 3:
                return context.getString(R.string.meiyin_coupon_condition_3);
            case 11:
                return context.getString(R.string.meiyin_coupon_condition_11, coupon.discountLimit, coupon.discountValue);
            case 12:
                return context.getString(R.string.meiyin_coupon_condition_12, coupon.discountLimit, coupon.discountValue);
            case 13:
                return context.getString(R.string.meiyin_coupon_condition_13, coupon.discountLimit);
            case 21:
                return context.getString(R.string.meiyin_coupon_condition_21, coupon.discountLimit, coupon.discountValue);
            case 22:
                return context.getString(R.string.meiyin_coupon_condition_22, coupon.discountLimit, coupon.discountValue);
            default:
                return "";
        }
    }

    /**
     * Groups the types for the goods detail view. Types 1 to 3 share the argument-free type 3
     * text, and 11 to 13 share the type 13 text with discountLimit. Types 21 and 22 share one text
     * with discountLimit, and discountValue is never shown. Unknown types give an empty string.
     */
    public static String getCondition4GoodsDetail(@NonNull Context context, @NonNull Coupon coupon) {
        switch (coupon.discountType) {
            case 1:
            case 2:
            case 3:
                return context.getString(R.string.meiyin_coupon_condition_3);
            case 11:
            case 12:
            case 13:
                return context.getString(R.string.meiyin_coupon_condition_13, coupon.discountLimit);
            case 21:
            case 22:
                return context.getString(R.string.meiyin_coupon_condition_21_22, coupon.discountLimit);
            default:
                return "";
        }
    }

    /**
     * coupon must be non-null because its couponId is sent as the coupon_id parameter. The
     * decrement and all reporting live in the anonymous Callback, so when callback is null neither
     * happens.
     */
    public static void getCoupon(@NonNull final Coupon coupon, final GetCouponCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("coupon_id", coupon.couponId);

        HttpClientUtil.getInstance().requestPostASync(ConstantApi.getCouponUrl(), params, callback == null ? null : new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures report the generic network error text from application
                // resources, not the exception's message.
                callback.failed(MeiYin.getApplication().getResources().getString(R.string.meiyin_error_network_toast));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A missing response or body leaves responseStr null, which falls through to the
                // generic error at the end.
                String responseStr = null;
                if (response != null) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        responseStr = body.string();
                    }
                }
                if (!TextUtils.isEmpty(responseStr)) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        int code = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        // Only code 0 counts as success. Any other code forwards the server's msg,
                        // which optString turns into an empty string when the key is absent.
                        if (code == 0) {
                            // 领取成功
                            synchronized (coupon) {
                                coupon.userRemainCount--;
                            }
                            callback.success(coupon, msg);
                        } else {
                            callback.failed(msg);
                        }
                        // Returning here stops a parsed response from also triggering the generic
                        // failure below; only a JSONException skips this return.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Reached for an empty body or unparseable JSON, so each such request gets exactly
                // one failed call.
                callback.failed(MeiYin.getApplication().getResources().getString(R.string.meiyin_error_network_toast));
            }
        });
    }

    /**
     * Both methods run on OkHttp's background thread, so implementations must post any UI work to
     * the main thread.
     */
    public interface GetCouponCallback {
        @WorkerThread void success(Coupon coupon, String msg);
        @WorkerThread void failed(String msg);
    }

    /**
     * 获取优惠劵使用的日期
     */
    public static String getEffectDateShortString(Context context, Coupon coupon) {
        // A new SimpleDateFormat per call avoids sharing a formatter, which is not thread-safe.
        // Multiplying the second-based time by 1000L gives milliseconds in long arithmetic. The
        // default time zone applies, so startTime 0 shows as 01.01 in UTC but 12.31 west of UTC.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN_MM_DD, Locale.getDefault());
        Date startDate = new Date(coupon.startTime * 1000L);
        Date endDate = new Date(coupon.finishTime * 1000L);
        String start = sdf.format(startDate);
        String end = sdf.format(endDate);
        return context.getString(R.string.meiyin_coupon_date_short, start, end);
    }

    /**
     * 获取优惠劵使用的日期
     */
    public static String getEffectDateString(Context context, Coupon coupon) {
        // Same conversion as the short form, but with the year, e.g. 1970.01.01 for startTime 0 in
        // UTC, filled into a different resource.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.getDefault());
        Date startDate = new Date(coupon.startTime * 1000L);
        Date endDate = new Date(coupon.finishTime * 1000L);
        String start = sdf.format(startDate);
        String end = sdf.format(endDate);
        return context.getString(R.string.meiyin_coupon_goods_date, start, end);
    }
}
