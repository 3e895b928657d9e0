package com.wellebex.jrescloud.rpc.constant;

/**
 * Charsets of the RPC bodies: the Java charset name and its lower-case form. (The trace module's
 * {@code trace.log.contants.CharsetEnum} holds "0"/"1" charset codes instead, so it is a
 * different type.)
 */
public enum CharsetEnum {

    UTF8("UTF-8"),

    GBK("GBK");

    private final String charset;

    CharsetEnum(String charset) {
        this.charset = charset;
    }

    public String getCharset() {
        return charset;
    }

    public String getLowerCase() {
        return charset.toLowerCase();
    }
}
