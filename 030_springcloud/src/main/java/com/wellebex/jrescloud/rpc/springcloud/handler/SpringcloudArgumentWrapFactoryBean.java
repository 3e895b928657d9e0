/*
 * After Spring injects the RequestMappingHandlerAdapter, rebuilds its argument resolver list with
 * a new SpringcloudArgumentResolver at the front, followed by the existing resolvers in their
 * original order. Spring MVC uses the first resolver that supports a parameter, so for
 * @CloudFunction methods this resolver takes precedence over every built-in one, @RequestBody
 * handling included.
 */
package com.wellebex.jrescloud.rpc.springcloud.handler;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * 对RequestMappingHandlerAdapter的参数处理器进行装饰。
 */
public class SpringcloudArgumentWrapFactoryBean implements InitializingBean {
    @Autowired
    private RequestMappingHandlerAdapter adapter;

    /**
     * 注入RequestMappingHandlerAdapter，并把自己的参数处理器放到前面去。
     */
    @Override
    public void afterPropertiesSet() {
        // Relies on the injected adapter having already built its resolver list;
        // setArgumentResolvers then replaces that list with the rebuilt one.
        List<HandlerMethodArgumentResolver> argumentResolvers = adapter.getArgumentResolvers();
        List<HandlerMethodArgumentResolver> resolvers = new ArrayList<HandlerMethodArgumentResolver>();

        decorateResolvers(resolvers, argumentResolvers);
        adapter.setArgumentResolvers(resolvers);
    }

    /**
     * 把自己的解析器放在最前面。
     * @param resolvers 装饰的列表。
     * @param argumentResolvers 加载到系统的handler
     */
    private void decorateResolvers(List<HandlerMethodArgumentResolver> resolvers,
            List<HandlerMethodArgumentResolver> argumentResolvers) {

        resolvers.add(new SpringcloudArgumentResolver());
        for (int i = 0; i < argumentResolvers.size(); i++) {
            HandlerMethodArgumentResolver resolver = argumentResolvers.get(i);
            resolvers.add(resolver);
        }
    }
}
