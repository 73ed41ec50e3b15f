/*
 * Activity with an empty layout that receives the Weibo client's share result and relays it to
 * PlatformWeiboSSOShare. It creates and registers its own WbShareHandler and feeds it the
 * launching intent in onCreate and later intents in onNewIntent. Each WbShareCallback method
 * broadcasts a result code over LocalBroadcastManager and then finishes the activity.
 */
package com.renvozo.libmtsns.SinaWeibo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RelativeLayout;

import com.renvozo.libmtsns.framwork.PlatformFactory;
import com.renvozo.libmtsns.framwork.parser.Logger;
import com.renvozo.libmtsns.framwork.parser.PackageNames;
import com.renvozo.libmtsns.framwork.platform.SnsBaseActivity;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;

public class WeiboBaseActivity extends SnsBaseActivity implements WbShareCallback {
    private WbShareHandler shareHandler = null;

    // 结果码: 0成功, 1取消, 2失败
    private void broadcastResult(int errcode) {
        // The action and the errCode and package extras must match what ShareResultReceiver reads;
        // the package lets the receiver ignore other apps' results.
        Intent intent = new Intent("com.renvozo.libmtsns.Weibo.MessageFilter");
        intent.putExtra("errCode", errcode);
        intent.putExtra("package", PackageNames.getPackageName(this));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        Logger.debug( "WeiboBaseActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(new RelativeLayout(this));
        PlatformSinaWeiboConfig config = (PlatformSinaWeiboConfig) PlatformFactory.getConfig(this, PlatformSinaWeibo.class);

        shareHandler = new WbShareHandler(this);
        shareHandler.registerApp();
        // 处理微博客户端返回的分享结果
        try {
            // Exceptions from parsing the result intent are printed and swallowed instead of
            // crashing the activity.
            shareHandler.doResultIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Guards against an intent arriving before onCreate has created the handler.
        if (shareHandler != null) {
            try {
                shareHandler.doResultIntent(intent, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onWbShareSuccess() {
        Logger.debug( "WeiboBaseActivity onWbShareSuccess");
        broadcastResult(0);
        // Every callback finishes right after broadcasting, so the activity relays one result per
        // launch.
        finish();
    }

    @Override
    public void onWbShareCancel() {
        Logger.debug( "WeiboBaseActivity onWbShareCancel");
        broadcastResult(1);
        finish();
    }

    @Override
    public void onWbShareFail() {
        Logger.debug( "WeiboBaseActivity onWbShareFail");
        broadcastResult(2);
        finish();
    }
}
