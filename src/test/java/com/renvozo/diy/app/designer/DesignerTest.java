/*
 * Drives a logged-in user from the me tab to the followed-designers list, then to one designer's
 * page, and unfollows there through a confirmation dialog. Follow state is set on the server over
 * HTTP with the login token before any screen starts, so the list begins with exactly one
 * designer. Each started activity is read from the recorded intent and built by hand. The same
 * list row is checked at the end to show that the list page reflects an unfollow made on the
 * designer page.
 */
package com.renvozo.diy.app.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.diy.widget.FollowButton;
import com.renvozo.meiyin.R;
import com.renvozo.testing.DemoLogin;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** My followed designers (me tab), a designer's page with the works, unfollowing after the confirmation. */
@RunWith(RobolectricTestRunner.class)
public class DesignerTest {

    @Test
    public void listsFollowedDesignersAndUnfollows() throws Exception {
        String token = DemoLogin.logInNewUser();
        // followed earlier: 9002 only
        OkHttpClient client = new OkHttpClient();
        // Unfollowing 9001 and following 9002 before MainActivity is built pins the follow list to
        // one entry, which the item count check depends on; each response is closed at once
        // because only the call's side effect matters.
        client.newCall(new Request.Builder().url("http://preapi.shop.example/effect/designer/unfollow.json?author_uid=9001")
                .header("Meiyin-Access-Token", token).build()).execute().close();
        client.newCall(new Request.Builder().url("http://preapi.shop.example/effect/designer/follow.json?author_uid=9002")
                .header("Meiyin-Access-Token", token).build()).execute().close();
        // The tab_name extra opens MainActivity on the me tab, where the designer entry is
        // clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_name", "me")).setup().get();
        StandIns.settle(1500);
        main.findViewById(R.id.about_designer_layout).performClick();
        StandIns.settle(300);
        // Robolectric records started activities rather than launching them, so the intent is
        // checked and then built into MyDesignerActivity explicitly.
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(MyDesignerActivity.class.getName(), start.getComponent().getClassName());
        MyDesignerActivity mine = Robolectric.buildActivity(MyDesignerActivity.class, start).setup().get();
        RecyclerView list = mine.findViewById(R.id.common_list_rv);
        // Waits up to 15 s until the adapter is set and a first row is bound before counting
        // items.
        Screens.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0, 15000);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(Screens.texts(list).contains("Mori Lines"));

        // Clicking the row records the intent for that designer's page on the list activity.
        list.getChildAt(0).performClick();
        Intent page = shadowOf(mine).getNextStartedActivity();
        assertEquals(DesignerActivity.class.getName(), page.getComponent().getClassName());
        DesignerActivity designer = Robolectric.buildActivity(DesignerActivity.class, page).setup().get();
        StandIns.settle(2000);
        ((android.support.v4.view.ViewPager) designer.findViewById(R.id.designer_material_list_vp)).setCurrentItem(1);
        Screens.waitFor(() -> Screens.texts(designer.getWindow().getDecorView()).contains("Leaves"), 15000);
        // the designer's works: the sticker "Leaves" among them
        assertTrue(Screens.texts(designer.getWindow().getDecorView()).toString(),
                Screens.texts(designer.getWindow().getDecorView()).contains("Leaves"));
        FollowButton follow = designer.findViewById(R.id.designer_follow_btn);
        assertTrue(follow.isFollowing());
        // Waits 600 ms of real time before clicking follow, as the other follow clicks in these
        // tests do.
        Thread.sleep(600);
        follow.performClick();
        // Unfollowing asks first: the latest dialog is that AlertDialog, and its positive button
        // confirms.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> !follow.isFollowing(), 15000);
        assertFalse(follow.isFollowing());
        // the follow list page hears of it
        StandIns.settle(500);
        // The list activity stays built in the background, and its first row's own follow button
        // must now show not-following without the list being opened again.
        assertFalse(((FollowButton) list.getChildAt(0).findViewById(R.id.designer_list_follow_btn)).isFollowing());
    }
}
