/*
 * Checks how exceptions carry error codes and messages, and how ExceptionUtils classifies a code
 * or an exception. The int-returning helpers map a non-numeric code to Integer.MAX_VALUE. Wrapping
 * a throwable that is not a BaseException yields a BaseException with the supplied code and the
 * cause's message.
 */
package com.wellebex.jrescloud.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellebex.jrescloud.common.exception.BaseBizException;
import com.wellebex.jrescloud.common.exception.BaseCommonException;
import com.wellebex.jrescloud.common.exception.BaseException;

import org.junit.jupiter.api.Test;

/**
 * Error codes, messages and the system/business split that the RPC filters log by.
 */
class ExceptionUtilsTest {

    @Test
    void codesAndMessages() {
        BaseCommonException e = new BaseCommonException(2670, "The request lack token.");
        assertEquals("2670", e.getErrorCode());
        assertEquals("The request lack token.", e.getMessage());
        assertEquals(2670, ExceptionUtils.getErrorCode(e));
        // "CACHE-01" is not a number, so the int code falls back to Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, ExceptionUtils.getErrorCode(new BaseException("CACHE-01")));
        // A throwable that is not a BaseException gets the given default, returned as a string.
        assertEquals("-1", ExceptionUtils.getErrorCode(new IllegalStateException(), -1));

        IllegalStateException cause = new IllegalStateException("boom");
        BaseException wrapped = ExceptionUtils.getBaseException(cause, -3);
        assertEquals("-3", wrapped.getErrorCode());
        assertEquals("boom", wrapped.getErrorMessage());
        // A BaseException is returned as is, without wrapping.
        assertSame(e, ExceptionUtils.getBaseException(e, -3));

        BaseException noFormat = new BaseException("7", "a", "b");
        // Without a pattern, the arguments are joined with ", ".
        assertEquals("a, b", noFormat.getErrorMessage());
        noFormat.setErrorMessageNoFormat("plain");
        assertEquals("plain", noFormat.getErrorMessage());
        // The first array element serves as the pattern, and {0} and {1} are filled from the
        // elements after it.
        assertEquals("x=1, y=2", ErrorFormatter.getInstance().format("8", new Object[]{"x={0}, y={1}", 1, 2}));
    }

    @Test
    void systemOrBusinessError() {
        // -3 and Integer.MAX_VALUE count as system errors, while -1 and 2670 do not.
        assertTrue(ExceptionUtils.isSystemError(-3));
        assertTrue(ExceptionUtils.isSystemError(Integer.MAX_VALUE));
        assertFalse(ExceptionUtils.isSystemError(-1));
        assertFalse(ExceptionUtils.isSystemError(2670));
        // a business exception stays business even with a transport code
        assertFalse(ExceptionUtils.isSystemError(new BaseBizException("-3", "x"), "-3"));
        // wrapping a foreign throwable marks a system fault
        BaseException wrapped = new BaseException(100, new NullPointerException(), "npe");
        assertTrue(wrapped.isLogAsSystemError());
        assertTrue(ExceptionUtils.isSystemError(wrapped, "100"));
        // logAsBizError clears the system mark that wrapping had set.
        wrapped.logAsBizError();
        assertFalse(ExceptionUtils.isSystemError(wrapped, "100"));
        // A BaseException built without a cause stays a business error.
        assertFalse(ExceptionUtils.isSystemError(new BaseException("ABC"), "ABC"));
    }
}
