package com.wellebex.jrescloud.rpc.def.dubbo;

import com.wellebex.jrescloud.rpc.annotation.CloudService;

import java.util.Map;

@CloudService
public interface GreetingService {

    String greet(String name);

    /** Throws a business exception with the given code. */
    String fail(String code);

    /** Throws a runtime exception of a library class (not java.*, not this code base). */
    String failForeign(String message);

    /** What the provider sees of the call context; puts response baggage "answer". */
    Map<String, String> context(String key);

    String slow(int millis);

    void notifyOneWay(String message);

    String wrapped(String value);
}
