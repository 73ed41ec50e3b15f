/*
 * Event describing the outcome of a WeChat or Alipay payment. The constructor validates the pay
 * type and the response object's class, so the casts in getPayResult match mPayAppType.
 * getPayResult maps the SDK response to one of the PAY_RESULT_* codes, or to -1 for an
 * unrecognized case or an exception. MeiYinWXPayEntryActivity posts this event as a sticky
 * EventBus event for WeChat.
 */
package com.renvozo.meiyin.app.pay.event;

import android.text.TextUtils;

import com.renvozo.meiyin.app.pay.alipay.AliPayResult;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResultEvent {
    /**
     * Result codes returned by getPayResult; -1 is used alongside them for unmapped or invalid
     * responses.
     */
    public static final int PAY_RESULT_PAY_SUCCESS = 1;
    public static final int PAY_RESULT_PAY_FAIL = 2;
    public static final int PAY_RESULT_PAY_CANCEL = 3;
    public static final int PAY_RESULT_CONNECT_ERROR = 4;
    public static final int PAY_RESULT_AUTH_ERROR = 5;
    public static final int PAY_RESULT_UNSUPPORT = 6;
    public static final int PAY_RESULT_REPEAT = 7;
    //支付类型
    public static final int TYPE_PAY_BY_WX = 1;
    public static final int TYPE_PAY_BY_ALI = 2;

    public final int mPayAppType;//支付类型
    public final Object mPayResponseObj;//支付结果的响应对象

    /**
     * 支付结果响应数据类
     *
     * @param payType 支付类型
     * @param obj     支付结果响应类实例对象
     */
    public PayResultEvent(int payType, Object obj) throws Exception {
        // Checks run in order: unknown type, then null object, then class mismatch. Each raises
        // IllegalArgumentException before any field is set.
        boolean payForWX = payType == TYPE_PAY_BY_WX;
        boolean payForALi = payType == TYPE_PAY_BY_ALI;
        if (!payForWX && !payForALi) throw new IllegalArgumentException("传入支付类型不支持");
        if (obj == null) throw new IllegalArgumentException("传入的响应对应不应该为空");
        if (payForWX) {
            // A WeChat response must also be a pay response, so a BaseResp of any other command
            // type is rejected here.
            if (!(obj instanceof BaseResp) || (((BaseResp) obj).getType() != ConstantsAPI.COMMAND_PAY_BY_WX))
                throw new IllegalArgumentException("传入的响应类实例类型有误，或者不是支付结果的响应类");
        } else {//ali
            if (!(obj instanceof AliPayResult)) throw new IllegalArgumentException("传入的响应类实例类型有误");
        }
        mPayAppType = payType;
        mPayResponseObj = obj;
    }

    public int getPayResult() {
        int payResult;
        try {
            // After constructor validation only the two pay types reach this switch; the catch
            // turns a failed cast or a mapping error into -1.
            switch (mPayAppType) {
                case TYPE_PAY_BY_WX:
                    BaseResp wxRespObj = (BaseResp) mPayResponseObj;
                    payResult = wxPayResultOperation(wxRespObj);
                    break;
                case TYPE_PAY_BY_ALI:
                    AliPayResult aliRespObj = (AliPayResult) mPayResponseObj;
                    payResult = aliPayResultOperation(aliRespObj);
                    break;
                default:
                    payResult = -1;//错误的
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return payResult;
    }

    private int wxPayResultOperation(BaseResp respObj) {
        if (respObj != null)
            switch (respObj.errCode) {
                case BaseResp.ErrCode.ERR_OK://0
                    return PayResultEvent.PAY_RESULT_PAY_SUCCESS;// 支付成功
                case BaseResp.ErrCode.ERR_USER_CANCEL://-2
                    return PayResultEvent.PAY_RESULT_PAY_CANCEL;//支付取消
                case BaseResp.ErrCode.ERR_AUTH_DENIED://-4
                    return PayResultEvent.PAY_RESULT_AUTH_ERROR;//授权失败
                case BaseResp.ErrCode.ERR_COMM://-1
                    return PayResultEvent.PAY_RESULT_PAY_FAIL;//支付失败
                case BaseResp.ErrCode.ERR_SENT_FAILED://-3
                    return PayResultEvent.PAY_RESULT_CONNECT_ERROR;// 连接失败
                case BaseResp.ErrCode.ERR_UNSUPPORT://-5
                    return PayResultEvent.PAY_RESULT_UNSUPPORT;//不支持

            }
        return -1;//错误
    }

    private int aliPayResultOperation(AliPayResult aliRespObj) {
        // Starts at PAY_RESULT_PAY_FAIL, so a null or unlisted resultStatus counts as failure
        // rather than -1; only a null result object yields -1.
        int payResult = PAY_RESULT_PAY_FAIL;
        if (aliRespObj == null) return -1;
        aliRespObj.getResult();
        String resultStatus = aliRespObj.getResultStatus();
        // resultStatus is compared as a string; for example, "6001" yields PAY_RESULT_PAY_CANCEL
        // and "5000" yields PAY_RESULT_REPEAT.
        if (TextUtils.equals(resultStatus, "9000")) {
            payResult = PAY_RESULT_PAY_SUCCESS;
        } else if (TextUtils.equals(resultStatus, "4000")) {
            payResult = PAY_RESULT_PAY_FAIL;
        } else if (TextUtils.equals(resultStatus, "5000")) {
            payResult = PAY_RESULT_REPEAT;
        } else if (TextUtils.equals(resultStatus, "6001")) {
            payResult = PAY_RESULT_PAY_CANCEL;
        } else if (TextUtils.equals(resultStatus, "6002")) {
            payResult = PAY_RESULT_CONNECT_ERROR;
        }
        return payResult;
    }

    @Override
    public String toString() {
        return "PayResultEvent{" +
                "mPayAppType=" + mPayAppType +
                ", mPayResponseObj=" + mPayResponseObj +
                '}';
    }

}
