/*
 * Holds static helpers that look up Spring beans through SpringContext on each call. Adding an
 * output or input goes to the first AbstractRegistry whose context knows the binding's binder.
 * Removing one goes to every registry by instance id. getMqMsg and getMessage convert between a
 * Message and its stored MqMsg row: headers as JSON, and the payload as Kryo bytes together with
 * its class name.
 */
package com.wellebex.jrescloud.mq.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.wellebex.jrescloud.mq.api.OutputExchange;
import com.wellebex.jrescloud.mq.binding.Binding;
import com.wellebex.jrescloud.mq.context.SpringContext;
import com.wellebex.jrescloud.mq.entrust.model.MqMsg;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.message.DefaultMessage;
import com.wellebex.jrescloud.mq.message.Message;
import com.wellebex.jrescloud.mq.registry.AbstractRegistry;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Static access to the registries (adding and removing outputs and inputs at run time), to the
 * output exchange, and the conversion between a message and its stored row.
 */
public class MessageUtil {

    /**
     * Format of both stored timestamps: 14 digits, from year down to second.
     */
    private static final String DATETIME_PATTERN = "yyyyMMddHHmmss";

    private MessageUtil() {
    }

    public static void addOutput(Binding binding) {
        // Without force, an existing invoker with an equal binding is left as it is.
        addOutput(binding, false);
    }

    /**
     * Builds and starts the output's invoker. With force, an existing invoker of the same id is
     * rebuilt even if its binding is equal.
     */
    @SuppressWarnings("unchecked")
    public static void addOutput(Binding binding, boolean force) {
        try {
            // registryOf throws a CONFIG error when no registry knows the binder.
            registryOf(binding).registerOutput(binding, force);
        } catch (BaseMqException e) {
            // BaseMqException passes through unchanged so its error code is kept; any other
            // failure is wrapped with the DEFAULT code.
            throw e;
        } catch (Exception e) {
            throw new BaseMqException(MqErrorCode.DEFAULT, e, "Message output [" + binding.getInstanceId() + "] register failed.");
        }
    }

    public static void addInput(Binding binding) {
        addInput(binding, false);
    }

    @SuppressWarnings("unchecked")
    public static void addInput(Binding binding, boolean force) {
        try {
            registryOf(binding).registerInput(binding, force);
        } catch (BaseMqException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseMqException(MqErrorCode.DEFAULT, e, "Message input [" + binding.getInstanceId() + "] register failed.");
        }
    }

    public static void removeOutput(Binding binding) {
        if (binding != null) {
            // A null binding is ignored.
            removeOutput(binding.getInstanceId());
        }
    }

    public static void removeOutput(String instanceId) {
        // The call goes to every AbstractRegistry bean, not just the one that owns the binder, so
        // no binder lookup is needed.
        for (AbstractRegistry registry : SpringContext.getBeans(AbstractRegistry.class).values()) {
            registry.unregisterOutput(instanceId);
        }
    }

    public static void removeInput(Binding binding) {
        if (binding != null) {
            removeInput(binding.getInstanceId());
        }
    }

    public static void removeInput(String instanceId) {
        for (AbstractRegistry registry : SpringContext.getBeans(AbstractRegistry.class).values()) {
            registry.unregisterInput(instanceId);
        }
    }

    public static void publish(String instanceId, Message message) {
        // The OutputExchange bean is looked up again on every publish.
        SpringContext.getBean(OutputExchange.class).publish(instanceId, message);
    }

    /**
     * The row that stores a message of the given output: not sent yet, sendable now.
     */
    public static MqMsg getMqMsg(Message message, String instanceId) {
        MqMsg mqMsg = new MqMsg();
        mqMsg.setInstanceId(instanceId);
        mqMsg.setMsgUuid(message.getMsgUUID());
        mqMsg.setTopic(message.getTopic());
        Object payload = message.getPayload();
        try {
            // A failure to write the headers as JSON stops the conversion with a SERIALIZATION
            // error.
            mqMsg.setHeaders(JsonUtil.toJson(message.getHeaders()));
        } catch (Exception e) {
            throw new BaseMqException(MqErrorCode.SERIALIZATION, e, "Message [" + message.getMsgUUID() + "] headers cannot be stored.");
        }
        // A null payload leaves payloadClass and payload null, and getMessage then gives back a
        // null payload.
        if (payload != null) {
            mqMsg.setPayloadClass(payload.getClass().getName());
            mqMsg.setPayload(KryoUtil.serializationObject(payload));
        }
        // One timestamp serves as both the create time and the can-send time, so the row can be
        // sent at once. Status 0 and 0 retries mark it as new.
        String now = TaDateUtils.dateToStr(DATETIME_PATTERN, new Date());
        mqMsg.setSendingStatus(0);
        mqMsg.setRetryCount(0);
        mqMsg.setCanSendDatetime(now);
        mqMsg.setCreateDatetime(now);
        return mqMsg;
    }

    /**
     * The message a stored row holds, with its original headers (and so its message UUID).
     */
    public static Message getMessage(MqMsg mqMsg) {
        Map<String, String> headers = new HashMap<>();
        Object payload = null;
        try {
            if (mqMsg.getHeaders() != null) {
                // Headers are read as string-to-string pairs; a row with null headers gives an
                // empty map.
                headers = JsonUtil.getObjectMapper().readValue(mqMsg.getHeaders(), new TypeReference<Map<String, String>>() {
                });
            }
            if (mqMsg.getPayload() != null) {
                // The class name is resolved with Class.forName, which uses MessageUtil's class
                // loader, so the payload class must be visible there.
                payload = KryoUtil.deserializationObject(mqMsg.getPayload(), Class.forName(mqMsg.getPayloadClass()));
            }
        } catch (Exception e) {
            // A missing class, bad JSON or bad Kryo bytes all end up as one SERIALIZATION error.
            throw new BaseMqException(MqErrorCode.SERIALIZATION, e, "Stored message [" + mqMsg.getMsgUuid() + "] cannot be read.");
        }
        return DefaultMessage.build(mqMsg.getTopic(), payload, headers);
    }

    @SuppressWarnings("rawtypes")
    private static AbstractRegistry registryOf(Binding binding) {
        for (AbstractRegistry registry : SpringContext.getBeans(AbstractRegistry.class).values()) {
            // Registries are tried in the order getBeans returns them, and the first one that
            // knows the binder wins.
            if (registry.getContext().getBinder(binding.getBinder()) != null) {
                return registry;
            }
        }
        // No registry knows the binder, so the binding cannot be placed and this is reported as a
        // configuration error.
        throw new BaseMqException(MqErrorCode.CONFIG, "Message instance [" + binding.getInstanceId() + "] has no registry for binder [" + binding.getBinder() + "].");
    }
}
