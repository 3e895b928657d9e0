/*
 * Drives single pieces of the messaging library directly, with no broker, and asserts what they
 * produce. The pieces are republish header marks, the output invoker's callback task, the round
 * trip of a message through a stored MqMsg row, start-up handler chains, listener condition
 * checks, payload typing for a wildcard map parameter and the retry-window decision. The
 * handler-chain cases go through the shared SpringHandlerChainBuilder singleton and
 * GlobalSpringHandlerChainCache, so each chain gets its own name. The retry case changes the JVM
 * default time zone and puts it back before returning.
 */
package com.wellebex.jrescloud.mq.invoker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.dubbo.config.support.GlobalSpringHandlerChainCache;
import com.alibaba.dubbo.config.support.SpringHandler;
import com.alibaba.dubbo.config.support.SpringHandlerChainBuilder;
import com.wellebex.jrescloud.mq.binder.Binder;
import com.wellebex.jrescloud.mq.binding.Binding;
import com.wellebex.jrescloud.mq.annotation.MessageCondition;
import com.wellebex.jrescloud.mq.callback.MessagePublishCallback;
import com.wellebex.jrescloud.mq.condition.EqualsCondition;
import com.wellebex.jrescloud.mq.context.ListenerContext;
import com.wellebex.jrescloud.mq.context.MessageContext;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.listener.MessageListener;
import com.wellebex.jrescloud.mq.entrust.model.MqMsg;
import com.wellebex.jrescloud.mq.message.DefaultMessage;
import com.wellebex.jrescloud.mq.message.Message;
import com.wellebex.jrescloud.mq.retry.AbstractMessageRetry;
import com.wellebex.jrescloud.mq.util.ClassUtil;
import com.wellebex.jrescloud.mq.util.MessageConvertUtil;
import com.wellebex.jrescloud.mq.util.MessageHeaderUtil;
import com.wellebex.jrescloud.mq.util.MessageUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Rules the messaging jobs rest on: republish marks, confirm callbacks, stored messages and the
 * start-up handler chains.
 */
class MqRulesTest {

    @Test
    void aClearedRepublishMarkNoLongerCountsAsRepublish() {
        // Only the headers matter here; topic and payload are placeholders.
        Message m = DefaultMessage.build("t", "x");
        MessageHeaderUtil.markRepublish(m.getHeaders());
        assertThat(MessageHeaderUtil.isRepublish(m.getHeaders())).isTrue();
        MessageHeaderUtil.clearRepublish(m.getHeaders());
        // Clearing must undo the mark, so the same headers are checked in both states.
        assertThat(MessageHeaderUtil.isRepublish(m.getHeaders())).isFalse();
    }

    @Test
    void aPublishCallbackAloneGetsTheFailureWithItsCause() {
        List<Throwable> causes = new ArrayList<>();
        // onSuccess does nothing, so a non-empty list can only come from the failure path.
        MessagePublishCallback cb = new MessagePublishCallback() {
            @Override
            public void onFailure(String topic, List<Message> messages, Throwable e) {
                causes.add(e);
            }

            @Override
            public void onSuccess(String topic, List<Message> messages) {
            }
        };
        IllegalStateException e = new IllegalStateException("nack");
        // run() is called on the test thread, so the assertion needs no waiting.
        new AbstractOutputInvoker.CallbackTask(cb, Collections.singletonList(DefaultMessage.build("t", "x")), "out", false, e).run();
        // containsExactly proves one call that received the very exception object passed in.
        assertThat(causes).containsExactly(e);
    }

    @Test
    void aStoredMessageComesBackWithItsPayloadHeadersAndUuid() {
        // A mutable ArrayList payload checks that a collection survives storage; List.equals
        // compares elements, so the rebuilt list can equal List.of("a", "b") whatever its class.
        Message m = DefaultMessage.build("topic.a", new ArrayList<>(List.of("a", "b")), Map.of("kind", "k1"));
        MqMsg row = MessageUtil.getMqMsg(m, "out1");
        assertThat(row.getInstanceId()).isEqualTo("out1");
        // A freshly built row starts with sending status zero.
        assertThat(row.getSendingStatus()).isZero();
        // Fourteen characters is the length of the yyyyMMddHHmmss text form used for times in
        // these tables.
        assertThat(row.getCanSendDatetime()).hasSize(14);

        Message back = MessageUtil.getMessage(row);
        // An equal msgUUID shows the row keeps the message identity and does not make a new one.
        assertThat(back.getMsgUUID()).isEqualTo(m.getMsgUUID());
        assertThat(back.getTopic()).isEqualTo("topic.a");
        assertThat(back.getHeader("kind")).isEqualTo("k1");
        assertThat((Object) back.getPayload()).isEqualTo(List.of("a", "b"));
    }

    @Test
    void handlersOfAGroupRunInOrderAndAFailedChainClosesTheApplication() throws Exception {
        // Synchronized because the handlers run on the chain's own thread while the test thread
        // reads the list.
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        // Handlers are added in order; get() blocks until the chain thread finishes and hands back
        // the results map.
        Map<String, Object> results = SpringHandlerChainBuilder.getInstance().createChain("rules-ok")
                .addHandler(step(ran, "first", null)).addHandler(step(ran, "second", null))
                .createNewThread().get();
        assertThat(ran).containsExactly("first", "second");
        // containsValue checks the second handler's return value without relying on its key.
        assertThat(results).containsValue("second");

        // get() is not called on the failing chain; its failure is only seen through the global
        // cache below.
        SpringHandlerChainBuilder.getInstance().createChain("rules-failing")
                .addHandler(step(ran, "third", new IllegalStateException("broken"))).createNewThread();
        // Try-with-resources closes the context even when an assertion fails.
        try (GenericApplicationContext app = new GenericApplicationContext()) {
            app.refresh();
            // Waiting on all registered chains returns false because one of them threw, and the
            // context passed in is shut down.
            assertThat(GlobalSpringHandlerChainCache.waitAndShutDownApp(app)).isFalse();
            assertThat(app.isActive()).isFalse();
        }
    }

    @Test
    void aHandlerMayAnswerNull() throws Exception {
        Map<String, Object> results = SpringHandlerChainBuilder.getInstance().createChain("rules-null")
                .addHandler(step(new ArrayList<>(), null, null)).createNewThread().get();
        // The null result is still kept, under the key "default".
        assertThat(results).containsEntry("default", null);
    }

    @Test
    void aListenerWithAnIncompleteConditionIsRefused() {
        // The condition annotation on BadCondition has an empty param, and registration throws at
        // once rather than failing later during dispatch.
        assertThatThrownBy(() -> new ListenerContext().addMessageListener("in1", new BadCondition()))
                .isInstanceOf(BaseMqException.class);
    }

    /**
     * Public static, so it can be created without an enclosing test instance.
     */
    public static class BadCondition implements MessageListener<String, MessageContext> {
        @Override
        @MessageCondition(condition = EqualsCondition.class, property = "kind", param = "")
        public void onReceived(String event, Message message, MessageContext context) {
        }
    }

    @Test
    void aListenerTakingAWildcardMapGetsItsJsonPayload() throws Exception {
        // The payload type comes from the parameter of on(Map), which is Map<String, ?>.
        java.lang.reflect.Type type = ClassUtil.getMethodPayloadTypes(WildListener.class.getMethod("on", Map.class));
        Object payload = MessageConvertUtil.deserializePayloadWithMethod("{\"k\":1}".getBytes(StandardCharsets.UTF_8),
                "UTF-8", type, null, MessageHeaderUtil.APPLICATION_JSON);
        // The JSON number 1 is expected to come back as an Integer, so the map equals Map.of("k",
        // 1).
        assertThat(payload).isEqualTo(Map.of("k", 1));
    }

    public static class WildListener {
        public void on(Map<String, ?> event) {
        }
    }

    @Test
    void aMessageWhoseRetryWindowHasPassedIsAckedNotRepublished() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The JVM default zone is global, so the old value is saved above and restored in the
        // finally block.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // Only the stubbed createForSharding is overridden; the test configures just the error
            // strategy and the retry window.
            Binding<Binder> binding = new Binding<Binder>() {
                @Override
                public <R extends Binding<Binder>> R createForSharding(int index) {
                    return null;
                }
            };
            binding.setErrorStrategy("retry_intime");
            binding.setRetryInTime(3_600_000d);
            List<String> done = new ArrayList<>();
            // The two overrides record which action the retry chose instead of touching a broker.
            AbstractMessageRetry<MessageContext, Binder, Binding<Binder>> retry = new AbstractMessageRetry<>(binding) {
                @Override
                public void repubMessage(Map<String, String> headers, byte[] body, MessageContext context) {
                    done.add("repub");
                }

                @Override
                public void ackMessage(Map<String, String> headers, byte[] body, MessageContext context) {
                    done.add("ack");
                }
            };
            // first failed two hours ago, the window is one hour
            Map<String, String> headers = new HashMap<>();
            MessageHeaderUtil.setConsumeFirstErrorTime(headers, System.currentTimeMillis() - 7_200_000L);
            // Two hours past the first error is outside the one-hour window, so retry returns
            // false and only "ack" is recorded.
            assertThat(retry.retry(headers, new byte[0], null)).isFalse();
            assertThat(done).containsExactly("ack");
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Records its name, then throws the given failure if there is one, otherwise returns the name
     * (null when name is null).
     */
    private static SpringHandler<Object> step(List<String> ran, String name, Exception failure) {
        return new SpringHandler<Object>() {
            @Override
            protected Object process() throws Exception {
                ran.add(name);
                if (failure != null) {
                    throw failure;
                }
                return name;
            }
        };
    }
}
