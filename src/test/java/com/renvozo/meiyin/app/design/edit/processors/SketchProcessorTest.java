/*
 * Drives SketchProcessor.getSketchSelfie end to end against files written to a temporary
 * directory: a photo coloured from its own coordinates, a sketch package whose cloudfilter.plist
 * lists five steps, a second package with only a hair step, and files at the three model paths
 * from SDCardUtil. Each answer goes into a one-slot queue, a Bitmap on success or an Integer code
 * on failure, and the test drains it before the next call. The face is supplied through
 * FaceDetectorHolder and resetPhoto before the calls expected to succeed. The final crop is
 * compared pixel for pixel with the matching region of the photo. A helper then races
 * MakeupSurface.onDestroy against its GL thread through that thread's own lock.
 */
package com.renvozo.meiyin.app.design.edit.processors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.renvozo.core.types.FaceData;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.makeup.core.MakeupRender;
import com.renvozo.makeup.core.MakeupSurface;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.util.FaceDetectorHolder;
import com.renvozo.meiyin.util.SDCardUtil;

import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The design editor's freehand (sketch) style, as EditPresenter runs it: SketchProcessor detects the
 * face, crops around it, builds the body/skin/hair masks and applies the sketch package's cloud
 * filter (hair, makeup, filter, background, outline) on the native engine.
 */
@RunWith(RobolectricTestRunner.class)
public class SketchProcessorTest {

    @Test
    public void sketchNeedsAFaceAndCropsTheStyledPhotoAroundIt() throws Exception {
        // The photo, the style packages and the processor's cache all go under this fresh
        // temporary directory.
        File dir = Files.createTempDirectory("sketch").toFile();
        Bitmap photo = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 600; y++) {
            for (int x = 0; x < 400; x++) {
                // Each pixel is opaque and built from its coordinates: red is x mod 256, green is
                // y mod 256 and blue is (x + y) mod 256, so pixel (60, 10) is 0xFF3C0A46. This is
                // what lets the final comparison check where the crop was taken from.
                photo.setPixel(x, y, 0xFF000000 | (x % 256) << 16 | (y % 256) << 8 | (x + y) % 256);
            }
        }
        File photoFile = new File(dir, "photo.png");
        try (FileOutputStream out = new FileOutputStream(photoFile)) {
            // PNG is lossless, so the file holds exactly the pixels set above.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File sketchPackage = new File(dir, "package");
        sketchPackage.mkdirs();
        write(new File(sketchPackage, "cloudfilter.plist"), "<plist version=\"1.0\"><array><dict><key>CloudFilterParam</key><array>"
                + "<dict><key>CloudFilterType</key><integer>0</integer><key>HairColor</key><string>brown</string></dict>"
                + "<dict><key>CloudFilterType</key><integer>1</integer><key>MakeupPlist</key><string>makeup.plist</string></dict>"
                + "<dict><key>CloudFilterType</key><integer>2</integer><key>FilterOnline</key><string>filter</string>"
                + "<key>FilterAlpha</key><real>0.8</real></dict>"
                + "<dict><key>CloudFilterType</key><integer>3</integer><key>backgroundPath</key><string>bg.jpg</string></dict>"
                + "<dict><key>CloudFilterType</key><integer>4</integer><key>CutoutLinePlist</key><string>line.plist</string></dict>"
                + "</array></dict></array></plist>");
        // The makeup plist holds one entry with a single face part.
        write(new File(sketchPackage, "makeup.plist"), "<plist version=\"1.0\"><array><dict><key>ID</key><integer>7</integer>"
                + "<key>Name</key><string>sketch</string><key>FacePart</key><array><dict><key>FilterType</key><integer>1</integer>"
                + "<key>MUType</key><integer>2</integer></dict></array></dict></array></plist>");
        // A blank 64 x 64 JPEG is written as bg.jpg inside the package.
        try (FileOutputStream out = new FileOutputStream(new File(sketchPackage, "bg.jpg"))) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Creates the parent directories and writes a small file at each path returned by the
        // three SDCardUtil sketch model getters.
        for (String model : new String[]{SDCardUtil.getSketchMPBPath(), SDCardUtil.getSketchMPSPath(), SDCardUtil.getSketchMPHPath()}) {
            new File(model).getParentFile().mkdirs();
            write(new File(model), "model");
        }

        SketchProcessor processor = new SketchProcessor(MeiYin.getApplication(), new File(dir, "cache").getPath());
        // The queue has capacity one, and add throws IllegalStateException when the slot is full.
        // Each answer must therefore be taken out before the next call answers, and a second
        // answer to one call fails inside the callback.
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(1);
        SketchProcessor.Callback callback = new SketchProcessor.Callback() {
            @Override
            public void onSuccess(String path, Bitmap bitmap) {
                // Success and failure put different types into the queue, Bitmap versus Integer,
                // and that is how the assertions tell them apart.
                results.add(bitmap);
            }

            @Override
            public void onFail(int code) {
                results.add(code);
            }
        };

        // no photo chosen: fails at once
        processor.getSketchSelfie("", sketchPackage.getPath(), callback);
        // This poll does not wait, so the empty path must already have answered with code 0 before
        // getSketchSelfie returned. A null from an empty queue fails the assertion.
        assertEquals(0, results.poll());

        // the engine finds no face in the photo by itself: the style fails (the editor says so)
        processor.getSketchSelfie(photoFile.getPath(), sketchPackage.getPath(), callback);
        // await returns the boxed code, so 0 compares equal through assertEquals(Object, Object).
        // A null from a timeout fails here.
        assertEquals(0, await(results));

        // with the face marked on the photo, the sketch runs on the part around the face
        NativeBitmap source = NativeBitmap.createBitmap(400, 600);
        NativeBitmap.drawBitmap(photo, source);
        ArrayList<Rect> faces = new ArrayList<>();
        faces.add(new Rect(150, 100, 250, 200));
        FaceData face = FaceDetectorHolder.getFaceDetectorInstance().faceDetect_NativeBitmap_withFace(source, faces);
        assertEquals(1, face.getFaceCount());
        String marked = new File(dir, "marked.png").getPath();
        // resetPhoto receives the marked path, the copy and its face. The calls below that are
        // expected to succeed pass this same path instead of photoFile.
        processor.resetPhoto(marked, source, face, true);
        // a style without a makeup step answers too
        File noMakeup = new File(dir, "nomakeup");
        noMakeup.mkdirs();
        write(new File(noMakeup, "cloudfilter.plist"), "<plist version=\"1.0\"><array><dict><key>CloudFilterParam</key><array>"
                + "<dict><key>CloudFilterType</key><integer>0</integer><key>HairColor</key><string>brown</string></dict>"
                + "</array></dict></array></plist>");
        processor.getSketchSelfie(marked, noMakeup.getPath(), callback);
        // instanceof is false for null, so a timeout also fails this check.
        assertTrue("no answer without a makeup step", await(results) instanceof Bitmap);
        processor.getSketchSelfie(marked, sketchPackage.getPath(), callback);
        // This Bitmap is kept for the crop checks further down, because the missing-package call
        // reuses the queue first.
        Object result = await(results);
        assertNotNull("no answer", result);
        Bitmap sketch = (Bitmap) result;
        // a style package whose cloud filter file is missing
        processor.getSketchSelfie(marked, new File(dir, "missing").getPath(), callback);
        assertEquals(4 /* MteCloudFilterProcessor.ERR_PLIST_NO_EXIST */, await(results));
        // a small face (1/6 of the height) keeps 1.3 face heights above and 1.7 below, and three
        // face heights across: the 300 x 400 part from (50, 0)
        assertEquals(300, sketch.getWidth());
        assertEquals(400, sketch.getHeight());
        int[] expected = new int[300 * 400];
        int[] actual = new int[300 * 400];
        // Both arrays use stride 300, with the photo read from (50, 0) and the sketch from (0, 0).
        // Equal arrays mean the sketch is exactly that region of the photo.
        photo.getPixels(expected, 0, 300, 50, 0, 300, 400);
        sketch.getPixels(actual, 0, 300, 0, 0, 300, 400);
        assertArrayEquals(expected, actual);
        // The processor is destroyed before the surface helper runs; the helper builds its own
        // MakeupSurface.
        processor.destroy();
        makeupSurfaceStopsWhenDestroyedJustBeforeItsThreadWaits();
    }

    /** The makeup step's surface, destroyed as its GL thread has checked for a stop and waits for its lock. */
    private static void makeupSurfaceStopsWhenDestroyedJustBeforeItsThreadWaits() throws Exception {
        // Stays at zero until the main thread owns the GL thread's lock, which keeps the GL thread
        // inside createEGLContext.
        CountDownLatch go = new CountDownLatch(1);
        MakeupSurface surface = new MakeupSurface(8, 8);
        // This renderer only blocks in createEGLContext until go is released. An interrupt is
        // swallowed, so the thread simply continues.
        surface.setGLRenderer(new MakeupRender() {
            @Override
            public void createEGLContext(int width, int height) {
                try {
                    go.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        // Reflection reaches the surface's private GL thread and then, through that thread's
        // class, its private _lock object.
        Field field = MakeupSurface.class.getDeclaredField("mGLThread");
        field.setAccessible(true);
        Thread gl = (Thread) field.get(surface);
        field = gl.getClass().getDeclaredField("_lock");
        field.setAccessible(true);
        Thread destroy = new Thread(surface::onDestroy);
        // While this block holds _lock, neither thread can enter it, so both are brought to a stop
        // before either proceeds.
        synchronized (field.get(gl)) {
            // Releasing go lets createEGLContext return, and the loop then waits until the GL
            // thread reports BLOCKED.
            go.countDown();
            while (gl.getState() != Thread.State.BLOCKED) {
                Thread.sleep(10);
            }
            Thread.sleep(200);
            // onDestroy starts only after the GL thread is blocked, which fixes the order the
            // javadoc describes.
            destroy.start();
            while (destroy.getState() != Thread.State.BLOCKED) {
                Thread.sleep(10);
            }
            Thread.sleep(200);
        }
        // Leaving the synchronized block released the lock. onDestroy then gets five seconds to
        // return, and a thread still alive after that fails the test.
        destroy.join(5000);
        assertFalse("onDestroy hangs", destroy.isAlive());
    }

    /**
     * Writes the text as UTF-8, replacing any existing file.
     */
    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The next answer; the main looper runs meanwhile, in case the processor answers through it. */
    private static Object await(BlockingQueue<Object> results) throws InterruptedException {
        Object result = null;
        // Runs up to 600 rounds, each a StandIns.settle(100) followed by a 100 ms poll, so polling
        // alone allows at least 60 seconds. null comes back on timeout and the caller's assertion
        // reports it.
        for (int i = 0; i < 600 && result == null; i++) {
            StandIns.settle(100);
            result = results.poll(100, TimeUnit.MILLISECONDS);
        }
        return result;
    }
}
