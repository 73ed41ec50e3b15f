package com.renvozo.meiyin.app.morematerial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/**
 * The design editor's "more" screen (its launch as the editor calls it): the full template, sticker and
 * combination lists of the goods from the shop; a tap downloads and unpacks the package, a second tap hands
 * the material back to the editor; a template without a photo asks for one from the album first; no goods
 * id ends the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MeiYinMoreMaterialActivityTest {

    @Test
    public void moreMaterialLists() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(1000);

        FragmentActivity templates = open(main, 1, "1001", true);
        List<String> texts = Screens.texts(templates.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Full bleed") && texts.contains("Gold frame"));
        RecyclerView list = Screens.recycler(templates.getWindow().getDecorView());
        list.getChildAt(0).performClick();
        StandIns.settle(3000);
        assertTrue(!templates.isFinishing());
        list.getChildAt(0).performClick();
        StandIns.settle(1500);
        assertTrue(templates.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(templates).getResultCode());
        assertEquals(101, shadowOf(templates).getResultIntent().getIntExtra("id_from_more_material", 0));

        // the downloaded template again, without a photo: the album first
        // (the list may come before the downloaded ids: then the first tap fetches the package again)
        FragmentActivity noPhoto = open(main, 1, "1001", false);
        Screens.recycler(noPhoto.getWindow().getDecorView()).getChildAt(0).performClick();
        StandIns.settle(3000);
        Screens.recycler(noPhoto.getWindow().getDecorView()).getChildAt(0).performClick();
        StandIns.settle(1500);
        assertEquals(MeiYinAlbumActivity.class.getName(),
                shadowOf(noPhoto).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!noPhoto.isFinishing());

        FragmentActivity stickers = open(main, 2, "1001", true);
        RecyclerView packs = Screens.recycler(stickers.getWindow().getDecorView());
        View pack = packs.getChildAt(0);
        pack.findViewById(R.id.meiyin_more_sticker_download_tv).performClick();
        StandIns.settle(3000);
        RecyclerView covers = pack.findViewById(R.id.meiyin_more_sticker_rv);
        assertTrue(covers.getChildCount() > 0);
        covers.getChildAt(0).performClick();
        StandIns.settle(1500);
        assertTrue(stickers.isFinishing());
        String sticker = shadowOf(stickers).getResultIntent().getStringExtra("sticker_path_from_more_material");
        assertTrue(sticker, new File(sticker).isFile());

        FragmentActivity noGoods = open(main, 3, "", true);
        assertTrue(noGoods.isFinishing());
    }

    private static FragmentActivity open(FragmentActivity main, int type, String goodsId, boolean photo) throws Exception {
        MeiYinMoreMaterialActivity.launch(main, type, goodsId, new int[0], 600, 800, photo);
        Intent next = shadowOf(main).getNextStartedActivity();
        FragmentActivity more = Robolectric.buildActivity(MeiYinMoreMaterialActivity.class, next).setup().get();
        StandIns.settle(2500);
        return more;
    }
}
