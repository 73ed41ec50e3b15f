/*
 * Sends one asynchronous GET with the given goodsId as "goods_id", then on the response reads the
 * "data" object into a GoodsBean with Gson and picks a coupon to show. The activity is held only
 * through a WeakReference, so a request that is still pending does not keep a closed screen alive.
 * It is checked once on the response thread and again inside the UI runnable. A failed request, an
 * empty or unparsable body, a missing coupon list, a closed share switch (when asked for), no
 * claimable coupon, or an already-shown popup each end quietly, with no popup.
 */
package com.renvozo.meiyin.app.template.widget;

import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.detail.coupon.ProductCouponDialog;
import com.renvozo.meiyin.bean.Coupon;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.HttpClientUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Offers the goods' coupon after a template was shared: the goods detail is requested, and the
 * first coupon the user can still claim is shown in the coupon popup.
 */
public final class ShareCouponDialogUtil {
    /**
     * Tag under which the popup is added; a later call finds it and adds no second popup while one
     * is attached.
     */
    private static final String TAG_COUPON_DIALOG = "share_coupon_dialog";

    private ShareCouponDialogUtil() {
    }

    /**
     * @param onlyIfShareOpen when true the popup is shown only if the goods' share_info has
     *                        is_share_open == 1.
     */
    public static void showCouponDialog(MeiYinBaseActivity activity, String goodsId, boolean onlyIfShareOpen) {
        // Nothing is requested for a missing or finishing activity or an empty goods id.
        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(goodsId)) {
            return;
        }
        // Only this weak reference reaches the callback, so the request does not keep the activity
        // from being collected.
        final WeakReference<MeiYinBaseActivity> activityRef = new WeakReference<>(activity);
        Map<String, String> params = new HashMap<>();
        params.put("goods_id", goodsId);
        HttpClientUtil.getInstance().requestGetASync(ConstantApi.getGoodsDetailUrl(), params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Nothing to offer without the goods detail.
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response == null ? null : response.body();
                // The whole body is read as a string; a missing response or body gives null and
                // ends below.
                String content = body == null ? null : body.string();
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                GoodsBean goodsBean;
                try {
                    // Only the "data" object is mapped; a body whose "data" is absent or not an
                    // object ends here.
                    JSONObject data = new JSONObject(content).optJSONObject("data");
                    if (data == null) {
                        return;
                    }
                    goodsBean = new Gson().fromJson(data.toString(), GoodsBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (goodsBean == null || goodsBean.couponList == null) {
                    return;
                }
                // With onlyIfShareOpen false the share switch is not read; with true, a missing
                // shareConfig or isShareOpen 0 ends here.
                if (onlyIfShareOpen && (goodsBean.shareConfig == null || goodsBean.shareConfig.isShareOpen != 1)) {
                    return;
                }
                Coupon claimable = null;
                // The first non-null coupon in list order with a remaining count wins; counts [0,
                // 2, 1] pick the second coupon.
                for (Coupon coupon : goodsBean.couponList) {
                    if (coupon != null && coupon.userRemainCount > 0) {
                        claimable = coupon;
                        break;
                    }
                }
                if (claimable == null) {
                    return;
                }
                final Coupon coupon = claimable;
                // Checked before posting, so no runnable is queued for a collected or finishing
                // activity.
                MeiYinBaseActivity target = activityRef.get();
                if (target == null || target.isFinishing()) {
                    return;
                }
                target.runOnUiThread(() -> {
                    // Checked again because the activity may finish between posting and running.
                    MeiYinBaseActivity current = activityRef.get();
                    if (current == null || current.isFinishing()) {
                        return;
                    }
                    FragmentManager manager = current.getSupportFragmentManager();
                    if (manager.findFragmentByTag(TAG_COUPON_DIALOG) != null) {
                        return;
                    }
                    // commitAllowingStateLoss lets the popup be added even after the activity
                    // saved its state, where commit would throw; such a popup is not restored.
                    manager.beginTransaction()
                            .add(ProductCouponDialog.newInstance(coupon, goodsId), TAG_COUPON_DIALOG)
                            .commitAllowingStateLoss();
                });
            }
        });
    }
}
