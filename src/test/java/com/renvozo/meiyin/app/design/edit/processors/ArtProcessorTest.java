package com.renvozo.meiyin.app.design.edit.processors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.renvozo.meiyin.MeiYin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The design editor's art style (EditPresenter.onStyleChanged): the style engine (mstyle, loaded
 * through ReLinker by NativeLibLoader) runs on the photo and hands the result to the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtProcessorTest {

    @Test
    public void artStyleRunsOnThePhotoAndHandsBackTheStyledPicture() throws Exception {
        // the design editor sets the engine up when it opens (MeiYinDesignActivity.onCreate)
        MeiYin.initJNI();
        assertTrue(ArtProcessor.isArtSupport());

        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                photo.setPixel(x, y, 0xFF000000 | (x * 6) << 16 | (y * 8) << 8 | 0x40);
            }
        }
        File model = File.createTempFile("art", ".model");
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(1);
        new ArtProcessor().processArtPicture(photo, model.getPath(), bitmap -> results.add(bitmap == null ? "null" : bitmap));

        Object result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        Bitmap styled = (Bitmap) result;
        assertEquals(40, styled.getWidth());
        assertEquals(30, styled.getHeight());
        int[] expected = new int[40 * 30];
        int[] actual = new int[40 * 30];
        photo.getPixels(expected, 0, 40, 0, 0, 40, 30);
        styled.getPixels(actual, 0, 40, 0, 0, 40, 30);
        // the stand-in engine leaves the picture as it is
        assertArrayEquals(expected, actual);
    }
}
