package com.wellebex.jrescloud.common.t2.context;

/**
 * Entry to the service context of the event library.
 */
public final class ContextUtil {

    private static final ServiceContext SERVICE_CONTEXT = new ServiceContext(new T3EventFactory());

    private ContextUtil() {
    }

    public static ServiceContext getServiceContext() {
        return SERVICE_CONTEXT;
    }
}
