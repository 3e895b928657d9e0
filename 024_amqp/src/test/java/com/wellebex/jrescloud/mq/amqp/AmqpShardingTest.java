package com.wellebex.jrescloud.mq.amqp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.wellebex.jrescloud.mq.amqp.context.AmqpContext;
import com.wellebex.jrescloud.mq.amqp.context.AmqpMessageContext;
import com.wellebex.jrescloud.mq.annotation.EnableBinding;
import com.wellebex.jrescloud.mq.annotation.MessageBinding;
import com.wellebex.jrescloud.mq.api.OutputExchange;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.message.DefaultMessage;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Sharded outputs and inputs: each shard is its own binding on its own binder, and a listener of
 * the sharded input listens on every shard.
 */
@SpringBootTest(classes = AmqpShardingTest.App.class, properties = {
        "app.name=mqtest", "app.group=g9", "app.version=1.0.0", "app.server.port=8080",
        "hs.mq.binder.s1.type=rabbit", "hs.mq.binder.s1.host=127.0.0.1", "hs.mq.binder.s1.username=guest",
        "hs.mq.binder.s1.password=guest",
        "hs.mq.binder.s2.type=rabbit", "hs.mq.binder.s2.address=127.0.0.1:5672", "hs.mq.binder.s2.username=guest",
        "hs.mq.binder.s2.password=guest",
        "hs.mq.bindings.output.outSd.binder=s1", "hs.mq.bindings.output.outSd.shardingCount=2",
        "hs.mq.bindings.output.outSd.shardingKind=mode", "hs.mq.bindings.output.outSd.shardingField=key",
        "hs.mq.bindings.output.outSd.shardingBinders=s1,s2",
        "hs.mq.bindings.input.inSd.binder=s1", "hs.mq.bindings.input.inSd.shardingCount=2",
        "hs.mq.bindings.input.inSd.shardingKind=mode", "hs.mq.bindings.input.inSd.shardingField=key",
        "hs.mq.bindings.input.inSd.shardingBinders=s1,s2"})
class AmqpShardingTest {

    // Eight-character marker from a random UUID; every destination and group below includes it,
    // and deleteAll removes broker objects whose names contain it.
    static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    // Registered before the context starts, so the bindings pick up these run-specific names;
    // output and input share one destination, so messages published on outSd reach the queues of
    // inSd.
    @DynamicPropertySource
    static void names(DynamicPropertyRegistry registry) {
        registry.add("hs.mq.bindings.output.outSd.destination", () -> "t9.sd." + RUN);
        registry.add("hs.mq.bindings.input.inSd.destination", () -> "t9.sd." + RUN);
        registry.add("hs.mq.bindings.input.inSd.group", () -> "t9.sdq." + RUN);
    }

    @AfterAll
    static void deleteBrokerObjects() throws Exception {
        MqTestSupport.deleteAll(RUN);
    }

    @Autowired
    OutputExchange outputExchange;
    @Autowired
    AmqpContext amqpContext;
    @Autowired
    Listener listener;

    @Test
    void eachShardUsesItsBinderAndTheListenerHearsEveryShard() throws Exception {
        // Shard ids are the binding id plus "_sd" and the shard number; shard 1 stays on s1, and
        // shard 2 is placed on s2 by the shardingBinders list.
        assertThat(amqpContext.getOutputInvoker("outSd_sd1").getBinding().getBinder()).isEqualTo("s1");
        assertThat(amqpContext.getOutputInvoker("outSd_sd2").getBinding().getBinder()).isEqualTo("s2");
        assertThat(amqpContext.getInputInvoker("inSd_sd2").getBinding().getBinder()).isEqualTo("s2");

        outputExchange.publish("outSd_sd1", DefaultMessage.build("k", "one"));
        outputExchange.publish("outSd_sd2", DefaultMessage.build("k", "two"));

        // Waits up to about 20 s; each listener call adds the group of the queue it came from, so
        // two entries mean both shards delivered.
        assertThat(MqTestSupport.await(() -> listener.queues.size() == 2)).isTrue();
        // Each input shard's group is the configured group plus the shard suffix, e.g.
        // "t9.sdq.<RUN>_sd2" for the second shard.
        assertThat(listener.queues).containsExactlyInAnyOrder("t9.sdq." + RUN + "_sd1", "t9.sdq." + RUN + "_sd2");
    }

    /**
     * The sharded output looks its shards up without their "_sd" suffix (an empty string literal
     * in DefaultOutputExchange), so publishing through the sharded output id fails.
     */
    @Test
    void publishingThroughTheShardedOutputIdFindsNoShard() {
        // The map holds an entry under "key", the shardingField set for outSd, so the message
        // carries a value to shard on.
        assertThatThrownBy(() -> outputExchange.publish("outSd", DefaultMessage.build("k", "x", Map.of("key", "a"))))
                .isInstanceOf(BaseMqException.class);
    }

    @EnableBinding
    public static class Listener {
        /**
         * Copy-on-write list because listener calls arrive on consumer threads while the test
         * thread polls its size.
         */
        final List<String> queues = new CopyOnWriteArrayList<>();

        @MessageBinding("inSd")
        public void on(String payload, AmqpMessageContext context) {
            queues.add(context.getGroup());
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(Listener.class)
    static class App {
    }
}
