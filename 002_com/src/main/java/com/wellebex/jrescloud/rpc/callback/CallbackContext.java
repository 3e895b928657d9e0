package com.wellebex.jrescloud.rpc.callback;

import lombok.Data;

import java.util.Map;

/**
 * The call a {@link ResponseCallback} is answering.
 */
@Data
public class CallbackContext {

    private String methodName;

    private Object[] methodArgs;

    private Map<String, String> attachments;
}
