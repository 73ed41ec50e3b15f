/*
 * Abstract WeChat callback activity that turns a pay response into a sticky PayResultEvent on the
 * default EventBus and then closes itself. Other response types are ignored, but the activity
 * still finishes.
 */
package com.renvozo.meiyin.app.pay.wxpay;

import com.renvozo.libmtsns.Weixin.WXBaseEntryActivity;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.app.pay.event.PayResultEvent;
import com.renvozo.meiyin.util.TraceLog;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信支付结果回调入口 Entry
 */
public abstract class MeiYinWXPayEntryActivity extends WXBaseEntryActivity {
    private static final boolean DEG = MeiYin.isDebug();
    private static final String TAG = "WXPayEntryActivity";

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            try {
                if (DEG) TraceLog.d(TAG, "postSticky(new PayResultEvent()");
                // Sticky posting lets a subscriber that registers after this activity has finished
                // still receive the result; an exception from the constructor is only printed.
                EventBus.getDefault().postSticky(new PayResultEvent(PayResultEvent.TYPE_PAY_BY_WX, baseResp));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
