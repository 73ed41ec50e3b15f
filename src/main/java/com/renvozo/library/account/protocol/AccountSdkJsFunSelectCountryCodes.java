/*
 * Lets the page pick a calling code from a native list. The code data from CountryCodes is read as
 * a JSON array of one-entry objects and split into parallel name, code and label arrays that share
 * one index. The choice is sent back through the handler code carried in the scheme URI. A
 * dismissed dialog sends no reply.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.renvozo.library.account.city.util.CountryCodes;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.JavaScriptFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * 选择国家/地区电话区号：列出区号，选中后回复页面 {name, code}。
 */
public class AccountSdkJsFunSelectCountryCodes extends SchemeProcessor {

    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {
        if (activity == null) {
            return false;
        }
        // The command is built before the dialog so the click callback, which runs later, can
        // still reply to the same handler.
        final AccountSdkScriptCommand scriptCommand = new AccountSdkScriptCommand(activity, commonWebView, uri);
        final String[] labels;
        final String[] names;
        final String[] codes;
        try {
            JSONArray array = new JSONArray(new CountryCodes().getCountryCodes());
            labels = new String[array.length()];
            names = new String[array.length()];
            codes = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Iterator<String> keys = item.keys();
                // Only the first key of each object is read, as the name, and its value becomes
                // the code. Example: {"Name":"12"} gives the label "Name +12". An object with no
                // keys gives an empty name and an empty code.
                names[i] = keys.hasNext() ? keys.next() : "";
                codes[i] = item.optString(names[i]);
                labels[i] = names[i] + " +" + codes[i];
            }
        } catch (JSONException e) {
            AccountSdkLog.e("bad country codes: " + e.getMessage());
            return false;
        }
        new AlertDialog.Builder(activity)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            JSONObject data = new JSONObject();
                            data.put("name", names[which]);
                            data.put("code", codes[which]);
                            // The reply is a JSON object with name and code, passed to the page's
                            // handler as a post-handler script.
                            scriptCommand.doJsPostMessage(JavaScriptFactory.buildPostHandlerScript(
                                    scriptCommand.getHandlerCode(), data.toString()));
                        } catch (JSONException e) {
                            AccountSdkLog.e(e.getMessage());
                        }
                    }
                })
                .show();
        return true;
    }

    @Override
    public void afterExecute(Uri uri) {

    }
}
