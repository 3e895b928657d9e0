package com.wellebex.jrescloud.mq.binding;

import com.wellebex.jrescloud.mq.condition.Condition;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One listener method bound to an input instance, with its optional {@code @MessageCondition}.
 */
@Getter
@Setter
@ToString
public class ListenerBinding {

    private String instanceId;

    private Object instance;

    private Method method;

    private int count;

    private Class<?>[] types;

    private Type payloadJsonType;

    /** the method declares exceptions */
    private boolean exception;

    /** has a {@code @MessageCondition} */
    private boolean condition;

    private String property;

    private String param;

    private Condition match;

    /** added at run time through addMessageListener */
    private boolean userDefine;
}
