/*
 * Turns a plain payload into a request packet: gzip compression, AES encryption with a key
 * generated once per instance, an MD5 sign over the sign time, ciphertext and sign key, and a
 * header carrying that AES key encrypted with RSA, all behind an 8-byte length header. If any step
 * fails, buildRequestPacket logs the step and returns null. The uploader creates one instance per
 * upload run, so every packet in a run shares the same AES key.
 */
package com.renvozo.library.analytics.upload;

import android.support.annotation.Nullable;

import com.renvozo.library.analytics.sdk.codec.cipher.AesCipher;
import com.renvozo.library.analytics.sdk.codec.cipher.RsaCipher;
import com.renvozo.library.analytics.sdk.context.AnalyticsSdk;
import com.renvozo.library.analytics.sdk.log.SdkLog;
import com.renvozo.library.analytics.sdk.util.HexUtils;
import com.renvozo.library.analytics.sdk.util.Md5Utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPOutputStream;

class RequestPacketBuilder {
    private static final String TAG = "DataSecurity";

    private final String appSign;//RSA加密公钥
    private final short protocolVersion;
    /**
     * 数据加密后的签名因子
     */
    private final String signKey;
    private final String appKey;
    private final byte packetType;

    /**
     * 生成的AES加密密钥
     */
    private final byte[] aesKey;

    RequestPacketBuilder(AnalyticsSdk sdk) {
        appKey = sdk.getAppKey();
        appSign = sdk.getAppPassword();
        protocolVersion = sdk.getEtVersion();
        signKey = sdk.getRsaKey();
        packetType = sdk.getDataVersion();
        // Generated as hex text and decoded to bytes; the same bytes encrypt the payload and,
        // RSA-encrypted, go into the header.
        aesKey = HexUtils.hexToBytes(AesCipher.generateKey());
    }

    byte[] buildRequestPacket(byte[] eventData) {
        byte[] retData = null;
        byte[] gzipData = processGzip(eventData);
        if (gzipData != null) {
            byte[] aesData = encryptWithAes(gzipData);
            if (aesData != null) {
                // The same time goes into the body sign and the header, so the receiver has the
                // value the sign was built from.
                long signKeyTime = System.currentTimeMillis();
                byte[] bodySignData = buildBodySign(aesData, signKeyTime, signKey);
                if (bodySignData != null) {
                    byte[] headerData = buildHeader(packetType, protocolVersion, appKey, appSign, aesKey, signKeyTime, bodySignData);
                    if (headerData != null) {
                        short headerLen = (short) headerData.length;

                        // 加密后的数据
                        byte[] requestData = new byte[aesData.length + headerLen + 8];
                        ByteBuffer bb = ByteBuffer.wrap(requestData);
                        // 长度头(8字节)与请求头的总长度
                        short lengthHeaderLen = (short) (headerLen + 8);
                        // 请求头
                        byte[] lengthHeaderData = buildLengthHeader(requestData.length, lengthHeaderLen);
                        bb.put(lengthHeaderData);
                        bb.put(headerData);
                        bb.put(aesData);

                        retData = requestData;
                    } else {
                        SdkLog.error(TAG, "Failed call buildRequestData, header isnull.");
                    }
                } else {
                    SdkLog.error(TAG, "Failed call buildRequestData, bodySign isnull.");
                }
            } else {
                SdkLog.error(TAG, "Failed call encryptWithAes, data isnull.");
            }
        } else {
            SdkLog.error(TAG, "Failed call processGzip, data isnull.");
        }
        return retData;
    }

    private byte[] processGzip(byte[] data) {
        byte[] retData = null;
        GZIPOutputStream gzip = null;
        ByteArrayOutputStream os = null;
        try {
            os = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(os);
            gzip.write(data);
            // finish writes the remaining compressed data and the gzip trailer; without it
            // toByteArray would return incomplete output.
            gzip.finish();
            retData = os.toByteArray();
            // Returning inside try still runs the finally block that closes both streams.
            return retData;
        } catch (Exception e) {
            SdkLog.error(TAG, "Failed processGzip:" + e.getMessage());
        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (Exception ignored) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }
        }
        return retData;
    }

    /**
     * 生成请求头
     *
     * @param packetType             数据包类型
     * @param protocolVersion        协议版本
     * @param appKey                 应用KEY
     * @param appSign                应用签名
     * @param aesKey                 AES密钥
     * @param signKeyTime            加密因子时间
     * @param bodySignData           加密因子数据
     * @return Header二进制数据byte[]
     */
    @Nullable
    private static byte[] buildHeader(byte packetType, short protocolVersion, String appKey, String appSign,
                                      byte[] aesKey, long signKeyTime, byte[] bodySignData) {
        // 加密AES_KEY
        byte[] encryptData;
        try {
            encryptData = RsaCipher.encryptByPublicKey(appSign, aesKey);
        } catch (Exception e) {
            SdkLog.error(TAG,"Failed call generateHeader, RsaCipher.encryptByPublicKey:" + e.getMessage());
            return null;
        }
        // 40 is 24 fixed bytes (2 + 1 + 1 + 4 + 8 + 8) plus 16 for bodySignData, followed by the
        // RSA-encrypted AES key.
        byte[] headerData = new byte[40 + encryptData.length];
        ByteBuffer bb = ByteBuffer.wrap(headerData);
        // 协议版本 2
        bb.putShort(protocolVersion);
        // 数据分类 1
        bb.put(packetType);
        // 压缩方式 1
        bb.put((byte) 44);
        // 保留字节 4
        bb.putInt(0);

        // AppKey 8
        byte[] appKeyData = HexUtils.hexToBytes(appKey);
        // The app key must be 16 hex digits, decoding to exactly 8 bytes; any other length gives a
        // null header.
        if (appKeyData.length != 8) {
            SdkLog.error(TAG,"Failed call generateHeader, appKey hex byte len:" + appKeyData.length);
            return null;
        }
        bb.put(appKeyData);

        // Sign时间 8
        bb.putLong(signKeyTime);
        // sign数据
        bb.put(bodySignData);

        // RSA AES密钥
        bb.put(encryptData);

        return headerData;
    }

    private static byte[] buildLengthHeader(int packetLength, short headLength) {
        // 8 bytes in total: two single bytes, the 4-byte packet length and the 2-byte length of
        // this header plus the request header.
        byte[] lengthHeaderData = new byte[8];
        ByteBuffer bbLen = ByteBuffer.wrap(lengthHeaderData);
        bbLen.put((byte) 1);
        bbLen.put((byte) 3);
        bbLen.putInt(packetLength);
        bbLen.putShort(headLength);
        return lengthHeaderData;
    }

    /**
     * AES加密后的数据byte[]
     *
     * @return 加密后的数据byte[]
     */
    @Nullable
    private byte[] encryptWithAes(byte[] data) {
        return AesCipher.encrypt(aesKey, data);
    }

    /**
     * Builds sign time (8 bytes, big-endian), then the ciphertext, then the sign key bytes in the
     * platform default charset, and returns the MD5 of the whole.
     */
    private byte[] buildBodySign(byte[] data, long signKeyTime, String signKey) {
        byte[] signKeyData = signKey.getBytes();
        ByteBuffer bb = ByteBuffer.allocate(8 + data.length + signKeyData.length);
        bb.putLong(signKeyTime);
        bb.put(data);
        bb.put(signKeyData);
        return Md5Utils.md5(bb.array());
    }
}
