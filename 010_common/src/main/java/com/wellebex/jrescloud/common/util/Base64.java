package com.wellebex.jrescloud.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Standard (RFC 4648) Base64 text for byte arrays.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return data == null ? null : new String(java.util.Base64.getEncoder().encode(data), StandardCharsets.ISO_8859_1);
    }

    public static byte[] decode(String text) {
        return text == null ? null : java.util.Base64.getMimeDecoder().decode(text);
    }
}
