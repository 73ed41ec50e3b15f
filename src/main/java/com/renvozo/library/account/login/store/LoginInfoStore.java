/*
 * Saves the result of a native SMS-code or email login in the same store the account page writes.
 * It reads the response twice, once into the connect bean and once as a raw Gson tree to copy
 * nested objects. When the response has a user object, it also adds a history entry.
 */
package com.renvozo.library.account.login.store;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;
import com.renvozo.library.account.bean.AccountSdkUserHistoryBean;
import com.renvozo.library.account.util.AccountSdk;
import com.renvozo.library.account.util.AccountJsonParser;
import com.renvozo.library.account.util.LoginConnectStore;
import com.renvozo.library.account.util.UserHistoryStore;

/**
 * 保存原生登录页（短信验证码 / 邮箱）的登录结果，与账号页面的 accountLoginConnect 保存的内容相同。
 */
public class LoginInfoStore {

    /**
     * @param from 登录方式（"" 为手机号，"email" 为邮箱）
     * @param json 登录接口返回的 response
     * @throws com.google.gson.JsonSyntaxException json 不是对象时
     */
    public static void saveLogin(String from, String json) {
        // When the parser yields null, the method returns before anything is stored or added to
        // history.
        AccountSdkLoginConnectBean bean = AccountJsonParser.fromJson(json, AccountSdkLoginConnectBean.class);
        if (bean == null) {
            return;
        }
        // A platform sent by the server wins, and the caller's from value is only a fallback, so a
        // blank platform from the phone flow stays blank.
        if (TextUtils.isEmpty(bean.getPlatform())) {
            bean.setPlatform(from);
        }
        // A second parse keeps the user and suggested_info objects as raw JSON strings on the
        // bean.
        JsonObject root = new JsonParser().parse(json).getAsJsonObject();
        if (root.has("user") && root.get("user").isJsonObject()) {
            JsonObject user = root.getAsJsonObject("user");
            String id = string(user, "id");
            bean.setUser_ex(user.toString());
            bean.setId_ex(id);

            AccountSdkUserHistoryBean history = new AccountSdkUserHistoryBean();
            history.setUid(id);
            history.setAvatar(string(user, "avatar"));
            history.setScreen_name(string(user, "screen_name"));
            history.setPhone_cc(string(user, "phone_cc"));
            history.setPhone(string(user, "phone"));
            history.setEmail(string(user, "email"));
            // The history entry takes the platform after the fallback above, so it always matches
            // what gets saved.
            history.setPlatform(bean.getPlatform());
            UserHistoryStore.addUserHistory(history);
        }
        if (root.has("suggested_info") && root.get("suggested_info").isJsonObject()) {
            bean.setSuggested_info_ex(root.get("suggested_info").toString());
        }
        // Saving is last, so the bean already holds the user, id and suggestion extras written
        // above.
        LoginConnectStore.saveLoginConnect(bean, AccountSdk.getClientId());
    }

    private static String string(JsonObject object, String key) {
        // A missing key and an explicit JSON null both give an empty string, so the history
        // setters never receive null.
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }
}
