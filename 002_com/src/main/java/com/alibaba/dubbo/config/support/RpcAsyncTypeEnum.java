package com.alibaba.dubbo.config.support;

/**
 * What the asynchronous start ({@code rpc.start.async.enable=true}) covers, by
 * {@code rpc.start.async.type}: {@code none}, {@code component} (building the service configs of
 * the {@code @CloudService} beans runs on a chain thread), {@code export} (the export after the
 * Spring refresh runs on a chain thread) or {@code all} (both; also when the type is not set).
 */
public enum RpcAsyncTypeEnum {

    NONE("none"),

    COMPONENT("component"),

    EXPORT("export"),

    ALL("all");

    private final String type;

    RpcAsyncTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    private static RpcAsyncTypeEnum of(String type) {
        if (type == null || type.trim().isEmpty()) {
            return ALL;
        }
        for (RpcAsyncTypeEnum value : values()) {
            if (value.type.equalsIgnoreCase(type.trim())) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown rpc.start.async.type: " + type);
    }

    public static boolean isNonAsyncEnabled(String type) {
        return of(type) == NONE;
    }

    public static boolean isCloudComponentAsyncEnable(String type) {
        RpcAsyncTypeEnum value = of(type);
        return value == COMPONENT || value == ALL;
    }

    public static boolean isExportAsyncEnabled(String type) {
        RpcAsyncTypeEnum value = of(type);
        return value == EXPORT || value == ALL;
    }
}
