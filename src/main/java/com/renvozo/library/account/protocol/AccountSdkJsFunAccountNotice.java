/*
 * Handles account notices sent from the web page as a code plus a data string. When the page
 * supplied a handler code, the pair is read from a JSON payload requested through the script
 * command; otherwise it comes from the URI query. Both paths then run handleNotice and post an
 * AccountNoticeEvent on the default EventBus, so subscribers see every notice, including the codes
 * handled here. Depending on the code, handleNotice updates the saved user history and the user
 * record in the ACCOUNT_TABLE preferences, clears the history, or forwards to the scheme callback.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.renvozo.library.account.bean.AccountSdkUserExBean;
import com.renvozo.library.account.bean.AccountSdkUserHistoryBean;
import com.renvozo.library.account.open.MTAccount;
import com.renvozo.library.account.params.AccountNoticeEvent;
import com.renvozo.library.account.util.AccountSdk;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.util.AccountJsonParser;
import com.renvozo.library.account.util.UserHistoryStore;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.ScriptCommand;
import com.renvozo.webview.utils.UnProguard;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户信息消息通知
 */

public class AccountSdkJsFunAccountNotice extends SchemeProcessor {

    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {
        final ScriptCommand scriptCommand = new AccountSdkScriptCommand(activity, commonWebView, uri);
        if (scriptCommand.hasHandlerCode()) {
            // The raw JSON is read in the overridden parseJson below; onModelParsed does nothing.
            scriptCommand.requestParams(scriptCommand.new ModelCallback<Model>(Model.class) {
                @Override
                protected void onModelParsed(Model model) {

                }

                @Override
                protected void parseJson(String jsonString) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        String code = jsonObject.optString("code");
                        // optString turns a nested data object into its JSON text and a missing
                        // key into an empty string, so handleNotice always gets strings. Any
                        // exception thrown before the post is printed, and then no event is sent.
                        String data = jsonObject.optString("data");
                        handleNotice(code, data);
                        EventBus.getDefault().post(new AccountNoticeEvent(activity, code, data));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            String code = getParam(uri, "code");
            String data = getParam(uri, "data");
            handleNotice(code, data);
            EventBus.getDefault().post(new AccountNoticeEvent(activity, code, data));
        }
        return true;
    }

    /**
     * Codes other than 5000, 5001, 5003, 2000 and 2001 change nothing here.
     */
    private void handleNotice(String code, String data) {
        // For code 5000, data is the whole user JSON. Missing fields become empty strings in the
        // history entry, and the raw data text replaces the saved user record.
        if ("5000".equals(code)) {
            AccountSdkLog.debug("update user info:" + data);
            try {
                JSONObject jsonObject = new JSONObject(data);
                AccountSdkUserHistoryBean bean = new AccountSdkUserHistoryBean();
                bean.setUid(jsonObject.optString("id"));
                bean.setAvatar(jsonObject.optString("avatar"));
                bean.setScreen_name(jsonObject.optString("screen_name"));
                bean.setPhone_cc(jsonObject.optString("phone_cc"));
                bean.setEmail(jsonObject.optString("email"));
                bean.setPhone(jsonObject.optString("phone"));
                UserHistoryStore.updateUserHistory(bean);
                SharedPreferences sp = BaseApplication.getInstance().getSharedPreferences("ACCOUNT_TABLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putString("PREFERENCES_KEY_USER", data);
                edit.apply();
                AccountSdkLog.debug("update info finish:" + data);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("5001".equals(code)) {
            AccountSdkLog.debug("clear history user info");
            AccountSdk.clearUserHistory();
            return;
        } else if ("5003".equals(code)) {
            // Code 5003 only notifies the callback; with none bound, the caller still posts the
            // notice as an event.
            SchemeCallback sc = getCallback();
            if (null != sc) {
                sc.onAccountNotice();
            }
            return;
        } else if ("2001".equals(code) ||
                "2000".equals(code)) {
            // Codes 2000 and 2001 use only phone_cc and phone from data. The history entry is
            // keyed by the current user id, and the saved user record is re-read, given the new
            // phone fields and written back with its other fields unchanged.
            AccountSdkLog.debug("user change phone success" + data);
            try {
                JSONObject jsonObject = new JSONObject(data);
                AccountSdkUserHistoryBean bean = new AccountSdkUserHistoryBean();
                bean.setUid(MTAccount.getUserId());
                bean.setPhone_cc(jsonObject.optString("phone_cc"));
                bean.setPhone(jsonObject.optString("phone"));
                UserHistoryStore.updateUserHistory(bean);

                Context context = BaseApplication.getInstance();
                SharedPreferences userTable = context.getSharedPreferences("ACCOUNT_TABLE", Context.MODE_PRIVATE);
                String currentUserJson = userTable.getString("PREFERENCES_KEY_USER", "");
                AccountSdkLog.debug("original user data: " + currentUserJson);
                AccountSdkUserExBean userExBean = AccountJsonParser.fromJson(currentUserJson, AccountSdkUserExBean.class);
                // The saved record is rewritten only when the parser yields a bean from the stored
                // text; otherwise only the history is updated.
                if (bean != null && userExBean != null) {
                    userExBean.setPhone_cc(bean.getPhone_cc());
                    userExBean.setPhone(bean.getPhone());
                    SharedPreferences.Editor edit = userTable.edit();
                    String userJson = AccountJsonParser.toJson(userExBean);
                    edit.putString("PREFERENCES_KEY_USER", userJson);
                    edit.apply();
                    AccountSdkLog.debug("update user data: " + userJson);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void afterExecute(Uri uri) {

    }

    public static class Model implements UnProguard {

    }
}
