package com.renvozo.diy.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.diy.wxapi.WXEntryActivity;
import com.renvozo.library.account.open.MTAccount;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.testing.AccountPage;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;
import com.renvozo.webview.WebPage;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Third-party login from the account guide (AccountActivity), with the apps on the device: QQ signs
 * in (its client answers the SDK's request), the token goes to the account page's login callback, whose
 * login at the account stand-in comes back as accountLoginConnect: the user is logged in, the screen
 * that asked for the login goes on, the guide closes. Weibo's client refusing shows its message and
 * takes the waiting screen down. WeChat answers through the app's wxapi.WXEntryActivity with an auth
 * code, which the account page turns into a login as well.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.Recorder.class)
public class ThirdPartyLoginTest {

    @Test
    public void qqWeiboAndWechatLogins() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        install("com.tencent.mobileqq", null);
        install("com.sina.weibo", null);
        Bundle wechatMeta = new Bundle();
        wechatMeta.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x27000D00);
        install("com.tencent.mm", wechatMeta);
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(1500);
        AtomicInteger goneOn = new AtomicInteger();

        // QQ: the client signs in and hands back its token
        AccountActivity guide = openGuide(main, goneOn);
        guide.findViewById(R.id.account_img_qq).performClick();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.account_progress_layout).getVisibility());
        ShadowActivity.IntentForResult toQq = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq", toQq.intent.getPackage());
        String qqToken = "qq-" + UUID.randomUUID();
        shadowOf(guide).receiveResult(toQq.intent, Activity.RESULT_OK, new Intent().putExtra("key_response",
                new JSONObject().put("access_token", qqToken).put("expires_in", "7776000").put("openid", "O1").toString()));
        StandIns.settle(300);
        WebPage page = AccountPage.open(guide);
        Uri route = AccountPage.route(page);
        assertEquals("/login_callback", route.getPath());
        assertEquals(qqToken, route.getQueryParameter("external_token"));
        assertEquals("qq", route.getQueryParameter("platform"));
        String command = AccountPage.submit(page, "grant_type", "external", "platform", route.getQueryParameter("platform"),
                "external_token", route.getQueryParameter("external_token"));
        assertTrue(page.open(command));
        StandIns.settle(500);
        assertTrue(MTAccount.isLogin());
        String qqUser = MTAccount.getUserId();
        assertEquals(new JSONObject(Uri.parse(command).getQueryParameter("data")).getJSONObject("user").getString("id"), qqUser);
        assertEquals(Long.parseLong(qqUser), MeiYin.getUserId());
        assertEquals(1, goneOn.get());
        assertTrue(guide.isFinishing());
        assertTrue(((Activity) page.view.getContext()).isFinishing());
        MeiYin.logout();
        StandIns.settle(300);

        // Weibo: the client refuses; its message is shown and the guide stays, without the waiting screen
        guide = openGuide(main, goneOn);
        guide.findViewById(R.id.account_img_weibo).performClick();
        ShadowActivity.IntentForResult toWeibo = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals("com.sina.weibo", toWeibo.intent.getPackage());
        shadowOf(guide).receiveResult(toWeibo.intent, Activity.RESULT_OK,
                new Intent().putExtra("error", "The app key is not authorized").putExtra("error_code", "21301"));
        Screens.waitFor(() -> ShadowToast.getLatestToast() != null, 30000);
        assertEquals("The app key is not authorized", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, guide.findViewById(R.id.account_progress_layout).getVisibility());
        assertFalse(MTAccount.isLogin());
        assertFalse(guide.isFinishing());

        // WeChat: the client answers the auth request through the app's WXEntryActivity
        StandIns.settle(600);   // the guide ignores taps closer than 500 ms
        guide.findViewById(R.id.account_wechat).performClick();
        StandIns.settle(300);
        Intent toWechat = shadowOf(guide).getNextStartedActivity();
        assertNotNull("nothing sent to WeChat", toWechat);
        SendAuth.Req request = new SendAuth.Req(toWechat.getExtras());
        assertEquals("snsapi_userinfo", request.scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "wx-" + UUID.randomUUID();
        resp.state = request.state;
        resp.transaction = request.transaction;
        Robolectric.buildActivity(WXEntryActivity.class, fromWechat(app, resp)).setup();
        StandIns.settle(500);
        page = AccountPage.open(guide);
        route = AccountPage.route(page);
        assertEquals(resp.code, route.getQueryParameter("external_token"));
        command = AccountPage.submit(page, "grant_type", "external", "platform", route.getQueryParameter("platform"),
                "external_token", route.getQueryParameter("external_token"));
        assertTrue(page.open(command));
        StandIns.settle(500);
        assertTrue(MTAccount.isLogin());
        assertFalse(qqUser.equals(MTAccount.getUserId()));
        assertEquals(2, goneOn.get());
        assertTrue(guide.isFinishing());
    }

    /** A screen that needs a login asks for one (MeiYin.login): the account guide opens. */
    private static AccountActivity openGuide(FragmentActivity main, AtomicInteger goneOn) {
        MeiYin.login(main, new BaseLoginFinishCallback<FragmentActivity>(main) {
            @Override
            public void onLoginSuccess(FragmentActivity activity) {
                goneOn.incrementAndGet();
            }
        });
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    /** The intent the WeChat client sends back to the app with its answer (through the WeChat SDK's channel). */
    private static Intent fromWechat(Application app, SendAuth.Resp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        Context wechat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        MMessageActV2.send(wechat, args);
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), reply.getComponent().getClassName());
        return reply;
    }

    private static void install(String packageName, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = metaData;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
