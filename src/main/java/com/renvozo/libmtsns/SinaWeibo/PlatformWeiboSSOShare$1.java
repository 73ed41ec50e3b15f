/*
 * Weibo SDK authorization listener that reports login results to its PlatformWeiboSSOShare under
 * action 65537. On success it stores the SDK token and rebuilds a token from the access token and
 * the remaining lifetime. If that rebuilt token is valid, it saves it with the uid and optional
 * user name through SinaSession, then runs the optional callback; if not, it only shows a toast.
 * Each handler first checks share.isContextValid and does nothing when it fails. share must be set
 * before the SDK calls in, because it is dereferenced without a null check.
 */
package com.renvozo.libmtsns.SinaWeibo;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.renvozo.libmtsns.SinaWeibo.session.SinaSession;
import com.renvozo.libmtsns.framwork.model.Response;
import com.renvozo.libmtsns.framwork.parser.Logger;
import com.renvozo.libmtsns.framwork.platform.Platform;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

class PlatformWeiboSSOShare$1 implements WbAuthListener {
    PlatformWeiboSSOShare share;
    Platform.Callback callback ;

    @Override public void onSuccess(Oauth2AccessToken token) {
        Logger.info("onComplete");
        if (!share.isContextValid()) {
            return;
        }

        AccessTokenKeeper.writeAccessToken(share.getActivity(), token);
        String accessToken = token.getToken();
        // Expiry becomes seconds remaining: an expiry 7,200,000 ms after now yields "7200".
        String expires = String.valueOf((token.getExpiresTime() - System.currentTimeMillis()) / 1000);
        String uid = token.getUid();
        String refreshToken = token.getRefreshToken();
        Bundle bundle = token.getBundle();
        // userName may be null; then no user name is saved.
        String userName = bundle.getString("userName");

        Oauth2AccessToken oAuthToken = new Oauth2AccessToken(accessToken, expires);
        oAuthToken.setRefreshToken(refreshToken);
        // Validity is judged on the rebuilt token, not on the one the SDK returned.
        if (oAuthToken.isSessionValid()) {
            SinaSession.saveToken(share.getActivity(), oAuthToken, uid);
            if (userName != null) {
                SinaSession.saveUserName(share.getActivity(), userName);
            }
            // 65537: 登录
            share.notifyCancel(65537,
                    new Response(0, share.getActivity().getString(SinaResources.Strings.login_success)));
            if (callback != null) {
                callback.run();
            }
        } else {
            String code = bundle.getString("code");
            String message = share.getActivity().getString(SinaResources.Strings.weibosdk_demo_toast_auth_failed);
            // The auth code is appended to the toast only when the bundle carries a non-empty one.
            if (!TextUtils.isEmpty(code)) {
                message = message + "\nObtained the code: " + code;
            }
            Toast.makeText(share.getActivity(),
                    message, Toast.LENGTH_LONG).show();
        }
    }

    @Override public void cancel() {
        Logger.info("onCancel");
        if (!share.isContextValid()) {
            return;
        }
        share.cancelListener(65537);
    }

    @Override public void onFailure(WbConnectErrorMessage errorMessage) {
        Logger.info("onWeiboException");
        if (!share.isContextValid()) {
            return;
        }
        // SDK connection errors are reported with code -1006 and the SDK's own message.
        share.notifyCancel(65537,
                new Response(-1006, errorMessage.getErrorMessage()));
    }

}
