package com.wellebex.jrescloud.common.partition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.wellebex.jrescloud.common.event.ChannelEvent;
import com.wellebex.jrescloud.common.event.ChannelEventSource;
import com.wellebex.jrescloud.common.event.DefaultPublisher;
import com.wellebex.jrescloud.common.event.Publisher;
import com.wellebex.jrescloud.common.listener.ChannelListener;
import com.wellebex.jrescloud.common.partition.manager.PartitionManager;
import com.wellebex.jrescloud.common.partition.support.PartitionContext;
import com.wellebex.jrescloud.common.partition.support.PartitionUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The lookup order and the edge rules of partition rules: enum, range (with truncation), wildcard,
 * then default.
 */
class PartitionRulesTest {

    @Test
    void lookupRules() {
        String json = "{\"service_name\":\"rules-svc\",\"location_type\":\"db\",\"group\":\"g\",\"config\":{"
                + "\"column\":\"id\",\"max_size\":3,\"truncate_type\":\"LEFT\","
                + "\"enum_rules\":{\"500\":\"pe\"},"
                + "\"range_rules\":{\"100-199,-5-3,x-9,0-9\":\"pr\"},"
                + "\"range_ext_rules\":{\"9??\":\"pq\",\"*x\":\"never\"},"
                + "\"default_node\":\"pd\"}}";
        PartitionContext.updateRoot(PartitionManager.getInstance().parseRules("idx", json), false);

        assertEquals("pe", PartitionUtils.getPartition("rules-svc", "g", "id", "500"));
        // left truncation to max_size 3: "1234567" -> "123"
        assertEquals("pr", PartitionUtils.getPartition("rules-svc", "g", "id", "1234567"));
        // malformed ranges ("-5-3", "x-9") are skipped, the well-formed one still counts
        assertEquals("pr", PartitionUtils.getPartition("rules-svc", "g", "id", "7"));
        assertEquals("pd", PartitionUtils.getPartition("rules-svc", "g", "id", "-4"));
        // '?' matches only values of the pattern's length; a pattern starting with a marker never matches
        assertEquals("pq", PartitionUtils.getPartition("rules-svc", "g", "id", "9ab"));
        assertEquals("pd", PartitionUtils.getPartition("rules-svc", "g", "id", "9abc"));
        assertEquals("pd", PartitionUtils.getPartition("rules-svc", "g", "id", "ax"));
        // an empty value takes the default node; a missing value, application or column gives none
        assertEquals("pd", PartitionUtils.getPartition("rules-svc", "g", "id", ""));
        assertNull(PartitionUtils.getPartition("rules-svc", "g", "id", null));
        assertNull(PartitionUtils.getPartition("rules-svc", "other", "id", "500"));

        PartitionContext.removeRule("idx", false);
        assertNull(PartitionUtils.getPartition("rules-svc", "g", "id", "500"));
    }

    @Test
    void aListenerAddedTwiceIsNotifiedOnce() {
        AtomicInteger calls = new AtomicInteger();
        ChannelListener listener = event -> calls.incrementAndGet();
        Publisher publisher = DefaultPublisher.getInstance();
        publisher.addListener(listener);
        publisher.addListener(listener);
        ChannelEventSource source = new ChannelEventSource();
        publisher.publishEvent(new ChannelEvent(source, ChannelEvent.Type.DATA_UPDATE));
        assertEquals(1, calls.get());
    }
}
