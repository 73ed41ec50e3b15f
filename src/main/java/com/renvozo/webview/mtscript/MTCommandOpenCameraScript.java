package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.FilePathUtils;
import com.renvozo.webview.utils.UnProguard;

import java.io.File;

/**
 * openCamera {maxWidth, maxHeight, fromComment, type}: the host may take the picture itself with
 * the parameter JSON and hands the photo back through onCameraResult; otherwise the system camera
 * starts with request code 680, whose result comes back through handleCameraResult. The page gets
 * the '_getCameraData_' event and the handler answer with [{width, height, img}].
 */
public class MTCommandOpenCameraScript extends ScriptCommand {

    /**
     * The command waiting for a photo; only one shot is pending at a time.
     */
    private static String sHandlerCode;
    private static int sMaxWidth;
    private static int sMaxHeight;

    private String mParamsJson;

    public MTCommandOpenCameraScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        super(activity, webView, protocolUri);
    }

    @Override
    public boolean execute() {
        requestParams(new ModelCallback<Model>(Model.class) {
            @Override
            protected void parseJson(String json) {
                mParamsJson = json;
                super.parseJson(json);
            }

            @Override
            protected void onModelParsed(final Model model) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        openCamera(model);
                    }
                });
            }
        });
        return true;
    }

    private void openCamera(Model model) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        sHandlerCode = getHandlerCode();
        sMaxWidth = model.maxWidth;
        sMaxHeight = model.maxHeight;
        if (mCommandScriptListener != null && mCommandScriptListener.onOpenCamera(activity, mParamsJson)) {
            return;
        }
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FilePathUtils.createPhotoPath())));
            activity.startActivityForResult(intent, 680);
        } catch (Exception e) {
            e.printStackTrace();
            doJsPostMessage(JavaScriptFactory.buildPostCodeScript(getHandlerCode(), 110));
        }
    }

    /**
     * Result of a camera started for a page; without a path the last photo path is used.
     */
    public static void handleCameraResult(CommonWebView webView, String imagePath) {
        onCameraResult(webView, TextUtils.isEmpty(imagePath) ? FilePathUtils.getLastPhotoPath() : imagePath);
    }

    /**
     * Sends the photo to the page that asked for it.
     */
    public static void onCameraResult(final CommonWebView webView, final String imagePath) {
        if (webView == null || TextUtils.isEmpty(imagePath) || !new File(imagePath).isFile()) {
            return;
        }
        final String handler = sHandlerCode != null ? sHandlerCode : "0";
        final int maxWidth = sMaxWidth;
        final int maxHeight = sMaxHeight;
        sHandlerCode = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String[] scripts = JavaScriptFactory.getCameraDataScripts(handler, imagePath, maxWidth, maxHeight);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        for (String script : scripts) {
                            webView.loadUrl(script);
                        }
                    }
                });
            }
        }, "CommonWebView-MTCommandOpenCameraScript").start();
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }

    public static class Model implements UnProguard {
        public String type;
        public boolean fromComment;
        public int maxWidth;
        public int maxHeight;
    }
}
