/*
 * Integer readonly flag of a rule: 0 is FALSE and 1 is TRUE.
 */
package com.wellebex.jrescloud.rpc.def.readwrite;

public enum ReadWriteEnum {
    FALSE(0),
    TRUE(1);

    private final int value;
    ReadWriteEnum(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    public boolean getBoolValue() { return value != 0;}
    /**
     * Any value other than 0 or 1 throws; ReadWriteClient catches this and keeps FALSE.
     */
    public static ReadWriteEnum getReadWriteEnum(int readonly) {
        for (ReadWriteEnum value: values()) {
            if (readonly == value.value) {
                return value;
            }
        }
        throw new IllegalArgumentException("Not supported ReadWriteEnum value!");
    }
}
