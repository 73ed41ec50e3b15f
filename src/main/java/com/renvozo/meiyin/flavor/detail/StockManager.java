/*
 * Sets up the buy button of a goods detail page for sold-out goods and lets the user subscribe to
 * an arrival notice. handleSoldOut labels the TextView by subscription status. For an unsubscribed
 * item, a tap goes through MeiYin.loginTo with a LoginToArrivalNotice callback, whose
 * onLoginSuccess posts a sticky login event and then calls subscribe, either directly or from a
 * dialog button. subscribe sends an asynchronous GET with the goods id. On the UI thread it then
 * marks the button subscribed, restores the caller's buy listener when the server reports stock,
 * or shows the server message.
 */
package com.renvozo.meiyin.flavor.detail;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.detail.event.LoginSuccessEvent;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.flavor.Launcher;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.widget.toast.CustomToast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class StockManager {

    /**
     * soldOutStatus 0 means not yet subscribed and 1 means already subscribed. Any other value
     * returns before setText, so the button keeps its current text, listener and enabled state.
     * clickListener is not attached here; it is carried through login to subscribe and set only
     * when the server reports the goods back in stock.
     */
    public static void handleSoldOut(final Activity activity,
                                     final TextView buyTv, final String gid,
                                     final View.OnClickListener clickListener,
                                     int soldOutStatus) {
        int stringResourPriId = R.string.meiyin_custom_detail_goods_arrival_notice;
        switch (soldOutStatus) {
            case 0:
                // This listener replaces whatever buy listener the TextView had, so until a reply
                // says the goods are in stock the button leads only to login and subscription.
                buyTv.setOnClickListener(v -> {
                    // A tap is dropped while isProcessing(500L) returns true, which keeps quick
                    // repeated taps from starting more logins.
                    if (MeiYinBaseActivity.isProcessing(500L)) {
                        return;
                    }

                    MeiYin.loginTo(activity, new LoginToArrivalNotice(activity, buyTv, gid, clickListener));
                    MeiYin.logEvent("mtdz_productdetail_arrivalnotice_click", "商品ID", gid);
                });
                break;
            case 1:
                stringResourPriId = R.string.meiyin_custom_detail_goods_subscribed;
                buyTv.setEnabled(false);
                break;
            default:
                return;
        }

        buyTv.setText(activity.getString(stringResourPriId));
    }

    /**
     * OkHttp delivers the results on a background thread, so each view change below is posted with
     * runOnUiThread. Network, empty-body and parse failures all end in the generic network toast.
     */
    public static void subscribe(final Activity activity, final TextView buyTv,
                                 final String gid, final View.OnClickListener clickListener) {
        Map<String, String> params = new ArrayMap<>();
        params.put("goods_id", gid);

        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getAddSubscribeUrl(),
                params,
                new Callback() {
                    private void onError() {
                        if (activity.isFinishing()) {
                            return;
                        }

                        CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        onError();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A finishing activity gets no update, and the response is closed and dropped.
                        if (activity.isFinishing()) {
                            if (response != null) {
                                response.close();
                            }
                            return;
                        }

                        if (response == null || response.body() == null) {
                            onError();
                            return;
                        }

                        // string() reads the whole body into memory and closes it, so it can be
                        // called once per response.
                        final String result = response.body().string();
                        if (TextUtils.isEmpty(result)) {
                            onError();
                            return;
                        }

                        try {
                            JSONObject object = new JSONObject(result);

                            // optInt and optString give 0 and an empty string when the keys are
                            // missing, so a reply without code takes the subscribed branch.
                            final int code = object.optInt("code");
                            final String msg = object.optString("msg");

                            activity.runOnUiThread(() -> {
                                if (code == 0 || code == 6000001) { // 订阅成功
                                    buyTv.setText(R.string.meiyin_custom_detail_goods_subscribed);
                                    buyTv.setEnabled(false);

                                    Toast toast = Toast.makeText(activity, activity.getString(R.string.meiyin_custom_detail_goods_subscribed_toast), Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                } else if (code == 6000000) { // 有货
                                    // The caller's listener replaces the subscribe listener set by
                                    // handleSoldOut, turning this back into a normal buy button;
                                    // the button stays enabled here.
                                    buyTv.setText(R.string.meiyin_custom_detail_to_buy);
                                    buyTv.setOnClickListener(clickListener);
                                } else {
                                    CustomToast.getInstance().show(msg);
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                            onError();
                        }

                    }
                }
        );
    }

    /**
     * Keeps the button, goods id and buy listener from handleSoldOut until login finishes, so
     * subscribe can be called with the same arguments.
     */
    private static class LoginToArrivalNotice extends BaseLoginFinishCallback<Activity> {

        TextView buyTv;
        String goodsId;
        View.OnClickListener clickListener;

        LoginToArrivalNotice(Activity activity,
                             TextView buyTv,
                             String goodsId,
                             View.OnClickListener clickListener) {
            super(activity);

            this.buyTv = buyTv;
            this.goodsId = goodsId;
            this.clickListener = clickListener;
        }

        @Override
        public void onLoginSuccess(Activity activity) {
            // A null or finishing activity ends the flow with no event and no request.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            LoginSuccessEvent event = new LoginSuccessEvent();
            // Because the event is posted sticky, EventBus also hands it to subscribers that
            // register after it was posted.
            EventBus.getDefault().postSticky(event);

            // When showCheckPushEnableDialog returns false, subscribe runs at once below. When it
            // returns true, subscribe runs only if the dialog's negative button is pressed, and
            // any other button leaves the goods unsubscribed.
            if (!Launcher.showCheckPushEnableDialog(activity,
                    R.string.meiyin_notification_tip_goods_arrival,
                    "到货提醒",
                    false, 1004, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (i == DialogInterface.BUTTON_NEGATIVE) {
                                StockManager.subscribe(activity, buyTv, goodsId, clickListener);
                            }
                        }
                    })) {

                StockManager.subscribe(activity, buyTv, goodsId, clickListener);
            }
        }
    }
}
