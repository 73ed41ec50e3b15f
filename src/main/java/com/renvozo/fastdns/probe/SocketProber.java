package com.renvozo.fastdns.probe;

/**
 * 基于 socket 的可用性探测器
 *
 */
public interface SocketProber {

    /**
     * 探测当前 socket 地址是否可用
     *
     * @param socketAddr    要探测的 socket 地址
     * @param port          要探测的端口
     * @param timeout       设定超时时长，以毫秒为单位
     * @return              返回 true 为不可用
     */
    boolean probe(String socketAddr, int port, int timeout);

    /**
     * Each call builds a new TCP prober, so no instance is shared.
     */
    class Factory {

        public static SocketProber create() {
            return new TcpSocketProber();
        }
    }
}
