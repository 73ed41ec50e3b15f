/*
 * Handles the token refresh command, whose data is the JSON of a login-connect bean. execute reads
 * it from the script-command payload or the URI query. handleRefreshToken parses it, attaches the
 * per-client tokens through the static parser of the login-connected handler, updates the stored
 * login connection for the SDK client id and posts a RefreshTokenEvent with the bean.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;
import com.renvozo.library.account.params.RefreshTokenEvent;
import com.renvozo.library.account.util.AccountSdk;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.util.AccountJsonParser;
import com.renvozo.library.account.util.LoginConnectStore;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.ScriptCommand;
import com.renvozo.webview.utils.UnProguard;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 刷新token
 */

public class AccountSdkJsFunRefreshToken extends SchemeProcessor {
    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {
        // A null activity makes the command unhandled before any parsing.
        if (activity == null) {
            return false;
        }
        final ScriptCommand scriptCommand = new AccountSdkScriptCommand(activity, commonWebView, uri);
        if (scriptCommand.hasHandlerCode()) {
            scriptCommand.requestParams(scriptCommand.new ModelCallback<Model>(Model.class) {
                @Override
                public void onModelParsed(Model model) {

                }

                @Override
                protected void parseJson(String jsonString) {
                    String jsonStr = null;
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        jsonStr = jsonObject.optString("data");
                    } catch (JSONException e) {
                        // A payload that is not JSON leaves the data null, which
                        // handleRefreshToken ignores.
                        AccountSdkLog.error(e.getMessage());
                    }
                    handleRefreshToken(jsonStr);
                }
            });
        } else {
            String tokenJson = getParam(uri, "data");
            handleRefreshToken(tokenJson);
        }
        return true;
    }

    private void handleRefreshToken(String tokenJson) {
        AccountSdkLog.debug("refreshToken");

        if (TextUtils.isEmpty(tokenJson)) {
            return;
        }

        if (!TextUtils.isEmpty(tokenJson)) {
            AccountSdkLoginConnectBean result = null;
            JSONObject rootJson = null;
            try {
                // The bean is parsed first. If the parser throws, rootJson is never built and
                // nothing is stored or posted; if only the JSONObject step fails, the bean is
                // stored without module client tokens.
                result = AccountJsonParser.fromJson(tokenJson, AccountSdkLoginConnectBean.class);
                rootJson = new JSONObject(tokenJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result != null) {
                if(rootJson != null){
                    result.setModuleClients(AccountSdkJsFunLoginConnected.parseModuleClients(rootJson));
                }
                // This path calls updateLoginConnect where the login-connected handler calls
                // saveLoginConnect, and both are keyed by the SDK client id.
                LoginConnectStore.updateLoginConnect(result, AccountSdk.getClientId());
                EventBus.getDefault().post(new RefreshTokenEvent(result));
            }
        }
    }


    @Override
    public void afterExecute(Uri uri) {

    }

    public static class Model implements UnProguard {

    }
}
