package com.wellebex.jrescloud.common.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Formats an error's arguments into its message and holds the caller's locale per thread
 * (set from the request's body info). A single argument is the message itself; a template
 * argument with {0}-style placeholders is filled with the remaining arguments; otherwise the
 * arguments are joined with ", ".
 */
public final class ErrorFormatter {

    private static final ErrorFormatter INSTANCE = new ErrorFormatter();

    private static final Set<String> LANGUAGES = new HashSet<>(Arrays.asList(Locale.getISOLanguages()));

    private final ThreadLocal<String> locale = new ThreadLocal<>();

    private ErrorFormatter() {
    }

    public static ErrorFormatter getInstance() {
        return INSTANCE;
    }

    public String format(String errorCode, Object[] args) {
        if (args == null || args.length == 0) {
            return errorCode;
        }
        if (args.length == 1) {
            return String.valueOf(args[0]);
        }
        String first = String.valueOf(args[0]);
        if (first.contains("{0}")) {
            return MessageFormat.format(first, Arrays.copyOfRange(args, 1, args.length));
        }
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(arg);
        }
        return sb.toString();
    }

    /**
     * Keeps the locale of the current thread when it names a known language ("zh_CN", "en-US",
     * "en"); anything else clears it.
     */
    public void setLocale(String value) {
        String normalized = null;
        if (value != null) {
            String[] parts = value.trim().split("[_-]");
            if (parts.length > 0 && LANGUAGES.contains(parts[0].toLowerCase(Locale.ROOT))) {
                normalized = parts[0].toLowerCase(Locale.ROOT)
                        + (parts.length > 1 && !parts[1].isEmpty() ? "_" + parts[1].toUpperCase(Locale.ROOT) : "");
            }
        }
        if (normalized == null) {
            locale.remove();
        } else {
            locale.set(normalized);
        }
    }

    public String getLocale() {
        return locale.get();
    }
}
