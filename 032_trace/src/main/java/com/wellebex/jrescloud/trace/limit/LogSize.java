package com.wellebex.jrescloud.trace.limit;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A size limit such as "16KB", "20MB", "1GB" or a plain byte count. A negative value means no
 * limit and is held as -1.
 */
public class LogSize {

    private static final Pattern SIZE_PATTERN = Pattern.compile("^(-?\\d+)\\s*([KMG]?B?)$");

    private final long bytes;

    public LogSize(long bytes) {
        this.bytes = bytes < 0 ? -1L : bytes;
    }

    /**
     * Units are case-insensitive and may omit the B ("16k"). Anything else throws
     * IllegalArgumentException.
     */
    public static LogSize resolve(String size) {
        if (size == null) {
            throw new IllegalArgumentException("Size must not be null");
        }
        Matcher matcher = SIZE_PATTERN.matcher(size.trim().toUpperCase(Locale.ROOT));
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Malformed size: " + size);
        }
        long value = Long.parseLong(matcher.group(1));
        String unit = matcher.group(2);
        long multiplier = 1L;
        if (unit.startsWith("K")) {
            multiplier = 1024L;
        } else if (unit.startsWith("M")) {
            multiplier = 1024L * 1024L;
        } else if (unit.startsWith("G")) {
            multiplier = 1024L * 1024L * 1024L;
        }
        return new LogSize(value < 0 ? -1L : Math.multiplyExact(value, multiplier));
    }

    public long toBytes() {
        return bytes;
    }
}
