package com.renvozo.webview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.renvozo.webview.core.CommonWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJsPromptResult;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test support: plays the browser engine under a CommonWebView. Under Robolectric the X5 WebView
 * runs on the system WebView, whose shadow loads nothing; this fetches the page the view was asked
 * for from the stand-in web host (with the headers the view gave), reports it to the view's clients
 * as a page does (started, title, finished), answers the view's prompts (JavascriptExecutor), and
 * follows links the page opens (shouldOverrideUrlLoading). Scripts the app runs (javascript: URLs)
 * are recorded, and leave the page's URL as it is, as in a browser.
 * Use with {@code @Config(shadows = WebPage.Recorder.class)}.
 */
public final class WebPage {
    private static final Pattern PROMPT = Pattern.compile("^javascript:prompt\\('(MTJs:commonJsExecute#\\d+)',(.*)\\)$", Pattern.DOTALL);
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);

    public final CommonWebView view;
    public final WebView system;
    public String html;
    public int status;

    public WebPage(CommonWebView view) {
        this.view = view;
        this.system = (WebView) view.getView();
    }

    /** Starts the activity the intent names, as the system does. */
    @SuppressWarnings("unchecked")
    public static <T extends android.app.Activity> T start(android.content.Intent intent) throws Exception {
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(c, intent).setup().get();
    }

    public static Recorder recorder(WebView system) {
        return Shadow.extract(system);
    }

    public Recorder recorder() {
        return recorder(system);
    }

    /** The page address the view last asked for (not a script). */
    public String url() {
        return shadowOf(system).getLastLoadedUrl();
    }

    public Map<String, String> headers() {
        return shadowOf(system).getLastAdditionalHttpHeaders();
    }

    /** Fetches the page the view asked for and reports its load to the view's clients. */
    public WebPage load() throws Exception {
        String url = url();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        Map<String, String> h = headers();
        if (h != null) {
            for (Map.Entry<String, String> e : h.entrySet()) {
                c.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; in != null && (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        html = out.toString("UTF-8");
        shadowOf(system).getWebViewClient().onPageStarted(system, url, null);
        Matcher m = TITLE.matcher(html);
        if (m.find()) {
            shadowOf(system).getWebChromeClient().onReceivedTitle(system, m.group(1));
        }
        shadowOf(system).getWebViewClient().onPageFinished(system, url);
        return this;
    }

    /** The page cannot be reached (no answer from its host): the main frame's load error. */
    public void fail(final int errorCode, final String description) {
        final String url = url();
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return errorCode; }
            public CharSequence getDescription() { return description; }
        };
        shadowOf(system).getWebViewClient().onPageStarted(system, url, null);
        shadowOf(system).getWebViewClient().onReceivedError(system, request, error);
        shadowOf(system).getWebViewClient().onPageFinished(system, url);
    }

    /** The page navigates to url (a link, an iframe of the bridge): true when the app took it over. */
    public boolean open(String url) {
        return shadowOf(system).getWebViewClient().shouldOverrideUrlLoading(system, url);
    }

    /** Opens the page's own link whose text is text (fails when the loaded page has none). */
    public boolean follow(String text) {
        Matcher link = Pattern.compile("href='([^']+)'>" + Pattern.quote(text) + "<").matcher(html);
        assertTrue(html, link.find());
        return open(link.group(1));
    }

    /** The expression of the oldest prompt the view is waiting for, or null. */
    public String pendingPrompt() {
        for (String s : recorder().scripts) {
            Matcher m = PROMPT.matcher(s);
            if (m.matches() && !recorder().answered.contains(m.group(1))) {
                return m.group(2);
            }
        }
        return null;
    }

    /** Answers the oldest pending prompt with value, as the page's prompt() would. */
    public void answer(String value) {
        for (String s : recorder().scripts) {
            Matcher m = PROMPT.matcher(s);
            if (m.matches() && !recorder().answered.contains(m.group(1))) {
                recorder().answered.add(m.group(1));
                shadowOf(system).getWebChromeClient().onJsPrompt(system, url(), m.group(1), value,
                        ShadowJsPromptResult.newInstance());
                return;
            }
        }
        throw new AssertionError("no prompt pending; scripts: " + recorder().scripts);
    }

    /** Scripts run since the last call. */
    public List<String> takeScripts() {
        List<String> r = new ArrayList<>(recorder().scripts.subList(recorder().taken, recorder().scripts.size()));
        recorder().taken = recorder().scripts.size();
        return r;
    }

    public String lastScript() {
        List<String> s = recorder().scripts;
        return s.isEmpty() ? null : s.get(s.size() - 1);
    }

    /** ShadowWebView that records the scripts the app runs and keeps the page URL while it does. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        public final List<String> scripts = new ArrayList<>();
        final List<String> answered = new ArrayList<>();
        int taken;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            if (url != null && url.startsWith("javascript:")) {
                scripts.add(url);
            } else {
                super.loadUrl(url);
            }
        }

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            if (url != null && url.startsWith("javascript:")) {
                scripts.add(url);
            } else {
                super.loadUrl(url, headers);
            }
        }
    }
}
