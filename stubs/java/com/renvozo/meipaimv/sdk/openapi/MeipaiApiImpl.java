/*
 * Stand-in for the Meipai share SDK (com.renvozo.meipaimv.sdk; no registry serves it). Only the
 * members the project calls, written from its callers. No Meipai client can be reached from this
 * build: the SDK reports the client as not installed.
 */
package com.renvozo.meipaimv.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.renvozo.meipaimv.sdk.modelmsg.MeipaiBaseResponse;
import com.renvozo.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;

public class MeipaiApiImpl {
    /** Extras of the reply intent the Meipai client sends back. */
    public static final String EXTRA_ERR_CODE = "meipai_resp_errcode";
    public static final String EXTRA_TRANSACTION = "meipai_resp_transaction";
    /** Result code for a missing client. */
    public static final int ERR_UNINSTALLED = -5;
    private static final String MEIPAI_PACKAGE = "com.meitu.meipaimv";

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
     * Hands the request to the Meipai client. Callers check that the client is installed first;
     * this build has none, so the request cannot be delivered.
     */
    public boolean sendRequest(Activity activity, MeipaiSendMessageRequest request) {
        Log.w("MeipaiApiImpl", "no Meipai client to send to (key " + appKey + ")");
        return false;
    }
}
