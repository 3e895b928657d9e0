package com.wellebex.jrescloud.mq.errorcode;

/**
 * System and module parts of the messaging error codes (see MqErrorCode).
 */
public enum MqBaseErrorCode {

    MQ_SYS_CODE(10),

    MQ_TEMPLATE_MODULE_CODE(22);

    private final Integer code;

    MqBaseErrorCode(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
