package com.wellebex.jrescloud.common.util;

public final class KeyGenerator {

    private KeyGenerator() {
    }

    /**
     * The statistics key of an application's function: "application:function".
     */
    public static String generate(String application, String name) {
        return application + ":" + name;
    }
}
