package com.wellebex.jrescloud.mq.result;

/**
 * What a listener sets on its MessageContext to steer the handling of the message it received.
 */
public enum ConsumeResult {
    /** acknowledged */
    SUCCESS,
    /** handed to the retry strategy */
    RECONSUME_LATER,
    /** rejected (dead-lettered when configured) */
    END_WITH_ERROR
}
