/*
 * Runs a full Spring Boot context against a local RabbitMQ and checks the messaging jobs end to
 * end. Each binding's exchange and queue name ends with a random RUN suffix, set through
 * @DynamicPropertySource, and @AfterAll deletes every broker object carrying that suffix. All
 * configured outputs publish to one exchange, EX, and each input has its own queue. The Listeners
 * bean records deliveries in thread-safe collections that tests poll with MqTestSupport.await.
 * Tests also read dead-letter queues directly, and broker confirms are collected in static lists
 * that the Confirms callback fills.
 */
package com.wellebex.jrescloud.mq.amqp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;
import com.wellebex.jrescloud.mq.amqp.context.AmqpBinding;
import com.wellebex.jrescloud.mq.amqp.context.AmqpContext;
import com.wellebex.jrescloud.mq.amqp.context.AmqpMessageContext;
import com.wellebex.jrescloud.mq.amqp.message.AmqpMessage;
import com.wellebex.jrescloud.mq.annotation.EnableBinding;
import com.wellebex.jrescloud.mq.annotation.MessageBinding;
import com.wellebex.jrescloud.mq.annotation.MessageCondition;
import com.wellebex.jrescloud.mq.api.InputExchange;
import com.wellebex.jrescloud.mq.api.OutputExchange;
import com.wellebex.jrescloud.mq.cache.MessageMemCacheChecker;
import com.wellebex.jrescloud.mq.callback.ConfirmCallback;
import com.wellebex.jrescloud.mq.condition.EqualsCondition;
import com.wellebex.jrescloud.mq.context.MessageContext;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.listener.MessageListener;
import com.wellebex.jrescloud.mq.message.DefaultMessage;
import com.wellebex.jrescloud.mq.message.Message;
import com.wellebex.jrescloud.mq.monitor.MqMonitorTask;
import com.wellebex.jrescloud.mq.monitor.interval.springboot2.MqIntervalMonitorEndPoint;
import com.wellebex.jrescloud.mq.monitor.interval.springboot2.MqMonitorEndPoint;
import com.wellebex.jrescloud.mq.result.ConsumeResult;
import com.wellebex.jrescloud.mq.util.MessageUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.actuate.health.HealthComponent;
import org.springframework.boot.actuate.health.HealthEndpoint;
import org.springframework.boot.actuate.health.Status;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The messaging jobs on this machine's RabbitMQ, through the auto-configurations as an application
 * gets them: publish, confirms, push and pull consumption, retry and dead-lettering,
 * request/reply, run-time bindings, health and monitor counters.
 */
@SpringBootTest(classes = AmqpMessagingTest.App.class, properties = {
        "app.name=mqtest", "app.group=g9", "app.version=1.0.0", "app.server.port=8080",
        "management.endpoint.health.show-details=always",
        "hs.mq.binder.b1.type=rabbit", "hs.mq.binder.b1.host=127.0.0.1", "hs.mq.binder.b1.port=5672",
        "hs.mq.binder.b1.username=guest", "hs.mq.binder.b1.password=guest",
        "hs.mq.bindings.output.outJson.binder=b1", "hs.mq.bindings.output.outJson.routingKey=k.push",
        "hs.mq.bindings.output.outJson.confirmCallback=com.wellebex.jrescloud.mq.amqp.AmqpMessagingTest$Confirms",
        "hs.mq.bindings.output.outKryo.binder=b1", "hs.mq.bindings.output.outKryo.contentType=application/x-java-object",
        "hs.mq.bindings.output.outBin.binder=b1", "hs.mq.bindings.output.outBin.contentType=application/binary",
        "hs.mq.bindings.input.inPush.binder=b1", "hs.mq.bindings.input.inPush.routingKey=k.push",
        "hs.mq.bindings.input.inCond.binder=b1", "hs.mq.bindings.input.inCond.routingKey=k.cond",
        "hs.mq.bindings.input.inEnd.binder=b1", "hs.mq.bindings.input.inEnd.routingKey=k.end",
        "hs.mq.bindings.input.inEnd.autoAck=false",
        "hs.mq.bindings.input.inRetry.binder=b1", "hs.mq.bindings.input.inRetry.routingKey=k.retry",
        "hs.mq.bindings.input.inRetry.retryCount=2", "hs.mq.bindings.input.inRetry.retryInterval=300",
        "hs.mq.bindings.input.inRpc.binder=b1", "hs.mq.bindings.input.inRpc.routingKey=k.rpc",
        "hs.mq.bindings.input.inPull.binder=b1", "hs.mq.bindings.input.inPull.routingKey=k.pull",
        "hs.mq.bindings.input.inPull.autoAck=false",
        "hs.mq.bindings.input.inKryo.binder=b1", "hs.mq.bindings.input.inKryo.routingKey=k.kryo",
        "hs.mq.bindings.input.inBin.binder=b1", "hs.mq.bindings.input.inBin.routingKey=k.bin"})
class AmqpMessagingTest {

    // Eight characters of a random UUID; for example queue("push") gives "t9.q.push." followed by
    // those eight.
    static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    static final String EX = "t9.ex." + RUN;

    // Copy-on-write because confirm callbacks add from other threads while tests read.
    static final List<Message> CONFIRMED = new CopyOnWriteArrayList<>();
    static final List<Message> UNCONFIRMED = new CopyOnWriteArrayList<>();

    @DynamicPropertySource
    static void names(DynamicPropertyRegistry registry) {
        // outJson, outKryo and outBin all publish to EX.
        for (String out : new String[]{"Json", "Kryo", "Bin"}) {
            registry.add("hs.mq.bindings.output.out" + out + ".destination", () -> EX);
        }
        for (String in : new String[]{"push", "cond", "end", "retry", "rpc", "pull", "kryo", "bin"}) {
            // Upper-cases the first letter to match the property keys: "retry" becomes "inRetry".
            String id = "in" + Character.toUpperCase(in.charAt(0)) + in.substring(1);
            registry.add("hs.mq.bindings.input." + id + ".destination", () -> EX);
            // The group becomes the queue name, and dead-letter and retry names are built from it:
            // "dlx." + queue("retry") and "retry." + queue("retry") + "_300".
            registry.add("hs.mq.bindings.input." + id + ".group", () -> queue(in));
        }
    }

    @AfterAll
    static void deleteBrokerObjects() throws Exception {
        MqTestSupport.deleteAll(RUN);
    }

    @Autowired
    OutputExchange outputExchange;
    @Autowired
    InputExchange inputExchange;
    @Autowired
    Listeners listeners;
    @Autowired
    HealthEndpoint healthEndpoint;
    @Autowired
    MqMonitorTask mqMonitorTask;
    @Autowired
    MqMonitorEndPoint amqpMonitor;
    @Autowired
    MqIntervalMonitorEndPoint amqpIntervalMonitor;
    @Autowired
    AmqpContext amqpContext;

    // Every queue name ends with RUN, so the cleanup in deleteBrokerObjects finds it.
    static String queue(String in) {
        return "t9.q." + in + "." + RUN;
    }

    @Test
    void publishesJsonToTheDeclaredTopologyAndPushesToTheListenerWithConfirm() throws Exception {
        // The message's topic, not the binding's routingKey, decides where it lands: outJson also
        // reaches inCond, inEnd, inRetry and inRpc by topic alone.
        outputExchange.publish("outJson", DefaultMessage.build("k.push", new Pojo("a", 1)));

        assertThat(MqTestSupport.await(() -> listeners.pushed.contains(new Pojo("a", 1)))).isTrue();
        assertThat(MqTestSupport.exchangeExists(EX)).isTrue();
        // Declaring inPush also created a dead-letter queue, named "dlx." + queue name, and a
        // dead-letter exchange named "dlx." + EX + "-" + queue name.
        assertThat(MqTestSupport.queueExists("dlx." + queue("push"))).isTrue();
        assertThat(MqTestSupport.exchangeExists("dlx." + EX + "-" + queue("push"))).isTrue();
        // Confirms arrive asynchronously, so a match is looked for by payload equality.
        assertThat(MqTestSupport.await(() -> CONFIRMED.stream().anyMatch(m -> new Pojo("a", 1).equals(m.getPayload())))).isTrue();
    }

    @Test
    void aMessageTheBrokerNeverConfirmsTimesOutToTheFailureCallback() throws Exception {
        Message lost = DefaultMessage.build("k.none", new Pojo("lost", 1));
        // The message is only registered as pending with the outJson invoker under a key no
        // publish produced, so no broker confirm can clear it and the checker must report it to
        // onFailure.
        MessageMemCacheChecker.getInstance().putMsg(amqpContext.getOutputInvoker("outJson"), "never:1", lost);

        // Waits up to about 45 seconds, stopping early once the failure callback has the message.
        for (int i = 0; i < 45 && !UNCONFIRMED.contains(lost); i++) {
            Thread.sleep(1000);
        }
        assertThat(UNCONFIRMED).contains(lost);
    }

    @Test
    void kryoAndBinaryPayloadsArePulledBackUnchanged() {
        outputExchange.publish("outKryo", DefaultMessage.build("k.kryo", new Pojo("k", 7)));
        outputExchange.publish("outBin", DefaultMessage.build("k.bin", "raw".getBytes(StandardCharsets.UTF_8)));

        // The Object cast selects the plain equality assertion; Pojo equality comes from Lombok's
        // generated equals.
        assertThat((Object) pull("inKryo").getPayload()).isEqualTo(new Pojo("k", 7));
        // The byte[] assertion compares contents, not identity.
        assertThat((byte[]) pull("inBin").getPayload()).isEqualTo("raw".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void pulledMessagesAreAckedOrRejectedBackToTheQueue() {
        outputExchange.publish("outJson", DefaultMessage.build("k.pull", new Pojo("p", 2)));
        // inPull has autoAck=false, so the pulled message stays unacknowledged until ack or
        // reject.
        AmqpMessage first = (AmqpMessage) pull("inPull");
        // Rejecting with requeue true puts it back, so the next pull returns the same msgUUID.
        first.reject(true);
        AmqpMessage again = (AmqpMessage) pull("inPull");
        assertThat(again.getMsgUUID()).isEqualTo(first.getMsgUUID());
        again.ack();
        // After the ack nothing is left, so a one-second batch pull yields no message.
        assertThat(inputExchange.batchConsume("inPull", 1, TimeUnit.SECONDS)).containsOnlyNulls();
        // inPush is consumed by a push listener, so pulling from it throws.
        assertThatThrownBy(() -> inputExchange.consume("inPush")).isInstanceOf(BaseMqException.class);
    }

    @Test
    void conditionsPickTheListenerAndUnmatchedMessagesAreDeadLettered() throws Exception {
        outputExchange.publish("outJson", DefaultMessage.build("k.cond", new Pojo("to-a", 1), Map.of("kind", "a")));
        outputExchange.publish("outJson", DefaultMessage.build("k.cond", new Pojo("to-b", 1), Map.of("kind", "b")));
        // Kind "c" matches neither EqualsCondition listener.
        outputExchange.publish("outJson", DefaultMessage.build("k.cond", new Pojo("to-none", 1), Map.of("kind", "c")));

        assertThat(MqTestSupport.await(() -> listeners.kindA.contains("to-a") && listeners.kindB.contains("to-b"))).isTrue();
        assertThat(listeners.kindA).doesNotContain("to-b");
        // The unmatched message is moved to the dead-letter queue with its body intact, so its
        // JSON still holds "to-none".
        GetResponse dead = MqTestSupport.take("dlx." + queue("cond"));
        assertThat(dead).isNotNull();
        assertThat(new String(dead.getBody(), StandardCharsets.UTF_8)).contains("to-none");
    }

    @Test
    void aListenerResultOfEndWithErrorDeadLettersTheMessage() throws Exception {
        outputExchange.publish("outJson", DefaultMessage.build("k.end", new Pojo("end", 1)));

        GetResponse dead = MqTestSupport.take("dlx." + queue("end"));
        assertThat(dead).isNotNull();
        // One call only: END_WITH_ERROR dead-letters the message without retrying.
        assertThat(listeners.ended.get()).isEqualTo(1);
    }

    @Test
    void failingListenerIsRetriedThroughTheRetryQueuesThenDeadLettered() throws Exception {
        outputExchange.publish("outJson", DefaultMessage.build("k.retry", new Pojo("r", 1)));

        GetResponse dead = MqTestSupport.take("dlx." + queue("retry"));
        assertThat(dead).isNotNull();
        // Three calls are the first delivery plus retryCount=2; the retry queue's name ends with
        // the retryInterval of 300.
        assertThat(listeners.retried.get()).isEqualTo(3);
        assertThat(MqTestSupport.queueExists("retry." + queue("retry") + "_300")).isTrue();
    }

    @Test
    void requestReplyReturnsTheListenersObject() {
        // The listener's return value becomes the reply: "ask" gives "ask-reply" and 41 gives 42.
        Pojo reply = outputExchange.publishAndReceive("outJson", DefaultMessage.build("k.rpc", new Pojo("ask", 41)), 10000);
        assertThat(reply).isEqualTo(new Pojo("ask-reply", 42));
    }

    @Test
    void bindingsAreAddedRemovedAndDeletedAtRunTime() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        AmqpBinding out = new AmqpBinding();
        out.setInstanceId("outDyn");
        out.setBinder("b1");
        // A separate exchange, so deleting the dynamic input later leaves EX untouched.
        out.setDestination(EX + ".dyn");
        MessageUtil.addOutput(out);
        AmqpBinding in = new AmqpBinding();
        in.setInstanceId("inDyn");
        in.setBinder("b1");
        in.setDestination(EX + ".dyn");
        in.setGroup(queue("dyn"));
        in.setListener(new MessageListener<Pojo, MessageContext>() {
            @Override
            public void onReceived(Pojo p, Message m, MessageContext c) {
                got.add(p.getName());
            }
        });
        // Bindings added at run time are used right away, with no context restart.
        MessageUtil.addInput(in);

        outputExchange.publish("outDyn", DefaultMessage.build("any", new Pojo("d1", 1)));
        assertThat(MqTestSupport.await(() -> got.contains("d1"))).isTrue();

        // Removing the input stops its consumer but keeps the queue, so d2 waits in the queue and
        // the listener never sees it.
        MessageUtil.removeInput("inDyn");
        outputExchange.publish("outDyn", DefaultMessage.build("any", new Pojo("d2", 1)));
        assertThat(MqTestSupport.take(queue("dyn"))).isNotNull();
        assertThat(got).doesNotContain("d2");

        // The input is added again so deleteInputCompletely has a registered "inDyn" to look up.
        MessageUtil.addInput(in);
        MessageUtil.removeOutput("outDyn");
        // Publishing through a removed output id throws.
        assertThatThrownBy(() -> outputExchange.publish("outDyn", DefaultMessage.build("any", new Pojo("d3", 1))))
                .isInstanceOf(BaseMqException.class);
        try (Connection conn = MqTestSupport.connect()) {
            // Runs on its own raw connection and removes the input's queue together with its
            // exchange.
            AmqpUtil.deleteInputCompletely(conn, "inDyn");
        }
        assertThat(MqTestSupport.queueExists(queue("dyn"))).isFalse();
        assertThat(MqTestSupport.exchangeExists(EX + ".dyn")).isFalse();
    }

    @Test
    @SuppressWarnings("unchecked")
    void healthAndMonitorCountersFollowTheTraffic() throws Exception {
        // Traffic goes through first so the counters read below are above zero.
        outputExchange.publish("outJson", DefaultMessage.build("k.push", new Pojo("m", 1)));
        assertThat(MqTestSupport.await(() -> listeners.pushed.contains(new Pojo("m", 1)))).isTrue();

        // The health contributor for AMQP is read by its path, "amqp".
        HealthComponent amqp = healthEndpoint.healthForPath("amqp");
        assertThat(amqp.getStatus()).isEqualTo(Status.UP);
        // Counters are updated asynchronously, so they are polled.
        assertThat(MqTestSupport.await(() -> successes("publishers", "outJson") > 0 && successes("consumers", "inPush") > 0)).isTrue();
        // stat() runs before the interval endpoint is read so that the endpoint has a snapshot to
        // return.
        mqMonitorTask.stat();
        assertThat((Map<String, ?>) amqpIntervalMonitor.invoke().get("publishers")).containsKey("outJson");
        assertThat((Map<String, ?>) amqpIntervalMonitor.invoke().get("consumers")).containsKey("inPush");
    }

    @SuppressWarnings("unchecked")
    private long successes(String side, String instanceId) {
        // The monitor endpoint lists one map per instance under "publishers" or "consumers", with
        // a Long under "success".
        for (Map<String, Object> data : (List<Map<String, Object>>) amqpMonitor.invoke().get(side)) {
            if (instanceId.equals(data.get("instanceId"))) {
                return (Long) data.get("success");
            }
        }
        // Zero while the instance is not listed yet, so await keeps polling.
        return 0;
    }

    private Message pull(String input) {
        // Up to 100 attempts 100 ms apart (about 10 seconds); returns null if nothing arrives, and
        // an interrupt is re-flagged on the thread rather than lost.
        for (int i = 0; i < 100; i++) {
            Message m = inputExchange.consume(input);
            if (m != null) {
                return m;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return null;
    }

    // Lombok generates equals and hashCode, which contains and isEqualTo rely on throughout.
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Pojo {
        private String name;
        private int count;
    }

    // The binding properties name this class, so it reports through the static lists rather than
    // through the test instance.
    public static class Confirms implements ConfirmCallback {
        @Override
        public void onSuccess(String topic, List<Message> messages) {
            CONFIRMED.addAll(messages);
        }

        @Override
        public void onFailure(String topic, List<Message> messages) {
            UNCONFIRMED.addAll(messages);
        }
    }

    @EnableBinding
    public static class Listeners {
        /**
         * Listener methods run on consumer threads while tests read these collections.
         */
        final List<Pojo> pushed = new CopyOnWriteArrayList<>();
        final List<String> kindA = new CopyOnWriteArrayList<>();
        final List<String> kindB = new CopyOnWriteArrayList<>();
        final AtomicInteger retried = new AtomicInteger();
        final AtomicInteger ended = new AtomicInteger();

        @MessageBinding("inPush")
        public void onPush(Pojo p, Message m) {
            pushed.add(p);
        }

        /**
         * Two methods share inCond; the kind header alone picks which one runs.
         */
        @MessageBinding("inCond")
        @MessageCondition(condition = EqualsCondition.class, property = "kind", param = "a")
        public void onKindA(Pojo p) {
            kindA.add(p.getName());
        }

        @MessageBinding("inCond")
        @MessageCondition(condition = EqualsCondition.class, property = "kind", param = "b")
        public void onKindB(Pojo p) {
            kindB.add(p.getName());
        }

        /**
         * Taking AmqpMessageContext lets the listener set the consume result itself.
         */
        @MessageBinding("inEnd")
        public void onEnd(Pojo p, AmqpMessageContext context) {
            ended.incrementAndGet();
            context.setConsumeResult(ConsumeResult.END_WITH_ERROR);
        }

        @MessageBinding("inRetry")
        public void onRetry(Pojo p) throws Exception {
            retried.incrementAndGet();
            // Fails on every delivery so that all retries are used up and the message is
            // dead-lettered.
            throw new Exception("always fails");
        }

        @MessageBinding("inRpc")
        public Pojo onRpc(Pojo p) {
            return new Pojo(p.getName() + "-reply", p.getCount() + 1);
        }
    }

    // Importing Listeners registers the @EnableBinding bean whose methods become the input
    // listeners.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(Listeners.class)
    static class App {
    }
}
