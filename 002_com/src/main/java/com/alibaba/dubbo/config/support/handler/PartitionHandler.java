package com.alibaba.dubbo.config.support.handler;

import com.alibaba.dubbo.config.spring.AnnotationBean;
import com.alibaba.dubbo.config.support.SpringHandler;

/**
 * Chain step: starts partition routing.
 */
public class PartitionHandler extends SpringHandler<Object> {

    private final AnnotationBean annotationBean;

    public PartitionHandler(AnnotationBean annotationBean) {
        this.annotationBean = annotationBean;
    }

    @Override
    protected Object process() throws Exception {
        annotationBean.initPartition();
        // the chain keeps each group's result in a map that holds no nulls
        return Boolean.TRUE;
    }
}
