package com.wellebex.jrescloud.rpc.callback;

/**
 * Consumer side: receives the result of a call made with the callback call type.
 */
public interface ResponseCallback {

    void success(Object result, CallbackContext context);

    void failure(Throwable exception, CallbackContext context);
}
