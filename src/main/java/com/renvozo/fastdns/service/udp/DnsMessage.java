/*
 * Builds a single-question A-record DNS query and reads A records from the reply, working directly
 * on big-endian byte offsets in the wire format. buildQuery and parseAnswers are paired through
 * the query id: the caller passes the same id to both, and a reply with another id is rejected.
 * Parsing keeps one read position that walks the 12-byte header, skips the echoed questions, then
 * walks each answer. Reads are bounds-checked, so a short packet throws IOException.
 */
package com.renvozo.fastdns.service.udp;

import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.service.internal.LocalService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;

/**
 * DNS 报文（RFC 1035）：生成 A 记录查询，解析应答中的 A 记录。
 */
class DnsMessage {

    private static final int TYPE_A = 1;
    private static final int TYPE_CNAME = 5;
    private static final int CLASS_IN = 1;

    static byte[] buildQuery(String domain, int id) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(512);
        // header: id, flags (RD), QDCOUNT 1, ANCOUNT/NSCOUNT/ARCOUNT 0
        writeShort(out, id);
        writeShort(out, 0x0100);
        writeShort(out, 1);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, 0);
        writeName(out, domain);
        writeShort(out, TYPE_A);
        writeShort(out, CLASS_IN);
        return out.toByteArray();
    }

    /**
     * Returns the A records of the answer section; an answer to another query id, a server error
     * code or a truncated message throws IOException.
     */
    static Fastdns.DnsRecord[] parseAnswers(byte[] response, int id, String domain) throws IOException {
        if (response == null || response.length < 12) {
            throw new IOException("DNS response too short");
        }
        int answerId = readShort(response, 0);
        if (answerId != id) {
            throw new IOException("DNS response id " + answerId + " != " + id);
        }
        int flags = readShort(response, 2);
        // Bit 15 is the QR flag, set only in responses. The low four bits are RCODE, where 0 means
        // no error, so a code such as 3 (name error) throws rather than returning an empty result.
        if ((flags & 0x8000) == 0) {
            throw new IOException("Not a DNS response");
        }
        int rcode = flags & 0x000F;
        if (rcode != 0) {
            throw new IOException("DNS response code " + rcode);
        }
        int qdCount = readShort(response, 4);
        int anCount = readShort(response, 6);

        int pos = 12;
        for (int i = 0; i < qdCount; i++) {
            pos = skipName(response, pos);
            pos += 4;
        }

        // Holds the latest CNAME target seen so far, so each A record is tagged with the alias
        // that preceded it in the section; A records before any CNAME get an empty string.
        String cname = "";
        List<Fastdns.DnsRecord> records = new LinkedList<Fastdns.DnsRecord>();
        for (int i = 0; i < anCount; i++) {
            pos = skipName(response, pos);
            check(response, pos + 10);
            int type = readShort(response, pos);
            int clazz = readShort(response, pos + 2);
            // The TTL is unsigned 32-bit, so it is built in a long. Bytes 00 01 00 00 give 65536,
            // and FF FF FF FF give 4294967295, which the clamp below turns into Integer.MAX_VALUE.
            long ttl = ((long) readShort(response, pos + 4) << 16) | readShort(response, pos + 6);
            int rdLength = readShort(response, pos + 8);
            pos += 10;
            check(response, pos + rdLength);
            if (clazz == CLASS_IN && type == TYPE_A && rdLength == 4) {
                byte[] addr = new byte[4];
                System.arraycopy(response, pos, addr, 0, 4);
                String ip = InetAddress.getByAddress(addr).getHostAddress();
                int t = ttl > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ttl;
                records.add(new Fastdns.DnsRecord(ip, LocalService.getServiceName(), t, domain, cname));
            } else if (clazz == CLASS_IN && type == TYPE_CNAME) {
                cname = readName(response, pos);
            }
            pos += rdLength;
        }
        return records.toArray(new Fastdns.DnsRecord[records.size()]);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write((v >> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    private static void writeName(ByteArrayOutputStream out, String domain) throws IOException {
        // A trailing dot is dropped, so "a.bc." and "a.bc" encode the same, and an empty name
        // writes only the terminating zero byte. Empty labels, as in "a..bc", and labels over 63
        // bytes throw, because a larger length byte would be read as a reserved or pointer form.
        String name = domain.endsWith(".") ? domain.substring(0, domain.length() - 1) : domain;
        if (name.length() > 0) {
            for (String label : name.split("\\.")) {
                byte[] bytes = label.getBytes("US-ASCII");
                if (bytes.length == 0 || bytes.length > 63) {
                    throw new IOException("Invalid label in " + domain);
                }
                out.write(bytes.length);
                out.write(bytes, 0, bytes.length);
            }
        }
        out.write(0);
    }

    private static int readShort(byte[] b, int pos) throws IOException {
        check(b, pos + 2);
        return ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
    }

    private static void check(byte[] b, int end) throws IOException {
        if (end > b.length) {
            throw new IOException("DNS response truncated");
        }
    }

    /**
     * Returns the position just after a name without decoding it. A zero byte ends the name, and a
     * byte with both top bits set starts a 2-byte compression pointer, which also ends the name in
     * place.
     */
    private static int skipName(byte[] b, int pos) throws IOException {
        while (true) {
            check(b, pos + 1);
            int len = b[pos] & 0xFF;
            if (len == 0) {
                return pos + 1;
            }
            if ((len & 0xC0) == 0xC0) {
                return pos + 2;
            }
            pos += len + 1;
        }
    }

    /**
     * Decodes a possibly compressed name by following pointers to earlier offsets. The 14-bit
     * offset comes from the low six bits of the first byte and all of the second, so C0 0C points
     * to offset 12. More than 16 jumps is treated as a loop and throws.
     */
    private static String readName(byte[] b, int pos) throws IOException {
        StringBuilder sb = new StringBuilder();
        int jumps = 0;
        while (true) {
            check(b, pos + 1);
            int len = b[pos] & 0xFF;
            if (len == 0) {
                break;
            }
            if ((len & 0xC0) == 0xC0) {
                check(b, pos + 2);
                pos = ((len & 0x3F) << 8) | (b[pos + 1] & 0xFF);
                if (++jumps > 16) {
                    throw new IOException("DNS name loop");
                }
                continue;
            }
            check(b, pos + 1 + len);
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(new String(b, pos + 1, len, "US-ASCII"));
            pos += len + 1;
        }
        return sb.toString();
    }
}
