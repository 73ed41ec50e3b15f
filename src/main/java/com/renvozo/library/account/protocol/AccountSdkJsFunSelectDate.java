/*
 * Lets the page pick a date from a native date picker. It starts at the page's date parameter when
 * that parses, and at today otherwise. The chosen date is sent back as zero-padded yyyy-MM-dd
 * through the handler code from the scheme URI. Cancelling sends nothing, and a missing Activity
 * returns false.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.net.Uri;
import android.widget.DatePicker;

import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.JavaScriptFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Locale;

/**
 * 选择日期（参数 date 为初始日期 yyyy-MM-dd），选中后回复页面 {date: "yyyy-MM-dd"}。
 */
public class AccountSdkJsFunSelectDate extends SchemeProcessor {

    @Override
    public void beforeExecute(Uri uri) {

    }

    @Override
    public boolean execute(Uri uri, Activity activity, CommonWebView commonWebView) {
        if (activity == null) {
            return false;
        }
        final AccountSdkScriptCommand scriptCommand = new AccountSdkScriptCommand(activity, commonWebView, uri);
        Calendar calendar = Calendar.getInstance();
        String date = getParam(uri, "date");
        // When getParam gives null, the picker starts at today's date.
        if (date != null) {
            String[] parts = date.split("-");
            try {
                // Only three dash-separated parts are used. Calendar months start at 0, so
                // "2000-03-15" becomes set(2000, 2, 15). Calendar is lenient by default, so an
                // out-of-range value such as month 13 rolls into the next year.
                if (parts.length == 3) {
                    calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
                }
            } catch (NumberFormatException e) {
                AccountSdkLog.w("bad date: " + date);
            }
        }
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                try {
                    JSONObject data = new JSONObject();
                    // month + 1 turns the picker's 0-based month back into 1-based. Locale.US
                    // keeps the digits ASCII, so March 5 gives "2000-03-05".
                    data.put("date", String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
                    scriptCommand.doJsPostMessage(JavaScriptFactory.buildPostHandlerScript(
                            scriptCommand.getHandlerCode(), data.toString()));
                } catch (JSONException e) {
                    AccountSdkLog.e(e.getMessage());
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        return true;
    }

    @Override
    public void afterExecute(Uri uri) {

    }
}
