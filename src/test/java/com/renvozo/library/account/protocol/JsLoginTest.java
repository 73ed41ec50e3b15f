package com.renvozo.library.account.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.renvozo.diy.app.account.AccountActivity;
import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.library.account.open.MTAccount;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.network.BaseLoginFinishCallback;
import com.renvozo.testing.AccountPage;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;
import com.renvozo.webview.WebPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The account web pages' login commands (AccountSdkCommandProtocol): on the register page a new
 * phone number registers at the account stand-in and the page hands the login to the app through the JS
 * bridge (accountLoginConnect with a handler, type 2): the token is stored, the registration reported, and
 * the screen that waited goes on. A page's failed third-party sign-in (accountThirdPartyAccountAuthFailed)
 * shows its message and closes the guide. Then a page asks for a Weibo login (accountLoginAuth with an action): the
 * Weibo client's token goes back to the page as its third-party callback event, and the page's login
 * (accountLoginConnect, type 1) logs the user in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.Recorder.class)
public class JsLoginTest {
    private static final Pattern DISPATCH = Pattern.compile(
            "javascript:WebviewJsBridge\\.dispatchEvent\\('_account_third_party_callback_dispatch_', (\\{.*\\})\\);");

    @Test
    public void pageCommandsLogIn() throws Exception {
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(1500);
        AtomicInteger goneOn = new AtomicInteger();

        // register on the page; its script hands the login over through the bridge
        AccountActivity guide = openGuide(main, goneOn);
        guide.findViewById(R.id.account_button_register).performClick();
        WebPage page = AccountPage.open(guide);
        assertEquals("/register", AccountPage.route(page).getPath());
        String phone = "137" + String.format("%08d", System.nanoTime() % 100000000L);
        AccountPage.submit(page, "action", "send_code", "phone", phone);
        String code = new JSONObject(get("http://preapi.account.example/_stub/sms?phone=" + phone)).getString("code");
        String command = AccountPage.submit(page, "grant_type", "phone_login_by_login_verify_code", "phone", phone, "verify_code", code);
        Uri login = Uri.parse(command);
        assertEquals("2", login.getQueryParameter("type"));
        assertTrue(page.open("mtaccount://accountLoginConnect?handler=3"));
        assertEquals("MTJs.getParams(3)", page.pendingPrompt());
        page.answer(new JSONObject().put("data", login.getQueryParameter("data")).put("type", "2").toString());
        StandIns.settle(500);
        assertTrue(MTAccount.isLogin());
        String uid = MTAccount.getUserId();
        assertEquals(new JSONObject(login.getQueryParameter("data")).getJSONObject("user").getString("id"), uid);
        assertEquals(1, goneOn.get());
        assertTrue(guide.isFinishing());
        assertTrue(((Activity) page.view.getContext()).isFinishing());
        assertTrue(Screens.waitFor(() -> reported("register", uid), 30000));
        MeiYin.logout();
        StandIns.settle(300);
        assertFalse(MTAccount.isLogin());

        // a page whose third-party sign-in failed says so: its message, and the guide gives up
        guide = openGuide(main, goneOn);
        guide.findViewById(R.id.account_button_register).performClick();
        page = AccountPage.open(guide);
        assertTrue(page.open("mtaccount://accountThirdPartyAccountAuthFailed?message=" + Uri.encode("This QQ account is frozen")));
        StandIns.settle(300);
        assertEquals("This QQ account is frozen", ShadowToast.getTextOfLatestToast());
        assertTrue(guide.isFinishing());
        assertTrue(((Activity) page.view.getContext()).isFinishing());
        assertFalse(MTAccount.isLogin());

        // a page asks for a Weibo login with its action number; the token comes back to the page's script
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        weibo.applicationInfo = new ApplicationInfo();
        weibo.applicationInfo.packageName = weibo.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weibo);
        guide = openGuide(main, goneOn);
        guide.findViewById(R.id.account_button_register).performClick();
        page = AccountPage.open(guide);
        Activity pageActivity = (Activity) page.view.getContext();
        assertTrue(page.open("mtaccount://accountLoginAuth?type=weibo&action=7"));
        ShadowActivity.IntentForResult toWeibo = shadowOf(pageActivity).getNextStartedActivityForResult();
        assertNotNull("nothing sent to Weibo", toWeibo);
        assertEquals("com.sina.weibo", toWeibo.intent.getPackage());
        String weiboToken = "wb-" + UUID.randomUUID();
        shadowOf(pageActivity).receiveResult(toWeibo.intent, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", weiboToken).putExtra("expires_in", "157679999")
                .putExtra("uid", "5" + System.nanoTime() % 1000000L).putExtra("refresh_token", "r-" + weiboToken));
        StandIns.settle(500);
        JSONObject callback = null;
        for (String script : page.takeScripts()) {
            Matcher m = DISPATCH.matcher(script);
            if (m.matches()) {
                callback = new JSONObject(m.group(1));
            }
        }
        assertNotNull("no third-party callback event on the page", callback);
        assertEquals(7, callback.getInt("action"));
        assertEquals("weibo", callback.getString("platform"));
        assertEquals(weiboToken, callback.getString("external_token"));
        command = AccountPage.submit(page, "grant_type", "external", "platform", callback.getString("platform"),
                "external_token", callback.getString("external_token"));
        assertTrue(page.open(command));
        StandIns.settle(500);
        assertTrue(MTAccount.isLogin());
        assertFalse(uid.equals(MTAccount.getUserId()));
        assertEquals(2, goneOn.get());
        assertTrue(guide.isFinishing());
        assertTrue(pageActivity.isFinishing());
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

    /** Whether the shop API was told of this user's registration or login (/behavior.json?type=). */
    private static boolean reported(String type, String uid) {
        try {
            JSONArray behavior = new JSONObject(get("http://preapi.shop.example/_stub/state")).getJSONArray("behavior");
            for (int i = 0; i < behavior.length(); i++) {
                JSONObject report = behavior.getJSONObject(i);
                if (type.equals(report.optString("type")) && uid.equals(report.optString("uid"))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
