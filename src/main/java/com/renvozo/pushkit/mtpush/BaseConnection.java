/*
 * Shared flags for a connection: connect in progress and permanently closed.
 */
package com.renvozo.pushkit.mtpush;

/**
 * 代表连接类
 */
public abstract class BaseConnection {
    protected boolean connecting;
    protected boolean isClosed;


    public boolean isConnecting() {
        return connecting;
    }

}
