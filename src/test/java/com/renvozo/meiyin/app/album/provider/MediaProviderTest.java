package com.renvozo.meiyin.app.album.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;

import com.renvozo.testing.DeviceMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The album's folders and pictures as MediaProvider reads them from the media store: folder order, the
 * cover taken past unusable rows, pictures by content (not by name), hidden folders, the internal volume,
 * a folder the store reports without a name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaProviderTest {
    private Application app;
    private DeviceMediaStore media;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        media = DeviceMediaStore.install();
    }

    @Test
    public void foldersInDefaultOrderWithUsableCovers() throws Exception {
        File trip = DeviceMediaStore.photo("Trips", "t.jpg", 40, 30);
        media.scan(trip);
        File dcim = DeviceMediaStore.photo("DCIM", "d.jpg", 40, 30);
        media.scan(dcim);
        // the camera folder: an empty file (the row the store reports for the folder), the photo, and
        // newest a GIF under a .jpg name: the cover is the photo, the newest unusable row is not counted
        File camera = DeviceMediaStore.photo("Camera", "c.jpg", 40, 30);
        File empty = new File(camera.getParentFile(), "empty.jpg");
        empty.createNewFile();
        media.scan(empty);
        media.scan(camera);
        File gif = new File(camera.getParentFile(), "anim.jpg");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write("GIF89a-not-a-photo".getBytes("US-ASCII"));
        }
        media.scan(gif);
        media.scan(DeviceMediaStore.photo(".hidden", "h.jpg", 40, 30));
        ContentValues ringtoneArt = new ContentValues();
        ringtoneArt.put(MediaStore.Images.Media.DATA, DeviceMediaStore.photo("System", "s.jpg", 40, 30).getAbsolutePath());
        app.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, ringtoneArt);

        List<BucketModel> buckets = MediaProvider.getBucketListOfImage(app);
        List<String> names = new ArrayList<>();
        for (BucketModel bucket : buckets) {
            names.add(bucket.getDirName());
        }
        assertEquals("[Camera, DCIM, Trips, System]", names.toString());
        BucketModel cameraBucket = buckets.get(0);
        assertEquals(camera.getAbsolutePath(), cameraBucket.getFirstPicPath());
        assertEquals(2, cameraBucket.getCount());

        List<MediaModel> pictures = MediaProvider.getListOfImageByBucketId(app, cameraBucket.getBucketId());
        assertEquals(1, pictures.size());
        assertEquals(camera.getAbsolutePath(), pictures.get(0).getPath());
        assertEquals(0, MediaProvider.getListOfImageByBucketId(app, "no-such-bucket").size());
    }

    @Test
    public void folderWithoutNameListedBesideTheOthers() throws Exception {
        File trip = DeviceMediaStore.photo("Trips", "t.jpg", 40, 30);
        media.scan(trip);
        // a picture at the storage root: the store reports no folder name for it
        File root = new File(Environment.getExternalStorageDirectory(), "r.jpg");
        Files.copy(trip.toPath(), root.toPath());
        media.scan(root);
        ContentValues noName = new ContentValues();
        noName.putNull(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        app.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, noName,
                MediaStore.Images.Media.DATA + "=?", new String[]{root.getAbsolutePath()});

        List<String> paths = new ArrayList<>();
        for (BucketModel bucket : MediaProvider.getBucketListOfImage(app)) {
            paths.add(bucket.getFirstPicPath());
        }
        assertEquals("[" + root.getAbsolutePath() + ", " + trip.getAbsolutePath() + "]", paths.toString());
    }
}
