package com.wellebex.jrescloud.common.t2.util.jvcompress.lzo;

import com.wellebex.jrescloud.common.t2.util.jvcompress.MInt;

/**
 * LZO1X block decompression.
 * <p>
 * The stream is a sequence of literal runs and back-references. The first byte, when above 17,
 * is a run of (byte - 17) literals. After that each instruction byte is read by its range:
 * <ul>
 * <li>0..15 after a match with no trailing literals: a literal run of 3 + L bytes (L = 0 means
 * 18 + the extended length);</li>
 * <li>0..15 after a match with 1..3 trailing literals: a 2-byte match, distance (H &lt;&lt; 2) + D + 1;</li>
 * <li>0..15 after a literal run of 4 or more: a 3-byte match, distance (H &lt;&lt; 2) + D + 2049;</li>
 * <li>16..31: a match of 2 + L bytes (L = 0: extended), distance 16384 + (H &lt;&lt; 14) + D from a
 * following little-endian 16-bit word; distance 16384 ends the stream;</li>
 * <li>32..63: a match of 2 + L bytes (L = 0: extended), distance D + 1 from a following
 * little-endian 16-bit word;</li>
 * <li>64..255: a match of 3..8 bytes within 2 kB, distance (H &lt;&lt; 3) + D + 1.</li>
 * </ul>
 * Every match carries in its low two bits (S) the number of literals (0..3) copied right after
 * it. An extended length is 255 for each zero byte plus the following non-zero byte.
 * <p>
 * When the output buffer is too small, decoding goes on without writing so that
 * {@code outLen} reports the full decompressed length, and {@link #LZO_E_OUTPUT_OVERRUN} is
 * returned; the caller can retry with a buffer of that size.
 */
public final class MiniLZO {

    public static final int LZO_E_OK = 0;
    public static final int LZO_E_ERROR = -1;
    public static final int LZO_E_INPUT_OVERRUN = -4;
    public static final int LZO_E_OUTPUT_OVERRUN = -5;
    public static final int LZO_E_LOOKBEHIND_OVERRUN = -6;
    public static final int LZO_E_INPUT_NOT_CONSUMED = -8;

    private MiniLZO() {
    }

    /** Thrown inside the decoder when the input ends before the stream does. */
    private static final class InputOverrun extends RuntimeException {
        private static final long serialVersionUID = 1L;

        InputOverrun() {
            super(null, null, false, false);
        }
    }

    private static final class Decoder {
        final byte[] in;
        final int inLen;
        final byte[] out;
        int ip;
        int op;
        boolean overrun;

        Decoder(byte[] in, int inLen, byte[] out) {
            this.in = in;
            this.inLen = inLen;
            this.out = out;
        }

        int next() {
            if (ip >= inLen) {
                throw new InputOverrun();
            }
            return in[ip++] & 0xFF;
        }

        /** base + 255 per zero byte + the closing non-zero byte. */
        int extended(int base) {
            int len = base;
            int b;
            while ((b = next()) == 0) {
                len += 255;
            }
            return len + b;
        }

        void literals(int n) {
            if (ip + n > inLen) {
                throw new InputOverrun();
            }
            for (int i = 0; i < n; i++) {
                put(in[ip + i]);
            }
            ip += n;
        }

        void put(byte b) {
            if (op < out.length) {
                out[op] = b;
            } else {
                overrun = true;
            }
            op++;
        }

        /** false when the distance reaches before the start of the output. */
        boolean match(int distance, int length) {
            int from = op - distance;
            if (from < 0) {
                return false;
            }
            for (int i = 0; i < length; i++, from++) {
                // a source beyond the buffer was never stored, and then neither is the target
                put(from < out.length ? out[from] : 0);
            }
            return true;
        }
    }

    public static int lzo1x_decompress(byte[] in, int inLen, byte[] out, MInt outLen) {
        Decoder d = new Decoder(in, inLen, out);
        int status;
        try {
            status = decode(d);
        } catch (InputOverrun e) {
            status = LZO_E_INPUT_OVERRUN;
        }
        outLen.v = d.op;
        if (status == LZO_E_OK && d.overrun) {
            return LZO_E_OUTPUT_OVERRUN;
        }
        return status;
    }

    private static int decode(Decoder d) {
        // state: literals copied by the previous instruction (4 = a run of four or more)
        int state = 0;
        if (d.inLen > 0 && (d.in[0] & 0xFF) > 17) {
            int t = d.next() - 17;
            d.literals(t);
            state = t < 4 ? t : 4;
        }
        while (true) {
            int t = d.next();
            int length;
            int distance;
            int trailing;
            if (t < 16) {
                if (state == 0) {
                    length = t == 0 ? d.extended(15) + 3 : t + 3;
                    d.literals(length);
                    state = 4;
                    continue;
                }
                int h = d.next();
                trailing = t & 3;
                if (state == 4) {
                    length = 3;
                    distance = (h << 2) + ((t >> 2) & 3) + 2049;
                } else {
                    length = 2;
                    distance = (h << 2) + ((t >> 2) & 3) + 1;
                }
            } else if (t < 32) {
                int l = t & 7;
                length = (l == 0 ? d.extended(7) : l) + 2;
                int word = d.next() | (d.next() << 8);
                trailing = word & 3;
                distance = 16384 + ((t & 8) << 11) + (word >> 2);
                if (distance == 16384) {
                    break;
                }
            } else if (t < 64) {
                int l = t & 31;
                length = (l == 0 ? d.extended(31) : l) + 2;
                int word = d.next() | (d.next() << 8);
                trailing = word & 3;
                distance = (word >> 2) + 1;
            } else {
                int h = d.next();
                length = t < 128 ? 3 + ((t >> 5) & 1) : 5 + ((t >> 5) & 3);
                distance = (h << 3) + ((t >> 2) & 7) + 1;
                trailing = t & 3;
            }
            if (!d.match(distance, length)) {
                return LZO_E_LOOKBEHIND_OVERRUN;
            }
            d.literals(trailing);
            state = trailing;
        }
        if (d.ip < d.inLen) {
            return LZO_E_INPUT_NOT_CONSUMED;
        }
        return LZO_E_OK;
    }
}
