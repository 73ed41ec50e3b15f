/*
 * Turns a "mtcommand" URI from the WebView into a ScriptCommand and runs it. createScript accepts
 * only that exact scheme, and createScriptByHost then picks the command class by the URI host,
 * compared ignoring case. runCommand attaches the host listener and drops a repeat of a throttled
 * command that comes within 500 ms of the previous call to the same class. Otherwise it returns
 * what execute() returns. The static lastInvokeTimes map, guarded by the class lock in
 * isRapidRepeat, is the state shared across calls.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.webview.callback.WebViewHost;
import com.renvozo.webview.core.CommonWebView;

import java.util.HashMap;
import java.util.Map;

public class ScriptDispatcher {
    public static ScriptCommand createScript(Activity activity,
                                             CommonWebView webView,
                                             Uri protocolUri) {
        ScriptCommand script = null;
        // A null URI or null scheme gives no script. The scheme is compared case-sensitively, so
        // "MTCommand" is rejected here.
        String scheme = protocolUri == null ? null : protocolUri.getScheme();
        if (scheme != null && "mtcommand".equals(scheme)) {
            script = createScriptByHost(activity, webView, protocolUri);
        }

        return script;
    }

    /**
     * 不处理500毫秒内的相同连续调用
     */
    private static Map<String, Long> lastInvokeTimes = new HashMap<>();

    /**
     * 执行JS调用
     *
     * @return 是否是合法JS命令
     */
    public static boolean runCommand(Activity activity,
                                     CommonWebView webView,
                                     Uri protocolUri,
                                     WebViewHost commandScriptListener) {
        final ScriptCommand script = createScript(activity, webView, protocolUri);
        // No script means the URI is not a known command, and false is returned.
        if (script != null) {
            // The listener is attached before the throttle check and execute, so execute can use
            // it.
            script.setCommandScriptListener(commandScriptListener);
            // 检测连续调用
            if (script.isNeedProcessInterval() && isRapidRepeat(script.getClass().getName())) {
                // A dropped repeat still returns true, so the URI is treated as handled.
                return true;
            }
            return script.execute();
        }
        return false;
    }

    /**
     * 判断是否是连续 间隔小于500 毫秒的重复调用
     *
     * @return 如果是重复调用返回 true
     */
    public static synchronized boolean isRapidRepeat(String className) {
        boolean isRepeat = false;
        Long lastInvokeTime = lastInvokeTimes.get(className);
        if (lastInvokeTime != null) {
            long gap = System.currentTimeMillis() - lastInvokeTime;
            // A negative gap, from a clock moving backwards, is not counted as a repeat. For
            // example, with the last call at 1000 ms, a call at 1300 gives a gap of 300 and is a
            // repeat, while a call at 1600 gives 600 and is not.
            if (gap >= 0 && gap < 500) {
                isRepeat = true;
            }
        }

        // The time is recorded even for a repeat, so calls arriving every 400 ms keep being
        // dropped, because each is measured against the previous call rather than the last one
        // executed.
        lastInvokeTimes.put(className, System.currentTimeMillis());
        return isRepeat;
    }

    /**
     * 根据命令名称创建命令脚本对象
     *
     * @return 命令脚本对象
     */
    private static ScriptCommand createScriptByHost(Activity activity,
                                                    CommonWebView webView,
                                                    Uri protocolUri) {
        String host = protocolUri.getHost();
        // A URI without a host cannot name a command.
        if (TextUtils.isEmpty(host)) {
            return null;
        } else if (host.equalsIgnoreCase("closeWebview")) {
            return new MTCommandCloseWebViewScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("getNetwork")) {
            return new NetworkTypeScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("getproxy") ||
                host.equalsIgnoreCase("postproxy") ||
                host.equalsIgnoreCase("mtgetproxy") ||
                host.equalsIgnoreCase("mtpostproxy")) {
            // All four proxy host names share one command class.
            return new MTCommandRequestProxyScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("localstorageget") || host.equalsIgnoreCase("localstorageset")) {
            // Both storage hosts share one class, which reads the host again to decide between get
            // and set.
            return new MTCommandStorageScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("openapp")) {
            return new MTCommandOpenAppScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("isappinstalled")) {
            return new MTCommandCheckAppInstalledScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("link")) {
            return new MTCommandOpenWebViewScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("count")) {
            return new MTCommandCountScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("sharePageInfo")) {
            return new MTCommandSharePageInfoScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("saveImage")) {
            return new MTCommandDownloadImageScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("downloadmodule")) {
            return new MTCommandDownloadModularScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("loading")) {
            return new MTCommandLoadingScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("goBack")) {
            return new MTCommandGoBackScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("getImageBase64")) {
            return new MTCommandImageBase64GetScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("openPhotoLibrary")) {
            return new MTCommandOpenAlbumScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("openCamera")) {
            return new MTCommandOpenCameraScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("sharePhoto")) {
            return new MTCommandSharePhotoScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("setWebViewBouncesEnabled")) {
            return new MTCommandBouncesEnabledScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("drawImage")) {
            // 绘制图片
            return new MTCommandDrawImageScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("countPage")) {
            // 统计页面信息
            return new MTCommandCountPageScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("broadcast")) {
            // 发送广播
            return new MTCommandBroadcastScript(activity, webView, protocolUri);
        } else if (host.equalsIgnoreCase("setTitle")) {
            // 设置页面标题
            return new MTCommandSetTitleScript(activity, webView, protocolUri);
        }

        // Unrecognized hosts give null, so runCommand returns false.
        return null;
    }

    public static boolean isMtCommand(String url) {
        // A case-sensitive prefix test that is looser than createScript: "mtcommandx:..." passes
        // here, but createScript needs the scheme to be exactly "mtcommand".
        return !TextUtils.isEmpty(url) && url.startsWith("mtcommand");
    }
}
