/*
 * Hands one image file to an external sharing SDK and relays the outcome to a caller-supplied
 * listener. start stores the listener statically and passes the image path as an extra. onCreate
 * resolves the client key, checks that the target app is installed and builds the response
 * handler. onResume sends the request once and finishes on the following resume. Responses reach
 * the handler through handleIntent, from both the launching intent and onNewIntent, and every
 * outcome is reported under the platform string "meipai".
 */
package com.renvozo.diy.app.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renvozo.libmtsns.framwork.util.ClientIdResolver;
import com.renvozo.meipaimv.sdk.modelmsg.MeipaiImageObject;
import com.renvozo.meipaimv.sdk.modelmsg.MeipaiMessage;
import com.renvozo.meipaimv.sdk.modelmsg.MeipaiSendMessageRequest;
import com.renvozo.meipaimv.sdk.openapi.IMeipaiAPIEventHandler;
import com.renvozo.meipaimv.sdk.openapi.MeipaiAPIFactory;
import com.renvozo.meipaimv.sdk.openapi.MeipaiApiImpl;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.share.SNSShareHelper;
import com.renvozo.meiyin.widget.toast.CustomToast;

public class MeiPaiShareActivity extends MeiYinBaseActivity{
    /**
     * Static so that start can hand the listener over before the activity exists. It stays set
     * after the activity finishes and is replaced by the next start call.
     */
    private static SNSShareHelper.SNSShareActionListener shareListener;
    private IMeipaiAPIEventHandler eventHandler;
    private MeipaiApiImpl api;
    /**
     * Set by the first onResume when the request is sent. A later resume means the user has come
     * back, so the activity finishes instead of sending again.
     */
    private boolean launched = false;

    public static void start(Context context,SNSShareHelper.SNSShareActionListener listener,String path){
        shareListener = listener;
        Intent intent = new Intent();
        intent.putExtra("image_path",path);
        intent.setClass(context,MeiPaiShareActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As the root of its task, the activity finishes without sharing and without notifying the
        // listener.
        if (isTaskRoot()) {
            finish();
            return;
        }

        String key;
        // If the client id cannot be resolved, this is reported as a failure with code -1011, the
        // same code used for SDK errors below, and the activity closes.
        try {
            key = ClientIdResolver.resolve(getString(R.string.meipai_client_id), false);
        } catch (Exception e) {
            e.printStackTrace();
            CustomToast.getInstance().show(R.string.meiyin_share_failure);
            if(shareListener != null) {
                shareListener.onShareFailed("meipai", -1011);
            }
            finish();
            return;
        }
        api = MeipaiAPIFactory.createMeipaiApi(this,key,true);
        // When the target app is missing, the user gets a toast naming it, the listener gets code
        // -1006, and nothing is sent.
        if (!api.isMeipaiAppInstalled()) {
            CustomToast.getInstance().show(getString(R.string.meiyin_share_uninstall_message,getString(R.string.meiyin_share_meipai)));
            if(shareListener != null) {
                shareListener.onShareFailed("meipai", -1006);
            }
            finish();
            return;
        }
        // Maps SDK result codes to listener calls. -2 reports -1008 without a toast. -3 and -4
        // toast and report -1011. -5 toasts and reports -1006. 0 toasts and reports success. Any
        // other code is ignored.
        eventHandler = response -> {
            switch (response.errCode) {
                case -2:
                    if (shareListener != null) {
                        shareListener.onShareFailed("meipai", -1008);
                    }
                    break;
                case -4:
                case -3:
                    //失败
                    CustomToast.getInstance().show(R.string.meiyin_share_failure);
                    if (shareListener != null) {
                        shareListener.onShareFailed("meipai", -1011);
                    }
                    break;
                case -5:
                    //未安装
                    CustomToast.getInstance().show(getString(R.string.meiyin_share_uninstall_message, getString(R.string.meiyin_share_meipai)));
                    if (shareListener != null) {
                        shareListener.onShareFailed("meipai", -1006);
                    }
                    break;
                case 0:
                    //成功
                    CustomToast.getInstance().show(R.string.meiyin_share_success);
                    if (shareListener != null) {
                        shareListener.onShareSuccess("meipai");
                    }
                    break;
            }
        };

        // The launching intent is also passed, so a response that arrives by starting this
        // activity is handled too.
        api.handleIntent(getIntent(),eventHandler);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Relies on onCreate having passed all its early exits, since only then are api and
        // eventHandler set.
        api.handleIntent(intent,eventHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(launched){
            finish();
            return;
        }
        launched = true;
        // Reads the extra that start wrote under "image_path".
        String path = getIntent().getStringExtra("image_path");
        shareImage(path);
    }

    private void shareImage(String path){
        MeipaiMessage meipaiMessage = new MeipaiMessage();
        MeipaiImageObject imageObject = new MeipaiImageObject();
        imageObject.imagePath = path;
        meipaiMessage.setMediaObject(imageObject);
        MeipaiSendMessageRequest request = new MeipaiSendMessageRequest();
        request.setMessage(meipaiMessage);
        // The current time in milliseconds serves as the request's transaction id.
        request.setTransaction(String.valueOf(System.currentTimeMillis()));
        request.setScene(1);
        api.sendRequest(this,request);
        // onShareStart fires after sendRequest returns, so the listener sees the start before any
        // result delivered through onNewIntent.
        if(shareListener != null) {
            shareListener.onShareStart("meipai");
        }

    }
}
