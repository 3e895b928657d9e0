package com.wellebex.jrescloud.common.t2.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.t2.event.IEvent;
import com.wellebex.jrescloud.common.t2.event.T3Event;

import java.util.Map;

/**
 * Moves an exception into a T3 answer and back: the error number and info go into the event's
 * header, and the error properties of a BaseException, when it has any, into the body as a JSON
 * object.
 */
public final class T3ExceptionUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private T3ExceptionUtil() {
    }

    public static void processException(IEvent event, Throwable throwable, int returnCode) {
        event.setReturnCode(returnCode);
        event.setErrorCode(ExceptionUtil.errorNo(throwable), ExceptionUtil.errorInfo(throwable));
        if (event instanceof T3Event && throwable instanceof BaseException
                && !((BaseException) throwable).getErrorProperties().isEmpty()) {
            try {
                ((T3Event) event).setEventBody(MAPPER.writeValueAsString(((BaseException) throwable).getErrorProperties()));
            } catch (Exception e) {
                ((T3Event) event).setEventBody(null);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static BaseException handleResponseError(IEvent event) {
        BaseException e = ExceptionUtil.toException(event, event.getErrorNo(), event.getErrorInfo());
        String body = event instanceof T3Event ? ((T3Event) event).getEventBody() : null;
        if (body != null && body.trim().startsWith("{")) {
            try {
                e.putErrorProperty(MAPPER.readValue(body, Map.class));
            } catch (Exception notProperties) {
                // a body that is no JSON object carries no error properties
            }
        }
        return e;
    }
}
