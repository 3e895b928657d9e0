/*
 * Maps the two supported encodings, GBK and UTF-8, to short code strings with Chinese
 * descriptions, fixed per constant and read through getters.
 */
package com.wellebex.jrescloud.trace.log.contants;

/**
 * @Description 支持的编码方式
 */
@Deprecated
public enum CharsetEnum {
    // gbk
    GBK("0", "gbk编码"),

    // utf-8
    UTF8("1", "utf-8编码");

    private final String charset;
    private final String desc;

    CharsetEnum(String charset, String desc) {
        this.charset = charset;
        this.desc = desc;
    }

    public String getCharset() {
        return charset;
    }

    public String getDesc() {
        return desc;
    }
}
