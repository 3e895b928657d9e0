/*
 * Static helpers for the JVM monitoring code: converting bytes to megabytes, dividing with
 * four-place rounding and formatting timestamps. They also sort memory pool names, collector names
 * and GC notifications into young, old or metaspace by plain substring tests.
 */
package com.wellebex.jrescloud.monitor.util;

import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.monitor.health.jvm.entity.GcTypeEnum;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.management.Notification;

/**
 * @Description Jvm相关的工具类
 */
public class JvmUtil {

    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Divisor applied twice to turn bytes into MiB.
     */
    private static final BigDecimal AVERAGE = new BigDecimal(1024);

    public static BigDecimal bytesToMb(Long bytesLen) {
        if (null == bytesLen) {
            return new BigDecimal(0);
        }

        // Dividing by 1024 always terminates, so no rounding context is needed; 1572864 bytes
        // gives 1.5.
        BigDecimal increasedUsage = new BigDecimal(bytesLen).divide(AVERAGE).divide(AVERAGE);
        // Rounds to two places, then drops trailing zeros. So 1048576 bytes gives 1, and 10485760
        // gives 1E+1 in scientific form.
        return increasedUsage.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
    }

    public static BigDecimal divide(long num, long sub) {
        // A zero or negative divisor yields 0 instead of an exception.
        if (sub <= 0) {
            return new BigDecimal(0);
        }
        BigDecimal numB = new BigDecimal(num);
        BigDecimal subB = new BigDecimal(sub);

        // Rounds half up to four places, so 1 divided by 3 gives 0.3333 and 1 divided by 2 gives
        // 0.5 after stripping.
        return numB.divide(subB, 4, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
    }

    public static BigDecimal divide(long num, BigDecimal sub) {
        // compareTo below 1 means the divisor is zero or negative, which again yields 0.
        if (sub.compareTo(new BigDecimal(0)) < 1) {
            return new BigDecimal(0);
        }
        BigDecimal numB = new BigDecimal(num);

        return numB.divide(sub, 4, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
    }

    public static String toFormattedDate(LocalDateTime current) {
        return DATE_TIME_FORMATTER.format(current);
    }

    public static boolean isOldGen(String name) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }

        // Matching is case-sensitive on the trimmed name, so pool names such as PS Old Gen or
        // Tenured Gen count as old.
        if (name.trim().endsWith("Old Gen") ||
                name.trim().endsWith("Tenured Gen")) {
            return true;
        }

        return false;
    }

    public static boolean isYoungGen(String name) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }

        // Any name containing Eden or Survivor, such as PS Eden Space, counts as young.
        if (name.trim().contains("Eden") ||
                name.trim().contains("Survivor")) {
            return true;
        }

        return false;
    }

    public static boolean isMetaGen(String name) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }

        // Metaspace and any other name holding Meta match.
        if (name.trim().contains("Meta")) {
            return true;
        }

        return false;
    }

    public static boolean isOldGcCollector(String name) {
        // The result rests entirely on GcTypeEnum.ofName.
        return GcTypeEnum.OLD == GcTypeEnum.ofName(name);
    }

    public static boolean isYoungGcCollector(String name) {
        return GcTypeEnum.YOUNG == GcTypeEnum.ofName(name);
    }

    public static boolean isOldGcNotification(String gcCause, String gcAction) {
        // A cause of No GC is never old, whatever the action.
        if ("No GC".equals(gcCause)) {
            return false;
        }
        if (StringUtils.isEmpty(gcAction)) {
            return false;
        }
        // Any action without minor counts as old, so end of major GC returns true and end of minor
        // GC returns false.
        return !gcAction.contains("minor");
    }

    public static boolean isYoungGcNotification(String gcAction) {
        if (StringUtils.isEmpty(gcAction)) {
            return false;
        }
        return gcAction.contains("minor");
    }

    public static boolean isNotGcNotification(Notification notification) {
        // Null notifications and those of any other type are reported as not GC.
        if (null != notification &&
                "com.sun.management.gc.notification".equals(notification.getType())) {
            return false;
        }

        return true;
    }

}
