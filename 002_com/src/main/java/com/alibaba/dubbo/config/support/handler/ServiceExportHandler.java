package com.alibaba.dubbo.config.support.handler;

import com.alibaba.dubbo.config.spring.AnnotationBean;
import com.alibaba.dubbo.config.support.SpringHandler;

/**
 * Chain step: exports the services that wait for the end of the Spring start.
 */
public class ServiceExportHandler extends SpringHandler<Object> {

    private final AnnotationBean annotationBean;

    public ServiceExportHandler(AnnotationBean annotationBean) {
        this.annotationBean = annotationBean;
    }

    @Override
    protected Object process() throws Exception {
        annotationBean.exportServiceConfigs();
        // the chain keeps each group's result in a map that holds no nulls
        return Boolean.TRUE;
    }
}
