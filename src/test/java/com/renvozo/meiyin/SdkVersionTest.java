package com.renvozo.meiyin;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK version the API headers carry: the app's version plus 3.2.1 part by part. */
@RunWith(RobolectricTestRunner.class)
public class SdkVersionTest {

    @Test
    public void appVersionAddsThreeTwoOnePartByPart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("3.6.6", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        assertEquals("6.8.7", MeiYin.SDK_VERSION);
    }
}
