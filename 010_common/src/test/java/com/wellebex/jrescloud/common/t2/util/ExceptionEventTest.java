/*
 * Writes an exception into a response event, packs and re-reads the event, and recovers a
 * BaseException from it. T3ExceptionUtil handles T3Event and ExceptionUtil handles CommonEvent_1.
 * In both tests changeToresponse is called before the error is written.
 */
package com.wellebex.jrescloud.common.t2.util;

import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.t2.event.CommonEvent_1;
import com.wellebex.jrescloud.common.t2.event.T3Event;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExceptionEventTest {

    @Test
    void exceptionInT3AnswerComesBackWithCodeMessageAndProperties() {
        T3Event request = new T3Event();
        request.setEventBody("{\"arg\":1}");
        request.changeToresponse();
        BaseException error = new BaseException("2610", "参数校验失败");
        error.putErrorProperty("field", "name");
        // The return code -1 is passed separately and reads back as "-1", alongside the error code
        // and the error properties.
        T3ExceptionUtil.processException(request, error, -1);

        T3Event answer = new T3Event(request.packAllAttributes("UTF-8"), "UTF-8");
        BaseException back = T3ExceptionUtil.handleResponseError(answer);
        assertEquals("2610", back.getErrorCode());
        assertEquals("参数校验失败", back.getErrorMessage());
        assertEquals("-1", back.getReturnCode());
        assertEquals("name", back.getErrorProperties().get("field"));
    }

    @Test
    void exceptionInT2AnswerComesBackAlsoFromItsErrorDataset() {
        CommonEvent_1 event = new CommonEvent_1();
        event.changeToresponse();
        // A plain exception reads back with error code "-1", even though 1 is passed here.
        ExceptionUtil.processException(event, new IllegalStateException("连接中断"), 1);
        CommonEvent_1 answer = new CommonEvent_1(event.packAllAttributes("GBK"), "GBK");
        BaseException back = ExceptionUtil.handleResponseError(answer);
        assertEquals("-1", back.getErrorCode());
        assertEquals("连接中断", back.getErrorMessage());

        // a peer that writes the error only into the body dataset
        answer.setErrorCode(null, null);
        back = ExceptionUtil.handleResponseError(answer);
        assertEquals("-1", back.getErrorCode());
        assertEquals("连接中断", back.getErrorMessage());

        // An exception without a message gives its class name as the error message.
        ExceptionUtil.processException(answer, new IllegalStateException(), 1);
        assertEquals(IllegalStateException.class.getName(), ExceptionUtil.handleResponseError(answer).getErrorMessage());
    }
}
