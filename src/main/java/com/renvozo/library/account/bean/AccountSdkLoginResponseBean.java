/*
 * Login endpoint reply: a meta status and the raw response object, exposed through getters only.
 */
package com.renvozo.library.account.bean;

import com.google.gson.JsonObject;

/**
 * 登录接口的返回：meta.code 为 0 表示成功，response 为登录结果（保留原样的 JSON，
 * 其中的 user 等节点在保存时解析）。
 */
public class AccountSdkLoginResponseBean {
    private MetaBean meta;
    /**
     * Kept as a raw Gson tree, so nested nodes are not bound to a class here.
     */
    private JsonObject response;

    public MetaBean getMeta() {
        return meta;
    }

    public JsonObject getResponse() {
        return response;
    }

    public static class MetaBean {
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
