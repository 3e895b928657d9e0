package com.wellebex.jrescloud.common.util;

/**
 * Opens configured secrets that were stored wrapped (encrypted). Neither the wrapping format nor
 * a key is part of this code base, so no value is recognised as wrapped: every value is
 * returned unchanged, and a secret must be configured in plain text.
 */
public final class EncryptWrappedUtils {

    private EncryptWrappedUtils() {
    }

    public static String getEncryptWrappedValue(String value) {
        return value;
    }
}
