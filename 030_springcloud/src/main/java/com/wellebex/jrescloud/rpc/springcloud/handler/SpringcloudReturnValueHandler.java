package com.wellebex.jrescloud.rpc.springcloud.handler;

import com.wellebex.jrescloud.rpc.annotation.CloudFunction;

import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Decorates the RequestResponseBodyMethodProcessor: the return value of a @CloudFunction method
 * (or of a method of a class carrying @CloudFunction) is written as the response body by the
 * wrapped processor, although the method carries no @ResponseBody.
 */
public class SpringcloudReturnValueHandler implements HandlerMethodReturnValueHandler {

    private final HandlerMethodReturnValueHandler delegate;

    public SpringcloudReturnValueHandler(HandlerMethodReturnValueHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean supportsReturnType(MethodParameter returnType) {
        return returnType.hasMethodAnnotation(CloudFunction.class)
                || AnnotatedElementUtils.hasAnnotation(returnType.getContainingClass(), CloudFunction.class);
    }

    @Override
    public void handleReturnValue(Object returnValue, MethodParameter returnType, ModelAndViewContainer mavContainer,
            NativeWebRequest webRequest) throws Exception {
        delegate.handleReturnValue(returnValue, returnType, mavContainer, webRequest);
    }
}
