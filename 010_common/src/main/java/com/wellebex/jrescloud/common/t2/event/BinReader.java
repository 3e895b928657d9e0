package com.wellebex.jrescloud.common.t2.event;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads what {@link BinWriter} writes. Every read is bounds-checked: bytes that end early or
 * declare impossible lengths give an IllegalArgumentException.
 */
final class BinReader {

    private final byte[] buf;
    private final Charset charset;
    private int pos;

    BinReader(byte[] buf, String charset) {
        this.buf = buf;
        this.charset = Charset.forName(charset);
    }

    /** Checks that n more bytes are there. */
    void need(int n) {
        if (n < 0 || n > buf.length - pos) {
            throw new IllegalArgumentException("Truncated data at byte " + pos + " of " + buf.length);
        }
    }

    int readByte() {
        need(1);
        return buf[pos++] & 0xFF;
    }

    int readInt() {
        need(4);
        int v = ((buf[pos] & 0xFF) << 24) | ((buf[pos + 1] & 0xFF) << 16) | ((buf[pos + 2] & 0xFF) << 8)
                | (buf[pos + 3] & 0xFF);
        pos += 4;
        return v;
    }

    long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    /** A count of items that each take at least one byte. */
    int readCount() {
        int n = readInt();
        need(n);
        return n;
    }

    byte[] readBytes() {
        int n = readInt();
        if (n == -1) {
            return null;
        }
        need(n);
        byte[] b = Arrays.copyOfRange(buf, pos, pos + n);
        pos += n;
        return b;
    }

    String readString() {
        byte[] b = readBytes();
        return b == null ? null : new String(b, charset);
    }

    void expectEnd() {
        if (pos != buf.length) {
            throw new IllegalArgumentException((buf.length - pos) + " bytes left over");
        }
    }
}
