/*
 * Builds the JavaScript strings that the native side runs in the web view to install and drive the
 * page-side `MTJs` bridge. `getBridgeScript` defines `MTJs`. Later scripts call into it: `_init_`
 * sends device and app data, `postMessage` answers a numbered handler, and `dispatchEvent`
 * broadcasts events such as `_getCameraData_` and `_onResume_`. The camera and upload helpers may
 * first shrink the image on disk and then report its final path and size. Every reply built here
 * interpolates handler codes and data into JavaScript source as they are given, so callers must
 * pass valid JavaScript literals.
 */
package com.renvozo.webview.mtscript;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.renvozo.library.util.app.AppUtils;
import com.renvozo.library.util.bitmap.BitmapUtils;
import com.renvozo.library.util.device.DeviceUtils;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.ImageUtils;
import com.renvozo.webview.utils.WebH5ModularUtils;
import com.renvozo.webview.utils.WebUtils;

import java.util.HashMap;
import java.util.Map;

public class JavaScriptFactory {
    public static String getBridgeScript() {
        return "javascript:!function(a,b){function c(a,b){b=b?f(JSON.stringify(b)):\"\",a=y(a)?w(a,null,\"://\"):\"mtcommand://\"+a;var c=a+(b?\"?\"+b:\"\"),e=d(c,b);return a+=\"?handler=\"+e,{scheme:a,cmd:c,params:b,handler:e}}function d(a,b){var c=F[a];return c||(c=C++),F[a]=c,F[\"__\"+c]=b,c}function e(a){return\"MTJsWebviewConnect\"+a}function f(a){try{a=decodeURIComponent(a)}catch(b){}return a}function g(a){return a&&x(a)&&(a=encodeURIComponent(f(a))),a}function h(b,c){i(b);var d=e(b);c&&(E[d]=c,a.addEventListener(d,c,!1))}function i(b){var c=e(b),d=E[c];d&&(delete E[c],a.removeEventListener(c,d,!1))}function j(a,b,d){var e=c(a,b);return z(d)&&h(e.handler,function(a){var b=a.data,c=b.handler;i(c),d.call(MTJs,b)}),m(e.scheme),e}function k(a){var b=e(a.handler);return l(b,a),this}function l(c,d){var e=D[c];return e||(z(b.CustomEvent)?e=new b.CustomEvent(c,{bubbles:!0,cancelable:!0}):z(b.createEvent)&&(e=b.createEvent(\"Event\"),e.initEvent(c,!0,!0)),D[c]=e),d&&e&&(e.data=d),e?a.dispatchEvent(e):alert(\"MTJs Error: dispatchEvent\"),this}function m(a){return setTimeout(function(){var c=b.createElement(\"iframe\");c.src=a,c.style.display=\"none\",b.body.appendChild(c),setTimeout(function(){c.parentNode.removeChild(c)},300)},0),this}function n(a){if(!a)return\"\";a=\"__\"+a;var b;return b=F[a]?F[a]:\"\"}function o(a){if(!y(a))return this;var b={img_url:\"image\",content:\"description\",url:\"link\"};return Object.keys(b).forEach(function(c){if(a[c]){var d=a[c];delete a[c],a[b[c]]=d}}),G=a,this}function p(a){if(H)return H;var c=200,d=200,e=10;return y(a)&&(a.width&&(c=parseInt(a.width,10)||c),a.height&&(d=parseInt(a.height,10)||d),a[\"byte\"]&&(e=parseInt(a[\"byte\"],10)||e)),H={title:G.title||q(\"title\")||b.title,image:G.image||q(\"image\")||r(c,d),description:G.description||q(\"description\")||s(e),link:G.link||q(\"link\")||location.href}}function q(a){var c=b.querySelector('meta[property=\"og:'+a+'\"]');return c?c.getAttribute(\"content\")||\"\":\"\"}function r(a,c){var d=b.querySelectorAll(\"img\");if(d.length)for(var e=0,f=d.length;e<f;e++){var g=d[e],h=g.width,i=g.height;if(h>=a&&i>=c)return g.src}return\"\"}function s(a){var c=b.querySelector('meta[name=\"description\"]');if(c)return c.getAttribute(\"content\")||\"\";for(var d=\"h1,h2,h3,h4,h5,p\".split(\",\"),e=0,f=d.length;e<f;e++){var g=b.querySelectorAll(d[e]);if(g.length)for(var h=0,i=g.length;h<i;h++){var j=g[h],k=j.innerText;if(A(k)>=a)return k}}return\"\"}function t(a){var b={},c=\"sharePageInfo\",d=p(a);for(var e in d)d.hasOwnProperty(e)&&(G[e]?b[e]=encodeURIComponent(f(G[e])):b[e]=encodeURIComponent(d[e]));return z(G.success)?j(c,b,function(a){G.success(a)}):j(c,b),this}function u(b){return a.postImageData=function(){return I?b:void androidPostImageData.saveShareImage(b)},this}function v(b){return I?(a.postImageData=function(){return b},j(\"postImageData\")):(androidresult.saveToClient(b),this)}function w(a,b,c,d,e){return a?(b=b||\"&\",c=c||\"=\",y(a)?Object.keys(a).map(function(b){return!d&&e&&Array.isArray(a[b])&&(a[b]=a[b].map(function(a){return JSON.stringify(a)}).join(\",\")),d?b+c+g(\"\"+(y(a[b])||Array.isArray(a[b])?JSON.stringify(a[b]):a[b])):b+c+g(\"\"+(y(a[b])?JSON.stringify(a[b]):a[b]))}).join(b):a):\"\"}function x(a){return\"string\"==typeof a}function y(a){return\"[object Object]\"==Object.prototype.toString.call(a)}function z(a){return\"function\"==typeof a}function A(a){a=a.toString().trim();for(var b=0,c=0,d=a.length;c<d;c++)b+=a.charCodeAt(c)>0&&a.charCodeAt(c)<128?1:2;return Math.ceil(b/2)}var B=574,C=1,D={},E={},F={},G={},H=null,I=/(iPhone|iPad|iPod|iOS)/gi.test(navigator.userAgent),J=a.androidPostImageData;J=y(J)?J:{},J.saveShareImage=function(a){return prompt(\"MTJs:saveShareImage\",a)},a.androidPostImageData=J;var K=a.androidresult;K=y(K)?K:{},K.saveToClient=function(a){return prompt(\"MTJs:saveToClient\",a)},a.androidresult=K;var L={v:B,nativeCall:j,postMessage:k,dispatchEvent:l,send:m,getParams:n,onSharePageInfo:o,getSharePageInfo:p,callSharePageInfo:t,saveShareImage:u,saveToClient:v,stringify:w,isString:x,isObject:y,isFn:z,getByte:A};a.MTJs=L,a.WebviewJsBridge=L,a.MPJs=L,[\"Webview\",\"Meipai\"].forEach(function(a,b){L.dispatchEvent(a+\"JsBridgeReady\")})}(window,document);";
    }

    public static String getInitScript(CommonWebView webView) {
        return buildInitScript(webView.getExtraData(), webView.getExtraJsInitParams(), webView.getWebLanguage());
    }

    /**
     * The handler code is inserted unquoted, so it must be a numeric literal, such as the
     * digits-only value from `ScriptCommand.getHandlerCode`.
     */
    public static String buildPostCodeScript(String handler, int code) {
        return "javascript:MTJs.postMessage({handler: " + handler + ", data: { code:" + code + "}});";
    }

    public static String buildPostHandlerScript(String handler, String data) {
        // An empty reply becomes the JavaScript empty string, so the object literal stays valid as
        // `data: '' ` instead of `data: }`.
        if (data == null || data.length() == 0) {
            data = " '' ";
        }
        return "javascript:MTJs.postMessage({handler: " + handler + ", data: " + data + "});";
    }

    /**
     * Produces a single `MTJs.dispatchEvent('_init_', {...})` call whose object carries screen
     * width, app version, language, test and developer flags, device model, RAM in MB with a
     * low-end flag, and the soft id.
     */
    public static String buildInitScript(String extraData, Map<String, String> extraParams, String language) {
        StringBuilder script = new StringBuilder();
        script.append("javascript:MTJs.dispatchEvent('_init_', {");
        script.append("width:");
        script.append(WebH5ModularUtils.getScreenWidthDp());
        script.append(", appVersion: '");
        script.append(AppUtils.getVersionName());
        script.append("'");
        script.append(", language: '");
        script.append(language);
        script.append("'");
        script.append(", istest:");
        script.append(CommonWebView.getIsForTest() ? 1 : 0);
        script.append(", platform:2");
        script.append(", device:'");
        script.append(DeviceUtils.getDeviceMode());
        script.append("'");
        int ram = WebH5ModularUtils.getTotalMemoryMb();
        script.append(", ram:");
        script.append(ram);
        script.append(", lowMachine:");
        script.append(WebH5ModularUtils.isLowEndDevice(ram) ? "true" : "false");
        script.append(", softid:");
        script.append(CommonWebView.getSoftId());
        script.append(", h5debug:");
        script.append(CommonWebView.getIsForDeveloper() ? "true" : "false");
        // `extraData` is appended as raw JavaScript, so it must already be a literal such as a
        // JSON object.
        if (!TextUtils.isEmpty(extraData)) {
            script.append(", data: ");
            script.append(extraData);
        }
        // Keys and values go in unquoted, so each value must be a JavaScript literal; for example,
        // the entry `theme -> "'dark'"` yields `, theme:'dark'`, and an empty value yields `''`.
        if (extraParams != null && extraParams.size() > 0) {
            for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (TextUtils.isEmpty(value)) {
                    value = "''";
                }
                script.append(", ");
                script.append(key);
                script.append(":");
                script.append(value);
            }
        }
        // The global config's parameters come after the web view's own. If a key appears in both,
        // it is written twice, and the later, global value is the one the resulting object literal
        // keeps.
        WebH5Config config = CommonWebView.getWebH5Config();
        if (config != null) {
            HashMap<String, String> map = config.getJsInitParams();
            if (map != null && map.size() > 0) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (TextUtils.isEmpty(value)) {
                        value = "''";
                    }
                    script.append(", ");
                    script.append(key);
                    script.append(":");
                    script.append(value);
                }
            }
        }
        // Closes both the object literal and the `dispatchEvent` call.
        script.append("});");
        return script.toString();
    }

    /**
     * Returns two scripts for the same image description: a `_getCameraData_` broadcast and a
     * `postMessage` reply to `handlerCode`.
     */
    public static String[] getCameraDataScripts(String handlerCode, String imagePath, int maxWidth, int maxHeight) {
        int[] size = BitmapUtils.getImageSize(imagePath);
        float scale = 1.0f;
        // Only one limit set: scale to that side. Both set: scale by the longer side. Neither set:
        // keep scale 1 and leave the file untouched. For example, a 4000x3000 image with limits
        // 1000 and 800 is wider than it is tall, so scale = 1000/4000 = 0.25, giving 1000x750.
        if (maxWidth > 0 && maxHeight == 0) {
            scale = ((float) maxWidth) / size[0];
        } else if (maxHeight > 0 && maxWidth == 0) {
            scale = ((float) maxHeight) / size[1];
        } else if (maxWidth > 0 && maxHeight > 0) {
            // Scale along the longer side
            if (size[0] >= size[1]) {
                scale = ((float) maxWidth) / size[0];
            } else {
                scale = ((float) maxHeight) / size[1];
            }
        }
        // The scaled copy is saved as JPEG beside the original, with its size appended to the name
        // (`photo.jpg_1000x750`). If decoding or scaling returns null, the original path and size
        // are reported instead.
        if (scale != 1.0f) {
            Bitmap scaledBitmap = BitmapUtils.scaleBitmap(BitmapUtils.decodeFile(imagePath), scale, true);
            if (scaledBitmap != null) {
                WebUtils.log("MTJavaScriptFactory", "scale image from " + size[0] + "x" + size[1]);
                size[0] = scaledBitmap.getWidth();
                size[1] = scaledBitmap.getHeight();
                String sizeFormat = new StringBuilder().append(size[0]).append("x").append(size[1]).toString();
                imagePath = imagePath + "_" + sizeFormat;
                BitmapUtils.saveBitmap(scaledBitmap, imagePath, Bitmap.CompressFormat.JPEG);
                scaledBitmap.recycle();
                WebUtils.log("MTJavaScriptFactory", "scale image to " + sizeFormat);
            }
        }
        // Describes the image as a one-element array literal; the path sits in single quotes, so
        // it is not escaped for quotes.
        String img = new StringBuilder().append("[{width:").append(size[0]).append(",height:").append(size[1]).append(",img:'").append(imagePath).append("'}]").toString();
        return new String[]{"javascript:MTJs.dispatchEvent('_getCameraData_'," + img + ");", buildPostHandlerScript(handlerCode, img)};
    }

    /**
     * Has no `javascript:` prefix, unlike the scripts built for `loadUrl`.
     */
    public static String getOnResumeScript() {
        return "MTJs.dispatchEvent('_onResume_');";
    }

    public static String getUploadImageScript(String handlerCode, String imagePath) throws Exception {
        int[] size = BitmapUtils.getImageSize(imagePath);
        // 1,920,000 equals 1600×1200. A 4000x3000 photo (12,000,000 pixels) is decoded sampled
        // against a 1600x1200 target and saved as a JPEG copy, while a 1600x1200 photo is sent
        // unchanged.
        if (size[0] * size[1] > 1920000) {
            Bitmap scaledBitmap = BitmapUtils.decodeSampledFile(imagePath, 1600, 1200);
            if (scaledBitmap != null) {
                WebUtils.log("MTJavaScriptFactory", "scale image from " + size[0] + "x" + size[1]);
                size[0] = scaledBitmap.getWidth();
                size[1] = scaledBitmap.getHeight();
                String sizeFormat = new StringBuilder().append(size[0]).append("x").append(size[1]).toString();
                imagePath = imagePath + "_" + sizeFormat;
                BitmapUtils.saveBitmap(scaledBitmap, imagePath, Bitmap.CompressFormat.JPEG);
                scaledBitmap.recycle();
                WebUtils.log("MTJavaScriptFactory", "scale image to " + sizeFormat);
            }
        }
        // The reply data is a JSON object whose `img` field holds `ImageUtils.encode` of the final
        // file, either the resized copy or the original.
        return buildPostHandlerScript(handlerCode, "{\"img\":\"" + ImageUtils.encode(imagePath) + "\"}");
    }

    public static String getWindowReadyCheckScript() {
        // Evaluates to true while the bridge script has not yet defined `MTJs` on the page.
        return "window.MTJs === undefined";
    }

    /**
     * Replaces the page body with nothing, leaving the document itself loaded.
     */
    public static String getClearBodyScript() {
        return "javascript:document.body.innerHTML=\"\";";
    }
}
