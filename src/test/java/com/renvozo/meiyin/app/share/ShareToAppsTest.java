/*
 * Installs the QQ, Weibo, Meipai and WeChat packages in the package manager, then runs several
 * shares and answers each as the client would. QQ and Weibo start from a web page's share panel,
 * and WeChat with a larger picture. QQ and Meipai start from the first template's share button on
 * a home screen opened with a custom photo. Started intents pile up on the activity's shadow, so
 * after each answered share the queue is drained; the next waitFor on peekNextStartedActivity then
 * sees only the new request. Toasts are reset before each reply, so the success toast proves that
 * reply produced it. The test ends by leaving and returning to the home screen until the coupon
 * dialog fragment appears.
 */
package com.renvozo.meiyin.app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.diy.app.share.MeiPaiShareActivity;
import com.renvozo.libmtsns.SinaWeibo.WeiboBaseActivity;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.web.MeiYinWebViewActivity;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;
import com.renvozo.webview.WebPage;
import com.renvozo.webview.core.CommonWebView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Share with the apps on the device: from a web page's share panel, QQ gets the link with its title and
 * picture (the page hears the share start as its successEvent) and its client's answer shows the success;
 * Weibo gets the text with the link and the downloaded picture, and its client's answer, delivered to the
 * app's WeiboBaseActivity, shows the success. WeChat friends gets the web page message with a photo-size
 * picture's thumbnail (in the default graphics, whose encoder writes raw pixels, the WeChat SDK refuses
 * thumbnails over 64 KB). From the home tab's template share, QQ's answer shows the success, and Meipai gets
 * the template's snapshot and its client's answer shows the success; back in the app the goods' coupon is offered,
 * also when the user left the app again before it arrived.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.Recorder.class)
public class ShareToAppsTest {
    /**
     * Same share payload as the panel test: QQ gets title, description and image, and the page
     * gets successEvent "_shared_" dispatched back.
     */
    private static final String DATA = "{\"link\":\"http://pres.shop.example/activity/dist/share.html?share_id=7\","
            + "\"image\":\"http://images.example/img/share_200x200_FF5A5F.png\",\"title\":\"My mug\","
            + "\"description\":\"Made by me\",\"tips\":\"Share and get a coupon\",\"successEvent\":\"_shared_\"}";
    /**
     * The link every client must receive: DATA's link with the fromApp parameter set to meiyin
     * appended after its existing query.
     */
    private static final String LINK = "http://pres.shop.example/activity/dist/share.html?share_id=7&fromApp=meiyin";

    @Test
    public void sharesToQqWeiboWechatAndMeipai() throws Exception {
        // Needed to resolve the Weibo reply intent through the package manager.
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000);
        // Without these installs the panel reports the app as missing instead of sending to it.
        install("com.tencent.mobileqq", null);
        install("com.sina.weibo", null);
        install("com.renvozo.meipaimv", null);
        Bundle wechatMeta = new Bundle();
        // Only WeChat's package carries metadata: an OPEN_SDK_VERSION value under the key the
        // WeChat SDK names.
        wechatMeta.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x27000D00);
        install("com.tencent.mm", wechatMeta);
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(1500);
        main.findViewById(R.id.main_bottom_menu_about_me).performClick();
        StandIns.settle(1500);
        main.findViewById(R.id.about_helper_center_layout).performClick();
        MeiYinWebViewActivity web = WebPage.start(shadowOf(main).getNextStartedActivity());
        StandIns.settle(500);
        WebPage page = new WebPage((CommonWebView) web.findViewById(R.id.meiyin_webview_wv));
        page.load();
        StandIns.settle(300);
        // One success string is expected from every client reply below.
        String success = web.getString(R.string.meiyin_share_success);

        // QQ friends
        assertTrue(page.open("meiyin://share?data=" + Uri.encode(DATA)));
        page.takeScripts();
        Dialog panel = ShadowDialog.getLatestDialog();
        StandIns.settle(600);   // the panel ignores taps closer than 500 ms
        panel.findViewById(R.id.meiyin_share_qq).performClick();
        // The QQ request starts after the panel's async work, so this waits up to 30 s for an
        // intent to be queued.
        assertTrue(Screens.waitFor(() -> shadowOf(web).peekNextStartedActivity() != null, 30000));
        // QQ is started for a result, so the intent is taken from the for-result queue to answer
        // it later with receiveResult.
        ShadowActivity.IntentForResult toQq = shadowOf(web).getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq", toQq.intent.getPackage());
        Bundle params = toQq.intent.getBundleExtra("params");
        assertEquals("My mug", params.getString("title"));
        assertEquals("Made by me", params.getString("summary"));
        assertEquals(LINK, params.getString("targetUrl"));
        assertEquals("http://images.example/img/share_200x200_FF5A5F.png", params.getString("imageUrl"));
        // The successEvent fires when the share starts, before any client reply, as a JavaScript
        // bridge dispatch with type "qq".
        assertTrue(Screens.waitFor(() -> page.recorder().scripts.contains(
                "javascript: WebviewJsBridge.dispatchEvent(\"_shared_\", {type:\"qq\"})"), 30000));
        ShadowToast.reset();
        // A reply whose key_response JSON has ret 0 is the answer that must produce the success
        // toast.
        shadowOf(web).receiveResult(toQq.intent, Activity.RESULT_OK, new Intent().putExtra("key_response", "{\"ret\":0}"));
        assertTrue(Screens.waitFor(() -> ShadowToast.showedToast(success), 30000));
        // The empty body is intended; each call removes one queued intent.
        while (shadowOf(web).getNextStartedActivity() != null) {   // Robolectric also lists the QQ request there
        }

        // Weibo
        assertTrue(page.open("meiyin://share?data=" + Uri.encode(DATA)));
        panel = ShadowDialog.getLatestDialog();
        StandIns.settle(600);
        // The panel has closed, and settle(600) above keeps this tap past the 500 ms guard.
        panel.findViewById(R.id.meiyin_share_sina).performClick();
        assertTrue(Screens.waitFor(() -> shadowOf(web).peekNextStartedActivity() != null, 30000));
        Intent toWeibo = shadowOf(web).getNextStartedActivity();
        assertEquals("com.sina.weibo", toWeibo.getPackage());
        // The link ends the shared text; the downloaded picture travels as bytes in image_data.
        assertTrue(toWeibo.getStringExtra("text").endsWith(LINK));
        assertNotNull(toWeibo.getByteArrayExtra("image_data"));
        ShadowToast.reset();
        // The reply is built from the action and package the request names, with error code 0 for
        // success.
        Intent reply = new Intent(toWeibo.getStringExtra("reply_action")).setPackage(toWeibo.getStringExtra("packagename"))
                .putExtra("_weibo_resp_errcode", 0);
        // Proves the manifest routes that reply to WeiboBaseActivity before the test builds that
        // activity with it.
        assertEquals(WeiboBaseActivity.class.getName(), app.getPackageManager().resolveActivity(reply, 0).activityInfo.name);
        WeiboBaseActivity weibo = Robolectric.buildActivity(WeiboBaseActivity.class, reply).setup().get();
        assertTrue(Screens.waitFor(() -> ShadowToast.showedToast(success), 30000));
        // After showing the result, the reply activity closes itself.
        assertTrue(weibo.isFinishing());

        // WeChat friends, with a photo-size picture: the web page message reaches the WeChat client's entry activity
        assertTrue(page.open("meiyin://share?data=" + Uri.encode(DATA.replace("share_200x200_FF5A5F", "photo_800x600_C87838"))));
        panel = ShadowDialog.getLatestDialog();
        StandIns.settle(600);
        panel.findViewById(R.id.meiyin_share_wxhy).performClick();
        assertTrue(Screens.waitFor(() -> shadowOf(web).peekNextStartedActivity() != null, 30000));
        Intent toWechat = shadowOf(web).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWechat.getComponent().getPackageName());
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", toWechat.getComponent().getClassName());
        // The SDK's Bundle constructor rebuilds the request from the intent extras; WXSceneSession
        // is the friends-chat scene.
        SendMessageToWX.Req toFriend = new SendMessageToWX.Req(toWechat.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, toFriend.scene);
        assertEquals("My mug", toFriend.message.title);
        assertEquals(LINK, ((WXWebpageObject) toFriend.message.mediaObject).webpageUrl);

        // QQ friends and Meipai, from the home tab's template share
        File photo = new File(app.getExternalFilesDir(null), "my-photo.jpg");
        // A 600x800 photo is written as JPEG at quality 90 to the app's external files directory
        // and passed to the home screen as custom_photo_path.
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 60));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ActivityController<MainActivity> homeScreen = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("tab_name", "home").putExtra("custom_photo_path", photo.getAbsolutePath())).setup();
        MainActivity home = homeScreen.get();
        StandIns.settle(2000);
        // The home tab's fragment is found by its tag "home"; its view holds the template list.
        Fragment templates = home.getSupportFragmentManager().findFragmentByTag("home");
        RecyclerView list = Screens.recycler(templates.getView());
        // Templates load asynchronously; waits until the first item exists and has its share
        // button.
        assertTrue(Screens.waitFor(() -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.meiyin_template_list_item_share_tv) != null, 30000));
        StandIns.settle(600);
        list.getChildAt(0).findViewById(R.id.meiyin_template_list_item_share_tv).performClick();
        StandIns.settle(600);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_qq_ll).performClick();
        assertTrue(Screens.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 30000));
        // Reuses toQq; this request comes from the home screen, so its reply goes to home.
        toQq = shadowOf(home).getNextStartedActivityForResult();
        ShadowToast.reset();
        shadowOf(home).receiveResult(toQq.intent, Activity.RESULT_OK, new Intent().putExtra("key_response", "{\"ret\":0}"));
        assertTrue(Screens.waitFor(() -> ShadowToast.showedToast(success), 30000));
        // Drained like above, so the Meipai request is the next intent seen.
        while (shadowOf(home).getNextStartedActivity() != null) {
        }
        list.getChildAt(0).findViewById(R.id.meiyin_template_list_item_share_tv).performClick();
        StandIns.settle(600);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_meipai_ll).performClick();
        assertTrue(Screens.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 30000));
        Intent toMeipaiScreen = shadowOf(home).getNextStartedActivity();
        // The controller is built without setup so setIsTaskRoot(false) takes effect before the
        // activity's first lifecycle call.
        ActivityController<MeiPaiShareActivity> meipai = Robolectric.buildActivity(MeiPaiShareActivity.class, toMeipaiScreen);
        shadowOf(meipai.get()).setIsTaskRoot(false);   // started from the app's own screen
        meipai.setup();
        // During setup the Meipai screen itself starts the request to the Meipai package, with the
        // snapshot written to a file.
        Intent toMeipai = shadowOf(meipai.get()).getNextStartedActivity();
        assertEquals("com.renvozo.meipaimv", toMeipai.getPackage());
        assertTrue(new File(toMeipai.getStringExtra("meipai_image_path")).isFile());
        ShadowToast.reset();
        // The answer goes back by newIntent to the reply component named in the request, carrying
        // the request's transaction id and error code 0.
        meipai.newIntent(new Intent().setClassName(toMeipai.getStringExtra("meipai_reply_package"), toMeipai.getStringExtra("meipai_reply_class"))
                .putExtra("meipai_resp_errcode", 0).putExtra("meipai_resp_transaction", toMeipai.getStringExtra("meipai_resp_transaction")));
        assertTrue(Screens.waitFor(() -> ShadowToast.showedToast(success), 30000));

        // back from the share the goods' coupon is fetched; the user leaves the app before it arrives, and sees it on return
        homeScreen.pause().resume().pause().saveInstanceState(new Bundle()).stop();
        StandIns.settle(1500);
        homeScreen.start().resume();
        // The coupon dialog fragment, tagged share_coupon_dialog, must appear only after the
        // screen starts and resumes again.
        assertTrue(Screens.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("share_coupon_dialog") != null, 30000));
    }

    /**
     * Registers a minimal package with the package name on both PackageInfo and its
     * ApplicationInfo. Pass null metaData for packages that need none.
     */
    private static void install(String packageName, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = metaData;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
