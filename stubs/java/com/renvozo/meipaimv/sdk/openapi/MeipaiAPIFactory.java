/*
 * Stand-in for the Meipai share SDK (com.renvozo.meipaimv.sdk; no registry serves it). Only the
 * members the project calls, written from its callers. No Meipai client can be reached from this
 * build: the SDK reports the client as not installed.
 */
package com.renvozo.meipaimv.sdk.openapi;

import android.content.Context;

public class MeipaiAPIFactory {
    public static MeipaiApiImpl createMeipaiApi(Context context, String appKey, boolean checkSignature) {
        return new MeipaiApiImpl(context, appKey, checkSignature);
    }
}
