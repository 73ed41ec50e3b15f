/*
 * Covers the goods detail page opened from a shop link through SchemeUtil on MainActivity. It
 * checks the visible texts, the recommended row, SKU tabs, coupon claiming, review likes, the
 * prompt for buying undesigned goods, a sold-out subscription and a recreation. Effects on the
 * server are checked through state(), which fetches a JSON state document from the shop host.
 * Checks on screen go through texts(), which gathers only visible TextViews. The first page's
 * controller is kept so that it can be recreated after the other pages have been opened.
 */
package com.renvozo.meiyin.app.detail;

import static com.renvozo.testing.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.design.activity.MeiYinDesignActivity;
import com.renvozo.meiyin.util.SchemeUtil;
import com.renvozo.testing.DemoLogin;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Hand-over: a product opened from a goods-detail link on the main screen shows its info, SKU
 * choice, coupons (claimed at the shop), reviews (liked at the shop), recommended goods (each opens its own
 * page); a SKU tab shows its model; buying an undesigned custom product asks for a design and hands over to
 * the design editor; a sold-out product subscribes to its arrival notice.
 */
@RunWith(RobolectricTestRunner.class)
public class MeiYinCustomDetailActivityTest {

    @Test
    public void detailPageJobs() throws Exception {
        // Logs in before the main screen is built. The later server checks look for the same id,
        // 10001, in claims, likes and subscriptions.
        DemoLogin.logIn();
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(1000);

        // Kept as a controller, not just the activity, so that recreate can be called at the end.
        ActivityController<MeiYinCustomDetailActivity> page = openFromLink(main, "1001");
        FragmentActivity detail = page.get();
        List<String> texts = texts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Photo phone case"));
        assertTrue(texts.toString(), texts.contains("¥59.00 - ¥65.00"));
        assertTrue(texts.toString(), texts.contains("Model A") && texts.contains("Model B"));
        assertTrue(texts.toString(), texts.contains("Print is sharp and the case fits well."));

        // recommended goods under the description, from the shop; one opens its own detail page
        assertTrue(texts.toString(), texts.contains("Photo prints"));
        RecyclerView recommend = detail.findViewById(R.id.meiyin_custom_detail_recommend_rv);
        recommend.getChildAt(0).performClick();
        Intent other = shadowOf(detail).getNextStartedActivity();
        assertEquals(MeiYinCustomDetailActivity.class.getName(), other.getComponent().getClassName());
        // The new page's goods id travels as the DetailLaunchParams parcelable under
        // detail_params.
        assertEquals("1002", other.<DetailLaunchParams>getParcelableExtra("detail_params").goodsId);

        // the "Model B" tab shows that model's SKU
        StandIns.settle(600);
        ((View) find(detail.getWindow().getDecorView(), "Model B").getParent()).performClick();
        StandIns.settle(1000);
        MeiYinGoodsCustomFragment custom = (MeiYinGoodsCustomFragment) detail.getSupportFragmentManager()
                .findFragmentByTag("tag_preview");
        assertEquals("100103", custom.getSkuModel(0).skuInfo.skuId);

        // coupons: the list dialog, claim the first one at the shop
        detail.findViewById(R.id.goods_detail_coupon_more_iv).performClick();
        StandIns.settle(1500);
        Dialog coupons = ShadowDialog.getLatestDialog();
        // The dialog is cast to CouponDialog to read the id of the first listed coupon, which
        // forms the claim key checked below.
        String couponId = ((com.renvozo.meiyin.app.detail.widget.CouponDialog) coupons).mCouponList.get(0).couponId;
        RecyclerView couponRv = coupons.findViewById(R.id.meiyin_coupon_list_rv);
        couponRv.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.meiyin_coupon_list_coupon_get_tv).performClick();
        StandIns.settle(2000);
        // Claims are keyed by 10001 and the coupon id joined with a pipe.
        assertTrue(state().getJSONObject("coupon_claims").has("10001|" + couponId));
        // The row is looked up again after settling, and its button must then read the coupon-got
        // string.
        TextView claim = couponRv.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.meiyin_coupon_list_coupon_get_tv);
        assertEquals(detail.getString(R.string.meiyin_coupon_got), claim.getText().toString());
        coupons.dismiss();

        // all reviews: like the first; the page shows what the shop keeps
        detail.findViewById(R.id.meiyin_custom_detail_comment_fl).performClick();
        StandIns.settle(2500);
        View all = detail.findViewById(R.id.meiyin_custom_detail_all_comment_fl);
        assertEquals(View.VISIBLE, all.getVisibility());
        CheckedTextView like = all.findViewById(R.id.meiyin_custom_comment_list_item_like_ctv);
        like.performClick();
        StandIns.settle(2000);
        JSONObject likes = state().getJSONObject("comment_likes");
        // A review with no like entry counts as [], in which case the checkbox must be unchecked.
        // Otherwise it must match whether 10001 appears in the list for review 5001.
        String likers = likes.has("5001") ? likes.getJSONArray("5001").toString() : "[]";
        assertEquals(likers.contains("10001"), like.isChecked());
        // Back closes the reviews panel, not the page, and the panel is then GONE.
        detail.onBackPressed();
        assertEquals(View.GONE, all.getVisibility());

        // buy with nothing designed: the prompt, whose button opens the design editor
        detail.findViewById(R.id.meiyin_custom_detail_buy_tv).performClick();
        StandIns.settle(1000);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The prompt is recognised by its title string, and its to-design button is found and
        // clicked by its text.
        assertTrue(texts(prompt.getWindow().getDecorView()).contains(
                detail.getString(R.string.meiyin_custom_detail_nothing_dialog_title)));
        ((TextView) find(prompt.getWindow().getDecorView(), detail.getString(R.string.meiyin_custom_detail_to_design))).performClick();
        StandIns.settle(1000);
        Intent design = shadowOf(detail).getNextStartedActivity();
        assertNotNull(design);
        assertEquals(MeiYinDesignActivity.class.getName(), design.getComponent().getClassName());

        // sold out: arrival notice, subscribed at the shop
        FragmentActivity soldOut = openFromLink(main, "1003").get();
        TextView buy = soldOut.findViewById(R.id.meiyin_custom_detail_buy_tv);
        buy.performClick();
        StandIns.settle(2000);
        assertTrue(state().getJSONObject("subscriptions").getJSONArray("1003").toString().contains("10001"));
        assertEquals(soldOut.getString(R.string.meiyin_custom_detail_goods_subscribed), buy.getText().toString());

        // the first page recreated (a rotation) after its reviews were shown: all reviews open again
        page.recreate();
        StandIns.settle(4000);
        // After recreate the controller returns the new activity, so views are looked up again on
        // page.get().
        page.get().findViewById(R.id.meiyin_custom_detail_comment_fl).performClick();
        StandIns.settle(2500);
        View allAgain = page.get().findViewById(R.id.meiyin_custom_detail_all_comment_fl);
        assertEquals(View.VISIBLE, allAgain.getVisibility());
        // Waits up to ten seconds for a like checkbox in the panel, which shows the reviews loaded
        // again.
        assertTrue(Screens.waitFor(() -> allAgain.findViewById(R.id.meiyin_custom_comment_list_item_like_ctv) != null, 10000));
    }

    private static ActivityController<MeiYinCustomDetailActivity> openFromLink(FragmentActivity main, String goodsId) throws Exception {
        // Uri.encode escapes the inner URL's ?, = and / so that it travels whole as the url
        // parameter.
        SchemeUtil.handleUri(main, Uri.parse("meiyin://link?url="
                + Uri.encode("http://pres.shop.example/app5/dist/goods-detail.html?goods_id=" + goodsId)));
        // The link must start the detail activity; setup then takes it through its lifecycle up to
        // resumed.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MeiYinCustomDetailActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MeiYinCustomDetailActivity> detail = Robolectric.buildActivity(MeiYinCustomDetailActivity.class, next).setup();
        StandIns.settle(4000);
        return detail;
    }

    private static JSONObject state() throws Exception {
        // Fetches the shop server's state JSON in one GET; the \A delimiter makes next() return
        // the whole body.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL("http://preapi.shop.example/_stub/state").openConnection();
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next());
        }
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view is skipped along with its whole subtree, so a hidden panel
        // contributes no texts.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and ViewGroups are walked depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
