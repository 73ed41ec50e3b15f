/*
 * Handles the "sharePhoto" web command by parsing a Model from the request, handing the image and
 * title to the host listener for sharing, and optionally copying the image into the album. For
 * type 2 it shows loading, parks itself in the static pendingScript and asks the page for base64
 * data. saveShareImage then decodes that data on a background thread, writes a JPEG, and resumes
 * the parked script with the file path as TYPE_FILE, or posts code 110 on failure. The static
 * pendingScript is the only link between a request and that later callback.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.renvozo.library.util.bitmap.BitmapUtils;
import com.renvozo.library.util.io.FileUtils;
import com.renvozo.webview.callback.WebViewHost;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.download.DownloadHelper;
import com.renvozo.webview.utils.FilePathUtils;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.WebUtils;

public class MTCommandSharePhotoScript extends ScriptCommand {
    public static final String MT_SCRIPT = "sharePhoto";
    public static final String NAME = "MTJs:saveShareImage";
    /**
     * TYPE_FILE marks the image string as a filesystem path and TYPE_HTTP as a network URL; type 2
     * is tested as a literal in handleModel.
     */
    public static final int TYPE_FILE = 3;
    public static final int TYPE_HTTP = 1;

    /**
     * Script awaiting base64 data. handleModel sets it, while saveShareImage and release clear it.
     * A newer type-2 request overwrites an earlier one, so only one share can be pending.
     */
    private static MTCommandSharePhotoScript pendingScript;
    /**
     * Serializes decode-and-save work across concurrent saveShareImage threads.
     */
    private static final Object saveLock = new Object();
    /**
     * True only when handleModel turned the host loading indicator on, so the notify methods turn
     * it off only in that case.
     */
    private boolean loadingShown = false;
    private boolean saveAlbum;
    private String title;

    public MTCommandSharePhotoScript() {
        super(null, null, null);
    }

    public MTCommandSharePhotoScript(Activity activity, CommonWebView webView,
                                     Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    private void notifySharePhoto(final String image, final int type) {
        // Listener calls and the album save all run inside this main-thread runnable.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mCommandScriptListener != null) {
                    // Loading is hidden before the share UI opens.
                    if (loadingShown) {
                        mCommandScriptListener.onWebViewLoadingStateChanged(getActivity(), false);
                    }

                    WebUtils.logDebug("MTScript", "onWebViewSharePhoto " + "[title]" + title + " [img]" + image + " [type]" +
                            type);
                    Activity activity = getActivity();
                    // If the activity is gone the share is skipped, but the album save below still
                    // runs.
                    if (activity != null) {
                        mCommandScriptListener.onWebViewSharePhoto(
                                activity,
                                title,
                                image,
                                type,
                                new WebViewHost.ShareResultListener() {
                                    @Override
                                    public void onShareComplete(String startPlatform) {
                                        // The platform the host reports is posted back to the page
                                        // through this command's handler as {type:'<platform>'}.
                                        doJsPostMessage(JavaScriptFactory.buildPostHandlerScript(
                                                getHandlerCode(),
                                                "{type:'" + startPlatform + "'}"));
                                    }
                                });
                    }

                }

                // The album save does not depend on a listener being set.
                if (saveAlbum) {
                    saveImageAlbum(image, type);
                }
            }
        });
    }

    public static void release() {
        pendingScript = null;
    }

    private void notifySaveFailed() {
        // Only the loading reset runs on the main thread; the failure code post below runs on the
        // calling thread.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mCommandScriptListener != null && loadingShown) {
                    mCommandScriptListener.onWebViewLoadingStateChanged(getActivity(), false);
                }
            }
        });
        doJsPostMessage(JavaScriptFactory.buildPostCodeScript(getHandlerCode(), 110));
    }

    /**
     * 保存分享图片
     *
     * @param base64Data 图片base64编码
     */
    public static void saveShareImage(final String base64Data) {
        // Empty data clears the pending script without any callback to it.
        if (!TextUtils.isEmpty(base64Data)) {
            // The pending script is captured before the thread starts, so a request that replaces
            // pendingScript meanwhile does not receive this result.
            final MTCommandSharePhotoScript script = pendingScript;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (saveLock) {
                        // Stays false on decode errors, unusable bitmaps, exceptions or no pending
                        // script, so the finally block reports failure only when the share was not
                        // handed on.
                        boolean notified = false;
                        try {
                            byte[] imageByteArray = Base64.decode(base64Data, Base64.NO_WRAP);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0,
                                    imageByteArray.length);
                            if (BitmapUtils.isAvailable(bitmap)) {
                                String savePath = FilePathUtils.newShareImagePath();
                                BitmapUtils.saveBitmap(bitmap, savePath, Bitmap.CompressFormat.JPEG);
                                // 将保存的图片刷新到图片库中
                                WebUtils.scanMediaFile(savePath);
                                if (script != null) {
                                    script.notifySharePhoto(savePath, TYPE_FILE);
                                    notified = true;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (!notified && script != null) {
                                script.notifySaveFailed();
                            }
                            // The static is cleared only if it still points at the captured
                            // script, so a newer request registered in the meantime keeps waiting.
                            if (pendingScript == script) {
                                pendingScript = null;
                            }
                        }
                    }
                }
            }, "CommonWebView-MTCommandSharePhotoScript-saveShareImage").start();
        } else {
            pendingScript = null;
        }
    }

    protected void handleModel(final Model model) {
        title = model.title;
        // The white-list check is required only for type 3 requests. For example, saveAlbum with
        // type 3 on a non-white-listed host gives false, while types 1 and 2 keep the model's
        // flag. This holds even though type 2 later arrives as a saved file, because the test uses
        // the requested type.
        saveAlbum = model.saveAlbum && (model.type != TYPE_FILE || isWhiteListHost());
        // Reset for each request so a previous call's loading state does not leak into this one.
        loadingShown = false;
        int modelType = model.type;
        final String image = model.image;

        if (modelType == 2) {//保存在本地的图片
            if (mCommandScriptListener != null) {
                loadingShown = true;
                mCommandScriptListener.onWebViewLoadingStateChanged(getActivity(), true);
            }
            pendingScript = this;
            // The page is asked to run window.postImageData(); the flow resumes only when
            // saveShareImage is later called with the data.
            doJsPostMessage("javascript:window.postImageData()");
        } else {
            // Type 1, type 3 and any other value go straight to sharing with the image string as
            // given.
            notifySharePhoto(image, modelType);
        }
    }

    public static class Model implements UnProguard {
        /**
         * 类型:
         * 1:网络图片
         * 2:本地图片
         * 3:绝对路径
         */
        public int type;
        public String title;
        public String image;
        public boolean saveAlbum;
    }

    /**
     * 保存图片到相册
     *
     * @param imagePath 图片路径
     * @param modelType 下载类型
     */
    protected void saveImageAlbum(final String imagePath, final int modelType) {
        WebUtils.logDebug("MTScript", "saveImageAlbum type:" + modelType);
        // A network URL is handed to DownloadHelper; every other type is treated as a local path
        // and copied.
        if (modelType == TYPE_HTTP) {
            DownloadHelper.downloadToAlbum(imagePath);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The copy runs on its own thread, and failures are only printed.
                        String sharePath = FilePathUtils.newAlbumImagePath();
                        FileUtils.copyFile(imagePath, sharePath);
                        //将保存的图片刷新到图片库中
                        WebUtils.scanMediaFile(sharePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, "CommonWebView-MTCommandSharePhotoScript-saveImageAlbum").start();
        }
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }

    @Override
    public boolean execute() {
        // requestParams parses the parameters into a Model and calls handleModel with it, while
        // execute itself returns true at once.
        requestParams(new ModelCallback<Model>(Model.class) {
            @Override
            protected void onModelParsed(Model model) {
                handleModel(model);
            }
        });
        return true;
    }
}
