package com.renvozo.library.account.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.R;
import com.renvozo.testing.AccountPage;
import com.renvozo.testing.DemoLogin;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;
import com.renvozo.webview.WebPage;
import com.renvozo.webview.utils.FilePathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * The download library through the program: the account profile page (Me tab avatar) asks for a newer zip of an
 * H5 module (mtcommand://downloadmodule, silent); the account web view's host downloads it with the
 * download library (HttpClient.download, FileDownloadCallback) into the module's download folder,
 * where it waits, recorded, for the module's next unpacking.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.Recorder.class)
public class ModuleDownloadTest {
    private static final String ZIP = "http://static.example/ad/account-2.0.zip";

    @Test
    public void accountPageDownloadsModuleZip() throws Exception {
        DemoLogin.logInNewUser();
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(1500);
        main.findViewById(R.id.main_bottom_menu_about_me).performClick();
        StandIns.settle(1500);
        main.findViewById(R.id.about_account_avatar).performClick();
        StandIns.settle(300);
        WebPage page = AccountPage.open(main);
        StandIns.settle(300);

        assertTrue(page.open("mtcommand://downloadmodule?handler=1"));
        StandIns.settle(200);
        assertEquals("MTJs.getParams(1)", page.pendingPrompt());
        page.answer("{\"name\":\"MTAccountWebUI\",\"url\":\"" + ZIP + "\",\"silent\":true}");

        File zip = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "webH5/Download/MTAccountWebUI/" + FilePathUtils.getCacheName(ZIP) + ".zip");
        byte[] served;
        try (InputStream in = new URL(ZIP).openStream()) {
            served = in.readAllBytes();
        }
        assertTrue("module zip not downloaded", Screens.waitFor(() -> zip.length() == served.length, 60000));
        assertArrayEquals(served, Files.readAllBytes(zip.toPath()));
    }
}
