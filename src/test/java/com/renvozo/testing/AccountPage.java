package com.renvozo.testing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.webview.WebPage;
import com.renvozo.webview.core.CommonWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Plays the account web pages' script under Robolectric (which runs none): opens the account page an
 * activity started, and sends the page's forms to the account stand-in, which answers with the
 * mtaccount:// command the page hands to the app.
 */
public final class AccountPage {
    private static final Pattern COMMAND = Pattern.compile("href='(mtaccount://[^']*)'");

    private AccountPage() {
    }

    /** Starts the account page (AccountSdkWebViewActivity) that {@code from} started last, and loads it (bridge put in). */
    public static WebPage open(Activity from) throws Exception {
        Intent intent = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        Activity page = WebPage.start(intent);
        StandIns.settle(300);
        WebPage loaded = new WebPage(find(page.getWindow().getDecorView())).load();
        if ("window.MTJs === undefined".equals(loaded.pendingPrompt())) {
            loaded.answer("true");   // the page has no bridge of its own: the app puts it in
        }
        return loaded;
    }

    /** The page's route (after "#!"), e.g. /login_callback?external_token=..., as a Uri. */
    public static Uri route(WebPage page) {
        String url = page.url();
        return Uri.parse(url.substring(url.indexOf("#!") + 2));
    }

    /**
     * Sends a form of the page (name, value, ...) to the account stand-in.
     * @return the mtaccount://accountLoginConnect command of the answer, or null (then page.html tells why)
     */
    public static String submit(WebPage page, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1] == null ? "" : form[i + 1]);
        }
        String url = page.url().split("#")[0];
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).post(body.build()).build()).execute()) {
            page.html = response.body().string();
        }
        Matcher m = COMMAND.matcher(page.html);
        return m.find() ? m.group(1).replace("&amp;", "&") : null;
    }

    private static CommonWebView find(View view) {
        if (view instanceof CommonWebView) {
            return (CommonWebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CommonWebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
