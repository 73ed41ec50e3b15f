/*
 * A request state is one of three Status values plus an optional message. LOADING and LOADED are
 * shared instances with a null message, while failed and error each build a new FAILED state with
 * the message. Both give the same status, so callers can tell them apart only by the message. The
 * private constructor leaves these four as the only ways to get a state.
 */
package com.renvozo.meiyin.network;

/**
 * 网络请求的状态：先是RUNNING，然后是SUCCESS或FAILED
 */
public class NetworkState {

    public enum Status {
        RUNNING,
        SUCCESS,
        FAILED
    }

    public static final NetworkState LOADING = new NetworkState(Status.RUNNING, null);
    public static final NetworkState LOADED = new NetworkState(Status.SUCCESS, null);

    private final Status mStatus;
    private final String mMsg;

    private NetworkState(Status status, String msg) {
        mStatus = status;
        mMsg = msg;
    }

    /**
     * 请求失败（网络错误、响应无法解析等）
     */
    public static NetworkState failed(String msg) {
        return new NetworkState(Status.FAILED, msg);
    }

    /**
     * 服务器返回错误
     */
    public static NetworkState error(String msg) {
        return new NetworkState(Status.FAILED, msg);
    }

    public Status getStatus() {
        return mStatus;
    }

    public String getMsg() {
        return mMsg;
    }
}
