/*
 * Reports detection hints by printing each one to standard output and also logging it as a
 * warning.
 */
package com.wellebex.jrescloud.rpc.def.util;

import com.alibaba.dubbo.common.utils.CollectionUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintUtils {

    private static final Logger logger = LoggerFactory.getLogger(PrintUtils.class);

    public static void printUserHint(String... hint){
        if(null == hint){
            return;
        }

        // The varargs alternate key and value, so ("port", "20880") prints "port = 20880". A null
        // array returns early, and an empty call prints nothing.
        Map<String,String> parameters = CollectionUtils.toStringMap(hint);
        parameters.forEach((k,v) -> {
            System.out.println("Jrescloud检测: " + k + " = "+ v);
            logger.warn("Jrescloud检测: " + k + " = "+ v);
        });
    }
}
