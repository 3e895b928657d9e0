package com.wellebex.jrescloud.common.t2.util;

/**
 * Integer/byte conversions in network order (most significant byte first), as the frame header
 * of the T3 codec is written: a 4-byte length whose first byte, zero for frames under 16 MB, is
 * then overwritten by a check byte.
 */
public final class ByteArrayUtil {

    private ByteArrayUtil() {
    }

    public static byte[] intToByteArray_C(int value) {
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
    }

    public static int byteArrayToInt_C(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }
}
