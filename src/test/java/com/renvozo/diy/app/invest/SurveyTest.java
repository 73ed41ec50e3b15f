/*
 * Signs in a fresh user, opens the find tab's first survey and answers its four picture cards by
 * alternating like and dislike. When the cards are done, a SurveyResultFragment fills
 * main_container, and the recorded votes are checked in the server state read by state(). Claiming
 * the coupon shows a dialog fragment in the result fragment's child manager, and that dialog must
 * stay open on back.
 */
package com.renvozo.diy.app.invest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.renvozo.diy.app.invest.dialog.CouponDialogFragment;
import com.renvozo.diy.app.invest.survey.SurveyResultFragment;
import com.renvozo.diy.app.invest.widget.ImageStackView;
import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.R;
import com.renvozo.testing.DemoLogin;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The find tab lists the surveys; one is scored card by card, its result shown and its coupon claimed. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    @Test
    public void scoresASurveyAndClaimsItsCoupon() throws Exception {
        DemoLogin.logInNewUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_name", "find")).setup().get();
        // The find fragment is looked up by its tag to reach its list of surveys.
        Fragment find = main.getSupportFragmentManager().findFragmentByTag("find");
        RecyclerView ideas = Screens.recycler(find.getView());
        Screens.waitFor(() -> ideas.getChildCount() > 0, 15000);
        assertTrue(Screens.texts(ideas).contains("Which case should we make next?"));
        ideas.getChildAt(0).performClick();
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(FindInvestActivity.class.getName(), start.getComponent().getClassName());
        FindInvestActivity invest = Robolectric.buildActivity(FindInvestActivity.class, start).setup().get();
        ImageStackView stack = invest.findViewById(R.id.meiyin_stack_view);
        // The counter text 1/4 shows that the first of four cards is on top.
        Screens.waitFor(() -> Screens.texts(stack).contains("1/4"), 15000);
        assertTrue(Screens.texts(stack).contains("1/4"));
        // like, dislike, like, dislike: each button slides the top card away (the frames a screen would draw)
        for (int i = 0; i < 4; i++) {
            // i % 2 picks like for i = 0 and 2 and dislike for 1 and 3, so cards 1 and 3 are
            // liked.
            stack.findViewById(i % 2 == 0 ? R.id.meiyin_like : R.id.meiyin_dislike).performClick();
            // computeScroll is called by hand 60 times, 20 ms apart, which is about 1.2 s of card
            // animation per answer; the 300 ms settle afterward precedes the next card.
            for (int frame = 0; frame < 60; frame++) {
                stack.computeScroll();
                StandIns.settle(20);
            }
            StandIns.settle(300);
        }
        // The wait needs both the fragment type and a set adapter on its list before the item
        // count is read.
        Screens.waitFor(() -> invest.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SurveyResultFragment
                && Screens.recycler(invest.getSupportFragmentManager().findFragmentById(R.id.main_container).getView()).getAdapter() != null, 15000);
        Fragment result = invest.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(result instanceof SurveyResultFragment);
        // the four scored pictures with their like share, between the header and the padding rows
        assertEquals(8, Screens.recycler(result.getView()).getAdapter().getItemCount());
        // the votes reached the stand-in: liked 1 and 3, disliked 2 and 4
        assertTrue(state().contains("{\"70011\":1,\"70012\":0,\"70013\":1,\"70014\":0}"));

        // The coupon button on the result view starts the claim; the dialog fragment is then
        // looked up under tag_coupon_dialog in the result fragment's child manager.
        result.getView().findViewById(R.id.meiyin_goto_coupon).performClick();
        Screens.waitFor(() -> result.getChildFragmentManager().findFragmentByTag("tag_coupon_dialog") != null, 15000);
        CouponDialogFragment coupon = (CouponDialogFragment) result.getChildFragmentManager().findFragmentByTag("tag_coupon_dialog");
        // the claimed coupon's value and its unit
        assertEquals("5", ((TextView) coupon.getDialog().findViewById(R.id.meiyin_value)).getText().toString());
        assertEquals("\u00a5", ((TextView) coupon.getDialog().findViewById(R.id.meiyin_unit)).getText().toString());
        // back leaves the coupon open: only its close button takes the user on to the next idea
        Dialog couponDialog = coupon.getDialog();
        couponDialog.onBackPressed();
        StandIns.settle(100);
        // isShowing is still true after onBackPressed, so back does not dismiss the coupon.
        assertTrue(couponDialog.isShowing());
    }

    /**
     * Returns the state text from "survey_votes" up to "trades", which holds the vote map for the
     * survey's picture ids; missing or reordered keys make substring throw.
     */
    private static String state() throws Exception {
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url("http://preapi.shop.example/_stub/state").build()).execute()) {
            String all = response.body().string();
            return all.substring(all.indexOf("\"survey_votes\""), all.indexOf("\"trades\""));
        }
    }
}
