/*
 * Process-wide static store of read/write flags, keyed first by application name and then by
 * function id. ReadWriteClient fills it and callers read it through get. It also holds the
 * application names that ReadWriteClient turns into gsv keys.
 */
package com.wellebex.jrescloud.rpc.def.readwrite;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReadWriteCache {

    private static volatile Map<String, Map<String, ReadWriteEnum>> currMap = new ConcurrentHashMap<>();
    private static volatile Set<String> applicationNames = new CopyOnWriteArraySet<>();

    public static void addAll(Map<String, Map<String, ReadWriteEnum>> map) {
        currMap.putAll(map);
    }

    public static void removeAll() {
        currMap.clear();
    }

    /**
     * Returns FALSE for null arguments, an unknown application or an unknown function. For
     * example, with order mapped to {f1: TRUE}, get(order, f1) is TRUE and get(order, f2) is
     * FALSE.
     */
    public static ReadWriteEnum get(String applicationName, String functionKey) {
        if(applicationName == null || functionKey == null) return ReadWriteEnum.FALSE;
        Map<String, ReadWriteEnum> functionIdMap = currMap.get(applicationName);
        if(functionIdMap != null) {
            ReadWriteEnum readWriteEnum = functionIdMap.get(functionKey);
            return readWriteEnum == null ? ReadWriteEnum.FALSE : readWriteEnum;
        } else {
            return ReadWriteEnum.FALSE;
        }
    }

    public static void addApplicationName(String applicationName) {
        if (applicationName != null && !applicationNames.contains(applicationName)) {
            applicationNames.add(applicationName);
        }
    }

    public static Set<String> getApplicationNames() {
        return applicationNames;
    }

    public static Map<String, Map<String, ReadWriteEnum>> getAll() {
        return currMap;
    }

}
