package com.alibaba.dubbo.config.support.handler;

import com.alibaba.dubbo.config.spring.AnnotationBean;
import com.alibaba.dubbo.config.support.SpringHandler;

/**
 * Chain step: builds (and, unless it waits for the end of the start, exports) the service
 * configs of one bean.
 */
public class ServiceConfigAddHandler extends SpringHandler<Object> {

    private final Object bean;

    private final String beanName;

    private final AnnotationBean annotationBean;

    public ServiceConfigAddHandler(Object bean, String beanName, AnnotationBean annotationBean) {
        this.bean = bean;
        this.beanName = beanName;
        this.annotationBean = annotationBean;
    }

    @Override
    protected Object process() throws Exception {
        return annotationBean.addServiceConfig(bean);
    }

    @Override
    public String toString() {
        return "ServiceConfigAddHandler[" + beanName + "]";
    }
}
