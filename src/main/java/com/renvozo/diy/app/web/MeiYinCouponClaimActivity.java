/*
 * Shows the result of a coupon claim that arrives as a deep link. onDeepLink reads a JSON "data"
 * query parameter holding a code and a message, then shows them in a full-screen dialog. Code 0
 * gets the success image and a confirm button that opens the coupon list page. Any other code gets
 * the failure image and a confirm button that returns home.
 */
package com.renvozo.diy.app.web;

import android.app.Dialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvozo.diy.R;
import com.renvozo.diy.config.ServerUrls;
import com.renvozo.diy.app.web.helper.intent.WebIntentFactory;
import com.renvozo.diy.util.DensityUtil;
import com.renvozo.diy.util.Logger;
import com.renvozo.library.util.display.DensityUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MeiYinCouponClaimActivity extends MeiYinWebViewActivity {

    /**
     * Stays -1 until a link is parsed. The click listener reads it when clicked, so it sees the
     * most recently parsed code.
     */
    private int resultCode = -1;

    @Override
    public void onDeepLink(Uri uri) {
        if (isDebug) Logger.info("MeiYinWebViewActivity", "showClaimResult");
        try {
            String rawData = uri.getQueryParameter("data");
            // A link without a data parameter shows nothing.
            if (rawData == null) return;
            JSONObject data = new JSONObject(rawData);
            // getInt or getString throws JSONException when code or msg is missing, which lands in
            // the catch and shows no dialog. If only msg fails, resultCode has already been
            // updated.
            resultCode = data.getInt("code");
            String msg = data.getString("msg");

            Dialog dialog = new Dialog(this, R.style.MeiYin_Dialog);
            // The decor view is passed only to supply layout params, since attach is false. The
            // layout root must be a RelativeLayout or the cast throws.
            ViewGroup rootView = (RelativeLayout) getLayoutInflater().inflate(R.layout.meiyin_coupon_dialog, ((ViewGroup) getWindow().getDecorView()), false);
            dialog.setContentView(rootView, new ViewGroup.LayoutParams(DensityUtil.screenWidth, DensityUtil.screenHeight));
            dialog.setCanceledOnTouchOutside(false);
            ImageView couponBgIv = rootView.findViewById(R.id.meiyin_coupon_bg);
            TextView couponMsgTv = rootView.findViewById(R.id.meiyin_coupon_message);
            TextView confirmTv = rootView.findViewById(R.id.meiyin_coupon_confirm_tv);
            if (resultCode == 0) {
                couponBgIv.setImageResource(R.drawable.meiyin_coupon_claim_success_ic);
                confirmTv.setText(getString(R.string.meiyin_coupon_claim_check));
                // On success the image's layout params are replaced with new ones: centered
                // horizontally, with a 142dp top margin.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.setMargins(0, DensityUtils.dip2px(this, 142.0F), 0, 0);
                couponBgIv.setLayoutParams(params);
            } else {
                couponBgIv.setImageResource(R.drawable.meiyin_coupon_claim_failed_ic);
                confirmTv.setText(getString(R.string.meiyin_coupon_claim_know));
            }
            couponMsgTv.setText(msg);
            rootView.findViewById(R.id.meiyin_coupon_confirm_ll).setOnClickListener(v -> {
                if (resultCode == 0) {
                    WebIntentFactory.launch(this, MeiYinMyCouponActivity.class, ServerUrls.getMyCouponUrl(), false, false, false, null);
                } else {
                    returnToHome();
                }
                dialog.dismiss();
                this.finish();
            });
            // Close only dismisses the dialog and keeps the activity, while confirm also finishes
            // it.
            rootView.findViewById(R.id.meiyin_coupon_close_ll).setOnClickListener(v -> dialog.dismiss());
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
