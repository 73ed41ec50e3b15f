/*
 * Resolves a domain by sending one DNS query over UDP to port 53 of the given server. resolve
 * picks a random 16-bit query id, DnsMessage builds the packet with it, sendQuery sends it and
 * waits for one reply, and DnsMessage.parseAnswers reads the reply using the same id and domain.
 * Network errors and timeouts are thrown to the caller.
 */
package com.renvozo.fastdns.service.udp;

import com.renvozo.fastdns.Fastdns;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Random;

public class DnsUdpClient {

    /**
     * One SecureRandom shared by all clients; resolve synchronizes on it while drawing ids.
     */
    private final static Random random = new SecureRandom();

    private byte[] sendQuery(byte[] queryBytes, String destServerHost, int timeout) throws Throwable {
        byte[] responseBytes = null;
        InetAddress dnsServerAddress = null;
        DatagramSocket udpSocket = null;

        try {
            dnsServerAddress = InetAddress.getByName(destServerHost);
            udpSocket = new DatagramSocket();
            DatagramPacket pack = new DatagramPacket(queryBytes, queryBytes.length);
            udpSocket.setSoTimeout(timeout);
            // Connecting the socket means only datagrams from this server and port are received.
            udpSocket.connect(dnsServerAddress, 53);
            udpSocket.send(pack);
            // getData later returns the whole 1500-byte buffer, not trimmed to the length actually
            // received.
            DatagramPacket responsePack = new DatagramPacket(new byte[1500], 1500);
            // Throws once the timeout in milliseconds passes with no reply; the finally block
            // still closes the socket.
            udpSocket.receive(responsePack);
            responseBytes = responsePack.getData();

        } finally {
            if (udpSocket != null) {
                udpSocket.close();
            }
        }
        return responseBytes;
    }


    public Fastdns.DnsRecord[] resolve(String domain, String dnsServer, int timeout) throws Throwable {
        int queryId;
        synchronized (random) {
            // Masking keeps the low 16 bits, the size of a DNS message id; for example -1 becomes
            // 65535.
            queryId = random.nextInt() & 0xFFFF;
        }

        byte[] requestBytes = DnsMessage.buildQuery(domain, queryId);
        byte[] responseBytes = sendQuery(requestBytes, dnsServer, timeout);
        if (responseBytes != null) {
            return DnsMessage.parseAnswers(responseBytes, queryId, domain);
        } else {
            return null;
        }
    }

}
