package com.wellebex.jrescloud.common.partition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.wellebex.jrescloud.common.partition.support.PartitionUtils;
import com.wellebex.jrescloud.stub.nacos.NacosConfigServer;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

/**
 * Partition rules read by Boot from ZooKeeper and from Nacos, answered by PartitionUtils.
 */
class PartitionBootTest {

    /**
     * Builds a rule for the given service in group g1 on column custId, with max_size 4 and right
     * truncation. Range 1-10,20-30 maps to p2, pattern AB* to p3, file rule vip to p4, and
     * anything else to p0. Only the partition for enum values a and b varies, so a test can tell
     * which version of a rule is loaded.
     */
    private static String rule(String service, String enumPartition) {
        return "{\"service_name\":\"" + service + "\",\"location_type\":\"db\",\"group\":\"g1\",\"config\":{"
                + "\"column\":\"custId\",\"max_size\":4,\"truncate_type\":\"right\","
                + "\"enum_rules\":{\"a,b\":\"" + enumPartition + "\"},"
                + "\"range_rules\":{\"1-10,20-30\":\"p2\"},"
                + "\"range_ext_rules\":{\"AB*\":\"p3\"},"
                + "\"file_rules\":{\"vip\":\"p4\"},"
                + "\"default_node\":\"p0\"}}";
    }

    @Test
    void rulesFromZookeeper() throws Exception {
        try (TestingServer zk = new TestingServer();
             CuratorFramework client = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(500))) {
            client.start();
            String base = "/config/location/v1/default";
            // The vip file rule holds one value per line. The later lookup of 9002 giving p4 shows
            // that the newline-separated list is split into single values.
            client.create().creatingParentsIfNeeded().forPath(base + "/file_rules/vip", "9001\n9002".getBytes(StandardCharsets.UTF_8));
            // Each rule is a child node of rules under the same base path.
            client.create().creatingParentsIfNeeded().forPath(base + "/rules/order", bytes(rule("zk-order", "p1")));

            // The prefix matches the /v1/default tail of the node paths created above.
            Boot boot = Boot.newBuilder().setUrl(zk.getConnectString()).setPrefix("/v1/default").build();
            boot.doOpen();
            boot.start();
            try {
                // This lookup polls, because the rules may not be loaded yet right after start.
                await("p1", () -> PartitionUtils.getPartition("zk-order", "g1", "custId", "a"));
                // 25 has no enum entry and lies in 20-30, so the range rule gives p2.
                assertEquals("p2", PartitionUtils.getPartition("zk-order", "g1", "custId", "25"));
                // longer than max_size 4: the right-most four digits "0005" decide
                assertEquals("p2", PartitionUtils.getPartition("zk-order", "g1", "custId", "99990005"));
                // ABX matches the AB* wildcard.
                assertEquals("p3", PartitionUtils.getPartition("zk-order", "g1", "custId", "ABX"));
                // 9002 is the second line of the vip file rule.
                assertEquals("p4", PartitionUtils.getPartition("zk-order", "g1", "custId", "9002"));
                // 15 falls between the two ranges and matches no enum, wildcard or file value, so
                // the default node p0 answers.
                assertEquals("p0", PartitionUtils.getPartition("zk-order", "g1", "custId", "15"));
                // A column the rule does not name gives null rather than the default node.
                assertNull(PartitionUtils.getPartition("zk-order", "g1", "otherColumn", "a"));

                // a new rule node is pushed by the children watch
                client.create().forPath(base + "/rules/pay", bytes(rule("zk-pay", "p7")));
                await("p7", () -> PartitionUtils.getPartition("zk-pay", "g1", "custId", "b"));

                // a changed rule is read again on refresh
                client.setData().forPath(base + "/rules/order", bytes(rule("zk-order", "p9")));
                // After the node data is changed, doRefresh is called before awaiting the new enum
                // partition p9.
                boot.doRefresh();
                await("p9", () -> PartitionUtils.getPartition("zk-order", "g1", "custId", "a"));

                // a deleted rule node removes its rule
                client.delete().forPath(base + "/rules/pay");
                // Awaiting null shows the deleted node's service has no rule left, while zk-order
                // keeps its p9 rule.
                await(null, () -> PartitionUtils.getPartition("zk-pay", "g1", "custId", "b"));
                assertEquals("p9", PartitionUtils.getPartition("zk-order", "g1", "custId", "a"));
            } finally {
                // Boot is closed in finally, before the try-with-resources closes the Curator
                // client and the server.
                boot.doClose();
            }
        }
    }

    @Test
    void rulesFromNacos() throws Exception {
        try (NacosConfigServer nacos = new NacosConfigServer(0)) {
            Properties properties = new Properties();
            properties.setProperty("serverAddr", nacos.getServerAddr());
            ConfigService config = NacosFactory.createConfigService(properties);
            // The Nacos data ids use colons where the ZooKeeper layout uses slashes.
            String prefix = ":config:location:v1:default:";
            assertTrue(config.publishConfig(prefix + "rules:n1", "DEFAULT_GROUP", rule("nacos-order", "p1")));
            // Values separated by \r\n are split too, giving 9001 and 9002.
            assertTrue(config.publishConfig(prefix + "file_rules:vip", "DEFAULT_GROUP", "9001\r\n9002"));
            // The indexes config lists the rule ids to load. The removal step below shows that a
            // rule missing from the index is dropped even though its config is still published.
            assertTrue(config.publishConfig(prefix + "indexes", "DEFAULT_GROUP", "[\"rules:n1\"]"));

            Boot boot = Boot.newBuilder().setUrl("nacos://" + nacos.getServerAddr()).setPrefix("/v1/default").build();
            boot.doOpen();
            boot.start();
            try {
                await("p1", () -> PartitionUtils.getPartition("nacos-order", "g1", "custId", "b"));
                assertEquals("p4", PartitionUtils.getPartition("nacos-order", "g1", "custId", "9001"));
                // 7 lies in 1-10, so the range rule gives p2.
                assertEquals("p2", PartitionUtils.getPartition("nacos-order", "g1", "custId", "7"));

                // a change of the index is pushed to the channel's listener
                config.publishConfig(prefix + "rules:n2", "DEFAULT_GROUP", rule("nacos-pay", "p7"));
                // The rule is published before the index that names it.
                config.publishConfig(prefix + "indexes", "DEFAULT_GROUP", "[\"rules:n1\",\"rules:n2\"]");
                await("p7", () -> PartitionUtils.getPartition("nacos-pay", "g1", "custId", "a"));

                // a rule dropped from the index is removed
                config.publishConfig(prefix + "indexes", "DEFAULT_GROUP", "[\"rules:n2\"]");
                // Dropping rules:n1 from the index removes nacos-order while nacos-pay stays.
                await(null, () -> PartitionUtils.getPartition("nacos-order", "g1", "custId", "b"));
                assertEquals("p7", PartitionUtils.getPartition("nacos-pay", "g1", "custId", "a"));
            } finally {
                boot.doClose();
                // The Nacos client is shut down only after Boot is closed.
                config.shutDown();
            }
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Polls actual every 100 ms until it equals expected or 20 seconds pass. Objects.equals allows
     * null as the expected value. A final assertion reports the last value seen if the deadline
     * ran out.
     */
    private static void await(String expected, Supplier<String> actual) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!Objects.equals(expected, actual.get()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(expected, actual.get());
    }
}
