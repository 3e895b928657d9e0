package com.wellebex.jrescloud.mq.entrust;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.wellebex.jrescloud.mq.entrust.model.MqMsg;
import com.wellebex.jrescloud.mq.entrust.service.MqMsgService;
import com.wellebex.jrescloud.mq.message.DefaultMessage;
import com.wellebex.jrescloud.mq.message.Message;
import com.wellebex.jrescloud.mq.message.TransactionMessage;
import com.wellebex.jrescloud.mq.util.MessageUtil;
import com.wellebex.jrescloud.mq.util.TaDateUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Reliable ("entrust") messages on MariaDB, RabbitMQ and an in-process ZooKeeper: transactional
 * publish, confirm callbacks marking the stored rows, and the resend/purge jobs of the leader.
 */
@SpringBootTest(classes = EntrustMessageTest.App.class, properties = {
        "app.group=g10", "app.version=1.0.0", "app.server.port=8080",
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/test", "spring.datasource.username=root",
        "hs.mq.ha.purge.interval=2000", "hs.mq.ha.purgeFailure.interval=2000",
        "hs.mq.binder.b1.type=rabbit", "hs.mq.binder.b1.host=127.0.0.1", "hs.mq.binder.b1.username=guest",
        "hs.mq.binder.b1.password=guest",
        "hs.mq.bindings.output.outE.binder=b1", "hs.mq.bindings.output.outE.retryInterval=60000",
        "hs.mq.bindings.output.outE.confirmCallback=com.wellebex.jrescloud.mq.entrust.EntrustSendCallBack"})
class EntrustMessageTest {

    // Eight-character run marker used in app.name, the exchange and the queue.
    static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    static final String QUEUE = "t10.q." + RUN;
    // Started in the static initializer so its connect string exists by the time the dynamic
    // properties are read.
    static final TestingServer ZK;

    static {
        try {
            ZK = new TestingServer();
        } catch (Exception e) {
            // A static initializer cannot throw a checked exception, so a start-up failure is
            // wrapped.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void names(DynamicPropertyRegistry registry) {
        // app.name differs per run, which gives each run its own table; teardown drops "mqmsg_e" +
        // RUN + "_g10_100".
        registry.add("app.name", () -> "e" + RUN);
        registry.add("app.registry.address", ZK::getConnectString);
        registry.add("hs.mq.bindings.output.outE.destination", () -> "t10.ex." + RUN);
        // The output's group names the queue that the test reads directly.
        registry.add("hs.mq.bindings.output.outE.group", () -> QUEUE);
    }

    @Autowired
    Orders orders;
    @Autowired
    MqMsgService mqMsgService;
    @Autowired
    GenerateTableName tableName;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    TransactionTemplate tx;

    @AfterAll
    static void stop() throws Exception {
        // ZooKeeper closes first; the table and broker objects are then removed over their own
        // connections, without the Spring context.
        ZK.close();
        try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "")) {
            c.createStatement().execute("DROP TABLE IF EXISTS mqmsg_e" + RUN + "_g10_100");
        }
        ConnectionFactory f = new ConnectionFactory();
        f.setHost("127.0.0.1");
        try (Connection c = f.newConnection(); Channel ch = c.createChannel()) {
            ch.queueDelete(QUEUE);
            // Dead-letter objects whose names are built from the queue and exchange are removed as
            // well.
            ch.queueDelete("dlx." + QUEUE);
            ch.exchangeDelete("dlx.t10.ex." + RUN + "-" + QUEUE);
            ch.exchangeDelete("t10.ex." + RUN);
        }
    }

    @Test
    void committedMessagesAreStoredSentAndMarkedSentRolledBackOnesNeither() throws Exception {
        Message ok = orders.place("committed", false);
        // The second call throws after inserting its row and publishing its event, so its
        // transaction rolls back.
        assertThatThrownBy(() -> orders.place("rolled back", true)).isInstanceOf(IllegalStateException.class);

        // Only the committed message is expected on the queue; take polls for up to 5 s.
        assertThat(body(take())).contains("committed");
        // The confirm callback is expected to set the committed row to 2; await gives it up to 10
        // s.
        assertThat(await(() -> status(ok) == 2)).isTrue();
        // A second empty read shows the rolled-back message was never sent.
        assertThat(take()).isNull();
        // Both calls use topic "order", so a count of 1 means the rolled-back row is gone.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM " + tableName.getTableName() + " WHERE topic = 'order'",
                Integer.class)).isEqualTo(1);
    }

    @Test
    void failedConfirmMarksTheRowAndMovesItsNextSendTime() {
        Message msg = DefaultMessage.build("t", "nacked");
        // Status 0, with create and send times one minute in the past.
        store(msg, 0, 0);
        // yyyyMMddHHmmss strings sort in the same order as the times they hold, so the string
        // comparison below stands for a time comparison.
        String before = TaDateUtils.dateToStr("yyyyMMddHHmmss", new Date());

        // Called directly with the output id and a one-element list, in place of a negative
        // confirm from the broker.
        new EntrustSendCallBack().onFailure("outE", Collections.singletonList(msg));

        Map<String, Object> row = row(msg);
        assertThat(row.get("sending_status")).isEqualTo(3);
        // retryInterval 60000 ms: the next send time is one minute on
        assertThat((String) row.get("can_send_datetime")).isGreaterThan(before);
    }

    @Test
    void theLeaderResendsDueRowsAndPurgesOldOnes() throws Exception {
        Message due = DefaultMessage.build("t", "resend me");
        // Status 3 with a send time one minute ago makes this row due for resend.
        store(due, 3, 0);
        Message sentLongAgo = DefaultMessage.build("t", "old sent");
        // Sent three days and a minute ago; the test expects the purge job to delete it.
        store(sentLongAgo, 2, 3);
        Message failedLongAgo = DefaultMessage.build("t", "old failed");
        // Failed eight days and a minute ago; also expected to be purged.
        store(failedLongAgo, 3, 8);

        // the scheduled jobs of the lock holder (first run 10 s after start, resend every 10 s)
        assertThat(ZK.getConnectString()).isNotEmpty();
        // 300 polls of 100 ms give 30 s, enough for the first scheduled run after start.
        GetResponse resent = take(300);
        assertThat(body(resent)).contains("resend me");
        // The resent message carries the row's UUID in its headers, which ties the broker message
        // to the stored row.
        assertThat(resent.getProps().getHeaders().get("hs-mq-msg-uuid").toString()).isEqualTo(due.getMsgUUID());
        assertThat(await(() -> status(due) == 2)).isTrue();
        // One resend attempt raises the count from 0 to 1.
        assertThat(row(due).get("retry_count")).isEqualTo(1);
        assertThat(await(() -> count(sentLongAgo) == 0 && count(failedLongAgo) == 0)).isTrue();
        // The due row was created only a minute ago, so the purge leaves it in place.
        assertThat(count(due)).isOne();
    }

    /** stores the message as its own transaction would, with the given status and age in days */
    private void store(Message msg, int status, int daysOld) {
        MqMsg row = MessageUtil.getMqMsg(msg, "outE");
        row.setSendingStatus(status);
        // The age is daysOld days plus one minute before now, e.g. daysOld 3 gives 259,260,000 ms
        // back. The L suffix keeps the product in long, because 25 days or more would overflow
        // int.
        String when = TaDateUtils.dateToStr("yyyyMMddHHmmss", new Date(System.currentTimeMillis() - daysOld * 86_400_000L - 60_000));
        row.setCreateDatetime(when);
        row.setCanSendDatetime(when);
        // Runs in its own transaction so the row is committed before the jobs or the callback read
        // it.
        tx.executeWithoutResult(s -> mqMsgService.insert(row, true));
    }

    private Map<String, Object> row(Message msg) {
        return jdbc.queryForMap("SELECT * FROM " + tableName.getTableName() + " WHERE msg_uuid = ?", msg.getMsgUUID());
    }

    private int status(Message msg) {
        return (Integer) row(msg).get("sending_status");
    }

    private int count(Message msg) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM " + tableName.getTableName() + " WHERE msg_uuid = ?",
                Integer.class, msg.getMsgUUID());
    }

    private static String body(GetResponse r) {
        return r == null ? null : new String(r.getBody(), StandardCharsets.UTF_8);
    }

    private static GetResponse take() throws Exception {
        // 50 polls of 100 ms, about 5 s; auto-ack removes whatever is taken.
        return take(50);
    }

    private static GetResponse take(int tries) throws Exception {
        ConnectionFactory f = new ConnectionFactory();
        f.setHost("127.0.0.1");
        try (Connection c = f.newConnection(); Channel ch = c.createChannel()) {
            for (int i = 0; i < tries; i++) {
                GetResponse r = ch.basicGet(QUEUE, true);
                if (r != null) {
                    return r;
                }
                Thread.sleep(100);
            }
        }
        return null;
    }

    // Up to 100 polls 100 ms apart, about 10 s; unlike MqTestSupport.await, it returns false
    // without a final check.
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** the application side of a reliable publish */
    @Service
    public static class Orders {
        @Autowired
        MqMsgService mqMsgService;
        @Autowired
        ApplicationEventPublisher publisher;

        /**
         * The insert and the event share this transaction; a throw rolls back the row, and the
         * tests expect the message not to be sent either.
         */
        @Transactional
        public Message place(String text, boolean fail) {
            Message message = DefaultMessage.build("order", text);
            mqMsgService.insert(MessageUtil.getMqMsg(message, "outE"), true);
            TransactionMessage event = new TransactionMessage();
            event.setInstanceId("outE");
            event.setMessage(message);
            // The event names the output instance "outE" that the row was stored for.
            publisher.publishEvent(event);
            if (fail) {
                throw new IllegalStateException("rolled back");
            }
            return message;
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(Orders.class)
    static class App {
    }
}
