/*
 * Web page activity that answers showClaimResult by reading a JSON "data" query parameter from the
 * uri and showing a full-screen dialog with the result. A code of 0 gives the success image and a
 * button to the my-coupon page; any other code gives the failure image and a button home. Confirm
 * also dismisses the dialog and finishes the activity, while close only dismisses it.
 */
package com.renvozo.meiyin.app.web;

import android.app.Dialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvozo.library.util.locale.EventRecord;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.constant.ConstantWeb;
import com.renvozo.meiyin.flavor.Launcher;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.TraceLog;

import org.json.JSONException;
import org.json.JSONObject;

/** @noinspection JavaDoc*/
@SuppressWarnings("PackageAccessibility")
public class MeiYinCouponClaimActivity extends MeiYinWebViewActivity {
  /**
   * Kept as a field so the confirm listener acts on the last parsed code; it stays -1 until a
   * result is parsed.
   */
  private int code = -1;

  @Override
  public void showClaimResult(Uri uri) {
    if (DEG) {
      TraceLog.v("MeiYinWebViewActivity", "showClaimResult");
    }
    try {
      String data = uri.getQueryParameter("data");
      // Without a "data" parameter, no dialog is shown.
      if (data == null) {
        return;
      }
      JSONObject json = new JSONObject(data);
      // getInt and getString throw JSONException when a key is missing, which skips the dialog and
      // lands in the catch below.
      code = json.getInt("code");
      String msg = json.getString("msg");
      final Dialog dialog = new Dialog(this, R.style.MeiYin_Dialog);
      RelativeLayout contenView =
          (RelativeLayout) getLayoutInflater().inflate(R.layout.meiyin_coupon_dialog,
          (ViewGroup) getWindow().getDecorView(),
          false);
      dialog.setContentView(contenView,
          new ViewGroup.LayoutParams(DimenUtil.SCREEN_WIDTH, DimenUtil.SCREEN_HEIGHT));
      dialog.setCanceledOnTouchOutside(false);
      ImageView bg = contenView.findViewById(R.id.meiyin_coupon_bg);
      TextView message = contenView.findViewById(R.id.meiyin_coupon_message);
      TextView confirm = contenView.findViewById(R.id.meiyin_coupon_confirm_tv);

      if (code == 0) {
        bg.setImageResource(R.drawable.meiyin_coupon_claim_success_ic);
        confirm.setText(getString(R.string.meiyin_coupon_claim_check));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Only on success is the image centred horizontally and pushed down by 142 dp.
        layoutParams.setMargins(0, EventRecord.dip2px(this, 142), 0, 0);
        bg.setLayoutParams(layoutParams);
      } else {
        bg.setImageResource(R.drawable.meiyin_coupon_claim_failed_ic);
        confirm.setText(getString(R.string.meiyin_coupon_claim_know));
      }
      message.setText(msg);

      contenView.findViewById(R.id.meiyin_coupon_confirm_ll).setOnClickListener(v -> {
        if (code == 0) {
          WebLaunchUtils.launch(this, MeiYinMyCouponActivity.class, ConstantWeb
              .getMyCouponUrl(), false, false, false, null);
        } else {
          Launcher.launchHome(this);
        }
        dialog.dismiss();
        finish();
      });
      contenView.findViewById(R.id.meiyin_coupon_close_ll).setOnClickListener(v -> dialog.dismiss());
      dialog.show();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
