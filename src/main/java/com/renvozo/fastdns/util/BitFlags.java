/*
 * Accumulates flags as bits of one int.
 */
package com.renvozo.fastdns.util;

/**
 * 巧用二进制位来设置标志位
 *
 */
public final class BitFlags {

    private int bits;

    public BitFlags() {
        bits = 0;
    }

    public int getBits() {
        return bits;
    }

    /**
     * Sets bit number offset and returns this for chaining; addFlag(0).addFlag(3) gives 9. Java
     * masks the shift count to five bits, so offset 32 sets bit 0 again.
     */
    public BitFlags addFlag(int offset) {
        bits = bits | (1 << offset);
        return this;
    }
}
