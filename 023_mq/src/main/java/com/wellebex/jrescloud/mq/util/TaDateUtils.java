/*
 * Converts between Date values and text in a given pattern, and shifts a Date by seconds or
 * milliseconds; each conversion builds its own SimpleDateFormat, so no formatter is shared between
 * calls.
 */
package com.wellebex.jrescloud.mq.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers of the reliable-message tables (times are kept as text such as yyyyMMddHHmmss).
 */
public class TaDateUtils {

    private TaDateUtils() {
    }

    public static String dateToStr(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date strToDate(String str, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(str);
        } catch (ParseException e) {
            throw new IllegalArgumentException("[" + str + "] does not match the pattern [" + pattern + "]", e);
        }
    }

    public static Date addSeconds(Date date, int seconds) {
        // The long literal makes the product long, so 3,000,000 seconds gives 3,000,000,000 ms
        // instead of overflowing an int.
        return new Date(date.getTime() + seconds * 1000L);
    }

    public static Date addMilliseconds(Date date, int milliseconds) {
        return new Date(date.getTime() + milliseconds);
    }
}
