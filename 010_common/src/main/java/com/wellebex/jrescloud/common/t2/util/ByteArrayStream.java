package com.wellebex.jrescloud.common.t2.util;

import java.util.Arrays;

/**
 * A growable in-memory byte buffer: bytes are appended with the write methods and taken out
 * with {@link #toByteArray()}. Unlike {@link java.io.ByteArrayOutputStream} its writes declare no
 * checked exception.
 */
public class ByteArrayStream {

    private byte[] buf;
    private int count;

    public ByteArrayStream(int initialCapacity) {
        buf = new byte[Math.max(initialCapacity, 16)];
    }

    private void ensure(int extra) {
        int need = count + extra;
        if (need > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(need, buf.length << 1));
        }
    }

    public void write(int b) {
        ensure(1);
        buf[count++] = (byte) b;
    }

    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    public int size() {
        return count;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buf, count);
    }
}
