/*
 * Parses the parameters while keeping the raw JSON, then on the main thread stores the handler
 * code in a static field before the host or the system picker gets the request. Both result entry
 * points are static and read that shared field, so they can answer the right handler after this
 * command object is gone. Each clears it once used, and a missing code falls back to "0". Copying
 * and encoding run on worker threads, and the final script is loaded through webView.post.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.io.FileUtils;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.FilePathUtils;
import com.renvozo.webview.utils.UnProguard;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * openPhotoLibrary {fromType, maxCount, type}: the host may open its own album with the parameter
 * JSON and hands the picked picture back through onAlbumResult; otherwise a system picker starts
 * with request code 681, whose result comes back through handleAlbumResult. The page gets
 * {"img": data URI}.
 */
public class MTCommandOpenAlbumScript extends ScriptCommand {

    /**
     * Handler of the command waiting for a picture; only one pick is pending at a time.
     */
    private static String sHandlerCode;

    /**
     * Raw parameter JSON, kept so the host gets every field, not only those the Model maps.
     */
    private String mParamsJson;

    public MTCommandOpenAlbumScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean execute() {
        requestParams(new ModelCallback<Model>(Model.class) {
            @Override
            protected void parseJson(String json) {
                // Stored before super.parseJson, so the raw text is already in place if that call
                // leads on to onModelParsed.
                mParamsJson = json;
                super.parseJson(json);
            }

            @Override
            protected void onModelParsed(Model model) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        openAlbum();
                    }
                });
            }
        });
        return true;
    }

    private void openAlbum() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Set before the host hook runs, so a host that picks the picture itself can still answer
        // through onAlbumResult with this handler; a newer pick overwrites it.
        sHandlerCode = getHandlerCode();
        // A true return means the host took over; nothing more is sent from here.
        if (mCommandScriptListener != null && mCommandScriptListener.onOpenAlbum(activity, mParamsJson)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        try {
            activity.startActivityForResult(Intent.createChooser(intent, null), 681);
        } catch (Exception e) {
            e.printStackTrace();
            // No activity could take the intent: the page gets code 110 at once, while
            // sHandlerCode keeps this handler.
            doJsPostMessage(JavaScriptFactory.buildPostCodeScript(getHandlerCode(), 110));
        }
    }

    /**
     * Result of the system picker: the picked content is copied to a local file first.
     */
    public static void handleAlbumResult(final CommonWebView webView, final Uri uri) {
        // Null input returns without any answer and leaves sHandlerCode as it is.
        if (webView == null || uri == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = null;
                // A file URI already names a local path, so no copy is made; other URIs are copied
                // into a new file from getImageCapturePath.
                if ("file".equals(uri.getScheme())) {
                    path = uri.getPath();
                } else {
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = BaseApplication.getInstance().getContentResolver().openInputStream(uri);
                        // openInputStream may return null; path then stays null and the page gets
                        // code 110.
                        if (is != null) {
                            String target = FilePathUtils.getImageCapturePath();
                            os = new FileOutputStream(target);
                            FileUtils.copyStream(is, os);
                            path = target;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                            if (os != null) {
                                os.close();
                            }
                        } catch (Exception ignore) {
                        }
                    }
                }
                // The copy failed, so the handler is taken and cleared here, since onAlbumResult,
                // which would otherwise do it, is not reached.
                if (TextUtils.isEmpty(path)) {
                    final String handler = sHandlerCode != null ? sHandlerCode : "0";
                    sHandlerCode = null;
                    // Posted because this runs on the copy thread, while loadUrl is called through
                    // the web view's post.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(JavaScriptFactory.buildPostCodeScript(handler, 110));
                        }
                    });
                    return;
                }
                onAlbumResult(webView, path);
            }
        }, "CommonWebView-MTCommandOpenAlbumScript-copy").start();
    }

    /**
     * Sends the picked picture to the page that asked for it.
     */
    public static void onAlbumResult(final CommonWebView webView, final String imagePath) {
        if (webView == null || TextUtils.isEmpty(imagePath)) {
            return;
        }
        // Read and cleared before the thread starts, so a second result for the same pick answers
        // handler "0".
        final String handler = sHandlerCode != null ? sHandlerCode : "0";
        sHandlerCode = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String script;
                try {
                    script = JavaScriptFactory.getUploadImageScript(handler, imagePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    script = JavaScriptFactory.buildPostCodeScript(handler, 110);
                }
                final String result = script;
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(result);
                    }
                });
            }
        }, "CommonWebView-MTCommandOpenAlbumScript").start();
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }

    public static class Model implements UnProguard {
        public String type;
        public String fromType;
        /**
         * type, fromType and maxCount are not read in this class; the host sees them through the
         * raw JSON.
         */
        public int maxCount;
    }
}
