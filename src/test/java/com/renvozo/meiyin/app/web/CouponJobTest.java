/*
 * Signs in a new user, launches the coupon campaign URL from the main screen and checks it routes
 * to MeiYinCouponClaimActivity. The test posts the claim to the shop API itself and hands the JSON
 * answer to the screen as a couponDialog link, via OrderFlow.navigate. Shown dialogs are compared
 * with assertSame on the latest one, so "no dialog" means no newer dialog appeared. The same
 * launch intent is reused for a second screen to receive the refusal of a repeat claim.
 */
package com.renvozo.meiyin.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.testing.StandIns;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A campaign page (coupon.html) opens in the coupon screen; the page claims the coupon at
 * the API and hands the answer to the app (meiyin://couponDialog), which shows it: a claimed
 * coupon leads to my coupons (my-coupon.html), a refused one (the per-user limit) leads home; a
 * link without its data shows nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponJobTest {

    @Test
    public void claimedCouponLeadsToMyCouponsAndRefusedOneHome() throws Exception {
        // A fresh user, so the first claim of c1 succeeds and the second hits the per-user limit.
        String token = OrderFlow.loginNewUser();
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(500);
        // Empties the queue so the next started intent is the one the launch below produces.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the main screen started by itself
        }
        // The coupon.html path alone decides which screen is started.
        WebLaunchUtils.launch(main, "http://pres.shop.example/app5/dist/coupon.html?coupon_id=c1", false, false, false, null, false);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MeiYinCouponClaimActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity campaign = Robolectric.buildActivity(MeiYinCouponClaimActivity.class, intent).setup().get();
        StandIns.settle(500);

        // A link without its data: no dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        // The link is still handled (returns true) even though no dialog follows.
        assertTrue(OrderFlow.navigate(campaign, "meiyin://couponDialog"));
        assertSame(before, ShadowDialog.getLatestDialog());

        String claimed = OrderFlow.post(OrderFlow.API + "/coupon/claim.json", token, "coupon_id", "c1");
        // Code 0 in the API answer means the coupon was claimed.
        assertEquals(0, new JSONObject(claimed).getInt("code"));
        assertTrue(OrderFlow.navigate(campaign, "meiyin://couponDialog?data=" + Uri.encode(claimed)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A claimed coupon's confirm button reads the "check" text; the refused one reads the
        // "know" text.
        assertEquals(main.getString(R.string.meiyin_coupon_claim_check),
                ((TextView) dialog.findViewById(R.id.meiyin_coupon_confirm_tv)).getText().toString());
        // The confirm click opens my coupons and closes the campaign screen.
        dialog.findViewById(R.id.meiyin_coupon_confirm_ll).performClick();
        Intent mine = shadowOf(main).getNextStartedActivity();
        assertEquals(MeiYinMyCouponActivity.class.getName(), mine.getComponent().getClassName());
        assertEquals("http://pres.shop.example/app5/dist/my-coupon.html", mine.getStringExtra("LINK_URL"));
        assertTrue(campaign.isFinishing());

        // Once more: one per user, so the API refuses and the dialog says so.
        FragmentActivity again = Robolectric.buildActivity(MeiYinCouponClaimActivity.class, intent).setup().get();
        String refused = OrderFlow.post(OrderFlow.API + "/coupon/claim.json", token, "coupon_id", "c1");
        JSONObject answer = new JSONObject(refused);
        // The refusal code returned for a second claim of the same coupon.
        assertEquals(5000002, answer.getInt("code"));
        assertTrue(OrderFlow.navigate(again, "meiyin://couponDialog?data=" + Uri.encode(refused)));
        Dialog refusedDialog = ShadowDialog.getLatestDialog();
        // The refusal dialog shows the API's msg as its message.
        assertEquals(answer.getString("msg"),
                ((TextView) refusedDialog.findViewById(R.id.meiyin_coupon_message)).getText().toString());
        assertEquals(main.getString(R.string.meiyin_coupon_claim_know),
                ((TextView) refusedDialog.findViewById(R.id.meiyin_coupon_confirm_tv)).getText().toString());
        refusedDialog.findViewById(R.id.meiyin_coupon_confirm_ll).performClick();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(again.isFinishing());
        // The click neither opens another dialog nor leaves a new latest one; it only starts home
        // and finishes the screen.
        assertSame(refusedDialog, ShadowDialog.getLatestDialog());
    }
}
