package com.renvozo.testing;

import com.renvozo.library.account.login.store.LoginInfoStore;

import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A person who logged in earlier: the demo user's e-mail login at the account stand-in, its answer kept by the
 * account library's own login store (as its native login page keeps it).
 */
public final class DemoLogin {
    private DemoLogin() {
    }

    /** @return the access token the program now sends */
    public static String logIn() throws Exception {
        FormBody form = new FormBody.Builder().add("grant_type", "email")
                .add("email", "demo@example.com").add("password", "demo1234").build();
        Request request = new Request.Builder().url("http://preapi.account.example/oauth/access_token.json").post(form).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JSONObject answer = new JSONObject(response.body().string());
            LoginInfoStore.saveLogin("email", answer.getJSONObject("response").toString());
            return answer.getJSONObject("response").getString("access_token");
        }
    }

    /**
     * A person new to the shop: a phone number never seen before, logged in with the SMS code the account
     * stand-in sent (its test aid tells the code). Nothing this person did stays from another test.
     * @return the access token the program now sends
     */
    public static String logInNewUser() throws Exception {
        String phone = "139" + String.format("%08d", System.nanoTime() % 100000000L);
        OkHttpClient client = new OkHttpClient();
        String host = "http://preapi.account.example";
        client.newCall(new Request.Builder().url(host + "/common/login_verify_code.json")
                .post(new FormBody.Builder().add("phone", phone).build()).build()).execute().close();
        String code;
        try (Response response = client.newCall(new Request.Builder().url(host + "/_stub/sms?phone=" + phone).build()).execute()) {
            code = new JSONObject(response.body().string()).getString("code");
        }
        FormBody form = new FormBody.Builder().add("grant_type", "phone_login_by_login_verify_code")
                .add("phone", phone).add("verify_code", code).build();
        try (Response response = client.newCall(new Request.Builder().url(host + "/oauth/access_token.json").post(form).build()).execute()) {
            JSONObject answer = new JSONObject(response.body().string());
            LoginInfoStore.saveLogin("", answer.getJSONObject("response").toString());
            return answer.getJSONObject("response").getString("access_token");
        }
    }
}
