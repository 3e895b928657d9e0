/*
 * Boots a context around one Service bean whose methods carry ExceptionAnnotation, then checks
 * what comes back when they throw: a failed ResultInfo built from the ErrorCode that the
 * annotation names, with its message formatted from the exception message. The tests also check
 * that formatting, whether done by the aspect or by MiddlewareBaseException, leaves the shared
 * Codes.BAD_INPUT pattern unchanged.
 */
package com.wellebex.jrescloud.middleware.exception;

import com.wellebex.jrescloud.middleware.common.annotation.ExceptionAnnotation;
import com.wellebex.jrescloud.middleware.common.model.ErrorCode;
import com.wellebex.jrescloud.middleware.common.model.ResultInfo;
import com.wellebex.jrescloud.middleware.exception.exceptions.MiddlewareBaseException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The aspect, registered through 015's spring.factories, turns failures of annotated methods
 * into ResultInfo.
 */
@SpringBootTest(classes = ExceptionAspectTest.Host.class)
class ExceptionAspectTest {

    public static class Codes {
        /**
         * Shared by every failure of check; its %s pattern must survive each formatted result.
         */
        public static final ErrorCode BAD_INPUT = ErrorCode.builder().sysCode(1).moduleCode(5).errorCode(42)
                .errorMsg("bad input: %s").build();
    }

    /**
     * The class-level annotation names Codes as the holder of the ErrorCode fields that the
     * method-level values refer to.
     */
    @ExceptionAnnotation(classes = Codes.class)
    public static class Service {

        @ExceptionAnnotation("BAD_INPUT")
        public Object check(String input) {
            if (input.startsWith("!")) {
                throw new IllegalArgumentException(input.substring(1));
            }
            return "ok " + input;
        }

        @ExceptionAnnotation("NO_SUCH_CODE")
        public Object unknownCode() {
            throw new IllegalStateException("boom");
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Host {
        @Bean
        Service service() {
            // Registered as a bean, so calls reach it through the aspect's proxy; a Service
            // created with new in the test would not be intercepted.
            return new Service();
        }
    }

    @Autowired
    Service service;

    @Test
    void failuresBecomeFormattedResultsAndTheSharedCodeKeepsItsPattern() {
        assertThat(service.check("fine")).isEqualTo("ok fine");

        // '!name' throws with the message name, which fills the %s and gives bad input: name.
        ResultInfo<?> first = (ResultInfo<?>) service.check("!name");
        ResultInfo<?> second = (ResultInfo<?>) service.check("!age");

        assertThat(first.isSuccess()).isFalse();
        // System code 1, module code 5, level 2 for ERROR, then 42 padded to five digits.
        assertThat(first.getErrorCode()).isEqualTo("15200042");
        assertThat(first.getErrorMsg()).isEqualTo("bad input: name");
        assertThat(second.getErrorMsg()).isEqualTo("bad input: age");
        assertThat(first.getRequestId()).isNotEmpty().isNotEqualTo(second.getRequestId());
        assertThat(Codes.BAD_INPUT.getErrorMsg()).isEqualTo("bad input: %s");
    }

    @Test
    void unknownCodeFieldFallsBackToTheAnnotationValue() {
        // Codes has no NO_SUCH_CODE field, so the message is the annotation value itself.
        ResultInfo<?> result = (ResultInfo<?>) service.unknownCode();
        assertThat(result.isSuccess()).isFalse();
        assertThat(result.getErrorMsg()).isEqualTo("NO_SUCH_CODE");
        assertThat(result.getRequestId()).isNotEmpty();
    }

    @Test
    void exceptionFormatsACopyOfTheSharedCode() {
        MiddlewareBaseException e1 = new MiddlewareBaseException(Codes.BAD_INPUT, "x");
        MiddlewareBaseException e2 = new MiddlewareBaseException(Codes.BAD_INPUT, "y");
        assertThat(e1.getErrorCode().getErrorMsg()).isEqualTo("bad input: x");
        assertThat(e2.getErrorCode().getErrorMsg()).isEqualTo("bad input: y");
        assertThat(e2.getErrorCode().getErrorCode()).isEqualTo("15200042");
        assertThat(Codes.BAD_INPUT.getErrorMsg()).isEqualTo("bad input: %s");
    }
}
