/*
 * Checks how TbsWebViewLoader prepares the web core and reads the core info file. A core type
 * stored in the tbs_webview_config preferences is applied by init, and a stored name that matches
 * no core gives way to the core the caller asked for. With nothing stored, the X5 environment is
 * started. getCorePackageName returns the core_packagename entry of the file that CoreInfoReader
 * locates.
 */
package com.renvozo.tbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.io.SpUtils;
import com.tencent.smtt.sdk.QbSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

/**
 * X5 core preparation: the core the last policy named is applied at once (the policy host
 * gives no answer here, so the stored one stands), and the core info file the SDK writes is read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TbsWebViewLoaderTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The Application here is a plain one, so the BaseApplication instance is set by hand
        // before any setting is stored or read.
        BaseApplication.setInstance(app);
    }

    @Test
    public void storedSystemPolicyForcesTheSystemWebView() {
        SpUtils.putString("tbs_webview_config", "cached_webview", "SYSTEM");
        TbsWebViewLoader.init(app);
        assertTrue(QbSdk.getIsSysWebViewForcedByOuter());
        // init leaves the stored policy in place rather than clearing it.
        assertEquals("SYSTEM", SpUtils.getString("tbs_webview_config", "cached_webview", ""));
    }

    @Test
    public void withoutPolicyTheX5CoreIsPrepared() {
        TbsWebViewLoader.init(app);
        // With no stored policy, the system WebView is not forced.
        assertFalse(QbSdk.getIsSysWebViewForcedByOuter());
        assertTrue(QbSdk.getIsInitX5Environment());
    }

    @Test
    public void unknownStoredCoreKeepsTheAskedOne() {
        SpUtils.putString("tbs_webview_config", "cached_webview", "CHROME");
        // CHROME names no known core, so the asked SYSTEM core is the one applied.
        TbsWebViewLoader.initWithCore(app, TbsWebViewLoader.CoreType.SYSTEM);
        assertTrue(QbSdk.getIsSysWebViewForcedByOuter());
    }

    @Test
    public void corePackageNameFromTheCoreInfoFile() throws Exception {
        // Before the info file exists, the result is an empty string rather than an error.
        assertEquals("", TbsWebViewLoader.getCorePackageName(app));
        File info = CoreInfoReader.getCoreInfoFile(app);
        info.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(info)) {
            // The file holds key=value lines; only the core_packagename value is expected back.
            w.write("core_packagename=com.example.browser\ncore_version=46011\n");
        }
        assertEquals("com.example.browser", TbsWebViewLoader.getCorePackageName(app));
    }
}
