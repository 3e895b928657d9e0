package com.wellebex.jrescloud.common.t2.util.jvcompress;

/**
 * A mutable int, the out-parameter of the decompressors (e.g. the decompressed length).
 */
public class MInt {

    public int v;

    public MInt() {
    }
}
