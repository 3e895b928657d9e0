package com.wellebex.jrescloud.common.t2.event;

import com.wellebex.jrescloud.common.t2.util.ByteArrayStream;

import java.nio.charset.Charset;

/**
 * Writes the primitive items of the event and pack formats: numbers in network order, byte
 * arrays and strings as a 4-byte length (-1 for null) followed by the bytes, strings encoded in
 * the given charset.
 */
final class BinWriter {

    private final ByteArrayStream out = new ByteArrayStream(256);
    private final Charset charset;

    BinWriter(String charset) {
        this.charset = Charset.forName(charset);
    }

    void writeByte(int v) {
        out.write(v);
    }

    void writeInt(int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    void writeLong(long v) {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    void writeBytes(byte[] b) {
        if (b == null) {
            writeInt(-1);
        } else {
            writeInt(b.length);
            out.write(b);
        }
    }

    void writeString(String s) {
        writeBytes(s == null ? null : s.getBytes(charset));
    }

    byte[] toByteArray() {
        return out.toByteArray();
    }
}
