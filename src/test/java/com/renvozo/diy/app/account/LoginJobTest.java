package com.renvozo.diy.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.diy.app.setting.SettingsActivity;
import com.renvozo.library.account.activity.AccountSdkExtra;
import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.bean.AccountSdkLoginDataBean;
import com.renvozo.library.account.login.activity.AccountSdkLoginActivity;
import com.renvozo.library.account.open.MTAccount;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.pushkit.sdk.MeituPush;
import com.renvozo.testing.StandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The Me tab's login button opens the account guide (AccountActivity); QQ, not installed on
 * the device, says so, and once installed puts the waiting screen on; "log in" opens the SMS pop-up (AccountSdkLoginActivity), whose code comes
 * from the account stand-in; the login stores the token (MTAccount), the guide reports the login
 * (/behavior.json) and binds the push alias to the user, and closes; the avatar then opens the
 * account profile page; logging out clears it all.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private static final String PHONE = "13800000000";

    @Test
    public void smsLoginFromMeTabThenLogout() throws Exception {
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(1500);
        main.findViewById(R.id.main_bottom_menu_about_me).performClick();
        StandIns.settle(1500);
        main.findViewById(R.id.about_login_button).performClick();
        Intent guideIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), guideIntent.getComponent().getClassName());
        AccountActivity guide = Robolectric.buildActivity(AccountActivity.class, guideIntent).setup().get();

        guide.findViewById(R.id.account_img_qq).performClick();
        assertEquals(guide.getString(R.string.qq_not_installed), ShadowToast.getTextOfLatestToast());
        StandIns.settle(600);
        // with QQ on the device the waiting screen goes on while the QQ client signs in (ThirdPartyLoginTest goes on)
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        qq.applicationInfo = new ApplicationInfo();
        qq.applicationInfo.packageName = qq.packageName;
        shadowOf(guide.getPackageManager()).installPackage(qq);
        guide.findViewById(R.id.account_img_qq).performClick();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.account_progress_layout).getVisibility());
        assertEquals("com.tencent.mobileqq", shadowOf(guide).getNextStartedActivity().getPackage());
        StandIns.settle(600);
        ShadowToast.reset();

        int loginReports = loginReports();
        guide.findViewById(R.id.account_button_login).performClick();
        Intent popupIntent = shadowOf(guide).getNextStartedActivity();
        assertEquals(AccountSdkLoginActivity.class.getName(), popupIntent.getComponent().getClassName());
        // the pop-up in email mode: a valid address with capitals and a long top-level domain goes on to the server
        AccountSdkLoginDataBean emailMode = new AccountSdkLoginDataBean();
        emailMode.setType(1);
        AccountSdkLoginActivity emailPopup = Robolectric.buildActivity(AccountSdkLoginActivity.class,
                new Intent(popupIntent).putExtra("accountSdkLoginDataBean", emailMode)).setup().get();
        ((EditText) emailPopup.findViewById(R.id.et_login_phone)).setText("Name@Example.museum");
        ((EditText) emailPopup.findViewById(R.id.et_login_pwd)).setText("demo1234");
        emailPopup.findViewById(R.id.iv_login_email).performClick();
        for (int i = 0; i < 40 && ShadowToast.getLatestToast() == null; i++) {
            StandIns.settle(250);
        }
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        AccountSdkLoginActivity popup = Robolectric.buildActivity(AccountSdkLoginActivity.class, popupIntent).setup().get();
        ((EditText) popup.findViewById(R.id.et_login_phone)).setText(PHONE);
        popup.findViewById(R.id.tv_login_verify).performClick();
        String code = null;
        for (int i = 0; i < 40 && (code == null || "null".equals(code)); i++) {
            StandIns.settle(250);
            code = new JSONObject(get("http://preapi.account.example/_stub/sms?phone=" + PHONE)).optString("code", null);
        }
        assertNotNull("no verify code sent", code);
        // a mistyped code: the server's message, no login
        ((EditText) popup.findViewById(R.id.et_login_verify)).setText(code.equals("000000") ? "111111" : "000000");
        for (int i = 0; i < 40 && ShadowToast.getLatestToast() == null; i++) {
            StandIns.settle(250);
        }
        assertEquals("Wrong or expired verify code", ShadowToast.getTextOfLatestToast());
        assertFalse(MTAccount.isLogin());
        // the phone field, locked while the code was pending, can be corrected again
        StandIns.settle(300);
        assertTrue(popup.findViewById(R.id.et_login_phone).isFocusableInTouchMode());
        ((EditText) popup.findViewById(R.id.et_login_verify)).setText(code);
        for (int i = 0; i < 40 && !MTAccount.isLogin(); i++) {
            StandIns.settle(250);
        }
        StandIns.settle(1500);

        assertTrue(MTAccount.isLogin());
        String uid = MTAccount.getUserId();
        assertEquals("10001", uid);
        assertTrue(popup.isFinishing());
        assertTrue(guide.isFinishing());
        assertEquals(View.GONE, guide.findViewById(R.id.account_progress_layout).getVisibility());
        assertEquals(10001L, MeiYin.getUserId());
        assertTrue(loginReports() > loginReports);
        assertTrue(pushAliases().contains("uid:10001"));

        // The Me tab's avatar opens the account profile page of the account web host
        main.findViewById(R.id.about_account_avatar).performClick();
        StandIns.settle(300);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountSdkWebViewActivity.class.getName(), profile.getComponent().getClassName());
        AccountSdkExtra extra = profile.getParcelableExtra(AccountSdkExtra.class.getSimpleName());
        assertEquals("http://pre.account.example/index.html#!/client/dispatch?action=profile", extra.url);
        ActivityController<AccountSdkWebViewActivity> pageScreen = Robolectric.buildActivity(AccountSdkWebViewActivity.class, profile).setup();
        StandIns.settle(300);
        assertEquals(extra.url, shadowOf(webView(pageScreen.get().getWindow().getDecorView())).getLastLoadedUrl());
        // turning the device: the page is built again with its web view
        pageScreen.recreate();
        StandIns.settle(300);
        WebView turned = webView(pageScreen.get().getWindow().getDecorView());
        assertNotNull("no page after turning", turned);
        assertEquals(extra.url, shadowOf(turned).getLastLoadedUrl());

        // log out from the settings screen
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.settle(2000);
        assertFalse(MTAccount.isLogin());
        assertEquals("", MTAccount.getUserId());
        assertTrue(settings.isFinishing());
        assertFalse(pushAliases().contains("uid:10001"));
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** How many logins of the demo user the shop API has been told of (/behavior.json?type=login). */
    private static int loginReports() throws Exception {
        JSONArray behavior = new JSONObject(get("http://preapi.shop.example/_stub/state")).getJSONArray("behavior");
        int n = 0;
        for (int i = 0; i < behavior.length(); i++) {
            JSONObject report = behavior.getJSONObject(i);
            if ("login".equals(report.optString("type")) && "10001".equals(report.optString("uid"))) {
                n++;
            }
        }
        return n;
    }

    /** The aliases the push API holds for this device's push token. */
    private static String pushAliases() throws Exception {
        JSONObject devices = new JSONObject(get("http://preapi.shop.example/_stub/state")).getJSONObject("push_devices");
        return devices.getJSONObject(MeituPush.getTokenInfo().deviceToken).getJSONArray("aliases").toString();
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
