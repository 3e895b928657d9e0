/*
 * Round-trips T3Event and CommonEvent_1 through packAllAttributes and the byte-array constructors,
 * in UTF-8 and in GBK. The events carry string, integer, string-array and byte-array attributes,
 * Chinese text, a timestamp, and a dataset holding a sub-dataset. Equality between the read-back
 * event and the original is the main check, so any attribute or column the packer loses fails the
 * test. The second test covers a raw byte attribute under tag 8, the change from request to
 * response, and a truncated pack.
 */
package com.wellebex.jrescloud.common.t2.event;

import com.wellebex.jrescloud.common.t2.dataset.DatasetService;
import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.exception.EventException;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

import java.nio.charset.Charset;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EventPackTest {

    /**
     * Builds two rows with one column for each of the type codes S, C, I, L, D, R and P. Only s is
     * set in the second row. Column p holds a one-row sub-dataset whose column name is Chinese.
     */
    private static IDataset dataset() {
        IDataset sub = DatasetService.getDefaultInstance().getDataset();
        sub.addColumn("名称", IDataset.TYPE_STRING);
        sub.appendRow();
        sub.updateString("名称", "子集");
        IDataset ds = DatasetService.getInstace().getDataset();
        ds.addColumn("s", 'S');
        ds.addColumn("c", 'C');
        ds.addColumn("i", 'I');
        ds.addColumn("l", 'L');
        ds.addColumn("d", 'D');
        ds.addColumn("r", 'R');
        ds.addColumn("p", 'P');
        ds.appendRow();
        ds.updateString("s", "中文值");
        ds.updateValue("c", "汉");
        ds.updateInt("i", -7);
        // 1L << 40 does not fit in an int, so the L column must keep all 64 bits.
        ds.updateLong("l", 1L << 40);
        ds.updateDouble("d", 2.5);
        // Bytes 0 and -1 check that zero and high-bit bytes survive packing.
        ds.updateByteArray("r", new byte[] { 0, -1, 3 });
        ds.updateSubDataset("p", sub);
        ds.appendRow();
        ds.updateString("s", "second");
        return ds;
    }

    /**
     * Puts the same header fields, attributes and data into either event type, so both formats are
     * tested alike.
     */
    private static void fill(AbstractEvent event) {
        event.setServiceId("svc");
        event.setServiceAlias("功能号100");
        event.setReturnCode(1);
        event.setErrorCode("2610", "错误信息");
        event.setStringAttributeValue("33", "{\"k\":\"值\"}");
        event.setIntegerAttributeValue("11", 123456789012L);
        // Null and empty entries are included so the equality check covers them.
        event.setStringArrayAttributeValue("35", new String[] { "trace", null, "span", "", "1", null });
        event.setByteArrayAttributeValue("31", new byte[] { 1, 2, (byte) 0xFE });
        event.setTimestampOn(true);
        event.addTimestamp(42L, "decode start");
        event.putEventData(dataset());
    }

    @ParameterizedTest
    @ValueSource(strings = { "UTF-8", "GBK" })
    void eventsPackToBytesAndReadBackEqual(String charset) {
        T3Event t3 = new T3Event();
        fill(t3);
        t3.setEventBody("{\"名字\":\"张三\"}");
        // The reader is given the same charset the writer used.
        T3Event t3Back = new T3Event(t3.packAllAttributes(charset), charset);
        assertEquals(t3, t3Back);
        assertEquals("{\"名字\":\"张三\"}", t3Back.getEventBody());
        // Tag 35 was set as a string array and reads back with type code A.
        assertEquals('A', t3Back.getAttributeType("35"));
        assertEquals("中文值", t3Back.getEventDatas().getDataset(0).getString("s"));
        assertEquals("子集", t3Back.getEventDatas().getDataset(0).getSubDataset("p").getString("名称"));

        CommonEvent_1 t2 = new CommonEvent_1();
        fill(t2);
        byte[] bytes = t2.packAllAttributes(charset);
        assertEquals(t2, new CommonEvent_1(bytes, charset));
        // the text really travels in the named charset
        assertTrue(contains(bytes, "错误信息".getBytes(Charset.forName(charset))));
    }

    @Test
    void bodyThatIsNoPackStaysBytesAndBrokenEventsAreRefused() {
        CommonEvent_1 event = new CommonEvent_1();
        // These five bytes are not a packed dataset.
        byte[] compressed = { 9, 8, 7, 6, 5 };
        event.setByteArrayAttributeValue("8", compressed);
        CommonEvent_1 back = new CommonEvent_1(event.packAllAttributes("UTF-8"), "UTF-8");
        // Attribute 8 is not turned into event data; it stays a raw byte attribute with the same
        // bytes.
        assertEquals(0, back.getEventDatas().getDatasetCount());
        assertTrue(back.hasAttribute("8"));
        assertArrayEquals(compressed, back.getByteArrayAttributeValue("8"));

        // a request turned into its answer drops the request body
        back.changeToresponse();
        // Event type 1 marks the answer.
        assertEquals(1, back.getEventType());
        assertFalse(back.hasAttribute("8"));

        // Even an empty T3Event packs to a readable array. Cutting its last byte makes the reader
        // throw EventException with code 98.
        byte[] good = new T3Event().packAllAttributes("UTF-8");
        EventException e = assertThrows(EventException.class,
                () -> new T3Event(Arrays.copyOf(good, good.length - 1), "UTF-8"));
        assertEquals("98", e.getErrorCode());
    }

    /**
     * Performs a plain substring search. For each start i where the needle still fits, bytes are
     * compared and the next start is tried on the first mismatch. An empty needle matches at i =
     * 0.
     */
    private static boolean contains(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
