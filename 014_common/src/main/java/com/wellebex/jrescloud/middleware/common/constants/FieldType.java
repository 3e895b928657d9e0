/*
 * Maps lowercase type names to Java classes, so that a textual type name can be resolved to the
 * class used for converting values.
 */
package com.wellebex.jrescloud.middleware.common.constants;

import java.util.Date;

public enum FieldType {
    STRING("string",String.class),
    INTEGER("integer",Integer.class),
    LONG("long",Long.class),
    DOUBLE("double",Double.class),
    DATE("date", Date.class),
    BOOLEAN("boolean",Boolean.class),
    ;

    private String name;

    private Class<?> value;

    FieldType(String name,Class<?> value) {
        this.name = name;
        this.value = value;
    }

    public Class<?> getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Linear, case-sensitive scan of the constants: "long" gives Long.class, while "Long", an
     * unknown name or null gives null.
     */
    public static Class<?> getClass(String name) {
        for (FieldType fieldType : values()) {
            if (fieldType.getName().equals(name)) {
                return fieldType.getValue();
            }
        }
        return null;
    }
}
