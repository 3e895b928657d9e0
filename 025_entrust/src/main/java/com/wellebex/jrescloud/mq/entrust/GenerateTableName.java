/*
 * Builds the message table name and index-name suffix from the application's group, name, version
 * and optional partition properties. Dashes and dots are removed, and each result is cut to an
 * Oracle length limit. The table name is built once and cached. The index suffix is recomputed on
 * every call.
 */
package com.wellebex.jrescloud.mq.entrust;

import com.wellebex.jrescloud.common.util.StringUtils;

import org.springframework.beans.factory.annotation.Value;

public class GenerateTableName {

    @Value("${app.group}")
    private String group;

    @Value("${app.name}")
    private String service;
    
    @Value("${app.version}")
    private String version;

    @Value("${app.partition:}")
    private String partition;

    /**
     * Cache for `getTableName()`; stays null until the first call.
     */
    private String tableName;

    private static final String TABLE_NAME_PREFIX = "mqmsg";

    private static final int ORACLE_TABLENAME_LENGTH_LIMIT = 30;

    private static final int ORACLE_INDEX_SUFFIX_LENGTH_LIMIT = 25;
    
    /*
    table_name
    mqmsg_ 加 gsvp，超过 oracle 表名长度限制 30 时截断
     */
    public String getTableName() {
        // Double-checked under this instance's monitor, so concurrent first callers build the name
        // only once.
        if (tableName == null) {
            synchronized (this) {
                if (tableName == null) {
                    // Example: service `order-svc`, group `g1`, version `1.0.0`, no partition
                    // gives `mqmsg_ordersvc_g1_100`, which is 21 characters and is kept whole.
                    String name = TABLE_NAME_PREFIX + "_" + getGsvp();
                    // The cut keeps the first 30 characters, which can split a version or
                    // partition part in the middle.
                    if (name.length() > ORACLE_TABLENAME_LENGTH_LIMIT) {
                        name = name.substring(0, ORACLE_TABLENAME_LENGTH_LIMIT);
                    }
                    tableName = name;
                }
            }
        }
        return tableName;
    }

    /**
     * Order is service, group, version, then partition. The partition is added only when it is
     * non-empty, because its property defaults to an empty string.
     */
    private String getGsvp() {
        //拼table_name
        String gsv = service + "_" + group + "_" + version;
        String gsvp = StringUtils.isNotEmpty(partition) ? gsv + "_" + partition : gsv;
        // Only `-` and `.` are removed; the `_` separators stay.
        return gsvp.replaceAll("-", "").replaceAll("\\.", "");

    }

    /**
     * 索引名后缀，取服务名，超过25位时截断
     */
    public String getIndexSuffix() {
        // Uses the service name alone, so services whose cleaned names share the first 25
        // characters get the same suffix.
        String indexSuffix = service.replaceAll("-", "").replaceAll("\\.", "");
        if(indexSuffix.length() > ORACLE_INDEX_SUFFIX_LENGTH_LIMIT){
            return indexSuffix.substring(0,ORACLE_INDEX_SUFFIX_LENGTH_LIMIT);
        }
        return indexSuffix;
    }
}
