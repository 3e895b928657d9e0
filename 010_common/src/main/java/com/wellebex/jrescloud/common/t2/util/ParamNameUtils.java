package com.wellebex.jrescloud.common.t2.util;

public final class ParamNameUtils {

    private ParamNameUtils() {
    }

    /**
     * "userName" gives "user_name", "order.itemId" gives "order.item_id"; an upper-case letter at
     * the start of the name or of a path segment gets no underscore ("UserName" gives "user_name").
     */
    public static String camelCase2Underscore(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        StringBuilder sb = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0 && name.charAt(i - 1) != '.' && name.charAt(i - 1) != '_') {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
