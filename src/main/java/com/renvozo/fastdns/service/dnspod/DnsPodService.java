/*
 * Resolves a hostname through an HTTP DNS endpoint and turns the reply into a DnsResult. lookup
 * builds the query parameters, buildUrl joins them onto serverUrl, openConnection sets timeouts,
 * readResponse reads the body and closeConnection disconnects. If both loginId and desKey are set,
 * the hostname goes out as DES-encrypted hex and the body is decrypted with the same key before
 * parseResponse splits it into records. Failures come back as failure results built by errorResult
 * rather than as exceptions, except where a subclass overrides the protected steps.
 */
package com.renvozo.fastdns.service.dnspod;

import android.text.TextUtils;

import com.renvozo.fastdns.Fastdns;
import com.renvozo.fastdns.FastdnsUtils;
import com.renvozo.fastdns.log.Logger;
import com.renvozo.fastdns.util.SystemDnsResolver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * 通过DNSPod的HTTP DNS接口解析域名
 * <p>
 */
public class DnsPodService implements Fastdns.DnsService {

    /**
     * Static and protected, so one value is shared by every instance and can be reassigned from a
     * subclass.
     */
    protected static String serverUrl = "http://119.29.29.29/d";
    /**
     * Zero here, together with an empty desKey, means no encryption; isAuthConfigured needs a
     * non-zero id and a non-empty key.
     */
    protected int loginId = 0;
    protected String desKey = "";


    public DnsPodService() {
    }

    /**
     * With {@code loginId} and {@code desKey} set, the hostname is sent DES-encrypted
     * and the response is decrypted with the same key.
     */
    public DnsPodService(int loginId, String desKey) {
        this.loginId = loginId;
        this.desKey = desKey;
    }

    @Override
    public Fastdns.DnsResult lookup(String hostname) {

        Map<String, String> params = new HashMap<>();
        // encryptHostname returns the plain hostname when auth is off or encryption throws.
        params.put("dn", encryptHostname(hostname));
        params.put("ttl", "1");
        if (isAuthConfigured()) {
            // The id is added under the same isAuthConfigured check that chose encryption, so it
            // is sent exactly when the name is encrypted.
            params.put("id", String.valueOf(loginId));
        }

        // null only when building the URL or opening the connection threw.
        URLConnection conn = openConnection(serverUrl, params);
        if (conn == null) {
            return errorResult("Open DNSPod connection failed!");
        }
        // readResponse returns an empty string on any failure, including a non-200 status, so
        // these cases end in the "Response is empty" branch below.
        String s = readResponse(conn);
        closeConnection(conn);

        // Decryption runs only when auth is configured; a decryption failure yields an empty
        // string and so also reaches the empty-response error.
        s = decryptResponse(s, desKey);

        if (!TextUtils.isEmpty(s)) {
            return parseResponse(hostname, s);
        } else {
            return errorResult("Response is empty!");
        }
    }


    protected Fastdns.DnsResult errorResult(String message) {
        return Fastdns.DnsResult.failure(message, getServiceName());
    }

    protected String getServiceName() {
        return "DNSPodService";
    }

    /**
     * Decodes the hex body to bytes, then decrypts with DES/ECB/PKCS5Padding using the UTF-8 bytes
     * of the key; a key shorter than eight bytes makes Cipher.init throw, and that is caught here.
     * The plaintext is decoded with the platform default charset.
     */
    protected String decryptResponse(String s, String desKey) {
        if (!TextUtils.isEmpty(s) && isAuthConfigured()) {

            try {
                SecretKeySpec key = new SecretKeySpec(desKey.getBytes("utf-8"), "DES");
                Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, key);
                byte[] result = c.doFinal(hexToBytes(s));
                s = new String(result);
            } catch (Exception e) {
                s = "";
                Logger.warn("Decode DNSPod failed! reason: \r\n %s", e.getMessage());
            }

        }
        return s;
    }


    /**
     * Connects, checks the status and concatenates the body lines with no separator, so a
     * multi-line body becomes one string.
     */
    protected String readResponse(URLConnection conn) {

        try {
            conn.connect();
            InputStream is = conn.getInputStream();

            if (conn instanceof HttpURLConnection) {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                // The check comes after getInputStream, so a status that getInputStream already
                // rejects goes to the outer catch; any other non-200 status is thrown here, and
                // both cases return an empty string.
                if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("DNSPod response code != 200");
                }
            }

            StringBuilder sb = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(
                        new InputStreamReader(is));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (Throwable e) {
                // keep what was read so far
                Logger.error(e);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
            return sb.toString();
        } catch (Throwable e) {
            Logger.error(e);
            return "";
        }
    }

    /**
     * Only an HttpURLConnection has disconnect; other connection types are left alone.
     */
    protected void closeConnection(URLConnection conn) {
        if (conn instanceof HttpURLConnection) {
            ((HttpURLConnection) conn).disconnect();
        }
    }

    /**
     * Uses a 2000 ms connect timeout and a 1000 ms read timeout. If URL or connection creation
     * throws, the error is logged and null is returned; if a setter throws, the partly set-up
     * connection is still returned.
     */
    protected URLConnection openConnection(String serviceUrl, Map<String, String> params) {
        URL url;
        URLConnection conn = null;
        try {
            url = new URL(buildUrl(serviceUrl, params));
            conn = url.openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(1000);
        } catch (Throwable e) {
            Logger.error(e);
        }
        return conn;
    }


    /**
     * Values are appended without URL encoding, in HashMap iteration order; for example {dn=a.com,
     * ttl=1} gives serviceUrl?dn=a.com&ttl=1, with the pairs in either order. deleteCharAt then
     * removes the trailing '&'.
     */
    protected String buildUrl(String serviceUrl,
                              Map<String, String> params) {
        StringBuilder urlBuilder = new StringBuilder(serviceUrl);
        if (params != null && !params.isEmpty()) {
            urlBuilder.append("?");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
            urlBuilder.deleteCharAt(urlBuilder.length() - 1);
        }
        return urlBuilder.toString();
    }

    private Fastdns.DnsResult parseResponse(String originalDomain, String s) {
        try {
            Fastdns.DnsResult result = new Fastdns.DnsResult();
            // The body is read as semicolon-separated entries, then a comma and a TTL; for example
            // "a;b,120" gives entries a and b with TTL 120. Without the comma, or with a TTL that
            // is not positive, the TTL stays 30.
            String[] array = s.split(",");
            String[] ipList = array[0].split(";");
            int ttl = 30;

            if (array.length >= 2) {
                int t = parseTtl(array[1]);
                if (t > 0) {
                    ttl = t;
                }
            }

            // The array is sized for every entry, entries that are not IP addresses are skipped,
            // and copyOf then trims it to the count kept.
            result.records = new Fastdns.DnsRecord[ipList.length];
            int count = 0;
            for (int i = 0; i < ipList.length; i++) {
                if (!FastdnsUtils.isIpAddress(ipList[i])) {    //It may be domain
                    continue;
                }
                Fastdns.DnsRecord record = new Fastdns.DnsRecord(ipList[i], getServiceName(), ttl, originalDomain, "");
                result.records[count++] = record;
            }
            result.records = Arrays.copyOf(result.records, count);
            result.dnsServers = SystemDnsResolver.joinServers(new String[]{"119.29.29.29"}, "http");
            result.serviceName = getServiceName();
            return result;

        } catch (Throwable e) {
            // This also covers a body made only of commas, which splits to an empty array so that
            // array[0] throws.
            return errorResult("Parse DNSPod response failed!");
        }

    }

    /**
     * Returns -1 for an empty or non-numeric string, which the caller treats the same as no TTL.
     */
    private int parseTtl(String ttl) {
        int t = -1;
        if (!TextUtils.isEmpty(ttl)) {
            try {
                t = Integer.valueOf(ttl);
            } catch (Exception e) {
            }
        }
        return t;
    }

    private boolean isAuthConfigured() {
        return !TextUtils.isEmpty(desKey) && loginId != 0;
    }

    /**
     * Encrypts the UTF-8 hostname with DES/ECB/PKCS5Padding and sends it as lowercase hex. On
     * failure the error is logged and the plain hostname is used.
     */
    private String encryptHostname(String hostname) {
        if (isAuthConfigured()) {
            try {
                SecretKeySpec key = new SecretKeySpec(desKey.getBytes("utf-8"), "DES");
                Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
                c.init(Cipher.ENCRYPT_MODE, key);
                byte[] result = c.doFinal(hostname.getBytes("utf-8"));
                return bytesToHex(result);
            } catch (Exception e) {
                Logger.error(e, "Encode hostname for DNSPod.");
            }
        }

        return hostname;
    }


    /**
     * Maps an uppercase hex digit to 0-15; hexToBytes uppercases its input first so lowercase
     * digits also match.
     */
    private static byte hexCharToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Each pair of characters becomes one byte; an odd trailing character is dropped because l =
     * length / 2, so "0A1" gives the single byte 0x0A. Returns null for null or empty input.
     */
    private static byte[] hexToBytes(String src) {
        if (src == null || src.equals("")) {
            return null;
        }
        src = src.toUpperCase();
        int l = src.length() / 2;
        char[] chs = src.toCharArray();
        byte[] b = new byte[l];
        for (int i = 0; i < l; i++) {
            int pos = i * 2;
            b[i] = (byte) (hexCharToByte(chs[pos]) << 4 | hexCharToByte(chs[pos + 1]));
        }
        return b;
    }


    /**
     * Pads each byte to two lowercase digits (0x0A gives "0a"); the result can go back through
     * hexToBytes because that method uppercases. Returns null for a null or empty array.
     */
    private static String bytesToHex(byte[] b) {
        StringBuilder buffer = new StringBuilder("");
        if (b == null || b.length <= 0) {
            return null;
        }
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xFF;
            String h = Integer.toHexString(v);
            if (h.length() < 2) {
                buffer.append(0);
            }
            buffer.append(h);
        }
        return buffer.toString();
    }
}
