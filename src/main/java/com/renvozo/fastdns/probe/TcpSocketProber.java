/*
 * Tests reachability by opening a TCP connection, returning true when the address is unusable.
 */
package com.renvozo.fastdns.probe;

import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpSocketProber implements SocketProber {

    @Override
    public boolean probe(String socketAddr, int port, int timeout) {

        Socket socket = new Socket();
        boolean success = false;

        try {
            // A refused, timed-out or otherwise failing connect throws, and the method returns
            // true. The finally block still runs and closes the socket only if it connected.
            socket.connect(new InetSocketAddress(socketAddr, port), timeout);
            success = socket.isConnected();
        } catch (Throwable exp) {
            return true;
        } finally {
            if(socket.isConnected()) {
                try {
                    socket.close();
                } catch (Throwable exp) {}
            }
        }

        // true   socket 地址证明不可用
        // false  socket 地址可以正常使用
        return !success;
    }
}
