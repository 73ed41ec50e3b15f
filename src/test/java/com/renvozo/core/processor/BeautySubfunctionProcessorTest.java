package com.renvozo.core.processor;

import static org.junit.Assert.assertTrue;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.meiyin.MeiYin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The two-step skin beauty: the pre-pass on a photo stores the tool the second step runs with.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautySubfunctionProcessorTest {

    @Test
    public void prePassOnAPhotoReportsSuccessAndTheSecondStepRuns() {
        MeiYin.initJNI();
        NativeBitmap photo = NativeBitmap.createBitmap(40, 30);
        assertTrue(BeautySubfunctionProcessor.preSkinBeauty(photo, null, null, false, 0, false));
        assertTrue(BeautySubfunctionProcessor.skinBeautyAfterPreBeauty(photo, null, null, 0.5f, false));
    }
}
