/*
 * A dialog that offers one coupon and lets the user claim it. onCreate reads the coupon and goods
 * id from the arguments. onAttach keeps the host activity and an optional parent-fragment
 * listener, and onDetach clears both, so each later callback checks mActivity to tell whether the
 * dialog is still attached. Claiming logs an event, goes through login, then posts the coupon id.
 * The response handlers hop back to the UI thread to dismiss the dialog, hide progress, show a
 * toast and report a status to the listener.
 */
package com.renvozo.meiyin.app.detail.coupon;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.renvozo.library.util.locale.EventRecord;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.bean.Coupon;
import com.renvozo.meiyin.constant.ConstantApi;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.meiyin.network.HttpClientUtil;
import com.renvozo.meiyin.util.CouponUtil;
import com.renvozo.meiyin.widget.toast.CustomToast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProductCouponDialog extends DialogFragment {
    public static final String ARG_COUPON_DATA = "arg_coupon_data";
    public static final String ARG_GOODS_ID = "arg_goods_id";

    private Coupon mCoupon;
    private MeiYinBaseActivity mActivity;
    private CouponCountListener mCountListener;

    /**
     * isEmpty also covers the case where onCreate stores null because the goods id argument is
     * missing.
     */
    private String mGoodsId = "";

    private void getCoupon(String couponId) {
        if (mActivity == null) {
            return;
        }
        // The click event is logged only when a goods id is known, with the goods id and coupon id
        // as parameters.
        if (!TextUtils.isEmpty(mGoodsId)) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("商品ID", mGoodsId);
            map.put("优惠券ID", mCoupon.couponId);
            MeiYin.logEvent("mtdz_productdetail_couponpopup_click", map);
        }
        // Claiming always goes through loginTo, and the claim request is sent from onLoginSuccess.
        MeiYin.loginTo(mActivity, new LoginToRequestCouponData(this, couponId));
    }

    public static ProductCouponDialog newInstance(Coupon coupon, String goodsId) {
        ProductCouponDialog dialog = new ProductCouponDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_COUPON_DATA, coupon);
        bundle.putString(ARG_GOODS_ID, goodsId);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * A static nested class holds no implicit reference to the dialog. It gets the dialog back as
     * the onLoginSuccess argument and forwards the coupon id it saved.
     */
    private static class LoginToRequestCouponData extends BaseLoginFinishCallback<ProductCouponDialog> {
        private final String id;


        public LoginToRequestCouponData(ProductCouponDialog outTarget, String id) {
            super(outTarget);
            this.id = id;
        }

        @Override
        public void onLoginSuccess(ProductCouponDialog reference) {
            reference.requestCouponData(id);
        }
    }

    private void onRequestDataFailed() {
        // Reads mActivity into a local because this can run off the UI thread while onDetach
        // clears the field. The runnable checks again because detach can happen between posting
        // and running.
        final MeiYinBaseActivity activity = mActivity;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (mActivity == null) {
                return;
            }
            dismissAllowingStateLoss();
            mActivity.setProgressBarVisible(false);
            CustomToast.getInstance().show(R.string.meiyin_error_network_toast);
        });
    }

    /**
     * 领取优惠券
     */
    private void requestCouponData(final String couponId) {
        if (mActivity == null) {
            return;
        }
        // The progress bar is hidden again in both the success runnable and onRequestDataFailed.
        mActivity.setProgressBarVisible(true, true);
        Map<String, String> params = new HashMap<>();
        params.put("coupon_id", couponId);
        HttpClientUtil.getInstance()
                      .requestPostASync(ConstantApi.getCouponUrl(), params, new Callback() {
                          @Override
                          public void onFailure(Call call, IOException e) {
                              onRequestDataFailed();
                          }

                          @Override
                          public void onResponse(Call call, Response response) throws IOException {
                              // A missing body or an empty body string counts as a network
                              // failure. OkHttp lets body().string() be read only once, so the
                              // result is kept in body.
                              if (response == null || response.body() == null) {
                                  onRequestDataFailed();
                                  return;
                              }
                              final String body = response.body().string();
                              if (TextUtils.isEmpty(body)) {
                                  onRequestDataFailed();
                                  return;
                              }
                              // If the dialog detached while waiting, the response is dropped
                              // without a toast.
                              final MeiYinBaseActivity activity = mActivity;
                              if (activity == null) {
                                  return;
                              }
                              try {
                                  JSONObject jsonObject = new JSONObject(body);
                                  // optInt returns 0 when "code" is absent, so a body without a
                                  // code is handled as success. For {"code":0} the message becomes
                                  // the default text plus the short effect date. For
                                  // {"code":0,"msg":"X"} it becomes X, a newline and the date. A
                                  // non-zero code shows the server msg unchanged.
                                  final int code = jsonObject.optInt("code");
                                  String msg = jsonObject.optString("msg");
                                  // 后台没有 msg 返回，自动拼接一个
                                  if (code == 0 && TextUtils.isEmpty(msg)) {
                                      msg = "领取成功\n" + CouponUtil.getEffectDateShortString(activity, mCoupon);
                                  } else if (code == 0) {
                                      String effectDate = CouponUtil.getEffectDateShortString(activity, mCoupon);
                                      msg = msg + "\n" + effectDate;
                                  }
                                  // The lambda needs an effectively final copy of msg.
                                  final String message = msg;
                                  activity.runOnUiThread(() -> {
                                      if (mActivity == null) {
                                          return;
                                      }
                                      dismissAllowingStateLoss();
                                      mActivity.setProgressBarVisible(false);
                                      CustomToast.getInstance().show(message);
                                      // The listener is told about every parsed response, not only
                                      // successes, and any code other than the two handled here
                                      // reports 0.
                                      if (mCountListener != null) {
                                          int status = 0;
                                          // 领取成功1，已经领取过2147483647
                                          if (code == 0) {
                                              status = 1;
                                          } else if (code == 5000002) {
                                              status = Integer.MAX_VALUE;
                                          }
                                          mCountListener.onCountUpdate(mCoupon.couponId, status);
                                      }
                                  });
                              } catch (Exception e) {
                                  e.printStackTrace();
                                  onRequestDataFailed();
                              }
                          }
                      });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MeiYinBaseActivity; any other host fails this cast with a
        // ClassCastException.
        mActivity = (MeiYinBaseActivity) context;
        // A listener exists only when the parent fragment implements the interface. If the
        // activity hosts the dialog directly, no status is reported.
        if (getParentFragment() instanceof CouponCountListener) {
            mCountListener = (CouponCountListener) getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCoupon = (Coupon) getArguments().getParcelable(ARG_COUPON_DATA);
            mGoodsId = getArguments().getString(ARG_GOODS_ID);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mActivity == null) {
            return null;
        }
        Dialog dialog = new Dialog(mActivity, R.style.MeiYin_Dialog);

        View rootView = View.inflate(mActivity, R.layout.meiyin_share_coupon_dialog, null);
        TextView descTV = rootView.findViewById(R.id.meiyin_coupon_dialog_desc);
        descTV.setText(mCoupon.name);

        TextView conditionTV = rootView.findViewById(R.id.meiyin_coupon_dialog_condition);
        conditionTV.setText(CouponUtil.getCondition(mActivity, mCoupon));

        // 类型 3 和 13 只显示数值，并显示单位
        View discountUnitTV = rootView.findViewById(R.id.meiyin_coupon_dialog_discount_unit);
        TextView priceTV = rootView.findViewById(R.id.meiyin_coupon_dialog_price);
        if (mCoupon.discountType == 3 || mCoupon.discountType == 13) {
            priceTV.setText(mCoupon.discountValue);
            discountUnitTV.setVisibility(View.VISIBLE);
        } else {
            priceTV.setText(mActivity.getString(R.string.meiyin_sku_dialog_price, mCoupon.discountValue));
        }
        TextView dateTV = rootView.findViewById(R.id.meiyin_coupon_dialog_date);
        dateTV.setText(CouponUtil.getEffectDateString(mActivity, mCoupon));

        // The close button dismisses the Dialog itself, without logging an event or sending a
        // request.
        rootView.findViewById(R.id.meiyin_coupon_dialog_close)
                .setOnClickListener(v -> dialog.dismiss());

        rootView.findViewById(R.id.meiyin_coupon_dialog_get)
                .setOnClickListener(v -> getCoupon(mCoupon.couponId));

        // The content is fixed at 295 by 352 dp, converted to pixels.
        dialog.setContentView(rootView,
                new ViewGroup.LayoutParams(EventRecord.dip2px(295), EventRecord.dip2px(352)));

        // The content starts at scale 0 and grows to full size over 300 ms once the dialog is
        // shown. Setting the scale before showing prevents a full-size first frame.
        rootView.setScaleX(0);
        rootView.setScaleY(0);
        dialog.setOnShowListener(dialogInterface -> rootView.animate()
                                                            .scaleX(1)
                                                            .scaleY(1)
                                                            .setInterpolator(new DecelerateInterpolator())
                                                            .setDuration(300)
                                                            .start());

        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing these makes late network callbacks skip all UI work once the dialog has left
        // its activity.
        mActivity = null;
        mCountListener = null;
    }


    /**
     * Implemented by a parent fragment to learn each coupon's new claim status after a claim
     * request is answered.
     */
    public interface CouponCountListener {
        /**
         * 优惠券领取状态改变
         *
         * @param couponId     优惠券ID
         * @param able_to_show 优惠券领取状态,0其他结果，1(code==0)领取成功，Integer.MAX_VALUE(code==5000002)已领取过
         */
        void onCountUpdate(String couponId, int able_to_show);
    }
}
