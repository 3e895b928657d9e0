/*
 * Builds its message from either a received service id and function id or a called method's
 * class-qualified name; a null method gives the text null.
 */
package com.wellebex.jrescloud.common.t2.exception;

import java.lang.reflect.Method;

/**
 * No service definition exists for a received service/function id or for a called method.
 */
public class NoServiceDefException extends RuntimeException {

    private static final long serialVersionUID = -2104815395516399125L;

    public NoServiceDefException(String serviceId, String functionId, byte[] msgBody) {
        // Only the body's byte count goes into the message, never its content; a null body adds
        // nothing.
        super("No service definition for serviceId=" + serviceId + ", functionId=" + functionId
                + (msgBody == null ? "" : " (message of " + msgBody.length + " bytes)"));
    }

    public NoServiceDefException(Method method) {
        super("No service definition for method " + (method == null ? null
                : method.getDeclaringClass().getName() + "." + method.getName()));
    }
}
