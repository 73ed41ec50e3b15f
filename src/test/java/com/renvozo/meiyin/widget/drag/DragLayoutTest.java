package com.renvozo.meiyin.widget.drag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules the product preview and the design hand-over rest on: where the printable area (mask) of a SKU
 * picture lies in the preview, and a design's item states surviving the trip between the detail page and
 * the design editor (intent extras).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DragLayoutTest {

    @Test
    public void maskAreaFollowsTheFittedProductPicture() {
        // a 600x1200 product picture fitted into a 320x320 preview (centred, 0.2667 scale); its
        // printable area starts at 40% / 60% of the picture and is as large as the picture
        DragLayout.MaskParams mask = DragLayout.getMaskParams(new int[]{600, 1200}, new int[]{300, 400},
                1f, 40, 60, true, 320, 320, null);
        assertEquals(79 + 64, mask.left);
        assertEquals(192, mask.top);
        assertEquals(80, mask.width);
        assertEquals(106, mask.height);

        // half the mask scale halves the area, not its corner
        DragLayout.MaskParams half = DragLayout.getMaskParams(new int[]{600, 1200}, new int[]{300, 400},
                0.5f, 40, 60, true, 320, 320, null);
        assertEquals(mask.left, half.left);
        assertEquals(mask.top, half.top);
        assertEquals(40, half.width);
    }

    @Test
    public void photoStartsCoveringTheMask() {
        // centre crop: an 800x600 photo on a 160x320 mask is scaled to cover it
        assertArrayEquals(new int[]{426, 320}, DragLayout.getPhotoInitSize(800, 600, 160, 320, null, true));
        // fit centre: it fits inside
        assertArrayEquals(new int[]{160, 120}, DragLayout.getPhotoInitSize(800, 600, 160, 320, null, false));
    }

    @Test
    public void itemStatesSurviveTheHandOver() {
        DragViewState photo = new DragViewState();
        photo.category = DragLayout.Category.Photo;
        photo.imagePath = "/sdcard/DCIM/Camera/p.jpg";
        photo.centerX = 0.25f;
        photo.centerY = 0.75f;
        photo.scale = 1.5f;
        photo.rotation = 30f;
        DragViewState text = new DragViewState();
        text.category = DragLayout.Category.Text;
        text.text = "Hello";
        text.textColor = 0xFFFF0000;
        text.textIsBold = true;
        List<DragViewState> items = new ArrayList<>();
        items.add(photo);
        items.add(text);
        DragLayout.MaskParams mask = DragLayout.getMaskParams(new int[]{300, 400}, 1f, 1f, 10, 20, new int[]{5, 6, 0, 0});
        mask.needConvert = false;

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new DragLayout.ItemState(items, mask), 0);
        parcel.setDataPosition(0);
        DragLayout.ItemState back = parcel.readParcelable(DragLayout.ItemState.class.getClassLoader());
        parcel.recycle();

        assertEquals(2, back.mItemStates.size());
        DragViewState p = back.mItemStates.get(0);
        assertEquals(DragLayout.Category.Photo, p.category);
        assertEquals(photo.imagePath, p.imagePath);
        assertEquals(0.25f, p.centerX, 0f);
        assertEquals(0.75f, p.centerY, 0f);
        assertEquals(1.5f, p.scale, 0f);
        assertEquals(30f, p.rotation, 0f);
        DragViewState t = back.mItemStates.get(1);
        assertEquals(DragLayout.Category.Text, t.category);
        assertEquals("Hello", t.text);
        assertEquals(0xFFFF0000, t.textColor);
        assertEquals(true, t.textIsBold);
        assertEquals(15, back.mMaskParams.left);
        assertEquals(26, back.mMaskParams.top);
        assertEquals(300, back.mMaskParams.width);
        assertEquals(400, back.mMaskParams.height);
        assertEquals(false, back.mMaskParams.needConvert);
    }
}
