/*
 * Stand-in for the Meipai share SDK (com.renvozo.meipaimv.sdk; no registry serves it). Only the
 * members the project calls, written from its callers. Requests are handed to the Meipai client on
 * the device (com.renvozo.meipaimv), which answers the calling activity; without it nothing is sent.
 */
package com.renvozo.meipaimv.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.renvozo.meipaimv.sdk.modelmsg.MeipaiBaseResponse;
import com.renvozo.meipaimv.sdk.modelmsg.MeipaiImageObject;
import com.renvozo.meipaimv.sdk.modelmsg.MeipaiMessage;
import com.renvozo.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;

public class MeipaiApiImpl {
    /** Extras of the reply intent the Meipai client sends back. */
    public static final String EXTRA_ERR_CODE = "meipai_resp_errcode";
    public static final String EXTRA_TRANSACTION = "meipai_resp_transaction";
    /** Action of the Meipai client's share activity, and the extras of a request. */
    public static final String ACTION_SHARE = "com.renvozo.meipaimv.sdk.action.SHARE";
    public static final String EXTRA_APP_KEY = "meipai_app_key";
    public static final String EXTRA_REPLY_PACKAGE = "meipai_reply_package";
    public static final String EXTRA_REPLY_CLASS = "meipai_reply_class";
    public static final String EXTRA_SCENE = "meipai_scene";
    public static final String EXTRA_IMAGE_PATH = "meipai_image_path";
    /** Result code for a missing client. */
    public static final int ERR_UNINSTALLED = -5;
    private static final String MEIPAI_PACKAGE = "com.renvozo.meipaimv";

    private final Context context;
    private final String appKey;

    MeipaiApiImpl(Context context, String appKey, boolean checkSignature) {
        this.context = context.getApplicationContext();
        this.appKey = appKey;
    }

    public boolean isMeipaiAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(MEIPAI_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Passes a reply intent of the Meipai client to the handler; false when the intent is no reply. */
    public boolean handleIntent(Intent intent, IMeipaiAPIEventHandler handler) {
        if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
            return false;
        }
        MeipaiBaseResponse response = new MeipaiBaseResponse();
        response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
        response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        handler.onResponse(response);
        return true;
    }

    /**
     * Hands the request to the Meipai client's share activity. The client answers by starting the
     * calling activity again (EXTRA_REPLY_PACKAGE / EXTRA_REPLY_CLASS) with EXTRA_ERR_CODE and
     * EXTRA_TRANSACTION, which handleIntent reads.
     */
    public boolean sendRequest(Activity activity, MeipaiSendMessageRequest request) {
        if (activity == null || request == null || !isMeipaiAppInstalled()) {
            Log.w("MeipaiApiImpl", "no Meipai client to send to (key " + appKey + ")");
            return false;
        }
        Intent intent = new Intent(ACTION_SHARE);
        intent.setPackage(MEIPAI_PACKAGE);
        intent.putExtra(EXTRA_APP_KEY, appKey);
        intent.putExtra(EXTRA_REPLY_PACKAGE, activity.getPackageName());
        intent.putExtra(EXTRA_REPLY_CLASS, activity.getClass().getName());
        intent.putExtra(EXTRA_TRANSACTION, request.getTransaction());
        intent.putExtra(EXTRA_SCENE, request.getScene());
        MeipaiMessage message = request.getMessage();
        if (message != null && message.getMediaObject() instanceof MeipaiImageObject) {
            intent.putExtra(EXTRA_IMAGE_PATH, ((MeipaiImageObject) message.getMediaObject()).imagePath);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w("MeipaiApiImpl", "Meipai client cannot take the request: " + e);
            return false;
        }
    }
}
