package com.alibaba.dubbo.config.support;

import java.util.concurrent.Callable;

/**
 * One step of a {@link SpringHandlerChain}. Handlers of the same group are linked through
 * {@link #setNext} and run one after another on the group's thread; the group's result is the
 * result of its last handler.
 */
public abstract class SpringHandler<T> implements Callable<T> {

    private static final String DEFAULT_GROUP = "default";

    private SpringHandler<T> next;

    public String getGroup() {
        return DEFAULT_GROUP;
    }

    public void setNext(SpringHandler<T> next) {
        this.next = next;
    }

    protected abstract T process() throws Exception;

    @Override
    public T call() throws Exception {
        T result = process();
        return null == next ? result : next.call();
    }
}
