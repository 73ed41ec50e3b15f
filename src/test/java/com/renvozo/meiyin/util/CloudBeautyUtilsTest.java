package com.renvozo.meiyin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The cloud effect's local check of the chosen photo against the face count the effect asks for,
 * with the native face detector (mtfacedetect, through FaceDetectorHolder).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBeautyUtilsTest {

    @Test
    public void photoIsCheckedAgainstTheFaceCountTheEffectAsksFor() throws Exception {
        Context context = MeiYin.getApplication();
        File photo = File.createTempFile("cloud", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // any photo
        assertTrue(CloudBeautyUtils.verify(context, "-1", photo.getPath()));
        // a photo without a face (the detector finds none in a plain photo)
        assertTrue(CloudBeautyUtils.verify(context, "0", photo.getPath()));
        assertNull(ShadowToast.getLatestToast());
        // one face asked for, none found
        assertFalse(CloudBeautyUtils.verify(context, "1", photo.getPath()));
        assertEquals(context.getString(R.string.meiyin_cloud_single_photo), ShadowToast.getTextOfLatestToast());
        // several faces asked for
        assertFalse(CloudBeautyUtils.verify(context, "3", photo.getPath()));
        assertEquals(context.getString(R.string.meiyin_cloud_multi_photo), ShadowToast.getTextOfLatestToast());
        // no count, or one that is no number: one face
        assertFalse(CloudBeautyUtils.verify(context, "", photo.getPath()));
        assertFalse(CloudBeautyUtils.verify(context, "two", photo.getPath()));
        assertEquals(context.getString(R.string.meiyin_cloud_single_photo), ShadowToast.getTextOfLatestToast());
    }
}
