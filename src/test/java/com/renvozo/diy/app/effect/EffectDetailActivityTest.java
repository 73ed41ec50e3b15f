/*
 * Opens the detail page of sticker pack 201 from the shop tab, downloads the pack, and checks the
 * files on disk, the database row and the goods page started afterward. It then follows the pack's
 * designer. The designer is unfollowed over HTTP first, so the follow button starts off, and the
 * final check reads the server's follow list through state(). The activity is paused, stopped and
 * restarted before the download, to cover a page that has come back to the foreground.
 */
package com.renvozo.diy.app.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.diy.widget.FollowButton;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.database.EffectRepository;
import com.renvozo.meiyin.bean.EffectMaterialType;
import com.renvozo.meiyin.util.StorageUtil;
import com.renvozo.testing.DemoLogin;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A sticker pack's detail, its download through the download manager (MD5 check, unzip,
 * the Room row), "use" opening the goods choice, and following its designer.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectDetailActivityTest {

    @Test
    public void downloadsThePackAndFollowsItsDesigner() throws Exception {
        String token = DemoLogin.logIn();
        // not following the pack's designer yet
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url("http://preapi.shop.example/effect/designer/unfollow.json?author_uid=9001")
                .header("Meiyin-Access-Token", token).build()).execute().close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_name", "shop")).setup().get();
        // start only records an intent on main; that intent is then built under a controller that
        // is kept for the lifecycle calls below.
        EffectDetailActivity.start(main, 201, EffectMaterialType.STICKER.getTypeId());
        ActivityController<EffectDetailActivity> controller = Robolectric.buildActivity(EffectDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        EffectDetailActivity detail = controller.get();
        // The title comes from the server's reply, so the test waits for it before asserting the
        // designer name and the download label.
        Screens.waitFor(() -> "Little stars".contentEquals(((TextView) detail.findViewById(R.id.effect_detail_title_tv)).getText()), 15000);
        assertEquals("Little stars", ((TextView) detail.findViewById(R.id.effect_detail_title_tv)).getText().toString());
        assertEquals("Studio Aster", ((TextView) detail.findViewById(R.id.effect_detail_designer_name_tv)).getText().toString());
        TextView use = detail.findViewById(R.id.effect_detail_download_use_tv);
        assertEquals(detail.getString(R.string.effect_detail_download), use.getText().toString());

        // the user leaves the page once and comes back before downloading
        controller.pause().stop().restart().resume();
        // One button both downloads and uses. The wait, up to 20 s, ends when its label changes to
        // the use text, which marks the end of the download.
        use.performClick();
        Screens.waitFor(() -> detail.getString(R.string.effect_detail_use).contentEquals(use.getText()), 20000);
        StandIns.settle(500);
        // The pack's folder is FILES_PATH_EFFECT_STICKER with the id appended, 201 here, and it
        // must hold config.json.
        assertTrue(new File(StorageUtil.FILES_PATH_EFFECT_STICKER + 201, "config.json").isFile());
        AtomicBoolean stored = new AtomicBoolean();
        // The repository query runs on its own thread and is joined, and the AtomicBoolean carries
        // the answer back to the test thread.
        Thread query = new Thread(() -> stored.set(EffectRepository.getInstance(detail).isStickerExist(201)));
        query.start();
        query.join();
        assertTrue(stored.get());
        assertEquals(detail.getString(R.string.effect_detail_use), use.getText().toString());
        // After the download, the page itself starts GoodsSelectActivity and passes the pack id as
        // material_id.
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertNotNull("the goods page opens after the download", next);
        assertEquals(GoodsSelectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(201, next.getIntExtra("material_id", -1));

        FollowButton follow = detail.findViewById(R.id.effect_detail_designer_follow_btn);
        assertFalse(follow.isFollowing());
        // Waits 600 ms of real time before the follow click.
        Thread.sleep(600);
        follow.performClick();
        Screens.waitFor(follow::isFollowing, 15000);
        assertTrue(follow.isFollowing());
        // The follow section of the server state must now contain the quoted uid "9001".
        assertTrue(StandIns.class.getName(), state().contains("\"9001\""));
    }

    /**
     * Fetches the state document from _stub/state and returns the text from the "follows" key up
     * to, but not including, "comment_likes". If either key is missing or they come in the other
     * order, substring throws and fails the test.
     */
    private static String state() throws Exception {
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url("http://preapi.shop.example/_stub/state").build()).execute()) {
            String all = response.body().string();
            return all.substring(all.indexOf("\"follows\""), all.indexOf("\"comment_likes\""));
        }
    }
}
