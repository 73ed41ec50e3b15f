/*
 * Drives the arrival-notice button for sold-out goods. handleSoldOut sets the button from the
 * subscribe flag. For an item not yet subscribed, a click asks for login through
 * MeiYinConfig.loginTo with a LoginToArrivalNotice callback. After login, that callback either
 * shows a dialog that leads to the notification settings or calls subscribe. subscribe sends a GET
 * with goods_id and then sets the button on the UI thread from the server's code. The same buyFl,
 * buyTv, goodsId and clickListener are passed along the whole path, so subscribe can restore the
 * purchase listener.
 */
package com.renvozo.meiyin.app.detail.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.common.flavor.Launcher;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.constant.RequestCode;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.MeiYinConfig;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class StockManager {
    /**
     * Keeps the views and the listener that subscribe needs until login finishes; the activity
     * goes to the BaseLoginFinishCallback constructor.
     */
    private static class LoginToArrivalNotice extends BaseLoginFinishCallback<Activity> {
        View.OnClickListener clickListener;
        TextView buyTv;
        View buyFl;
        String goodsId;

        LoginToArrivalNotice(Activity activity, View buyFl, TextView buyTv, String goodsId, View.OnClickListener clickListener) {
            super(activity);
            this.buyFl = buyFl;
            this.buyTv = buyTv;
            this.goodsId = goodsId;
            this.clickListener = clickListener;
        }

        @Override
        public void onLoginSuccess(Activity activity) {
            // Login can finish after the page has closed or while it is closing; in that case
            // nothing is shown and nothing is sent.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The subscribe request is sent only when notifications are on; otherwise this call
            // shows the prompt and makes no request.
            boolean isEnabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();
            if (!isEnabled) {
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setMessage(R.string.meiyin_notification_tip_1)
                        .setTitle(R.string.meiyin_prompt)
                        .setPositiveButton(R.string.meiyin_notification_open, (dialogInterface, i) -> {
                            dialogInterface.cancel();
                            MeiYinConfig.logEvent("meiyin_push_open");
                            Launcher.launchNotificationSetting(activity, RequestCode.NOTICE_FOR_SUBSCRIBE);
                        })
                        .setNegativeButton(R.string.meiyin_notification_cancel, (dialogInterface, i) -> {
                            dialogInterface.cancel();
                            MeiYinConfig.logEvent("meiyin_push_close");
                        }).create();
                // With cancelable off, the back key cannot dismiss the dialog, so the user must
                // choose one of the two buttons.
                dialog.setCancelable(false);
                dialog.show();
            } else {
                StockManager.subscribe(activity, buyFl, buyTv, goodsId, clickListener);
            }
        }
    }

    // subscribeFlag: 0 = not subscribed yet, 1 = already subscribed
    public static void handleSoldOut(Activity activity, View buyFl, TextView buyTv, String goodsId, View.OnClickListener clickListener, int subscribeFlag) {
        // Any flag other than 0 or 1 leaves the button as it is.
        if (subscribeFlag == 0) {
            // This replaces any listener already on buyFl; clickListener is not used here and is
            // kept only so subscribe can put the buy action back.
            buyFl.setOnClickListener(v -> {
                if (!MeiYinBaseActivity.isProcessing(500)) {
                    MeiYinConfig.loginTo(activity, new LoginToArrivalNotice(activity, buyFl, buyTv, goodsId, clickListener));
                    MeiYinConfig.logEvent("mtdz_productdetail_arrivalnotice_click", "商品ID", goodsId);
                }
            });
            buyTv.setText(activity.getString(R.string.meiyin_custom_detail_goods_arrival_notice));
        } else if (subscribeFlag == 1) {
            // An item that is already subscribed gets a disabled button instead of a listener.
            buyFl.setEnabled(false);
            buyTv.setText(activity.getString(R.string.meiyin_custom_detail_goods_subscribed));
        }
    }

    /**
     * Code 0 or 6000001 marks the item subscribed and disables the button. Code 6000000 turns it
     * back into a buy button with clickListener. Any other code shows the server's msg.
     */
    public static void subscribe(Activity activity, View buyFl, TextView buyTv, String goodsId, View.OnClickListener clickListener) {
        Map<String, String> params = new ArrayMap<>();
        params.put("goods_id", goodsId);
        HttpClientUtil httpClientUtil = HttpClientUtil.getInstance();
        httpClientUtil.requestGetASync(ConstantApi.getAddSubscribeUrl(), params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onError();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The response can arrive after the page closed; in that case nothing is shown,
                // not even an error; the response is closed.
                if (activity.isFinishing()) {
                    if (response != null) {
                        response.close();
                    }
                    return;
                }
                // A missing response or body is treated as a network error.
                if (response == null || response.body() == null) {
                    onError();
                    return;
                }
                // OkHttp's string() reads the whole body and closes it, so the body can be read
                // only this once.
                String content = response.body().string();
                if (TextUtils.isEmpty(content)) {
                    onError();
                    return;
                }
                try {
                    // A body that is not a JSON object throws here and ends in onError.
                    JSONObject json = new JSONObject(content);
                    // optInt gives 0 when code is missing, and the branch below treats 0 as a
                    // success.
                    final int code = json.optInt("code");
                    // optString gives an empty string when msg is missing.
                    final String msg = json.optString("msg");
                    // The response is handled in the OkHttp Callback, so view changes are posted
                    // to the activity's UI thread.
                    activity.runOnUiThread(() -> {
                        if (code == 0 || code == 6000001) {
                            buyTv.setText(R.string.meiyin_custom_detail_goods_subscribed);
                            buyFl.setEnabled(false);
                            Toast toast = Toast.makeText(activity, activity.getString(R.string.meiyin_custom_detail_goods_subscribed_toast), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else if (code == 6000000) {
                            buyTv.setText(R.string.meiyin_custom_detail_buy_text);
                            buyFl.setOnClickListener(clickListener);
                        } else {
                            CustomToast.getInstance().show(msg);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onError();
                }
            }

            // Shared by the transport, empty-body and parse failures; it shows no toast once the
            // activity is finishing.
            private void onError() {
                if (activity.isFinishing()) {
                    return;
                }
                CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
            }
        });
    }
}
