/*
 * Defines the MQ component's error codes as constant ErrorCode values. Every constant shares the
 * same system and module codes and differs only in its numeric error code and message template.
 * Each template has one %s placeholder, which callers fill with a detail string when they raise an
 * exception such as BaseMqException.
 */
package com.wellebex.jrescloud.mq.errorcode;

import com.wellebex.jrescloud.middleware.common.model.ErrorCode;

/**
 * Mq组件异常信息，错误码按异常的人工归类编号，例如：
 * 0 通用类编码、1 配置类编码、2 网络类编码、3 生产端业务类编码、4 权限类编码、5 序列化类编码、6 消费端业务类编码、7 参数类编码
 */
public class MqErrorCode {

    /**
     * Both codes are read once, when the class is initialized, and reused by every constant, so
     * only the errorCode field tells two constants apart.
     */
    private static final Integer SYS_CODE = MqBaseErrorCode.MQ_SYS_CODE.getCode();
    private static final Integer MODULE_CODE = MqBaseErrorCode.MQ_TEMPLATE_MODULE_CODE.getCode();

    /**
     * Code 0 is the catch-all category. Its template, like all the others, takes exactly one
     * formatted detail argument.
     */
    public static final ErrorCode DEFAULT = ErrorCode.builder()
        .sysCode(SYS_CODE)
        .moduleCode(MODULE_CODE)
        .errorCode(0)
        .errorMsg("MQ组件通用异常，异常信息：%s")
        .build();

    public static final ErrorCode CONFIG = ErrorCode.builder()
        .sysCode(SYS_CODE)
        .moduleCode(MODULE_CODE)
        .errorCode(1)
        .errorMsg("MQ组件配置异常，异常信息：%s")
        .build();

    public static final ErrorCode NETWORK = ErrorCode.builder()
        .sysCode(SYS_CODE)
        .moduleCode(MODULE_CODE)
        .errorCode(2)
        .errorMsg("MQ组件网络异常，异常信息：%s")
        .build();

    public static final ErrorCode PRODUCER_BIZ = ErrorCode.builder()
        .sysCode(SYS_CODE)
        .moduleCode(MODULE_CODE)
        .errorCode(3)
        .errorMsg("MQ组件生产端业务异常，异常信息：%s")
        .build();

    public static final ErrorCode FORBIDDEN = ErrorCode.builder()
        .sysCode(SYS_CODE)
        .moduleCode(MODULE_CODE)
        .errorCode(4)
        .errorMsg("MQ组件权限异常，异常信息：%s")
        .build();

    public static final ErrorCode SERIALIZATION = ErrorCode.builder()
        .sysCode(SYS_CODE)
        .moduleCode(MODULE_CODE)
        .errorCode(5)
        .errorMsg("MQ组件序列化异常，异常信息：%s")
        .build();

    /**
     * Code 6 is the code AbstractInputInvoker uses when a pull is attempted on a push-mode input.
     */
    public static final ErrorCode CONSUMER_BIZ = ErrorCode.builder()
        .sysCode(SYS_CODE)
        .moduleCode(MODULE_CODE)
        .errorCode(6)
        .errorMsg("MQ组件消费端业务异常，异常信息：%s")
        .build();

    public static final ErrorCode PARAM = ErrorCode.builder()
        .sysCode(SYS_CODE)
        .moduleCode(MODULE_CODE)
        .errorCode(7)
        .errorMsg("MQ组件参数异常，异常信息：%s")
        .build();

    /**
     * Codes 8 to 10 continue the numbering past the categories listed in the class comment. They
     * cover a missing instance, an interceptor error and a producer send timeout.
     */
    public static final ErrorCode INSTANCE_NONEXISTS = ErrorCode.builder()
        .sysCode(SYS_CODE)
        .moduleCode(MODULE_CODE)
        .errorCode(8)
        .errorMsg("MQ组件实例不存在异常，异常信息：%s")
        .build();

    public static final ErrorCode INTERCEPTOR = ErrorCode.builder()
        .sysCode(SYS_CODE)
        .moduleCode(MODULE_CODE)
        .errorCode(9)
        .errorMsg("MQ组件拦截器异常，异常信息：%s")
        .build();

    public static final ErrorCode PRODUCER_TIMEOUT = ErrorCode.builder()
        .sysCode(SYS_CODE)
        .moduleCode(MODULE_CODE)
        .errorCode(10)
        .errorMsg("MQ组件生产端发送超时异常，异常信息：%s")
        .build();

}
