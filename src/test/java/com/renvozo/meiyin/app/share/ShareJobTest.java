/*
 * Walks from the main screen's about-me tab through the help-center entry to the web screen, wraps
 * its web view in a WebPage and feeds it the same share link twice, with DATA as URL-encoded JSON.
 * Each link opens a new panel, so the test reads the latest dialog again after every open. The
 * first panel checks the tips text, copy link, the clipboard and its toast. The second taps WeChat
 * friends with no WeChat package installed, so the missing-app toast is the expected end.
 */
package com.renvozo.meiyin.app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.web.MeiYinWebViewActivity;
import com.renvozo.testing.StandIns;
import com.renvozo.webview.WebPage;
import com.renvozo.webview.core.CommonWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * A web page asks to share (meiyin://share?data=...): the share panel (ShareDialog) opens;
 * "copy link" puts the link, marked with the app's scheme, on the clipboard; WeChat, not installed
 * on the device, downloads the picture and then says the app is missing (SNSShareHelper).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.Recorder.class)
public class ShareJobTest {
    /**
     * Share request payload: the panel shows tips, copy link uses link, and the WeChat attempt
     * downloads image first.
     */
    private static final String DATA = "{\"link\":\"http://pres.shop.example/activity/dist/share.html?share_id=7\","
            + "\"image\":\"http://images.example/img/share_200x200_FF5A5F.png\",\"title\":\"My mug\","
            + "\"description\":\"Made by me\",\"tips\":\"Share and get a coupon\",\"successEvent\":\"_shared_\"}";

    @Test
    public void sharePanelCopiesLinkAndNamesMissingApp() throws Exception {
        // a device with its shared storage mounted (the panel checks it before any share)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives the external storage directory 500,000 free and available blocks out of 1,000,000,
        // so a free-space query there finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000);
        FragmentActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(1500);
        main.findViewById(R.id.main_bottom_menu_about_me).performClick();
        StandIns.settle(1500);
        main.findViewById(R.id.about_helper_center_layout).performClick();
        // The help-center click starts the web screen; its intent is taken here and started
        // through WebPage.
        Intent next = shadowOf(main).getNextStartedActivity();
        MeiYinWebViewActivity web = WebPage.start(next);
        StandIns.settle(500);
        WebPage page = new WebPage((CommonWebView) web.findViewById(R.id.meiyin_webview_wv));
        page.load();
        StandIns.settle(300);

        assertTrue(page.open("meiyin://share?data=" + Uri.encode(DATA)));
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel instanceof ShareDialog && panel.isShowing());
        assertEquals("Share and get a coupon", ((android.widget.TextView) panel.findViewById(R.id.meiyin_webview_base_share_tips_tv)).getText().toString());
        panel.findViewById(R.id.meiyin_share_link).performClick();
        StandIns.settle(300);
        ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        // The link already has a query (share_id=7), so the app scheme is appended as a second
        // parameter with "&fromApp=".
        assertEquals("http://pres.shop.example/activity/dist/share.html?share_id=7&fromApp=" + MeiYin.getAppScheme(),
                clipboard.getText().toString());
        assertEquals(web.getString(R.string.meiyin_copy_link_success), ShadowToast.getTextOfLatestToast());

        // The first panel was closed by copy link, so a second request opens a new one, read again
        // below.
        assertTrue(page.open("meiyin://share?data=" + Uri.encode(DATA)));
        panel = ShadowDialog.getLatestDialog();
        StandIns.settle(600);   // the panel ignores taps closer than 500 ms
        panel.findViewById(R.id.meiyin_share_wxhy).performClick();
        // The missing-app message is formatted with WeChat's display name as its argument.
        String missing = web.getString(R.string.meiyin_share_uninstall_message, web.getString(R.string.meiyin_share_app_name_weixin));
        // The download runs before the toast, so this polls up to 40 times at 250 ms (about 10 s)
        // and stops as soon as the expected text appears.
        for (int i = 0; i < 40 && !missing.equals(ShadowToast.getTextOfLatestToast()); i++) {
            StandIns.settle(250);
        }
        // Asserting after the loop makes a timeout fail with the last toast actually shown.
        assertEquals(missing, ShadowToast.getTextOfLatestToast());
    }
}
