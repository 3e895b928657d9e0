/*
 * Resolves a consumer-side input invoker by instance id across every AbstractContext bean and
 * hands single or batch consumption to it. Both public methods go through getInput, which looks up
 * the context beans again on each call. Batch consumption also requires the invoker to be an
 * AbstractInputInvoker.
 */
package com.wellebex.jrescloud.mq.core;

import com.wellebex.jrescloud.mq.api.InputExchange;
import com.wellebex.jrescloud.mq.context.AbstractContext;
import com.wellebex.jrescloud.mq.context.SpringContext;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.exception.BizMqException;
import com.wellebex.jrescloud.mq.invoker.AbstractInputInvoker;
import com.wellebex.jrescloud.mq.invoker.InputInvoker;
import com.wellebex.jrescloud.mq.message.Message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class DefaultInputExchange implements InputExchange {
    private static final Logger log = LoggerFactory.getLogger(DefaultInputExchange.class);

    @Override
    public Message consume(String instanceId) {
        InputInvoker<?, ?> invoker = getInput(instanceId);
        return invoker.consume();
    }

    /**
     * Returns the first non-null invoker found while iterating the context beans, so if two
     * contexts know the same id, the map's iteration order decides. An empty or null bean map, or
     * no match, ends in a BaseMqException with INSTANCE_NONEXISTS rather than a null return.
     */
    private InputInvoker getInput(String instanceId) {
        InputInvoker<?, ?> invoker = null;
        Map<String, AbstractContext> cmap = SpringContext.getBeans(AbstractContext.class);
        if (!CollectionUtils.isEmpty(cmap)) {
            for (Map.Entry<String, AbstractContext> entry : cmap.entrySet()) {
                AbstractContext cc = entry.getValue();
                if ((invoker = cc.getInputInvoker(instanceId)) != null) {
                    break;
                }
            }
        }
        if (null == invoker) {
            log.warn("Input [{}] does not exist, please modify the configuration or modify the code.", instanceId);
            throw new BaseMqException(MqErrorCode.INSTANCE_NONEXISTS, "Input instance [" + instanceId + "] does not exist");
        }
        return invoker;
    }

    @Override
    @SuppressWarnings({"unchecked","rawtypes"})
    public List<Message> batchConsume(String instanceId, long timeout, TimeUnit timeUnit) {
        InputInvoker<?, ?> invoker = getInput(instanceId);
        if (invoker instanceof AbstractInputInvoker) {
            // The timeout is handed over in milliseconds, e.g. 2 with SECONDS becomes 2000.
            return ((AbstractInputInvoker) invoker).batchConsume(timeUnit.toMillis(timeout));
        } else {
            throw new BizMqException(MqErrorCode.PARAM, "Input instance [" + instanceId + "] didn't support 'batchConsume' method.");
        }
    }
}
