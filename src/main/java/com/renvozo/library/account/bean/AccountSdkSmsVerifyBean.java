/*
 * Reply to the SMS-code request, which reads only meta. Its code and msg have getters only.
 */
package com.renvozo.library.account.bean;

/**
 * 获取短信验证码接口的返回：meta.code 为 0 表示已发送。
 */
public class AccountSdkSmsVerifyBean {
    private MetaBean meta;

    public MetaBean getMeta() {
        return meta;
    }

    public static class MetaBean {
        /**
         * If nothing sets it, code stays 0, the value that means the code was sent.
         */
        private int code;
        private String msg;

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }
}
