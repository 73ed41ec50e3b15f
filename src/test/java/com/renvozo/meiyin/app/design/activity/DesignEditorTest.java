/*
 * Runs one scenario as a chain of activities: each activity is built from the intent its
 * predecessor just started, so the product page stays alive and later receives the saved design.
 * Every check reads the layer states of one DragLayout (or, after the restore, of the new editor's
 * DragLayout) through items, which filters them by category, and describe, which turns them into
 * comparable strings. The helper pick opens a material tab and clicks an entry on the pager's
 * current page. The helpers tap and touch send raw MotionEvents, so the receiving view's own touch
 * handling runs. The login and the media store are set up before any activity is built.
 */
package com.renvozo.meiyin.app.design.activity;

import static com.renvozo.meiyin.app.design.activity.DesignEditorScreen.page;
import static com.renvozo.meiyin.app.design.activity.DesignEditorScreen.parcelled;
import static com.renvozo.meiyin.app.design.activity.DesignEditorScreen.tab;
import static com.renvozo.testing.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.meiyin.app.detail.MeiYinCustomDetailActivity;
import com.renvozo.meiyin.app.detail.MeiYinGoodsCustomFragment;
import com.renvozo.meiyin.app.morematerial.MeiYinMoreMaterialActivity;
import com.renvozo.meiyin.util.SchemeUtil;
import com.renvozo.meiyin.widget.drag.DragLayout;
import com.renvozo.meiyin.widget.drag.DragLayout.Category;
import com.renvozo.meiyin.widget.drag.DragViewState;
import com.renvozo.testing.DemoLogin;
import com.renvozo.testing.DeviceMediaStore;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The design editor opened from a product's "design" prompt: the photo from the album placed on the
 * product, an art style applied to it, a combination, a template and a sticker downloaded from the file host,
 * a sticker taken off by its cancel mark, a text typed and styled (bold, centred, a colour from the bar, a
 * downloaded font), the design saved back to the product page, which opens the editor again with the design
 * restored; a sticker pack downloaded from "more" then shows in the sticker tab. Intents go through a
 * Parcel as between two activities.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesignEditorTest {

    @Test
    public void designSaveAndRestore() throws Exception {
        // The media store is installed before any activity exists, and the album photo created
        // later is written through it.
        DeviceMediaStore.install();
        DemoLogin.logIn();
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(1000);
        // The product page is reached the way a web link would reach it: the app's scheme wraps
        // the encoded page URL, and main's next started intent is the detail activity.
        SchemeUtil.handleUri(main, Uri.parse("meiyin://link?url="
                + Uri.encode("http://pres.shop.example/app5/dist/goods-detail.html?goods_id=1001")));
        FragmentActivity detail = Robolectric.buildActivity(MeiYinCustomDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The buy button is clicked only once it is shown, waiting up to 30 s for the page to
        // load.
        assertTrue(Screens.waitFor(() -> detail.findViewById(R.id.meiyin_custom_detail_buy_tv).isShown(), 30000));
        detail.findViewById(R.id.meiyin_custom_detail_buy_tv).performClick();
        StandIns.settle(1000);
        // The buy click opens a prompt. Its design entry is found by the string resource's text,
        // so the test keeps working if that text changes.
        Dialog prompt = ShadowDialog.getLatestDialog();
        String toDesign = detail.getString(R.string.meiyin_custom_detail_to_design);
        find(prompt.getWindow().getDecorView(), toDesign).performClick();
        StandIns.settle(1000);
        // The parcelled copy gets DesignLaunchParams' class loader for its extras, so the editor's
        // launch parameters can be read back from the parcel.
        MeiYinDesignActivity editor = Robolectric.buildActivity(MeiYinDesignActivity.class,
                parcelled(shadowOf(detail).getNextStartedActivity())).setup().get();
        // The editor counts as ready once its "Sets" tab label exists in the window.
        assertTrue(Screens.waitFor(() -> find(editor.getWindow().getDecorView(), "Sets") != null, 30000));
        DragLayout drag = editor.findViewById(R.id.meiyin_custom_photo_diy_drag_lyt);
        ViewPager pager = editor.findViewById(R.id.meiyin_design_edit_material_vp);

        // the photo tab opens the album; the picked photo is placed on the product
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A 1200×1600 photo is created in the Camera folder of the media store.
        File photo = DeviceMediaStore.photo("Camera", "me.jpg", 1200, 1600);
        tab(editor, "Photo");
        // With no photo placed yet, the Photo tab starts the album instead of showing styles. The
        // second Photo tab below then shows the style list.
        Intent album = shadowOf(editor).getNextStartedActivity();
        assertEquals(MeiYinAlbumActivity.class.getName(), album.getComponent().getClassName());
        // The album's result carries the picked file under "image_path".
        shadowOf(editor).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("image_path", photo.getPath()));
        assertTrue(Screens.waitFor(() -> items(drag, Category.Photo).size() == 1, 30000));
        // The photo layer holds the picked file's own path.
        assertEquals(photo.getPath(), items(drag, Category.Photo).get(0).imagePath);

        // an art style (its package from the file host, the native style engine) applied to the photo
        tab(editor, "Photo");
        RecyclerView styles = editor.findViewById(R.id.meiyin_custom_design_style_rv);
        // There must be at least two entries, since the second one is clicked.
        assertTrue(Screens.waitFor(() -> styles.getChildCount() > 1, 30000));
        styles.getChildAt(1).performClick();
        // Applying the style swaps the layer's picture for a new file under an "/art/" directory.
        // The next line checks that the file was actually written.
        assertTrue(Screens.waitFor(() -> items(drag, Category.Photo).get(0).imagePath.contains("/art/"), 30000));
        assertTrue(new File(items(drag, Category.Photo).get(0).imagePath).isFile());

        // a combination, then a template in place of its template (the template list starts with "none")
        pick(editor, pager, "Sets", 0);
        assertTrue(Screens.waitFor(() -> items(drag, Category.Combination_Template).size() == 1
                && items(drag, Category.Combination_Sticker).size() > 0, 30000));
        // The wait also checks that Combination_Template becomes empty. This proves that the
        // template replaced the combination's template instead of being added beside it.
        pick(editor, pager, "Templates", 1);
        assertTrue(Screens.waitFor(() -> items(drag, Category.Template).size() == 1
                && items(drag, Category.Combination_Template).isEmpty(), 30000));
        assertTrue(new File(items(drag, Category.Template).get(0).imagePath).isFile());

        // a sticker; its cancel mark takes it off again; placed once more
        pick(editor, pager, "Stickers", 0);
        assertTrue(Screens.waitFor(() -> items(drag, Category.Sticker).size() == 1, 30000));
        View cancel = drag.findViewById(R.id.meiyin_custom_layout_cancel_btn);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // The touch goes through the DragLayout's dispatchTouchEvent, so the layout's own hit
        // handling decides the removal. The point is the cancel mark's centre: left 100 and width
        // 40 give x 120.
        tap(drag, cancel.getLeft() + cancel.getWidth() / 2f, cancel.getTop() + cancel.getHeight() / 2f);
        // No wait is needed here: the removal is checked right after the settles that follow the
        // down and up events.
        assertTrue(items(drag, Category.Sticker).isEmpty());
        // The pager is still on the sticker page, so its first entry places the sticker again.
        page(pager).getChildAt(0).performClick();
        assertTrue(Screens.waitFor(() -> items(drag, Category.Sticker).size() == 1, 30000));
        assertTrue(new File(items(drag, Category.Sticker).get(0).imagePath).isFile());

        // a text, typed and styled: bold, centred, a colour from the bar
        tab(editor, "Text");
        ((EditText) editor.findViewById(R.id.meiyin_custom_goods_text_edit_et)).setText("Hello print");
        // The style button switches to the panel that holds the bold switch and the alignment
        // buttons.
        editor.findViewById(R.id.meiyin_custom_goods_text_edit_style_rb).performClick();
        StandIns.settle(600);
        ((CompoundButton) editor.findViewById(R.id.meiyin_custom_goods_font_edit_bold_sw)).setChecked(true);
        editor.findViewById(R.id.meiyin_custom_goods_font_edit_align_center_rb).performClick();
        assertTrue(Screens.waitFor(() -> items(drag, Category.Text).size() == 1, 30000));
        // The colour before any pick is kept, so a later check can prove the bar changed it
        // without knowing the bar's colours.
        int defaultColour = items(drag, Category.Text).get(0).textColor;
        View colours = editor.findViewById(R.id.meiyin_custom_goods_font_edit_color_cb);
        // The finger lands at 60% of the bar's width, 3 px above its bottom edge. A 500×40 bar
        // gives the point (300, 37).
        touch(colours, MotionEvent.ACTION_DOWN, colours.getWidth() * 0.6f, colours.getHeight() - 3);
        // the bar reports the colour under the finger when it is drawn during the drag
        colours.draw(new Canvas(Bitmap.createBitmap(colours.getWidth(), colours.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(colours, MotionEvent.ACTION_UP, colours.getWidth() * 0.6f, colours.getHeight() - 3);
        // the second font: downloaded from the file host, then chosen
        editor.findViewById(R.id.meiyin_custom_goods_text_edit_font_rb).performClick();
        RecyclerView fonts = editor.findViewById(R.id.meiyin_custom_goods_font_rv);
        assertTrue(Screens.waitFor(() -> fonts.getChildCount() > 1, 30000));
        View serif = fonts.getChildAt(1);
        StandIns.settle(600);
        serif.findViewById(R.id.meiyin_custom_goods_font_item_download_iv).performClick();
        // A font counts as downloaded when both its progress bar and its download icon are hidden.
        assertTrue(Screens.waitFor(() -> !serif.findViewById(R.id.meiyin_custom_goods_font_item_progress_pb).isShown()
                && !serif.findViewById(R.id.meiyin_custom_goods_font_item_download_iv).isShown(), 30000));
        serif.performClick();
        StandIns.settle(600);
        // Saving the text commits the styled layer. The wait that follows confirms there is still
        // exactly one text layer.
        editor.findViewById(R.id.meiyin_custom_text_save_tv).performClick();
        assertTrue(Screens.waitFor(() -> items(drag, Category.Text).size() == 1, 30000));
        DragViewState text = items(drag, Category.Text).get(0);
        assertEquals("Hello print", text.text);
        assertTrue(text.textIsBold);
        assertEquals(Gravity.CENTER, text.textGravity);
        assertNotEquals(defaultColour, text.textColor);
        assertEquals("DejaVuSerif", text.textFontName);
        assertTrue(new File(text.textFontPath).isFile());

        // save: the editor hands the design to the product page, which opens it again restored
        List<String> saved = describe(drag);
        StandIns.settle(600);
        shadowOf(editor).clickMenuItem(R.id.meiyin_custom_save_tv);
        // Clicking the save menu item finishes the editor once the design has been handed back to
        // the product page.
        assertTrue(Screens.waitFor(editor::isFinishing, 60000));
        MeiYinGoodsCustomFragment custom = null;
        // The last MeiYinGoodsCustomFragment found is kept. The test expects the product page to
        // hold one.
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeiYinGoodsCustomFragment) {
                custom = (MeiYinGoodsCustomFragment) f;
            }
        }
        StandIns.settle(1000);
        // The product page, now holding the saved design, starts the editor again.
        custom.launchDesignActivity(false);
        MeiYinDesignActivity restored = Robolectric.buildActivity(MeiYinDesignActivity.class,
                parcelled(shadowOf(detail).getNextStartedActivity())).setup().get();
        DragLayout drag2 = restored.findViewById(R.id.meiyin_custom_photo_diy_drag_lyt);
        // The wait's outcome is not asserted. The checks that follow fail with a message that
        // lists both sets of layers.
        Screens.waitFor(() -> describe(drag2).containsAll(saved) && saved.containsAll(describe(drag2)), 30000);
        assertEquals(saved + " / " + describe(drag2), saved.size(), describe(drag2).size());
        assertTrue(describe(drag2).containsAll(saved));
        DragViewState text2 = items(drag2, Category.Text).get(0);
        // The text's position may differ by up to 2 px after the restore.
        assertEquals(text.left, text2.left, 2);
        assertEquals(text.top, text2.top, 2);
        assertEquals(text.textColor, text2.textColor);
        assertTrue(text2.textIsBold);
        assertEquals(text.textFontPath, text2.textFontPath);
        assertEquals(Gravity.CENTER, text2.textGravity);

        // offline, a style not yet downloaded falls back to the restored one: the album does not open
        shadowOf((ConnectivityManager) restored.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tab(restored, "Photo");
        RecyclerView styles2 = restored.findViewById(R.id.meiyin_custom_design_style_rv);
        // The style list needs at least three entries, since the third one is clicked.
        assertTrue(Screens.waitFor(() -> styles2.getChildCount() > 2, 30000));
        styles2.getChildAt(2).performClick();
        StandIns.settle(1000);
        // No started activity shows that the album stayed closed.
        assertNull(shadowOf(restored).getNextStartedActivity());
        StandIns.wifi(restored);

        // a sticker pack downloaded from "more" shows in the editor's sticker tab, opened on that pack
        ViewPager pager2 = restored.findViewById(R.id.meiyin_design_edit_material_vp);
        tab(restored, "Stickers");
        // The "more" intent is kept so that the result of the more activity can later be delivered
        // against it.
        restored.findViewById(R.id.meiyin_design_edit_material_more_tv).performClick();
        Intent moreIntent = shadowOf(restored).getNextStartedActivity();
        FragmentActivity more = Robolectric.buildActivity(MeiYinMoreMaterialActivity.class, moreIntent).setup().get();
        RecyclerView packs = Screens.recycler(more.getWindow().getDecorView());
        assertTrue(Screens.waitFor(() -> packs.getChildCount() > 0, 30000));
        TextView download = packs.getChildAt(0).findViewById(R.id.meiyin_more_sticker_download_tv);
        download.performClick();
        String use = more.getString(R.string.meiyin_more_material_use);
        // The pack counts as downloaded when its button's text turns into the "use" string.
        assertTrue(Screens.waitFor(() -> use.contentEquals(download.getText()), 30000));
        StandIns.settle(600);
        ((RecyclerView) packs.getChildAt(0).findViewById(R.id.meiyin_more_sticker_rv)).getChildAt(0).performClick();
        assertTrue(Screens.waitFor(more::isFinishing, 30000));
        shadowOf(restored).receiveResult(moreIntent, Activity.RESULT_OK, shadowOf(more).getResultIntent());
        // The sticker tab must move off its first page and show a list with items: that page is
        // the downloaded pack.
        assertTrue(Screens.waitFor(() -> pager2.getCurrentItem() > 0 && page(pager2) != null
                && page(pager2).getChildCount() > 0, 30000));
    }

    /**
     * This helper waits until the current page has more than the requested number of entries
     * before clicking. For example, position 1 needs at least two.
     */
    private static void pick(MeiYinDesignActivity editor, ViewPager pager, String tab, int position) throws Exception {
        tab(editor, tab);
        assertTrue(Screens.waitFor(() -> page(pager) != null && page(pager).getChildCount() > position, 30000));
        page(pager).getChildAt(position).performClick();
    }

    /**
     * The layers are kept in their stacking order, and an empty list is returned when no layer has
     * the category.
     */
    private static List<DragViewState> items(DragLayout drag, Category category) {
        List<DragViewState> found = new ArrayList<>();
        for (DragViewState state : drag.getState().mItemStates) {
            if (state.category == category) {
                found.add(state);
            }
        }
        return found;
    }

    /** Each layer: its kind, material, picture or text. */
    private static List<String> describe(DragLayout drag) {
        // For each layer, the text is used first, then the image URL, then the local path. A
        // downloaded sticker is therefore described by its URL and the album photo by its file
        // path.
        List<String> layers = new ArrayList<>();
        for (DragViewState s : drag.getState().mItemStates) {
            String content = s.text != null ? s.text : s.imageUrl != null ? s.imageUrl : s.imagePath;
            layers.add(s.category + " " + s.materialId + " " + content);
        }
        return layers;
    }

    /**
     * Down and up at the same point, each followed by its own settle.
     */
    private static void tap(View view, float x, float y) throws Exception {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, int action, float x, float y) throws Exception {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both set to now with no meta state. The event is
        // dispatched straight to the view, not through the window.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        StandIns.settle(300);
    }
}
