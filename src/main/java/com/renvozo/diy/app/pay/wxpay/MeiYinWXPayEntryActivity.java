/*
 * Receives WeChat SDK responses and closes after each one. Pay responses are rebroadcast as a
 * sticky PayResultEvent, so a subscriber that registers later still gets the result.
 */
package com.renvozo.diy.app.pay.wxpay;

import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.app.pay.event.PayResultEvent;
import com.renvozo.diy.util.Logger;
import com.renvozo.libmtsns.Weixin.WXBaseEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信支付回调页面
 */
public abstract class MeiYinWXPayEntryActivity extends WXBaseEntryActivity {


    private static final boolean DEBUG = MeituDiy.isDebug();

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {// 微信支付
            try {
                if (DEBUG) Logger.debug("WXPayEntryActivity", "postSticky(new PayResultEvent()");
                EventBus.getDefault().postSticky(new PayResultEvent(1, resp));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached for every response type, including non-pay ones and failed posts.
        finish();
    }


}
