package com.wellebex.jrescloud.common.t2.context;

/**
 * What {@link ContextUtil#getServiceContext()} gives: the factories of the event library.
 */
public class ServiceContext {

    private final T3EventFactory t3EventFactory;

    ServiceContext(T3EventFactory t3EventFactory) {
        this.t3EventFactory = t3EventFactory;
    }

    public T3EventFactory getT3EventFactory() {
        return t3EventFactory;
    }
}
