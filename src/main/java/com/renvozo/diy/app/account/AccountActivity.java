/*
 * Shows a sign-in guide screen that sends each tapped entry either to the account library's
 * register or login flow or to one of the application object's three social-login methods, logging
 * an analytics event for each choice. The outcome comes back through the public on… callbacks
 * below. Each callback closes any library screen carried in the event, reports the outcome and
 * finishes this screen. showProgress and hideProgress toggle a full-screen overlay that onCreate
 * starts hidden. The application binding is made in onCreate only when no user is signed in, and
 * it is released on back press, on an already-signed-in start and on third-party failure.
 */
package com.renvozo.diy.app.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.app.push.PushNotifier;
import com.renvozo.library.account.params.ActivityParamsHolder;
import com.renvozo.library.account.params.LoginConnectedEvent;
import com.renvozo.library.account.params.ShowWebviewEvent;
import com.renvozo.library.account.params.ThirdPartyLoginFailureEvent;
import com.renvozo.library.account.open.MTAccount;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.util.BehaviorReportUtils;
import com.renvozo.meiyin.util.DimenUtil;
import com.renvozo.meiyin.util.TraceLog;
import com.renvozo.meiyin.widget.toast.CustomToast;

import java.util.HashMap;
import java.util.Map;

/**
 * Account guide screen with close, register, login and QQ/Weibo/WeChat entries. It hands itself to
 * the application through bindActivity(this) and clears that with bindActivity(null) in cancelLogin. It finishes itself
 * when the account callbacks below report success or failure.
 */
public class AccountActivity extends MeiYinBaseActivity implements View.OnClickListener
{

    private static final String TAG = "AccountActivity";
    /**
     * Read once when the class loads; it gates every TraceLog call here, so debug logging cannot
     * be switched on while the app is running.
     */
    private static final boolean debug = MeiYin.isDebug();

    private ImageView closeImage;
    private Button registerButton;
    private Button loginButton;
    private ImageView qqImage;
    private ImageView weiboImage;
    private ImageView wechatImage;
    /**
     * Overlay found in onCreate; it stays null when onCreate leaves early for a signed-in user, so
     * showProgress and hideProgress must only run after a full onCreate.
     */
    private FrameLayout progressLayout;

    @Override
    protected String getPageName()
    {
        return "account-guide";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result from a screen this activity launched only hides the overlay, so the
        // guide is usable again; other result codes leave the overlay to the account callbacks.
        if(resultCode == Activity.RESULT_CANCELED)
        {
            hideProgress();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Releases the application binding before finishing, so the application no longer holds a
        // finishing screen.
        cancelLogin();
        finish();
    }

    @Override
    public void onClick(View view)
    {
        // Any click for which isProcessing(500L) is true is dropped before any branch runs, so no
        // flow starts or event is logged for it.
        if(isProcessing(500L))
        {
            return;
        }

        if(view == closeImage)//点击关闭
        {
            if(debug)
            {
                TraceLog.d(TAG, "[AccountActivity] onClick(): close");
            }
            MeiYin.logEvent("mtdz_accountguide_close_click");
            finish();
            return;
        }
        else if(view == registerButton)//点击注册
        {
            // Registration leaves this screen open; its outcome arrives later through onRegister.
            MTAccount.register(this);
            if(debug)
            {
                TraceLog.d(TAG, "[AccountActivity] onClick(): register");
            }
            MeiYin.logEvent("mtdz_accountguide_register_click");
            return;
        }
        else if(view == loginButton)//点击登录
        {
            MTAccount.login(this);
            reportLoginMethod("登录button");
            if(debug)
            {
                TraceLog.d(TAG, "[AccountActivity] onClick(): login");
            }
            return;
        }
        // Each social icon needs the application context to be the app's own application class; if
        // it is not, the tap is ignored and no login event is logged.
        if(view == qqImage)
        {
            if(!(getApplicationContext() instanceof MeituDiy))
            {
                return;
            }
            ((MeituDiy)getApplicationContext()).loginWithQq();//触发QQ登陆
            reportLoginMethod("QQ");
        }
        else if(view == weiboImage)
        {
            if(!(getApplicationContext() instanceof MeituDiy))
            {
                return;
            }
            ((MeituDiy)getApplicationContext()).loginWithWeibo();//触发微博登陆
            reportLoginMethod("微博");
        }
        else if(view == wechatImage)
        {
            if(!(getApplicationContext() instanceof MeituDiy))
            {
                return;
            }
            ((MeituDiy)getApplicationContext()).loginWithWechat();//微信登陆
            reportLoginMethod("微信");
        }
    }

    /**
     * Logs the login-click event with a one-entry map whose value is the label of the entry used:
     * the login button's label or the social service's name.
     */
    private void reportLoginMethod(String loginMethod)
    {
        Map<String, String> params = new HashMap<>();
        params.put("登录方式", loginMethod);
        MeiYin.logEvent("mtdz_accountguide_login_click", params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mSupportShare = true;
        // Before Lollipop, the title must be removed and fullscreen set here, ahead of
        // super.onCreate and setContentView, because requestWindowFeature fails once content has
        // been added.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);

        // A user who is already signed in releases the binding and leaves before any layout is
        // inflated, so none of the view fields are set.
        if(MeiYin.isLogin())
        {
            cancelLogin();
            finish();
            return;
        }

        if(getApplicationContext() instanceof MeituDiy)
        {
            ((MeituDiy)getApplicationContext()).bindActivity(this);
        }

        setContentView(R.layout.activity_account);

        // The close button is offset downward by the status-bar height; the cast assumes its
        // parent is a FrameLayout.
        closeImage = (ImageView)findViewById(R.id.account_img_close);
        ((FrameLayout.LayoutParams)closeImage.getLayoutParams()).topMargin = DimenUtil.STATUS_BAR_HEIGHT;

        registerButton = (Button)findViewById(R.id.account_button_register);
        loginButton = (Button)findViewById(R.id.account_button_login);
        closeImage.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        qqImage = (ImageView)findViewById(R.id.account_img_qq);
        qqImage.setOnClickListener(this);

        weiboImage = (ImageView)findViewById(R.id.account_img_weibo);
        weiboImage.setOnClickListener(this);
        wechatImage = (ImageView)findViewById(R.id.account_wechat);
        wechatImage.setOnClickListener(this);

        progressLayout = (FrameLayout)findViewById(R.id.account_progress_layout);
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Logged on every resume, so returning from a login or register page counts as another
        // show.
        MeiYin.logEvent("mtdz_accountguide_show");
    }

    /**
     * Only clears the application's reference to this screen; hiding the overlay and finishing are
     * left to the callers.
     */
    private void cancelLogin()
    {
        if(getApplicationContext() instanceof MeituDiy)
        {
            ((MeituDiy)getApplicationContext()).bindActivity(null);
        }
    }

    /**
     * A null event or null activity skips only the step that closes the library screen; reporting,
     * push binding, hiding the overlay and finishing still run. The binding is not released here.
     */
    public void onLoginSuccess(final ActivityParamsHolder event)
    {
        if(debug)
        {
            TraceLog.d(TAG, "[AccountActivity] onAccountSdkLoginSuccess()");
        }

        if(event!=null && event.activity!=null && !event.activity.isFinishing())
        {
            event.activity.finish();
        }

        BehaviorReportUtils.reportLogin();
        PushNotifier.bindUser();
        hideProgress();
        finish();
    }

    /**
     * Same order as onLoginSuccess but reports a registration and does not hide the overlay; its
     * debug message matches the login one.
     */
    public void onRegister(final LoginConnectedEvent event)
    {
        if(debug)
        {
            TraceLog.d(TAG, "[AccountActivity] onAccountSdkLoginSuccess()");
        }

        if(event!=null && event.activity!=null && !event.activity.isFinishing())
        {
            event.activity.finish();
        }

        BehaviorReportUtils.reportRegister();
        PushNotifier.bindUser();
        finish();
    }

    public void onShowWebview(final ShowWebviewEvent event)
    {
        if(debug)
        {
            TraceLog.d(TAG, "[AccountActivity] AccountSdkShowWebviewEvent()");
        }
        // Only hides the overlay, because a web page is taking over the flow.
        hideProgress();
    }

    public void onThirdLoginFailure(final ThirdPartyLoginFailureEvent event)
    {
        if(debug)
        {
            TraceLog.d(TAG, "[AccountActivity] onAccountOtherLoginFailure()");
        }

        if(event!=null && event.activity!=null && !event.activity.isFinishing())
        {
            event.activity.finish();
        }

        // The failure message is shown only when the event carries non-empty text; a null event
        // skips both event-based steps.
        if(event!=null && !TextUtils.isEmpty(event.message))
        {
            CustomToast.getInstance().show(event.message);
        }

        hideProgress();
        cancelLogin();
        finish();
    }

    /**
     * Public so code outside this class can raise the overlay while a social login runs.
     */
    public void showProgress()
    {
        progressLayout.setVisibility(View.VISIBLE);
    }

    public void hideProgress()
    {
        progressLayout.setVisibility(View.GONE);
    }

}
