/*
 * Decompresses a hand-built LZO1X block with MiniLZO and checks the output and the error codes.
 * lzo1x_decompress takes the input, the number of input bytes to use, an output array, and an MInt
 * that receives the output length. When the output array is too small, it returns
 * LZO_E_OUTPUT_OVERRUN yet still sets the full length, so a caller can allocate that size and
 * retry.
 */
package com.wellebex.jrescloud.common.t2.util.jvcompress.lzo;

import com.wellebex.jrescloud.common.t2.util.ByteArrayStream;
import com.wellebex.jrescloud.common.t2.util.jvcompress.MInt;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class MiniLZOTest {

    /**
     * Its length is 274, which equals the literal run 3 + 15 + 255 + 1 written before it in the
     * block.
     */
    private static final byte[] LONG_RUN = new byte[274];

    static {
        for (int i = 0; i < LONG_RUN.length; i++) {
            LONG_RUN[i] = (byte) ('a' + i % 26);
        }
    }

    /** A hand-assembled LZO1X block: literal runs and back-references of several encodings. */
    private static byte[] block() {
        ByteArrayStream b = new ByteArrayStream(400);
        b.write(17 + 7);                                    // first byte: 7 literals
        b.write("Hello, ".getBytes(StandardCharsets.US_ASCII));
        b.write(new byte[] { 32 + 12, 6 << 2, 0 });           // 14 bytes from distance 7 (overlapping)
        b.write(2);                                         // literal run of 3 + 2
        b.write("world".getBytes(StandardCharsets.US_ASCII));
        b.write(new byte[] { (byte) (0x80 | 3 << 2 | 1), 1 }); // 5 bytes from distance 12, then 1 literal
        b.write('!');
        b.write(new byte[] { 0, 0 });                         // after 1 literal: 2 bytes from distance 1
        b.write(new byte[] { 0, 0, 1 });                      // literal run of 3 + 15 + 255 + 1
        b.write(LONG_RUN);
        b.write(new byte[] { 0x11, 0, 0 });                   // end of stream
        return b.toByteArray();
    }

    private static byte[] expected() {
        // The head is the tokens above traced. "Hello, " is 7 literals, and the 14-byte
        // overlapping copy repeats it twice. Then come "world", then "Hello" copied from distance
        // 12, then '!', then "!!" copied from distance 1, for 34 bytes in all.
        byte[] head = "Hello, Hello, Hello, worldHello!!!".getBytes(StandardCharsets.US_ASCII);
        byte[] all = Arrays.copyOf(head, head.length + LONG_RUN.length);
        System.arraycopy(LONG_RUN, 0, all, head.length, LONG_RUN.length);
        return all;
    }

    @Test
    void decompressesLzo1xBlockRetryingWithTheReportedSize() {
        byte[] in = block();
        MInt outLen = new MInt();
        byte[] small = new byte[in.length];
        // An output array only as large as the input overruns, yet outLen reports the full size.
        assertEquals(MiniLZO.LZO_E_OUTPUT_OVERRUN, MiniLZO.lzo1x_decompress(in, in.length, small, outLen));
        assertEquals(expected().length, outLen.v);

        byte[] out = new byte[outLen.v];
        // A second call with exactly the reported size succeeds.
        assertEquals(MiniLZO.LZO_E_OK, MiniLZO.lzo1x_decompress(in, in.length, out, outLen));
        assertArrayEquals(expected(), out);
    }

    @Test
    void damagedBlocksAreReported() {
        byte[] in = block();
        MInt outLen = new MInt();
        byte[] out = new byte[1024];
        // Leaving out the last input byte cuts the end marker short.
        assertEquals(MiniLZO.LZO_E_INPUT_OVERRUN, MiniLZO.lzo1x_decompress(in, in.length - 1, out, outLen));
        // Two literals are followed by a copy reaching further back than the two bytes written so
        // far.
        byte[] tooFar = { 17 + 2, 'a', 'b', 32 + 1, 9 << 2, 0, 0x11, 0, 0 };
        assertEquals(MiniLZO.LZO_E_LOOKBEHIND_OVERRUN, MiniLZO.lzo1x_decompress(tooFar, tooFar.length, out, outLen));
        // One byte after the end marker is reported as input not consumed.
        byte[] trailing = Arrays.copyOf(in, in.length + 1);
        assertEquals(MiniLZO.LZO_E_INPUT_NOT_CONSUMED, MiniLZO.lzo1x_decompress(trailing, trailing.length, out, outLen));
    }
}
