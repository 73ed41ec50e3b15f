/*
 * Seeds the effect database with two stickers and one template, opens the downloads manager from
 * the me tab and deletes stickers on its second pager page. One row is picked and deleted, then
 * the rest through select all; each step is checked against the repository and the list's item
 * count. The template must survive. Every repository call goes through off(), which runs the call
 * on a separate thread and passes back its value or exception.
 */
package com.renvozo.diy.app.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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

import java.util.concurrent.Callable;

/** "my downloads" from the me tab lists the downloaded packs; a picked one, then all, are deleted from the database. */
@RunWith(RobolectricTestRunner.class)
public class EffectManagerActivityTest {

    @Test
    public void deletesThePickedPacks() throws Exception {
        // One repository instance is used both for seeding and for every later check.
        EffectRepository repository = EffectRepository.getInstance(RuntimeEnvironment.getApplication());
        // Seeding runs before MainActivity is built, so the rows exist when the manager's list
        // first loads.
        off(() -> {
            repository.insertSticker(201, "{\"name\":\"Little stars\",\"thumbnail\":\"thumb.png\"}");
            repository.insertSticker(202, "{\"name\":\"Leaves\",\"thumbnail\":\"thumb.png\"}");
            repository.insertTemplate(101, "{\"name\":\"Full bleed\",\"thumbnail\":\"thumb.png\"}");
            return null;
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_name", "me")).setup().get();
        StandIns.settle(1000);
        main.findViewById(R.id.about_download_layout).performClick();
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(EffectManagerActivity.class.getName(), start.getComponent().getClassName());
        EffectManagerActivity manager = Robolectric.buildActivity(EffectManagerActivity.class, start).setup().get();
        ((ViewPager) manager.findViewById(R.id.meiyin_view_pager)).setCurrentItem(1);
        StandIns.settle(1500);

        // get(1) relies on the fragment manager listing the pager's fragments in page order.
        View stickers = manager.getSupportFragmentManager().getFragments().get(1).getView();
        RecyclerView list = Screens.recycler(stickers);
        assertEquals(2, list.getAdapter().getItemCount());
        // the activity's own buttons, beside the pager (the rows have delete marks of the same id)
        android.view.ViewGroup bar = (android.view.ViewGroup) manager.findViewById(R.id.meiyin_view_pager).getParent();
        TextView delete = null;
        TextView selectAll = null;
        // Only direct children of the bar are scanned. If either id is missing, its variable stays
        // null and the first use fails.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i).getId() == R.id.meiyin_delete) {
                delete = (TextView) bar.getChildAt(i);
            } else if (bar.getChildAt(i).getId() == R.id.meiyin_select_all) {
                selectAll = (TextView) bar.getChildAt(i);
            }
        }
        // Delete starts disabled and is enabled only once a row is picked.
        assertFalse(delete.isEnabled());
        // Row order is not assumed: the first row's name decides which id should disappear.
        String first = ((TextView) list.getChildAt(0).findViewById(R.id.meiyin_name)).getText().toString();
        list.getChildAt(0).performClick();
        assertTrue(delete.isEnabled());
        delete.performClick();
        StandIns.settle(1500);
        // Ids 201 and 202 sum to 403, so 403 - gone is the other sticker. With gone = 202 the
        // survivor is 201, and the reverse.
        int gone = "Leaves".equals(first) ? 202 : 201;
        assertFalse(off(() -> repository.isStickerExist(gone)));
        assertTrue(off(() -> repository.isStickerExist(403 - gone)));
        assertEquals(1, list.getAdapter().getItemCount());

        // Select all now covers the single remaining row; deleting it must leave the empty layout
        // showing.
        selectAll.performClick();
        delete.performClick();
        StandIns.settle(1500);
        assertFalse(off(() -> repository.isStickerExist(403 - gone)));
        assertEquals(View.VISIBLE, stickers.findViewById(R.id.meiyin_empty_layout).getVisibility());
        // the other kinds stay
        assertTrue(off(() -> repository.isTemplateExist(101)));
    }

    /** Room refuses the main thread. */
    private static <T> T off(Callable<T> work) throws Exception {
        // One-element arrays let the lambda hand back a value or an exception, because locals
        // captured by a lambda must be effectively final.
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                result[0] = work.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        thread.start();
        // join blocks until the work ends, so both arrays are filled before they are read.
        thread.join();
        if (failure[0] != null) {
            // The worker's exception is rethrown on the calling thread, so a failing query fails
            // the test; a null result is returned as null.
            throw failure[0];
        }
        // The cast is unchecked: a type mismatch surfaces only where the caller uses the value.
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }
}
