/*
 * Once the RequestMappingHandlerAdapter is injected, rebuilds its return value handler list so
 * that each RequestResponseBodyMethodProcessor is followed directly by a
 * SpringcloudReturnValueHandler wrapping it. The original handlers keep their relative order.
 * Example: [A, P, B] with P the processor becomes [A, P, wrapper(P), B]. A list without such a
 * processor comes back unchanged.
 */
package com.wellebex.jrescloud.rpc.springcloud.handler;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor;

/**
 * 要对<em>"RequestMappingHandlerAdapter"</em>对象的返回值处理器进行装饰。
 */
public class SpringcloudReturnValueWrapFactoryBean implements InitializingBean {
    @Autowired
    private RequestMappingHandlerAdapter adapter;

    @Override
    public void afterPropertiesSet() {
        // Reads the adapter's handler list, which must already be built, and replaces it as a
        // whole with the rebuilt one.
        List<HandlerMethodReturnValueHandler> returnValueHandlers = adapter.getReturnValueHandlers();
        List<HandlerMethodReturnValueHandler> handlers = new ArrayList<>();

        decorateHandlers(handlers, returnValueHandlers);
        adapter.setReturnValueHandlers(handlers);
    }

    /**
     * 在RequestResponseBodyMethodProcessor之后添加包装它的自定义SpringcloudReturnValueHandler
     * @param handlers 要设置到adapter中的handler。
     * @param returnValueHandlers 加载到系统的handler
     */
    private void decorateHandlers(List<HandlerMethodReturnValueHandler> handlers, List<HandlerMethodReturnValueHandler> returnValueHandlers) {
        for (int i = 0; i < returnValueHandlers.size(); i++) {
            HandlerMethodReturnValueHandler handler = returnValueHandlers.get(i);
            handlers.add(handler);

            // instanceof also matches subclasses of RequestResponseBodyMethodProcessor, and each
            // match gets its own wrapper.
            if (handler instanceof RequestResponseBodyMethodProcessor) {
                SpringcloudReturnValueHandler decorator = new SpringcloudReturnValueHandler(handler);
                handlers.add(decorator);
            }
        }
    }
}
