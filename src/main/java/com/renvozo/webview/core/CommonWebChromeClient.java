/*
 * Extends the SDK's WebChromeClient to serve a CommonWebView. It answers three kinds of JavaScript
 * prompt message, moves the page's fullscreen custom view into the web view's parent, and runs web
 * file uploads through a system chooser. An upload takes two steps. First, an openFileChooser or
 * onShowFileChooser call stores the page's callback and starts the chooser. Then the hosting
 * Activity must pass its onActivityResult back here, where the picked or captured file is
 * delivered and the callback cleared. setCommonWebView must be called before any custom view or
 * file chooser event, since those paths use the web view directly.
 */
package com.renvozo.webview.core;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.webview.R;
import com.renvozo.webview.mtscript.Base64ImageSaver;
import com.renvozo.webview.mtscript.MTCommandOpenAlbumScript;
import com.renvozo.webview.mtscript.MTCommandOpenCameraScript;
import com.renvozo.webview.mtscript.MTCommandSharePhotoScript;
import com.renvozo.webview.utils.FilePathUtils;
import com.renvozo.webview.utils.WebUtils;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 封装WebChromeClient,简化Webview相关逻辑
 */
public class CommonWebChromeClient extends WebChromeClient {
    private static final String TAG = "CommonWebChromeClient";

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell a single-Uri
     * upload (first) from a Uri-array upload (second).
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 693;
    private final static int FILE_CHOOSER_RESULT_CODE_L = 694;

    /**
     * Target web view; its parent ViewGroup also hosts the fullscreen custom view.
     */
    private CommonWebView mCommonWebView;
    /**
     * Non-null exactly while a custom view is shown. onShowCustomView refuses a second one, and
     * onHideCustomView does nothing without one.
     */
    private View mCustomView;
    private IX5WebChromeClient.CustomViewCallback mCustomViewCallback;

    // single file upload callback
    private ValueCallback<Uri> mUploadMessage;
    // multiple file upload callback
    private ValueCallback<Uri[]> mUploadMessageL;

    /**
     * Output file handed to camera apps as EXTRA_OUTPUT. onActivityResult falls back to it when
     * the chooser returns no data Uri, and clears it after either upload request code.
     */
    private String mCameraFilePath;

    public void setCommonWebView(CommonWebView commonWebView) {
        mCommonWebView = commonWebView;
    }

    public CommonWebView getCommonWebView() {
        return mCommonWebView;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
                              String defaultValue, JsPromptResult result) {
        // Prompts from JavascriptExecutor carry a keyed result in defaultValue. It is forwarded
        // only when an executor exists, but the prompt is cancelled either way, so no dialog is
        // shown and the page's prompt() call returns.
        if (JavascriptExecutor.isJsExecuteScheme(message)) {
            if (mCommonWebView != null && mCommonWebView.mJavascriptExecutor != null) {
                mCommonWebView.mJavascriptExecutor.handleJsPromptResult(message, defaultValue);
            }

            result.cancel();
            return true;
        } else if ("MTJs:saveToClient".equals(message)) {
            // The saveToClient and saveShareImage messages pass the prompt's default value to
            // their savers and are cancelled the same way; any other message goes to the SDK's
            // default prompt handling.
            Base64ImageSaver.saveToClient(defaultValue);
            result.cancel();

            return true;
        } else if ("MTJs:saveShareImage".equals(message)) {
            MTCommandSharePhotoScript.saveShareImage(defaultValue);
            result.cancel();

            return true;
        }

        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    /**
     * WebPage请求打开全屏的操作.
     * 子类自行实现
     *
     * @param toFullScreen true: 需要进入全屏的功能; false: 需要退出全屏
     */
    protected void onWebViewRequestFullScreen(boolean toFullScreen) {
        // Called with true from onShowCustomView and with false from onHideCustomView; the base
        // version only logs.
        WebUtils.logDebug(TAG, "onWebViewRequestFullScreen " + toFullScreen);
    }

    @Override
    public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (mCustomView != null) {
            // Tells the page the new view was dismissed at once, so at most one custom view is
            // attached at a time.
            callback.onCustomViewHidden();
            return;
        }

        // The web view is hidden and the custom view is added to its parent, which therefore must
        // be a ViewGroup. The callback is kept so onHideCustomView can report the exit.
        mCommonWebView.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // SYSTEM_UI_FLAG_FULLSCREEN exists only from API 16 (JELLY_BEAN).
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        onWebViewRequestFullScreen(true);

        // Add the custom view to its container.
        ViewGroup frameLayout = (ViewGroup) mCommonWebView
                .getParent();
        frameLayout.addView(view);
        mCustomView = view;
        mCustomViewCallback = callback;
        frameLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }

        // Reverses onShowCustomView. It removes the view from the same parent, notifies the saved
        // callback once and clears it, then shows the web view again.
        mCustomView.setVisibility(View.GONE);

        // Hide the custom view.
        onWebViewRequestFullScreen(false);

        ViewGroup viewGroup = ((ViewGroup) mCommonWebView.getParent());
        viewGroup.removeView(mCustomView);
        mCustomView = null;

        // Notify the callback that the custom view is hidden.
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }
        mCommonWebView.setVisibility(View.VISIBLE);
    }

    /**
     * Each openFileChooser overload stores a single-Uri callback under the first request code,
     * replacing any earlier one. When no accept type is given, images are requested.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMessage) {
        mUploadMessage = uploadMessage;
        String acceptType = "image/*";
        startFileChooser(FILE_CHOOSER_RESULT_CODE, acceptType);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMessage,
                                String acceptType) {
        mUploadMessage = uploadMessage;
        startFileChooser(FILE_CHOOSER_RESULT_CODE, acceptType);
    }

    /**
     * The capture hint is not used; whether camera apps are offered depends only on the permission
     * check and on which camera apps are installed.
     */
    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMessage,
                                String acceptType, String capture) {
        mUploadMessage = uploadMessage;
        startFileChooser(FILE_CHOOSER_RESULT_CODE, acceptType);
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> uploadMessage,
                                     FileChooserParams fileChooserParams) {
        String acceptType = "image/*";
        if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null
                && fileChooserParams.getAcceptTypes().length > 0) {
            acceptType = fileChooserParams.getAcceptTypes()[0];
        }

        mUploadMessageL = uploadMessage;
        startFileChooser(FILE_CHOOSER_RESULT_CODE_L, acceptType);

        return true;
    }

    /**
     * 启动文件选择活动界面 </br>
     * 需要外层Activity在onActivityResult传递相关回调参数
     */
    protected void startFileChooser(int requestCode, String acceptType) {
        String mime = "image/*";
        if (!TextUtils.isEmpty(acceptType)) {
            mime = acceptType;
        }

        String captureType = "android.media.action.IMAGE_CAPTURE";

        if (mime.startsWith("video")) {
            captureType = "android.media.action.VIDEO_CAPTURE";
        }

        Context context = mCommonWebView.getContext();
        if (context instanceof Activity) {
            // Camera intents are built only when hasCameraPermissions allows it and at least one
            // app handles the capture action. Each such app gets its own explicit intent, and all
            // of them write to the same mCameraFilePath.
            List<Intent> extralIntents = null;
            // 相机Intent需要UseCameraPermission权限.
            if (hasCameraPermissions(context)) {
                extralIntents = new ArrayList<>();

                Intent captureIntent = new Intent(captureType);

                List<ResolveInfo> listCam = context.getPackageManager()
                        .queryIntentActivities(captureIntent, 0);
                if (listCam != null && listCam.size() > 0) {
                    if (mime.startsWith("video")) {
                        mCameraFilePath = FilePathUtils.getVideoCapturePath();
                    } else {
                        mCameraFilePath = FilePathUtils.getImageCapturePath();
                    }

                    for (ResolveInfo info : listCam) {
                        String packageName = info.activityInfo.packageName;

                        Intent intent = new Intent(captureIntent);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
                        intent.setComponent(new ComponentName(
                                info.activityInfo.packageName, info.activityInfo.name));
                        intent.setPackage(packageName);

                        extralIntents.add(intent);
                    }
                }
            }

            // 打开文件Intent
            Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            // CATEGORY_OPENABLE limits the results to content that can be opened as a stream.
            fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            fileIntent.setType(mime);

            Intent chooserIntent = Intent.createChooser(fileIntent,
                    context.getString(R.string.meitu_webview_choose_file));

            // 将相机Intent置于选择器的前面
            if (extralIntents != null && extralIntents.size() > 0) {
                // toArray with an empty Parcelable array returns a new array of that type, sized
                // to the list.
                Parcelable[] intents = new Parcelable[]{};
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        extralIntents.toArray(intents));
            }

            ((Activity) context).startActivityForResult(chooserIntent, requestCode);
        } else {
            // Without an Activity nothing can be started, so the pending callback is answered at
            // once as cancelled: null for a single upload, an empty array for a multi upload.
            onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * 检查是否有{@link android.Manifest.permission#CAMERA}权限
     */
    @TargetApi(23)
    private boolean hasCameraPermissions(Context context) {
        // Below API 23, manifest permissions are granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Build.VERSION < 23; 不需要动态申请权限
            return true;
        }

        // The runtime check applies only when the manifest requests CAMERA. If CAMERA is not
        // requested, the method returns true and camera intents are offered. Any exception while
        // reading package info yields false.
        boolean hasCamera = false;

        String pkName = context.getPackageName();
        int flag = PackageManager.GET_PERMISSIONS;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkName, flag);
            String[] permissions = packageInfo.requestedPermissions;

            if (permissions != null) {
                for (String permission : permissions) {
                    if (Manifest.permission.CAMERA.equals(permission)) {
                        hasCamera = true;
                        break;
                    }
                }
            }

            if (hasCamera) {
                // 判断是否已经获取到Camera权限
                if (context.checkPermission(Manifest.permission.CAMERA, android.os.Process.myPid(),
                        android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }

            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 处理Activity#OnActivityResult相关的回调事件
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result with no pending callback for this code is ignored.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == mUploadMessage) {
                return;
            }

            Uri uri = null;
            if (resultCode == Activity.RESULT_OK) {
                if (intent == null) {
                    uri = null;
                } else {
                    uri = intent.getData();
                }

                // A data Uri from the chooser takes precedence. When it is null (for example,
                // after a camera app wrote to EXTRA_OUTPUT) and the capture file exists, that
                // file's Uri is sent, and the path is passed to WebUtils.handleCapturedFile.
                if (null != mCameraFilePath && null == uri) {
                    File file = new File(mCameraFilePath);
                    if (file.exists()) {
                        uri = Uri.fromFile(file);

                        WebUtils.handleCapturedFile(mCameraFilePath);
                    }
                }
                try {
                    // Exceptions from the page callback are logged and swallowed, so the callback
                    // is still cleared below.
                    mUploadMessage.onReceiveValue(uri);
                } catch (Exception e) {
                    WebUtils.logError(TAG, "mUploadMessage.onReceiveValue failure");
                    e.printStackTrace();
                }
            } else {
                try {
                    mUploadMessage.onReceiveValue(null);
                } catch (Exception e) {
                    WebUtils.logError(TAG, "mUploadMessage.onReceiveValue failure");
                    e.printStackTrace();
                }
            }
            // Clearing the callback means it receives at most one value.
            mUploadMessage = null;
        } else if (requestCode == FILE_CHOOSER_RESULT_CODE_L) {
            if (null == mUploadMessageL) {
                return;
            }

            Uri uri = null;
            if (resultCode == Activity.RESULT_OK) {
                if (intent == null) {
                    uri = null;
                } else {
                    uri = intent.getData();
                }

                if (null != mCameraFilePath && null == uri) {
                    File file = new File(mCameraFilePath);
                    if (file.exists()) {
                        uri = Uri.fromFile(file);

                        WebUtils.handleCapturedFile(mCameraFilePath);
                    }
                }

                try {
                    // The array callback is never given null here: with no Uri it gets an empty
                    // array, as it does on cancel.
                    if (uri != null) {
                        mUploadMessageL.onReceiveValue(new Uri[]{uri});
                    } else {
                        mUploadMessageL.onReceiveValue(new Uri[]{});
                    }
                } catch (Exception e) {
                    WebUtils.logError(TAG, "mUploadMessage.onReceiveValue failure");
                    e.printStackTrace();
                }
            } else {
                try {
                    mUploadMessageL.onReceiveValue(new Uri[]{});
                } catch (Exception e) {
                    WebUtils.logError(TAG, "mUploadMessage.onReceiveValue failure");
                    e.printStackTrace();
                }
            }
            mUploadMessageL = null;
        } else if (requestCode == 680) {
            // 图片拍摄回调
            if (resultCode == Activity.RESULT_OK) {
                // Request code 680 reports a camera result to the camera script only on RESULT_OK.
                // Like 681, it returns before mCameraFilePath is reset.
                MTCommandOpenCameraScript.handleCameraResult(getCommonWebView(), null);
            }
            return;
        } else if (requestCode == 681) {
            // An album result is forwarded only when it is RESULT_OK and carries an intent with
            // its data Uri.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                MTCommandOpenAlbumScript.handleAlbumResult(getCommonWebView(), intent.getData());
            }
            return;
        } else {
            return;
        }

        // Reached only after one of the two upload codes; every other branch returns first.
        mCameraFilePath = null;
    }

}
