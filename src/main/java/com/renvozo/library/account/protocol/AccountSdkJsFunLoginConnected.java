/*
 * Handles the command that delivers a completed platform login as a JSON string plus a numeric
 * type. execute takes both from the script-command payload or the URI query, defaulting the type
 * to 1. handleLoginConnected parses the JSON into a login-connect bean and copies the suggested
 * info, user object and user id into it. It then adds a user-history entry, attaches the
 * per-client tokens from parseModuleClients and saves the bean under the SDK client id. Finally it
 * posts an event on the default EventBus carrying the activity, the platform and the raw JSON, and
 * the type picks which event class is posted.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.library.account.bean.AccountModuleClientBean;
import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;
import com.renvozo.library.account.bean.AccountSdkUserHistoryBean;
import com.renvozo.library.account.params.ActivityParamsHolder;
import com.renvozo.library.account.params.LoginConnectedEvent;
import com.renvozo.library.account.util.AccountSdk;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.util.AccountJsonParser;
import com.renvozo.library.account.util.LoginConnectStore;
import com.renvozo.library.account.util.UserHistoryStore;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.ScriptCommand;
import com.renvozo.webview.utils.UnProguard;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台授权登录
 */

public class AccountSdkJsFunLoginConnected extends SchemeProcessor {

    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {

        // Without an activity the command is reported unhandled and nothing is parsed.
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
                    String data = null;
                    int type = 1;
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        data = jsonObject.optString("data");
                        // A missing or non-numeric type makes parseInt throw after data was
                        // already read, so the data is still handled with type 1. If the payload
                        // itself is not JSON, data stays null and handleLoginConnected returns at
                        // once.
                        type = Integer.parseInt(jsonObject.optString("type"));
                    } catch (Exception e) {
                        AccountSdkLog.error(e.getMessage());
                    }
                    handleLoginConnected(activity, data, type);
                }
            });
            return true;
        } else {
            String data = getParam(uri, "data");
            String type = getParam(uri, "type");
            int inputType = 1;
            try {
                inputType = Integer.parseInt(type);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handleLoginConnected(activity, data, inputType);
            return true;
        }
    }

    private void handleLoginConnected(Activity activity, String json, int type) {
        AccountSdkLog.debug("loginConnected");

        if (TextUtils.isEmpty(json)) {
            return;
        }
        // An empty string or a null bean stops processing before anything is saved or posted.
        AccountSdkLoginConnectBean bean = AccountJsonParser.fromJson(json, AccountSdkLoginConnectBean.class);
        if (bean == null ||
                TextUtils.isEmpty(json)) {
            return;
        }

        JSONObject jsonObject = null;
        try {
            // If the text parses into a bean but not into a JSONObject, nothing is saved or added
            // to history, yet the event below is still posted.
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
        }
        if (jsonObject != null) {
            JSONObject suggestedInfo = jsonObject.optJSONObject("suggested_info");
            if (suggestedInfo != null) {
                AccountSdkLog.debug("suggestedInfo：" + suggestedInfo.toString());
                bean.setSuggested_info_ex(suggestedInfo.toString());
            }
            JSONObject userObject = jsonObject.optJSONObject("user");
            if (userObject != null) {
                AccountSdkLog.debug("user：" + userObject.toString());
                String id = userObject.optString("id");
                bean.setUser_ex(userObject.toString());
                // The user id comes from the user object and is also written into the history
                // entry, whose platform comes from the parsed bean.
                bean.setId_ex(id);

                AccountSdkUserHistoryBean historyBean = new AccountSdkUserHistoryBean();
                historyBean.setUid(id);
                historyBean.setAvatar(userObject.optString("avatar"));
                historyBean.setScreen_name(userObject.optString("screen_name"));
                historyBean.setPhone_cc(userObject.optString("phone_cc"));
                historyBean.setPlatform(bean.getPlatform());
                historyBean.setEmail(userObject.optString("email"));
                historyBean.setPhone(userObject.optString("phone"));

                UserHistoryStore.addUserHistory(historyBean);
            }
            bean.setModuleClients(parseModuleClients(jsonObject));

            LoginConnectStore.saveLoginConnect(bean, AccountSdk.getClientId());
        }

        // Type 2 posts a LoginConnectedEvent; 1 and every other value post an
        // ActivityParamsHolder.
        if (type == 1) {
            EventBus.getDefault().post(new ActivityParamsHolder(activity, bean.getPlatform(), json));
        } else if (type == 2) {
            EventBus.getDefault().post(new LoginConnectedEvent(activity, bean.getPlatform(), json));
        } else {
            EventBus.getDefault().post(new ActivityParamsHolder(activity, bean.getPlatform(), json));
        }
    }

    public static ArrayList<AccountModuleClientBean> parseModuleClients(JSONObject parent){
        // Each key under module_client_token is a client id whose value is read as an object.
        // Empty keys are skipped, and a missing module_client_token gives an empty list, never
        // null.
        JSONObject root = parent.optJSONObject("module_client_token");
        ArrayList<AccountModuleClientBean> ret = new ArrayList<>();
        if (root != null) {
            Iterator<String> clientKeys = root.keys();
            while (clientKeys.hasNext()) {
                String key = clientKeys.next();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                AccountModuleClientBean moduleClientBean = new AccountModuleClientBean();
                JSONObject innerNode = root.optJSONObject(key);
                moduleClientBean.setClient_id(key);
                // Absent tokens stay null and absent times become 0. So
                // {"c1":{"access_token":"a","expires_at":100}} gives one entry c1 with access
                // token a, a null refresh token, expiry 100 and refresh expiry 0.
                moduleClientBean.setAccess_token(innerNode.optString("access_token", null));
                moduleClientBean.setRefresh_token(innerNode.optString("refresh_token", null));
                moduleClientBean.setExpires_at(innerNode.optLong("expires_at", 0));
                moduleClientBean.setRefresh_expires_at(innerNode.optLong("refresh_expires_at", 0));
                ret.add(moduleClientBean);
            }
        }
        return ret;
    }

    @Override
    public void afterExecute(Uri uri) {

    }

    public static class Model implements UnProguard {

    }
}
