/*
 * Checks the shop tab from the database to the detail screen. Sticker 202 is stored first, then
 * MainActivity opens on the shop tab and its pager moves to the second page. The sticker list
 * fragment is then found among the shop fragment's children. Its rows must show the stored sticker
 * as downloaded and the next one as free, and tapping the second row must start
 * EffectDetailActivity with that row's material id.
 */
package com.renvozo.diy.app.main.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.renvozo.diy.app.effect.EffectDetailActivity;
import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.database.EffectRepository;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shop tab pages the materials from the API, marks the downloaded ones, and a tap opens the detail. */
@RunWith(RobolectricTestRunner.class)
public class ShopTabTest {

    @Test
    public void listsMaterialsAndOpensDetail() throws Exception {
        // sticker 202 was downloaded before
        Thread insert = new Thread(() -> EffectRepository.getInstance(RuntimeEnvironment.getApplication())
                .insertSticker(202, "{\"name\":\"Leaves\",\"thumbnail\":\"thumb.png\"}"));
        // join waits for the insert thread to finish, so the row exists before MainActivity is
        // built and reads it.
        insert.start();
        insert.join();
        // The fragment lookup below depends on this extra: it expects a fragment tagged "shop" in
        // the activity's manager.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_name", "shop");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        StandIns.settle(3000);
        ((ViewPager) main.findViewById(R.id.effect_material_list_vp)).setCurrentItem(1);
        StandIns.settle(500);

        StickerListFragment stickers = null;
        CombinationListFragment combinations = null;
        for (Fragment tab : main.getSupportFragmentManager().findFragmentByTag("shop").getChildFragmentManager().getFragments()) {
            if (tab instanceof StickerListFragment) {
                stickers = (StickerListFragment) tab;
            } else if (tab instanceof CombinationListFragment) {
                combinations = (CombinationListFragment) tab;
            }
        }
        RecyclerView list = Screens.recycler(stickers.getView());
        // The count of more than one child only means rows are laid out; the adapter count of 3
        // asserted next is the real check.
        Screens.waitFor(() -> list.getChildCount() > 1, 15000);
        // the stand-in's two stickers, newest first, then the list's footer
        assertEquals(3, list.getAdapter().getItemCount());
        // Row 0 is sticker 202, named "Leaves" in the inserted JSON, so its status shows the
        // downloaded text. Row 1 has no stored row and shows the free price.
        assertEquals("Leaves", ((TextView) list.getChildAt(0).findViewById(R.id.sticker_list_description_tv)).getText().toString());
        assertEquals(main.getString(R.string.effect_download_done),
                ((TextView) list.getChildAt(0).findViewById(R.id.sticker_list_status_tv)).getText().toString());
        assertEquals(main.getString(R.string.effect_price_free),
                ((TextView) list.getChildAt(1).findViewById(R.id.sticker_list_status_tv)).getText().toString());
        assertTrue(combinations.getView() != null);

        // getNextStartedActivity takes the recorded intent off the queue, and getIntExtra falls
        // back to -1 if material_id is absent.
        list.getChildAt(1).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(EffectDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(201, detail.getIntExtra("material_id", -1));
    }
}
