/*
 * Maps the two supported character encodings to the integer codes used to select them.
 */
package com.wellebex.jrescloud.trace.context.constants;

import com.wellebex.jrescloud.trace.util.StringUtils;

public enum Encode {

    GBK(0),
    UTF8(1);

    private final int type;

    Encode(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public static Encode getEncode(int input) {
        for (Encode encode : Encode.values()) {
            if (input == encode.type) {
                return encode;
            }
        }
        throw new IllegalArgumentException("不支持的Encode值");
    }

    /**
     * Matching ignores case and hyphens, so "utf-8" becomes "UTF8" and matches UTF8; blank or
     * unrecognised input falls back to UTF8 instead of throwing like the int overload.
     */
    public static Encode getEncode(String input) {
        for (Encode encode : Encode.values()) {
            if (StringUtils.isNotBlank(input) &&
                    (input.toUpperCase().equals(encode.name()) || input.replaceAll("-", "").toUpperCase().equals(encode.name())))
                return encode;
        }
        return UTF8;
    }
}
