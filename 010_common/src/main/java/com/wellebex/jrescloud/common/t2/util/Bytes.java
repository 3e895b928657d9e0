package com.wellebex.jrescloud.common.t2.util;

import java.util.Arrays;

public final class Bytes {

    private Bytes() {
    }

    /**
     * A copy of the first {@code length} bytes, padded with zeros when longer than the source.
     */
    public static byte[] copyOf(byte[] src, int length) {
        return Arrays.copyOf(src, length);
    }
}
