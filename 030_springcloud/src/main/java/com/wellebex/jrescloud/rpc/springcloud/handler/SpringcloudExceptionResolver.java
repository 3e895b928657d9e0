/*
 * Turns a BaseException raised while handling a request into a JSON response of four fields and
 * logs it with its stack trace; any other exception gives null, which leaves it to the remaining
 * resolvers.
 */
package com.wellebex.jrescloud.rpc.springcloud.handler;

import com.wellebex.jrescloud.common.exception.BaseException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

public class SpringcloudExceptionResolver implements HandlerExceptionResolver {
    private static final Logger logger = LoggerFactory.getLogger(SpringcloudExceptionResolver.class);

    @Override
    public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response,
            Object handler, Exception ex) {
        if (ex instanceof BaseException) {
            BaseException baseException = (BaseException)ex;
            String errorCode = baseException.getErrorCode();
            String errorMessage = baseException.getErrorMessage();

            // 修改下异常的返回体
            ModelAndView modelAndView = new ModelAndView(new MappingJackson2JsonView());
            // error_no and error_code carry the same code. error_extinfo echoes the body cached by
            // SpringcloudArgumentResolver, and is null when no body was built before the
            // exception.
            modelAndView.addObject("error_no", errorCode);
            modelAndView.addObject("error_info", errorMessage);
            modelAndView.addObject("error_code", errorCode);
            modelAndView.addObject("error_extinfo", (String) request.getAttribute(SpringcloudArgumentResolver.CLOUD_JSON_BODY));

            logger.error(String.format("errorCode:[%s], errorMessage:[%s]", errorCode, errorMessage), ex);

            return modelAndView;
        }
        return null;
    }
}
