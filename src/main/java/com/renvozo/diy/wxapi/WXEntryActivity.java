/*
 * WeChat SDK entry activity whose request and response hooks do nothing, so handling comes only
 * from the inherited base class.
 */
package com.renvozo.diy.wxapi;

import com.renvozo.libmtsns.Weixin.WXBaseEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXEntryActivity extends WXBaseEntryActivity {

    @Override
    protected void wxRequest(BaseReq req) {
    }

    @Override
    protected void wxResponse(BaseResp resp) {
    }
}
