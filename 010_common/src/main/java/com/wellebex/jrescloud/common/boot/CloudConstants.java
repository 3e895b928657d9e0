package com.wellebex.jrescloud.common.boot;

import java.util.regex.Pattern;

public final class CloudConstants {

    /**
     * Splits a list on commas and the blanks around them.
     */
    public static final Pattern COMMA_SPLIT_PATTERN = Pattern.compile("\\s*[,]+\\s*");

    private CloudConstants() {
    }
}
