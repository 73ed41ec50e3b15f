/*
 * Presents a bottom-anchored login sheet that signs a user in by phone number and SMS code, by
 * email and password, or through a third-party login handler. It picks phone or email mode from
 * the AccountSdkLoginDataBean passed in the launching intent. onCreate reads that bean before
 * initViews wires the listeners, because every mode check, title and color lookup reads loginData.
 * Text watchers on the phone, code and password fields swap the visible panel and enable the
 * send-code button or the tick; a full 6-digit code or a tap on a valid email tick sends a request
 * through HttpClient. Network callbacks return to the UI thread through runOnUiThread helpers, and
 * the shared countdownSeconds and counting fields let a cancelled SMS countdown resume where it
 * stopped and make closing ask for confirmation while it runs.
 */
package com.renvozo.library.account.login.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.bean.AccountSdkLoginDataBean;
import com.renvozo.library.account.bean.AccountSdkLoginResponseBean;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.bean.AccountSdkSmsVerifyBean;
import com.renvozo.library.account.login.store.LoginInfoStore;
import com.renvozo.library.account.login.widget.LengthLimitFilter;
import com.renvozo.library.account.login.widget.LoginDialog;
import com.renvozo.library.account.open.MTAccount;
import com.renvozo.library.account.params.ActivityParamsHolder;
import com.renvozo.library.account.util.AccountSdk;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.util.AppInstallUtils;
import com.renvozo.library.account.util.AccountJsonParser;
import com.renvozo.library.util.network.NetworkUtils;
import com.renvozo.library.account.util.RequestUtils;
import com.renvozo.library.account.util.UserHistoryStore;
import com.renvozo.library.account.widget.AccountSdkLoginBackEditText;
import com.renvozo.library.account.widget.AccountSdkTickView;
import com.renvozo.http.core.DownloadTask;
import com.renvozo.http.core.HttpClient;
import com.renvozo.download.callback.StringDownloadCallback;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Third-party sign-in results come back through onActivityResult, which this class forwards to the
 * registered LoginHandler; a successful login is saved with LoginInfoStore and posted on the
 * default EventBus.
 */
public class AccountSdkLoginActivity extends BaseAccountSdkActivity {

    // 顶部框框
    public LinearLayout topLayout;
    // 首界面-第三方登陆入口-主器
    public LinearLayout loginMoreLayout;

    // 顶部标题
    public TextView titleText;
    // 验证码字体
    public TextView verifyText;
    // 电话区号字体
    public TextView areaCodeText;
    // 首界面-切换登录方式-字体
    public TextView moreText;
    // 关闭按钮
    public ImageView closeImage;
    // 电话号码状态图标
    public ImageView phoneImage;
    // QQ登录、Google登录
    public ImageView qqImage;
    // 微信登录 Facebook登录
    public ImageView wechatImage;
    // 分割线
    public View lineView;


    // 其他登陆方式主体
    private RelativeLayout otherLayout;
    // 手机号验证码登陆方式主体
    private RelativeLayout verifyLayout;
    // 账号密码登陆方式主体
    private RelativeLayout pwdLayout;

    // 验证码输入框
    private AccountSdkLoginBackEditText verifyEdit;
    // 电话号码输入框 email输入框
    private AccountSdkLoginBackEditText phoneEdit;
    // 密码输入框
    private AccountSdkLoginBackEditText pwdEdit;

    // email输入框-对号
    private AccountSdkTickView emailTick;

    // 验证码输入框-loading
    private ProgressBar loadingBar;

    // 验证码倒计时
    private CountDownTimer countDownTimer;
    /**
     * True only from the first onTick of a countdown until its onFinish or cancelCountDown;
     * handleBack reads it to decide whether to ask before closing.
     */
    private boolean counting = false;
    /**
     * Seconds left on the send-code countdown, rewritten on every tick; resumeCountDown restarts
     * from this value, and a 20162 login reply sets it back to 60.
     */
    public long countdownSeconds = 60;

    // 手机号提示dialog 验证中返回确认dialog
    private LoginDialog phoneDialog;
    /**
     * Both dialogs are built on first use and then reused; the phone dialog offers the phone login
     * page, the verify dialog confirms leaving while a countdown runs.
     */
    private LoginDialog verifyDialog;

    // 登录数据bean
    private AccountSdkLoginDataBean loginData;

    /**
     * Submits the phone number and 6-digit SMS code to the login endpoint with an empty
     * Access-Token header. The reply drives the send-code controls: success hands the response
     * JSON to onLoginSuccess, while most failures call resumeCountDown so the timer that was
     * cancelled before this request picks up again from countdownSeconds.
     */
    private void requestLoginBySmsVerify(String phone, String verifyCode) {
        DownloadTask task = new DownloadTask();
        task.setUrl(AccountSdk.getBaseUrl() + RequestUtils.LOGIN_PATH);
        HashMap<String, String> params = RequestUtils.createParams();
        params.put("client_secret", AccountSdk.getClientSecret());
        params.put("grant_type", "phone_login_by_login_verify_code");
        params.put("phone_cc", "86");
        params.put("phone", phone);
        params.put("verify_code", verifyCode);
        params.put("login_scene_type", "pop_ups");
        RequestUtils.prepareRequest(task, false, "", params);
        task.addHeader("Access-Token", "");

        HttpClient.getInstance().enqueue(task, new StringDownloadCallback() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String body) {
                // Only a 200 response is parsed. Any other status, or a JSON error that leaves
                // bean null, puts the countdown back.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    AccountSdkLog.log("AccountSdkLoginActivity requestLoginBySmsVerify: :");
                    AccountSdkLoginResponseBean bean = null;
                    try {
                        bean = AccountJsonParser.fromJson(body, AccountSdkLoginResponseBean.class);
                    } catch (JsonSyntaxException e) {
                        AccountSdkLog.log("AccountSdkLoginActivity requestLoginBySmsVerify:: json error");
                        e.printStackTrace();
                    }
                    if (bean != null) {
                        AccountSdkLoginResponseBean.MetaBean meta = bean.getMeta();
                        // Code 0 in the meta block is the only success case; every other code, or
                        // a missing meta, falls into the failure branches.
                        if (meta != null && meta.getCode() == 0) {
                            AccountSdkLog.log("AccountSdkLoginActivity requestLoginBySmsVerify::success");
                            // The response object is turned back into JSON and passed as the
                            // second argument; the empty first argument tags the phone path,
                            // against "email" in requestLoginByEmail.
                            onLoginSuccess("", AccountJsonParser.toJson(bean.getResponse()));
                        } else {
                            if (meta != null && !TextUtils.isEmpty(meta.getMsg())) {
                                AccountSdkLog.log("AccountSdkLoginActivity requestLoginBySmsVerify:fail " + meta.getMsg());
                                showPhoneError(meta.getMsg());
                                // A reply with a message always shows it and resets the button
                                // first; the code checks below then decide whether a countdown is
                                // started again.
                                resetVerifyButton();
                                // For 20162 the saved remaining time becomes 60, and for 40101 the
                                // phone is marked invalid; neither branch restarts the timer, so
                                // the button stays as the reset left it until showPhoneInvalid
                                // disables it.
                                if (String.valueOf(meta.getCode()).equals("20162") || String.valueOf(meta.getCode()).equals("40101")) {
                                    if (String.valueOf(meta.getCode()).equals("20162")) {
                                        countdownSeconds = 60;
                                    }
                                    if (String.valueOf(meta.getCode()).equals("40101")) {
                                        showPhoneInvalid();
                                    }
                                } else if (String.valueOf(meta.getCode()).equals("20161")) {
                                    resetVerifyButton();
                                } else {
                                    // Any other coded failure resets and then resumes. Both
                                    // helpers post to the UI thread in call order, so the reset's
                                    // cancel runs before the new timer starts from
                                    // countdownSeconds.
                                    resumeCountDown();
                                }
                            } else {
                                // A failure without a message shows nothing to the user; the
                                // countdown just resumes.
                                resumeCountDown();
                            }
                        }
                    } else {
                        resumeCountDown();
                    }
                } else {
                    resumeCountDown();
                }

            }

            @Override
            public void onError(DownloadTask downloadTask, Exception e) {
                AccountSdkLog.log("AccountSdkLoginActivity requestLoginBySmsVerify:onException " + e.toString());
                // A transport failure hides the spinner and resumes the countdown; editing the
                // code back to 6 digits submits it again through the verifyEdit watcher.
                resumeCountDown();
            }
        });
    }

    /**
     * Asks the server to send an SMS code to the phone. The click handler has already started a
     * 60-second countdown and locked the phone field, so this callback only undoes that on
     * failure: code 20171 or a transport error calls resetVerifyButton, other coded failures only
     * toast the message, and a non-200 status or unparsable body changes nothing.
     */
    private void requestSmsVerify(String phone) {
        DownloadTask task = new DownloadTask();
        task.setUrl(AccountSdk.getBaseUrl() + RequestUtils.SMS_VERIFY_PATH);
        HashMap<String, String> params = RequestUtils.createParams();
        params.put("phone_cc", "86");
        params.put("phone", phone);
        params.put("login_scene_type", "pop_ups");
        RequestUtils.prepareRequest(task, false, "", params);
        task.addHeader("Access-Token", "");

        HttpClient.getInstance().enqueue(task, new StringDownloadCallback() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String body) {
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    AccountSdkLog.log("AccountSdkLoginActivity requestSmsVerify:" + body);
                    AccountSdkSmsVerifyBean bean = null;
                    try {
                        bean = AccountJsonParser.fromJson(body, AccountSdkSmsVerifyBean.class);
                    } catch (JsonSyntaxException e) {
                        AccountSdkLog.log("AccountSdkLoginActivity requestSmsVerify: json error");
                        e.printStackTrace();
                    }
                    if (bean != null) {
                        AccountSdkSmsVerifyBean.MetaBean meta = bean.getMeta();
                        if (meta != null && meta.getCode() == 0) {
                            // Nothing else happens on success; the countdown started by the click
                            // keeps running.
                            AccountSdkLog.log("AccountSdkLoginActivity requestSmsVerify::success");

                        } else {
                            if (meta != null && !TextUtils.isEmpty(meta.getMsg())) {
                                AccountSdkLog.log("AccountSdkLoginActivity requestSmsVerify:fail");
                                showPhoneError(meta.getMsg());
                                if (String.valueOf(meta.getCode()).equals("20171")) {
                                    resetVerifyButton();
                                }
                            }
                        }
                    }

                }
            }

            @Override
            public void onError(DownloadTask downloadTask, Exception e) {
                AccountSdkLog.log("AccountSdkLoginActivity requestSmsVerify:onException " + e.toString());
                resetVerifyButton();
            }
        });
    }

    /**
     * Logs in with email and password on the same login endpoint as the SMS path, using grant_type
     * email and is_register 0. Success passes the response JSON to onLoginSuccess tagged "email";
     * a failure with a message toasts it, a failure without one or a non-200 status is silent, and
     * a transport error toasts the network error string.
     */
    private void requestLoginByEmail(String email, String password) {
        AccountSdkLog.log("AccountSdkLoginActivity requestLoginByEmail:" + email);
        DownloadTask task = new DownloadTask();
        task.setUrl(AccountSdk.getBaseUrl() + RequestUtils.LOGIN_PATH);
        AccountSdkLog.log("url :" + AccountSdk.getBaseUrl() + RequestUtils.LOGIN_PATH);
        HashMap<String, String> params = RequestUtils.createParams();
        params.put("client_secret", AccountSdk.getClientSecret());
        params.put("grant_type", "email");
        params.put("email", email);
        params.put("password", password);
        params.put("is_register", "0");
        params.put("login_scene_type", "pop_ups");
        RequestUtils.prepareRequest(task, false, "", params);
        task.addHeader("Access-Token", "");

        HttpClient.getInstance().enqueue(task, new StringDownloadCallback() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String body) {
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    AccountSdkLog.log("AccountSdkLoginActivity requestLoginByEmail :");
                    AccountSdkLoginResponseBean bean = null;
                    try {
                        bean = AccountJsonParser.fromJson(body, AccountSdkLoginResponseBean.class);
                    } catch (JsonSyntaxException e) {
                        AccountSdkLog.log("AccountSdkLoginActivity requestLoginByEmail: json error");
                        e.printStackTrace();
                    }
                    if (bean != null) {
                        AccountSdkLoginResponseBean.MetaBean meta = bean.getMeta();
                        if (meta != null && meta.getCode() == 0) {
                            AccountSdkLog.log("AccountSdkLoginActivity requestLoginByEmail:success");
                            onLoginSuccess("email", AccountJsonParser.toJson(bean.getResponse()));
                        } else {
                            if (meta != null && !TextUtils.isEmpty(meta.getMsg())) {
                                AccountSdkLog.log("AccountSdkLoginActivity requestLoginByEmail:fail");
                                showPhoneError(meta.getMsg());
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(DownloadTask downloadTask, Exception e) {
                AccountSdkLog.log("AccountSdkLoginActivity requestLoginByEmail:onException " + e.toString());
                showPhoneError(getString(R.string.accountsdk_error_network));
            }
        });
    }

    /**
     * Starts QQ sign-in through the registered LoginHandler, but only when the network is up and
     * the QQ package is installed; otherwise the matching string resource is shown. If no handler
     * is registered the method returns with no feedback.
     */
    private void loginByQq() {
        int message;
        if (NetworkUtils.isNetworkAvailable(this)) {
            if (AppInstallUtils.isAppInstalled("com.tencent.mobileqq")) {
                MTAccount.LoginHandler loginHandler = AccountSdk.getLoginHandler();
                if (loginHandler != null) {
                    loginHandler.login(this, null, AccountSdkPlatform.QQ, 0);
                }
                return;
            } else {
                message = R.string.accountsdk_login_qq_uninstalled;
            }
        } else {
            message = R.string.accountsdk_error_network;
        }
        showMessage(message);
    }

    /**
     * Same checks as loginByQq for the WeChat package, with the keyboard hidden before the handler
     * takes over.
     */
    private void loginByWechat() {
        int message;
        if (NetworkUtils.isNetworkAvailable(this)) {
            if (AppInstallUtils.isAppInstalled("com.tencent.mm")) {
                hideKeyboard();
                MTAccount.LoginHandler loginHandler = AccountSdk.getLoginHandler();
                if (loginHandler != null) {
                    loginHandler.login(this, null, AccountSdkPlatform.WECHAT, 0);
                }
                return;
            } else {
                message = R.string.accountsdk_login_wechat_uninstalled;
            }
        } else {
            message = R.string.accountsdk_error_network;
        }
        showMessage(message);
    }

    /**
     * Facebook and Google, offered in email mode, skip the install check and only need a network
     * connection before delegating to the handler.
     */
    private void loginByFacebook() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            MTAccount.LoginHandler loginHandler = AccountSdk.getLoginHandler();
            if (loginHandler != null) {
                loginHandler.login(this, null, AccountSdkPlatform.FACEBOOK, 0);
            }
            return;
        } else {
            showMessage(R.string.accountsdk_error_network);
        }
    }

    /**
     * Mirrors loginByFacebook with the GOOGLE platform.
     */
    private void loginByGoogle() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            MTAccount.LoginHandler loginHandler = AccountSdk.getLoginHandler();
            if (loginHandler != null) {
                loginHandler.login(this, null, AccountSdkPlatform.GOOGLE, 0);
            }
            return;
        } else {
            showMessage(R.string.accountsdk_error_network);
        }
    }


    /**
     * Hides the soft keyboard only when the input method is active and a focused view still has a
     * window token, so it does nothing when no view has focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Sizes the window to full width and content height and pins it to the bottom. The intent is
     * read before initViews, because initViews calls isPhoneLogin, getLoginTitle and the color
     * getters that all read loginData.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.accountsdk_login_activity);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
        readIntentData();
        initViews();
    }

    /**
     * Binds every view, sets the starting panel state for the chosen mode, then attaches
     * listeners. The phone prefill runs before the text watchers are added, so its setText does
     * not fire them and the prefill block sets the panel and button state by hand.
     */
    public void initViews() {

        topLayout = (LinearLayout) findViewById(R.id.ll_top);

        titleText = (TextView) findViewById(R.id.tv_login_title);

        areaCodeText = (TextView) findViewById(R.id.tv_login_areacode);

        otherLayout = (RelativeLayout) findViewById(R.id.rl_login_other);

        verifyLayout = (RelativeLayout) findViewById(R.id.rl_login_verify);

        pwdLayout = (RelativeLayout) findViewById(R.id.rl_login_pwd);

        loginMoreLayout = (LinearLayout) findViewById(R.id.ll_login_more);

        qqImage = (ImageView) findViewById(R.id.iv_login_qq);

        wechatImage = (ImageView) findViewById(R.id.iv_login_wechat);

        moreText = (TextView) findViewById(R.id.tv_login_more);

        closeImage = (ImageView) findViewById(R.id.iv_login_close);

        phoneImage = (ImageView) findViewById(R.id.iv_login_phone);

        emailTick = (AccountSdkTickView) findViewById(R.id.iv_login_email);

        verifyText = (TextView) findViewById(R.id.tv_login_verify);

        phoneEdit = (AccountSdkLoginBackEditText) findViewById(R.id.et_login_phone);

        verifyEdit = (AccountSdkLoginBackEditText) findViewById(R.id.et_login_verify);

        pwdEdit = (AccountSdkLoginBackEditText) findViewById(R.id.et_login_pwd);

        loadingBar = (ProgressBar) findViewById(R.id.pb_login_loading);

        lineView = findViewById(R.id.view_login_line);


        // Start state: only the third-party panel shows; typing into phoneEdit swaps in the code
        // or password panel.
        otherLayout.setVisibility(View.VISIBLE);
        verifyLayout.setVisibility(View.GONE);
        pwdLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.GONE);


        // 输入框光标颜色
        if (getCursorColor() != 0) {
            setCursorColor(phoneEdit, getCursorColor());
            setCursorColor(verifyEdit, getCursorColor());
            setCursorColor(pwdEdit, getCursorColor());
        }

        // 标题文本
        if (!TextUtils.isEmpty(getLoginTitle())) {
            // getLoginTitle returns non-empty only when loginData and its title exist, so reading
            // loginData directly here cannot hit a null bean.
            titleText.setText(loginData.getTitle());
        } else {
            titleText.setText(getText(R.string.accountsdk_login));
        }

        // Phone mode caps the number at 11 digits and the code at 6, which is the exact length the
        // verifyEdit watcher waits for before submitting.
        if (isPhoneLogin()) {
            phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            phoneEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            verifyEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

            // A stored last phone is filled in with the cursor at its end, and the code panel and
            // the enabled send-code button are shown at once.
            if (!TextUtils.isEmpty(UserHistoryStore.getLastPhone())) {
                phoneEdit.setText(UserHistoryStore.getLastPhone());
                phoneEdit.setSelection(UserHistoryStore.getLastPhone().length());
                phoneEdit.setTextColor(getResources().getColor(R.color.account_color_2C2E30));

                otherLayout.setVisibility(View.GONE);
                verifyLayout.setVisibility(View.VISIBLE);
                phoneImage.setVisibility(View.VISIBLE);
                lineView.setVisibility(View.VISIBLE);

                phoneImage.setImageResource(R.drawable.accountsdk_login_phone_true);
                verifyText.setEnabled(true);
                verifyText.setText(getText(R.string.accountsdk_login_get_verify));
                verifyText.setTextColor(getResources().getColor(R.color.account_color_FD4965));
            }
            emailTick.setVisibility(View.GONE);

        } else {
            // email登录，第三方入口为Google、Facebook

            lineView.setVisibility(View.GONE);

            // Email mode reuses phoneEdit for the address, hides the area code, and shows the tick
            // as the submit control.
            phoneEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailTick.setVisibility(View.VISIBLE);
            areaCodeText.setVisibility(View.GONE);

            phoneEdit.setHint(getText(R.string.accountsdk_login_email));
            // Password input is limited through LengthLimitFilter with 16, matching the
            // 16-character upper bound the tick checks.
            pwdEdit.setFilters(new InputFilter[]{new LengthLimitFilter(this, 16)});

            // The two third-party image views are restyled as Google and Facebook; their click
            // handlers branch on isPhoneLogin to match.
            qqImage.setImageResource(R.drawable.accountsdk_login_google_ic);
            qqImage.setBackgroundResource(R.drawable.accountsdk_login_google_shape);
            qqImage.setPadding(1, 1, 1, 1);
            wechatImage.setImageResource(R.drawable.accountsdk_login_facebook_ic);
            wechatImage.setBackgroundResource(R.drawable.accountsdk_login_facebook_shape);
            wechatImage.setPadding(1, 1, 1, 1);
        }


        closeImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleBack();
            }
        });

        // The tick validates in a fixed order and shows only the first problem: empty email, empty
        // password, email not matching isValidEmail, then password length outside 6 to 16. For
        // example a valid address with a 5-character password gets the password prompt, and
        // nothing is sent.
        emailTick.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
                    showPhoneError(getString(R.string.accountsdk_login_email));
                } else if (TextUtils.isEmpty(pwdEdit.getText().toString())) {
                    showPhoneError(getString(R.string.accountsdk_login_password));
                } else if (!TextUtils.isEmpty(phoneEdit.getText().toString()) && !isValidEmail(phoneEdit.getText().toString())) {
                    showPhoneError(getString(R.string.accountsdk_login_email_prompt));
                } else if (pwdEdit.getText().toString().length() < 6 || pwdEdit.getText().toString().length() > 16) {
                    showPhoneError(getString(R.string.accountsdk_login_password_prompt));
                } else {
                    if (NetworkUtils.isNetworkAvailable(AccountSdkLoginActivity.this)) {
                        hideKeyboard();
                        requestLoginByEmail(phoneEdit.getText().toString(), pwdEdit.getText().toString());
                    } else {
                        showMessage(R.string.accountsdk_error_network);
                    }
                }
            }
        });


        // Each password edit recolors the tick, so it turns to the accent color once both fields
        // are valid.
        pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshTickColor();
            }
        });


        // Tapping the phone icon does nothing for a well-formed number (11 characters starting
        // with 1) and otherwise offers the phone login page in a dialog.
        phoneImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String phoneStr = phoneEdit.getText().toString();
                if (!TextUtils.isEmpty(phoneStr) && phoneStr.startsWith("1") && phoneStr.length() == 11) {
                    return;
                }
                showPhoneDialog();
            }
        });


        phoneEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                phoneEdit.setCursorVisible(true);
            }
        });

        // beforeTextChanged sees the old text, so when the field was empty before this edit, any
        // leftover password or code is cleared as typing starts.
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (TextUtils.isEmpty(s)) {
                    pwdEdit.setText("");
                    verifyEdit.setText("");
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The panel swap follows whether the field has text: phone mode toggles the code
                // panel and phone icon, email mode the password panel, and emptying the field in
                // either mode also clears the hidden input.
                if (isPhoneLogin()) {
                    pwdLayout.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(s)) {
                        otherLayout.setVisibility(View.GONE);
                        verifyLayout.setVisibility(View.VISIBLE);
                        phoneImage.setVisibility(View.VISIBLE);
                    } else {
                        phoneImage.setVisibility(View.GONE);
                        otherLayout.setVisibility(View.VISIBLE);
                        verifyLayout.setVisibility(View.GONE);
                        verifyEdit.setText("");
                    }
                } else {
                    verifyLayout.setVisibility(View.GONE);
                    phoneImage.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(s)) {
                        otherLayout.setVisibility(View.GONE);
                        pwdLayout.setVisibility(View.VISIBLE);
                    } else {
                        otherLayout.setVisibility(View.VISIBLE);
                        pwdLayout.setVisibility(View.GONE);
                        pwdEdit.setText("");
                    }
                }
                // Every edit restores the normal text color.
                phoneEdit.setTextColor(getResources().getColor(R.color.account_color_2C2E30));

            }

            @Override
            public void afterTextChanged(Editable s) {
                // In phone mode the send-code button is enabled only for 11 characters starting
                // with 1; any other value cancels a running countdown and disables it. For example
                // deleting one digit from a well-formed number stops the timer and greys the
                // button.
                if (isPhoneLogin()) {
                    String phoneStr = phoneEdit.getText().toString();
                    if (!TextUtils.isEmpty(phoneStr) && phoneStr.startsWith("1") && phoneStr.length() == 11) {
                        phoneImage.setImageResource(R.drawable.accountsdk_login_phone_true);
                        verifyText.setEnabled(true);
                        verifyText.setText(getText(R.string.accountsdk_login_get_verify));
                        verifyText.setTextColor(getResources().getColor(R.color.account_color_FD4965));
                    } else {
                        phoneImage.setImageResource(R.drawable.accountsdk_login_phone_error);
                        cancelCountDown();
                        verifyText.setEnabled(false);
                        verifyText.setText(getText(R.string.accountsdk_login_get_verify));
                        verifyText.setTextColor(getResources().getColor(R.color.colorbbbbbb));
                    }
                } else {
                    refreshTickColor();
                }
            }
        });

        verifyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Below 6 characters the spinner gives way to the send-code text again, which
                // covers editing a code after a failed submit.
                if (TextUtils.isEmpty(s.toString()) || s.toString().length() != 6) {
                    verifyText.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);
                }
                verifyEdit.setTextColor(getResources().getColor(R.color.account_color_2C2E30));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reaching exactly 6 characters submits automatically. The countdown is cancelled
                // first so countdownSeconds keeps the last shown value, which resumeCountDown
                // reuses if the login fails.
                if (isPhoneLogin()) {
                    String phoneStr = verifyEdit.getText().toString();
                    if (!TextUtils.isEmpty(phoneStr) && phoneStr.length() == 6) {
                        if (NetworkUtils.isNetworkAvailable(AccountSdkLoginActivity.this)) {
                            verifyText.setVisibility(View.GONE);
                            loadingBar.setVisibility(View.VISIBLE);
                            cancelCountDown();
                            requestLoginBySmsVerify(phoneEdit.getText().toString(), verifyEdit.getText().toString());
                        } else {
                            showMessage(R.string.accountsdk_error_network);
                        }

                    }
                }
            }
        });

        // Sending a code locks the phone field until the timer finishes or resetVerifyButton runs,
        // so the number cannot change while a code is pending; the 60-second countdown starts
        // without waiting for the server reply.
        verifyText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(AccountSdkLoginActivity.this)) {
                    requestSmsVerify(phoneEdit.getText().toString());
                    phoneEdit.setFocusable(false);
                    phoneEdit.setFocusableInTouchMode(false);
                    startCountDown(60);
                } else {
                    showMessage(R.string.accountsdk_error_network);
                }
            }
        });


        // Each icon hides the keyboard and then picks the provider by mode: QQ or Google here,
        // WeChat or Facebook on the other icon.
        qqImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
                if (isPhoneLogin()) {
                    loginByQq();
                } else {
                    loginByGoogle();
                }

            }
        });

        wechatImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();
                if (isPhoneLogin()) {
                    loginByWechat();
                } else {
                    loginByFacebook();
                }
            }
        });

        // Both entries close this sheet before opening the full login page with an empty argument.
        moreText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                MTAccount.openLoginPage(AccountSdkLoginActivity.this, "");
            }
        });

        loginMoreLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                MTAccount.openLoginPage(AccountSdkLoginActivity.this, "");
            }
        });

        // Tapping the top area goes through handleBack like the close button, so a running
        // countdown asks before closing.
        topLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleBack();
            }
        });


        // Back presses inside any of the three inputs are routed to handleBack as well.
        phoneEdit.setBackListener(new AccountSdkLoginBackEditText.BackListener() {
            @Override
            public void onBack() {
                handleBack();
            }
        });
        verifyEdit.setBackListener(new AccountSdkLoginBackEditText.BackListener() {
            @Override
            public void onBack() {
                handleBack();
            }
        });
        pwdEdit.setBackListener(new AccountSdkLoginBackEditText.BackListener() {
            @Override
            public void onBack() {
                handleBack();
            }
        });
    }

    // 通过反射替换TextView内部的光标drawable并着色
    public void setCursorColor(EditText editText, int color) {
        // Reads the cursor drawable resource id, gets the TextView's editor object, and replaces
        // its cursor drawable array with two copies tinted with SRC_IN, which keeps the cursor
        // shape and paints it in the given color. Any failure, such as a field missing on the
        // running platform, is swallowed and leaves the default cursor.
        try {
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(editText);
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(editText);
            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            drawables[0] = editText.getContext().getResources().getDrawable(drawableResId);
            drawables[1] = editText.getContext().getResources().getDrawable(drawableResId);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            field.set(editor, drawables);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Called from the network callbacks with the login response JSON as uid. An empty value does
     * nothing; otherwise it is saved under the from tag and an ActivityParamsHolder carrying this
     * activity is posted on the default EventBus. Only a JsonSyntaxException from those two calls
     * is caught.
     */
    public void onLoginSuccess(String from, String uid) {
        AccountSdkLog.log("AccountSdkLoginActivity loginSuccess:");
        try {
            if (!TextUtils.isEmpty(uid)) {
                LoginInfoStore.saveLogin(from, uid);
                org.greenrobot.eventbus.EventBus.getDefault().post(new ActivityParamsHolder(this, from, uid));
            }
        } catch (JsonSyntaxException e) {
            AccountSdkLog.log("AccountSdkLoginActivity successLoginAction: error");
            e.printStackTrace();
        }
    }

    /**
     * Loads the login options from the "accountSdkLoginDataBean" extra; when it is absent
     * loginData stays null and every getter falls back to phone mode and the default title and
     * colors.
     */
    public void readIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            loginData = (AccountSdkLoginDataBean) intent.getSerializableExtra("accountSdkLoginDataBean");
            if (loginData != null) {
                AccountSdkLog.log("AccountSdkLoginActivity getIntent: " + loginData.getType() + loginData.getTitle() + loginData.getTickColor() + loginData.getCursorColor());
            }
        }
    }

    public boolean isValidEmail(String email) {
        String emailPattern = "(?i)^[0-9a-z][_.0-9a-z-]{0,31}@([0-9a-z][0-9a-z-]{0,30}[0-9a-z]\\.){1,3}[a-z]{2,63}$";
        if (Pattern.matches(emailPattern, email)) {
            return true;
        }
        return false;
    }

    /**
     * Builds and starts a new timer of time seconds that ticks each second. Each tick stores the
     * whole seconds left, shows them as the button text and disables the button; integer division
     * truncates, so 59,400 ms left shows 59s. On finish the button returns to its send-code state
     * and the phone field becomes editable and focused again.
     */
    public void startCountDown(final long time) {
        countDownTimer = new CountDownTimer(time * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                countdownSeconds = millisUntilFinished / 1000;
                verifyText.setText(countdownSeconds + "s");
                verifyText.setEnabled(false);
                counting = true;
            }

            @Override
            public void onFinish() {
                counting = false;
                verifyText.setEnabled(true);
                verifyText.setText(getText(R.string.accountsdk_login_get_verify));
                verifyText.setTextColor(getResources().getColor(R.color.account_color_FD4965));
                phoneEdit.setFocusable(true);
                phoneEdit.setFocusableInTouchMode(true);
                phoneEdit.requestFocus();
            }
        }.start();
    }

    /**
     * Sets the tick to grey, then recolors it when the email is valid and the password is 6 to 16
     * characters long; a tick color from the bean takes precedence over the default accent.
     */
    public void refreshTickColor() {
        emailTick.setTickColor(getResources().getColor(R.color.account_color_bbbbbb));
        if (!TextUtils.isEmpty(phoneEdit.getText().toString()) &&
                isValidEmail(phoneEdit.getText().toString()) && pwdEdit.getText().toString().length() >= 6 && pwdEdit.getText().toString().length() <= 16) {
            if (getTickColor() == 0) {
                emailTick.setTickColor(getResources().getColor(R.color.account_color_FD4965));
            } else {
                emailTick.setTickColor(getTickColor());
            }
        }
    }


    /**
     * Shows a server or input message as a toast. Network callbacks call it off the UI thread.
     */
    public void showPhoneError(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Marks the number as rejected on the UI thread: error icon, icon made clickable, countdown
     * cancelled and send-code button disabled.
     */
    public void showPhoneInvalid() {
        runOnUiThread(new Runnable() {
            public void run() {
                phoneImage.setImageResource(R.drawable.accountsdk_login_phone_error);
                phoneImage.setClickable(true);
                cancelCountDown();
                verifyText.setEnabled(false);
                verifyText.setText(getText(R.string.accountsdk_login_get_verify));
                verifyText.setTextColor(getResources().getColor(R.color.colorbbbbbb));
            }
        });

    }

    /**
     * Puts the send-code controls back to their idle state on the UI thread: spinner hidden, timer
     * cancelled, phone field editable again and button enabled.
     */
    public void resetVerifyButton() {
        runOnUiThread(new Runnable() {
            public void run() {
                loadingBar.setVisibility(View.GONE);
                cancelCountDown();
                phoneEdit.setFocusable(true);
                phoneEdit.setFocusableInTouchMode(true);
                verifyText.setVisibility(View.VISIBLE);
                verifyText.setEnabled(true);
                verifyText.setText(getText(R.string.accountsdk_login_get_verify));
                verifyText.setTextColor(getResources().getColor(R.color.account_color_FD4965));
            }
        });

    }

    /**
     * Restarts the countdown from countdownSeconds, the value saved on the last tick before the
     * timer was cancelled for the code submit. For example a submit at 42s left that fails starts
     * a new 42-second timer. The button is disabled here so it is locked before the first tick
     * runs.
     */
    public void resumeCountDown() {
        runOnUiThread(new Runnable() {
            public void run() {
                loadingBar.setVisibility(View.GONE);
                verifyText.setVisibility(View.VISIBLE);
                startCountDown(countdownSeconds);
                verifyText.setEnabled(false);
            }
        });

    }

    /**
     * Confirm opens the phone login page and then closes this sheet; cancel only dismisses.
     */
    public void showPhoneDialog() {
        if (phoneDialog == null) {
            phoneDialog = new LoginDialog.Builder(this)
                    .setContent(getString(R.string.accountsdk_login_phone_dialog_content))
                    .setLeftText(getString(R.string.accountsdk_cancel))
                    .setRightText(getString(R.string.accountsdk_login_phone_dialog_confirm))
                    .setLeftListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            phoneDialog.dismiss();
                        }
                    }).setRightListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            phoneDialog.dismiss();
                            MTAccount.openPhoneLoginPage(AccountSdkLoginActivity.this);
                            finish();
                        }
                    }).build();
        }
        phoneDialog.show();
    }

    /**
     * The left button dismisses and keeps the countdown running; the right one closes the sheet.
     */
    public void showVerifyDialog() {
        if (verifyDialog == null) {
            verifyDialog = new LoginDialog.Builder(this)
                    .setContent(getString(R.string.accountsdk_login_verify_dialog_content))
                    .setLeftText(getString(R.string.accountsdk_login_verify_dialog_cancel))
                    .setRightText(getString(R.string.accountsdk_back))
                    .setLeftListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            verifyDialog.dismiss();
                        }
                    }).setRightListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            verifyDialog.dismiss();
                            finish();
                        }
                    }).build();
        }
        verifyDialog.show();
    }


    /**
     * While a countdown is running the user must confirm leaving; otherwise the keyboard is hidden
     * and the activity finishes.
     */
    public void handleBack() {
        if (counting) {
            showVerifyDialog();
        } else {
            hideKeyboard();
            finish();
        }
    }

    /**
     * Does nothing before the first startCountDown; counting is cleared only when a timer exists.
     */
    public void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            counting = false;
        }
    }

    /**
     * Returns an empty string when there is no bean or its title is empty, which initViews treats
     * as a request for the default title.
     */
    public String getLoginTitle() {
        if (loginData != null && !TextUtils.isEmpty(loginData.getTitle())) {
            return loginData.getTitle();
        }
        return "";
    }

    // 类型为1时为email登录，其余为手机号登录
    public boolean isPhoneLogin() {
        // A missing bean also counts as phone login, so phone is the default mode.
        if (loginData == null || loginData.getType() != 1) {
            return true;
        }
        return false;
    }

    /**
     * Zero means unset; refreshTickColor falls back to the default accent color in that case.
     */
    public int getTickColor() {
        if (loginData != null && loginData.getTickColor() != 0) {
            return loginData.getTickColor();
        }
        return 0;
    }

    public int getCursorColor() {
        // As with getTickColor, zero means no tint, and initViews then skips setCursorColor.
        if (loginData != null && loginData.getCursorColor() != 0) {
            return loginData.getCursorColor();
        }
        return 0;
    }

    /**
     * Third-party sign-in started through the LoginHandler returns its result here, and forwarding
     * it lets the handler complete that flow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MTAccount.LoginHandler loginHandler = AccountSdk.getLoginHandler();
        if (loginHandler != null) {
            loginHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stops the countdown so no further ticks update views after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        cancelCountDown();
        super.onDestroy();
    }
}
