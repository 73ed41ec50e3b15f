package com.renvozo.core.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.renvozo.core.types.NativeBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The engine's image loader (MteSkiaImageLoader on the android-skia library, loaded with
 * System.loadLibrary when no application context is known), as the cloud filters load their
 * backgrounds and save results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MteImageLoaderTest {

    private static File photo(int width, int height) throws Exception {
        File file = File.createTempFile("loader", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF808080);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void loadedImagesKeepTheirShapeWithinTheLimit() throws Exception {
        File file = photo(200, 100);
        ImageInfo info = MteImageLoader.readImageInfo(file.getPath(), false);
        assertEquals(ImageInfo.ImageFormat.JPEG, info.imageFormat);
        assertEquals(200, info.width);
        assertEquals(100, info.height);

        NativeBitmap whole = MteImageLoader.loadImageFromFileToNativeBitmap(file.getPath(), 1000);
        assertEquals(200, whole.getWidth());
        assertEquals(100, whole.getHeight());
        // the longer side becomes the limit, the other keeps the proportion
        NativeBitmap small = MteImageLoader.loadImageFromFileToNativeBitmap(file.getPath(), 50);
        assertEquals(50, small.getWidth());
        assertEquals(25, small.getHeight());
    }

    @Test
    public void savedImageReadsBackInTheFormatAskedFor() throws Exception {
        NativeBitmap image = MteImageLoader.loadImageFromFileToNativeBitmap(photo(30, 40).getPath(), 1000);
        File out = new File(Files.createTempDirectory("saved").toFile(), "result.png");
        assertTrue(MteImageLoader.saveImageToDisk(image, out.getPath(), 100, ImageInfo.ImageFormat.PNG));
        ImageInfo info = MteImageLoader.readImageInfo(out.getPath(), false);
        assertEquals(ImageInfo.ImageFormat.PNG, info.imageFormat);
        assertEquals(30, info.width);
        assertEquals(40, info.height);
    }

    @Test
    public void aFileThatIsNoImageHasNoInfo() throws Exception {
        File text = File.createTempFile("loader", ".txt");
        Files.write(text.toPath(), "no image".getBytes("UTF-8"));
        assertNull(MteImageLoader.readImageInfo(text.getPath(), false));
        assertNull(MteImageLoader.readImageInfo(new File(text.getParent(), "gone.jpg").getPath(), false));
    }
}
