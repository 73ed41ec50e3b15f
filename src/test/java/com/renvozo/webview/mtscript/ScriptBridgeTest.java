package com.renvozo.webview.mtscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.share.ShareDialog;
import com.renvozo.meiyin.app.web.MeiYinAboutMeituActivity;
import com.renvozo.meiyin.app.web.MeiYinCouponClaimActivity;
import com.renvozo.meiyin.app.web.MeiYinWebViewActivity;
import com.renvozo.meiyin.app.web.base.fragments.MeiYinWebViewFragment;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;
import com.renvozo.webview.WebPage;
import com.renvozo.webview.core.CommonWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsPromptResult;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The JS bridge: a page in the web container (Me tab, "About us") sends
 * mtcommand:// commands the way the bridge script does (an iframe navigation the web view client
 * sees), hands over its parameters when the app asks through MTJs.getParams (JavascriptExecutor's
 * prompt), and gets its answer as MTJs.postMessage for its handler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.Recorder.class)
public class ScriptBridgeTest {
    private WebPage page;
    private int handler;

    /** Sends one command; params (JSON) go when the app asks for them. Returns the scripts the app ran. */
    private String call(String host, String params) throws Exception {
        int h = ++handler;
        page.takeScripts();
        assertTrue(host, page.open("mtcommand://" + host + "?handler=" + h));
        StandIns.settle(200);
        if (params != null) {
            assertEquals("MTJs.getParams(" + h + ")", page.pendingPrompt());
            page.takeScripts();
            page.answer(params);
        }
        for (int i = 0; i < 30 && !String.join("\n", page.recorder().scripts).contains("handler: " + h)
                && !String.join("\n", page.recorder().scripts).contains("handler:" + h); i++) {
            StandIns.settle(100);
        }
        return String.join("\n", page.takeScripts());
    }

    /** Whether the APM host got a report of url with this HTTP status (waits up to 5 s). */
    private static boolean apmReported(String url, int status) throws Exception {
        for (int i = 0; i < 50; i++) {
            StandIns.settle(100);
            JSONArray apm = new JSONObject(new String(new URL("http://preapi.shop.example/_stub/state").openStream().readAllBytes(),
                    StandardCharsets.UTF_8)).getJSONArray("apm");
            for (int r = 0; r < apm.length(); r++) {
                JSONObject data = new JSONObject(apm.getJSONObject(r).getString("report")).optJSONObject("data");
                if (data != null && url.equals(data.optString("url")) && data.optInt("http_response_status") == status) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void pageCommands() throws Exception {
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(1500);
        main.findViewById(R.id.main_bottom_menu_about_me).performClick();
        StandIns.settle(1500);
        main.findViewById(R.id.about_us_layout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MeiYinAboutMeituActivity.class.getName(), next.getComponent().getClassName());
        MeiYinWebViewActivity about = WebPage.start(next);
        StandIns.settle(500);
        MeiYinWebViewFragment fragment = (MeiYinWebViewFragment) about.getSupportFragmentManager()
                .findFragmentById(R.id.meiyin_webview_container);
        page = new WebPage((CommonWebView) about.findViewById(R.id.meiyin_webview_wv));
        assertEquals("http://pres.shop.example/app5/dist/about-meitu.html", page.url());
        page.load();
        page.answer("true");
        StandIns.settle(300);
        assertEquals("About us", about.getSupportActionBar().getTitle());

        // getNetwork: answered at once from the device's network
        assertTrue(call("getNetwork", null).contains("MTJs.postMessage({handler:1,result:{platform:'android',type:'wifi'}})"));

        // getproxy: the app fetches the URL for the page and answers with the server's JSON
        String proxied = call("getproxy", "{\"url\":\"http://preapi.shop.example/investigation/get_list.json\",\"params\":{\"page\":\"1\"}}");
        assertTrue(proxied, proxied.startsWith("javascript:MTJs.postMessage({handler: 2, data: {") && proxied.contains("\"total_count\""));
        // a host that does not answer: code 110
        assertEquals("javascript:MTJs.postMessage({handler: 3, data: { code:110}});",
                call("postproxy", "{\"url\":\"http://nowhere.invalid/x.json\",\"params\":{\"a\":\"1\"}}"));

        // localStorage: set, then get the value; an unknown key gives code 110
        call("localstorageset", "{\"key\":\"coupon_seen\",\"value\":\"{\\\"n\\\":2}\"}");
        assertEquals("javascript:MTJs.postMessage({handler: 5, data: {\"n\":2}});", call("localstorageget", "{\"key\":\"coupon_seen\"}"));
        assertTrue(call("localstorageget", "{\"key\":\"never_set\"}").contains("'code':110"));

        // setTitle, loading
        call("setTitle", "{\"title\":\"Our story\"}");
        assertEquals("Our story", about.getSupportActionBar().getTitle());
        call("loading", "{\"show\":true}");
        assertTrue(fragment.isProgressBarVisible());
        call("loading", "{\"show\":false}");
        assertFalse(fragment.isProgressBarVisible());

        // isappinstalled: this app is, another is not
        assertTrue(call("isappinstalled", "{\"packageName\":\"com.renvozo.diy\"}").contains("{installed:true}"));
        assertTrue(call("isappinstalled", "{\"packageName\":\"com.example.none\"}").contains("{installed:false}"));

        // broadcast: sent inside the app with its data
        call("broadcast", "{\"action\":\"com.renvozo.diy.PAGE_EVENT\",\"data\":{\"k\":\"v\"}}");
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals("com.renvozo.diy.PAGE_EVENT", sent.getAction());
        assertEquals("v", sent.getStringExtra("k"));

        // getImageBase64: a local image comes back as base64; a missing file gives code 110
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        String image = call("getImageBase64", "{\"path\":\"" + png.getAbsolutePath() + "\"}");
        assertTrue(image, image.contains("{\"img\":\""));
        assertTrue(call("getImageBase64", "{\"path\":\"/nowhere/none.png\"}").contains("code:110"));

        // drawImage: the layers (a web image, a local file) drawn on one picture, its path answered;
        // a layer that cannot be read gives code 110
        String drawn = call("drawImage", "{\"width\":40,\"height\":20,\"images\":[{\"image\":\"http://images.example/img/bg_20x20_0000ff.png\"},"
                + "{\"image\":\"" + png.getAbsolutePath() + "\",\"x\":20,\"width\":20,\"height\":20}]}");
        assertTrue(drawn, drawn.contains("data: {code:0, path:'"));
        assertTrue(new File(drawn.substring(drawn.indexOf("path:'") + 6, drawn.indexOf("'}"))).length() > 0);
        assertTrue(call("drawImage", "{\"width\":40,\"height\":20,\"images\":[{\"image\":\"http://nowhere.invalid/none.png\"}]}").contains("code:110"));

        // sharePageInfo: the share sheet opens for the loaded page
        call("sharePageInfo", "{\"title\":\"About\",\"image\":\"http://images.example/img/a_10x10_ff0000.png\",\"description\":\"d\",\"link\":\"http://pres.shop.example/app5/dist/about-meitu.html\"}");
        assertTrue(String.valueOf(ShadowDialog.getLatestDialog()), ShadowDialog.getLatestDialog() instanceof ShareDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // link: opens the page's link in the web screen its URL names
        call("link", "{\"url\":\"http://pres.shop.example/app5/dist/coupon.html?id=3\",\"show_shareButton\":true}");
        next = shadowOf(about).getNextStartedActivity();
        assertEquals(MeiYinCouponClaimActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://pres.shop.example/app5/dist/coupon.html?id=3", next.getStringExtra("LINK_URL"));
        assertTrue(next.getBooleanExtra("EXTRA_NEED_SHARE_ICON", false));

        // saveImage: with the storage permission, the image is downloaded and its path answered
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String saved = call("saveImage", "{\"url\":\"http://images.example/img/saved_8x8_00ff00.png\"}");
        assertTrue(saved, saved.contains("data: {code:0, path:'"));
        String path = saved.substring(saved.indexOf("path:'") + 6, saved.indexOf("'}"));
        assertTrue(path, new File(path).length() > 0);

        // sharePhoto of the page's own picture: loading shows until the picture is saved; picture data that does
        // not decode (the canvas's data URL as it is) hides it again and the page gets code 110
        assertTrue(call("sharePhoto", "{\"type\":2,\"title\":\"About\"}").contains("javascript:window.postImageData()"));
        assertTrue(fragment.isProgressBarVisible());
        shadowOf(page.system).getWebChromeClient().onJsPrompt(page.system, page.url(), "MTJs:saveShareImage",
                "data:image/png;base64,iVBORw0KGgo=", ShadowJsPromptResult.newInstance());
        assertTrue("loading still shown", Screens.waitFor(() -> !fragment.isProgressBarVisible(), 5000));
        assertTrue(page.recorder().scripts.toString(), page.recorder().scripts.contains(
                "javascript:MTJs.postMessage({handler: " + handler + ", data: { code:110}});"));

        // openPhotoLibrary: the album for one photo (1006), or for review photos to upload (1005)
        call("openPhotoLibrary", "{}");
        assertEquals(1006, shadowOf(about).getNextStartedActivityForResult().requestCode);
        call("openPhotoLibrary", "{\"fromType\":\"evaluate\",\"maxCount\":3}");
        org.robolectric.shadows.ShadowActivity.IntentForResult album = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(1005, album.requestCode);
        assertEquals(com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity.class.getName(), album.intent.getComponent().getClassName());

        // goBack walks the page history
        shadowOf(page.system).pushEntryToHistory("http://pres.shop.example/app5/dist/about-meitu.html");
        shadowOf(page.system).pushEntryToHistory("http://pres.shop.example/app5/dist/about-meitu.html#team");
        call("goBack", null);
        assertEquals(1, shadowOf(page.system).getGoBackInvocations());
        assertFalse(about.isFinishing());

        // an API call the server fails (an endpoint it lacks, 404): the page gets the answer, the APM host a report
        String missing = "http://preapi.shop.example/no_such/list.json";
        assertTrue(call("getproxy", "{\"url\":\"" + missing + "\"}").contains("\"code\":404"));
        assertTrue(apmReported(missing, 404));
        // the linked page of the web host fails to load (no answer, so no HTTP status): the APM host a report of it
        WebPage coupon = new WebPage((CommonWebView) WebPage.start(next).findViewById(R.id.meiyin_webview_wv));
        StandIns.settle(500);
        String couponUrl = coupon.url();
        coupon.fail(-6, "net::ERR_CONNECTION_REFUSED");
        assertTrue(couponUrl, apmReported(couponUrl, 0));

        // other apps' links: tel: goes to the dialer; an unknown scheme to whatever app views it
        assertTrue(page.open("tel:10086"));
        next = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("tel:10086", next.getDataString());
        assertTrue(page.open("weixin://dl/business"));
        assertEquals("weixin://dl/business", shadowOf(about).getNextStartedActivity().getDataString());

        // an unknown command is left to the page; closeWebview closes the screen
        shadowOf(about).clearNextStartedActivities();
        assertTrue(page.open("mtcommand://noSuchCommand?handler=99"));
        assertNull(shadowOf(about).getNextStartedActivity());
        call("closeWebview", null);
        assertTrue(about.isFinishing());
    }
}
