/*
 * Constants naming the tenant service's SDK endpoint paths and the supported middleware kinds,
 * each kind tied to a three-letter short name.
 */
package com.wellebex.jrescloud.middleware.tenant.domain;

public class RegistryConstant {

    public static final String REGISTER_URI = "/sdk/register";

    public static final String UNREGISTER_URI = "/sdk/unregister";

    public static final String PING_URI = "/sdk/ruok";

    public static final String TENANT_LIST = "/sdk/tenant/list";

    public static final String TENANT_VALIDATE = "/sdk/tenant/validate";

    /**
     * Each constant carries a short code read through getShortName, e.g. KAFKA gives kfk.
     */
    public static enum MidType{
        REDIS("rds"),
        ZOOKEEPER("zkm"),
        FSTORE("fds"),
        CONFIG_CENTER("cfg"),
        RABBITMQ("rmq"),
        KAFKA("kfk");

        private String shortName;

        public String getShortName(){
            return shortName;
        }

        MidType(String shortName){
            this.shortName = shortName;
        }

    }
}
