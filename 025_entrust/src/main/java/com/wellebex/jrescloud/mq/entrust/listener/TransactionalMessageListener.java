/*
 * Publishes a transaction message through the outputExchange bean, looked up by name, only when
 * Spring's transactional event phase fires; with fallbackExecution false nothing is published for
 * events raised outside a transaction.
 */
package com.wellebex.jrescloud.mq.entrust.listener;

import com.wellebex.jrescloud.mq.api.OutputExchange;
import com.wellebex.jrescloud.mq.context.SpringContext;
import com.wellebex.jrescloud.mq.message.TransactionMessage;

import org.springframework.transaction.event.TransactionalEventListener;

public class TransactionalMessageListener {
    @TransactionalEventListener(fallbackExecution = false)
    public void handleTransactionMessage(TransactionMessage transactionMessage) {
        OutputExchange out = SpringContext.getBean("outputExchange", OutputExchange.class);
        out.publish(transactionMessage.getInstanceId(), transactionMessage.getMessage());
    }
}
