/*
 * Records the broker's send acknowledgements for stored messages. Both callbacks turn each message
 * into a stored-message record for the given instance, set its sending status (2 on success, 3 on
 * failure) and pass the whole list to one `mqMsgService.update` call. On failure the record's next
 * allowed send time is also pushed forward by the binding's retry interval, so the retry job does
 * not pick it up again at once.
 */
package com.wellebex.jrescloud.mq.entrust;

import com.wellebex.jrescloud.mq.binding.Binding;
import com.wellebex.jrescloud.mq.callback.ConfirmCallback;
import com.wellebex.jrescloud.mq.context.AbstractContext;
import com.wellebex.jrescloud.mq.context.SpringContext;
import com.wellebex.jrescloud.mq.entrust.model.MqMsg;
import com.wellebex.jrescloud.mq.entrust.service.MqMsgService;
import com.wellebex.jrescloud.mq.errorcode.MqErrorCode;
import com.wellebex.jrescloud.mq.exception.BaseMqException;
import com.wellebex.jrescloud.mq.message.Message;
import com.wellebex.jrescloud.mq.util.MessageUtil;
import com.wellebex.jrescloud.mq.util.TaDateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

/**
 * 接收发送ack信息，更新消息发送状态
 */
public class EntrustSendCallBack implements ConfirmCallback {

    /**
     * Looked up lazily by `init()` on the first callback, not injected; later callbacks reuse it.
     */
    private MqMsgService mqMsgService;

    @Override
    public void onFailure(String instanceId, List<Message> messages) {
        init();
        List<MqMsg> mqMsgs = new ArrayList<>();
        convert(instanceId, messages, mqMsgs, 3);
        mqMsgService.update(mqMsgs);
    }

    @Override
    public void onSuccess(String instanceId, List<Message> messages) {
        init();
        List<MqMsg> mqMsgs = new ArrayList<>();
        convert(instanceId, messages, mqMsgs, 2);
        mqMsgService.update(mqMsgs);
    }

    /**
     * Fills the caller's list in input order, one record per message, so an empty input gives an
     * empty update.
     */
    private void convert(String instanceId, List<Message> messages, List<MqMsg> mqMsgs, int status) {
        for (Message message : messages) {
            MqMsg mqMsg = MessageUtil.getMqMsg(message, instanceId);
            mqMsg.setSendingStatus(status);

            if (status == 3) {
                Binding binding = null;
                // The binding for the instance is searched in every context bean, and the first
                // context that knows the instance id wins.
                Map<String, AbstractContext> cmap = SpringContext.getBeans(AbstractContext.class);

                if (!CollectionUtils.isEmpty(cmap)) {
                    for (Map.Entry<String, AbstractContext> stringAbstractContextEntry : cmap.entrySet()) {
                        AbstractContext cc = stringAbstractContextEntry.getValue();
                        if ((binding = cc.getOutputBinding(instanceId)) != null)
                            break;
                    }
                }
                // Integer division: a retry interval of 30000 gives 30 seconds, and 1500 gives 1.
                // The stored `canSendDatetime` is parsed, shifted by that many seconds and
                // formatted back in the same pattern.
                int interval = binding.getRetryInterval()/1000;
                //设置下次重试时间
                mqMsg.setCanSendDatetime(TaDateUtils.dateToStr("yyyyMMddHHmmss",TaDateUtils.addSeconds(TaDateUtils.strToDate(mqMsg.getCanSendDatetime(),"yyyyMMddHHmmss"), interval)));
            }
            mqMsgs.add(mqMsg);
        }
    }

    /**
     * Throws `BaseMqException` if no `MqMsgService` bean can be found, so neither callback updates
     * anything without it.
     */
    public void init() {
        if (mqMsgService == null) {
            mqMsgService = SpringContext.getBean(MqMsgService.class);
        }
        if (mqMsgService == null) {
            throw new BaseMqException(MqErrorCode.CONFIG, "MQ回调处理异常，MAPPER加载失败！");
        }
    }
}
