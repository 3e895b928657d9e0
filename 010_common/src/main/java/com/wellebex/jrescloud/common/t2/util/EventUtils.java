package com.wellebex.jrescloud.common.t2.util;

import com.wellebex.jrescloud.common.t2.event.IEvent;

/**
 * Reads the body info an event carries in string array attribute "18":
 * [0] pack type ("0" pack, "1" JSON), [1] charset ("0" GBK, "1" UTF-8), [2] encryption, [3] locale.
 */
public final class EventUtils {

    private EventUtils() {
    }

    /** The body charset the event names, else the given one. */
    public static String getBodyCharset(IEvent event, String charset) {
        String[] bodyInfo = event.getStringArrayAttributeValue("18");
        String code = bodyInfo != null && bodyInfo.length > 1 ? bodyInfo[1] : null;
        if ("0".equals(code)) {
            return "GBK";
        }
        if ("1".equals(code)) {
            return "UTF-8";
        }
        return charset;
    }

    /**
     * The pack type of the body info; 0 (pack) when none is given, an IllegalArgumentException
     * when it is no number.
     */
    public static int getPackType(String[] bodyInfo) {
        String type = bodyInfo == null || bodyInfo.length == 0 ? null : bodyInfo[0];
        if (type == null || type.trim().isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(type.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid body type " + type);
        }
    }

    public static int getPackType(IEvent event) {
        return getPackType(event.getStringArrayAttributeValue("18"));
    }
}
