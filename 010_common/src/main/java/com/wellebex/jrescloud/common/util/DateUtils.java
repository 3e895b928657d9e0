package com.wellebex.jrescloud.common.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class DateUtils {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private DateUtils() {
    }

    /**
     * The current local time as "yyyy-MM-dd HH:mm:ss.SSS".
     */
    public static String getDateStringNow() {
        return LocalDateTime.now().format(FORMAT);
    }
}
