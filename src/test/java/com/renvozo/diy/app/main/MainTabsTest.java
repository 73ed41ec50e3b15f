/*
 * Starts MainActivity on the home tab and checks that the find and shop red dots show after
 * loading. It also checks that the launcher badge broadcast sent on stop counts those two dots,
 * and that each bottom menu button shows its own fragment. Opening find and shop hides their dots.
 * visible() finds the single fragment shown in the main container and fails if there are two.
 */
package com.renvozo.diy.app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.renvozo.diy.app.main.about.AboutMeFragment;
import com.renvozo.diy.app.main.find.FindIdeasFragment;
import com.renvozo.diy.app.main.home.HomeGoodsFragment;
import com.renvozo.diy.app.main.store.EffectMaterialFragment;
import com.renvozo.meiyin.R;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The four tabs, the red dots the server's update times raise, cleared by opening the tab, and the launcher badge. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    @Test
    public void tabsSwitchFragmentsAndRedDotsFollowTheServer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_name", "home");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        // A long settle comes before the first checks, because the dots depend on the server's
        // replies.
        StandIns.settle(3000);
        assertTrue(visible(main) instanceof HomeGoodsFragment);
        View findDot = main.findViewById(R.id.main_bottom_menu_find_red_dot_rb);
        View shopDot = main.findViewById(R.id.main_bottom_menu_material_red_dot_rb);
        assertEquals(View.VISIBLE, findDot.getVisibility());
        assertEquals(View.VISIBLE, shopDot.getVisibility());

        // Stopping the activity is what sends the badge broadcast, and the last recorded broadcast
        // is taken as that one.
        controller.pause().stop();
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        // A badge_count of 2 matches the two dots shown, find and shop.
        assertEquals(2, badge.getIntExtra("badge_count", -1));
        // The activity is resumed again so that the tab clicks run on a live screen.
        controller.start().resume();

        main.findViewById(R.id.main_bottom_menu_find).performClick();
        StandIns.settle(500);
        assertTrue(visible(main) instanceof FindIdeasFragment);
        // Only the find dot is checked here; the shop dot is checked after its own tab is opened.
        assertEquals(View.GONE, findDot.getVisibility());
        main.findViewById(R.id.main_bottom_menu_material).performClick();
        StandIns.settle(500);
        assertTrue(visible(main) instanceof EffectMaterialFragment);
        assertEquals(View.GONE, shopDot.getVisibility());
        main.findViewById(R.id.main_bottom_menu_about_me).performClick();
        StandIns.settle(500);
        assertTrue(visible(main) instanceof AboutMeFragment);
        main.findViewById(R.id.main_bottom_menu_home).performClick();
        StandIns.settle(500);
        assertTrue(visible(main) instanceof HomeGoodsFragment);
    }

    /**
     * Returns the one visible fragment in main_fragment_container_fl, or null if there is none; a
     * second visible fragment fails the assertEquals(null, shown) check at once.
     */
    private static Fragment visible(MainActivity main) {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        Fragment shown = null;
        for (Fragment f : fragments) {
            if (f.isVisible() && f.getId() == R.id.main_fragment_container_fl) {
                assertEquals(null, shown);
                shown = f;
            }
        }
        return shown;
    }
}
