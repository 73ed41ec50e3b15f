/*
 * Payment entry activity for the WeChat SDK. When debug logging is on, it writes the key fields of
 * each incoming request and response to the log before passing them to the inherited handling. Its
 * own wxRequest and wxResponse hooks are empty.
 */
package com.renvozo.diy.wxapi;

import android.os.Bundle;
import android.util.Log;

import com.renvozo.meiyin.app.pay.wxpay.MeiYinWXPayEntryActivity;
import com.renvozo.meiyin.util.Debug;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXPayEntryActivity extends MeiYinWXPayEntryActivity {
    /**
     * Read once when the class loads; Debug.DEG decides whether the bundle dumps below run.
     */
    private static final boolean logEnabled = Debug.DEG;

    @Override
    protected void wxResponse(BaseResp resp) {

    }

    @Override
    public void onReq(BaseReq baseReq) {
        if (logEnabled) {
            Bundle bundle = new Bundle();
            // Serializes the request into a bundle so its fields can be read by their SDK keys; a
            // missing command type is logged as -1.
            baseReq.toBundle(bundle);
            Log.d("WXPayEntryActivity", "onReq() called with: req = [" +
                    "_wxapi_command_type=" + bundle.getInt("_wxapi_command_type", -1) +
                    ",_wxapi_basereq_transaction=" + bundle.getString("_wxapi_basereq_transaction") +
                    ",_wxapi_basereq_openid=" + bundle.getString("_wxapi_basereq_openid") +
                    "]");
        }
        super.onReq(baseReq);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (logEnabled) {
            Bundle bundle = new Bundle();
            baseResp.toBundle(bundle);
            Log.d("WXPayEntryActivity", "onResp() called with: resp = [" +
                    "_wxapi_command_type=" + bundle.getInt("_wxapi_command_type") +
                    ", _wxapi_baseresp_errcode=" + bundle.getInt("_wxapi_baseresp_errcode") +
                    ", _wxapi_baseresp_errstr=" + bundle.getString("_wxapi_baseresp_errstr") +
                    ", _wxapi_baseresp_transaction=" + bundle.getString("_wxapi_baseresp_transaction") +
                    ", _wxapi_baseresp_openId=" + bundle.getString("_wxapi_baseresp_openId") +
                    "]");
        }
        // The response is passed on whether or not logging ran.
        super.onResp(baseResp);
    }

    @Override
    protected void wxRequest(BaseReq req) {

    }
}
