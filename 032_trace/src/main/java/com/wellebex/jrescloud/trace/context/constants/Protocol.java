/*
 * Lists the remote call protocols, each with a numeric type and a lowercase name.
 */
package com.wellebex.jrescloud.trace.context.constants;

public enum Protocol {
    HTTP(0, "http"),
    T2(1, "t2"),
    T3(2, "t3"),
    DUBBO(9, "dubbo");

    private final int type;
    private final String desc;

    Protocol(int type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Matching is exact and case-sensitive on the lowercase name, so "HTTP", null, empty or
     * unknown text all give DUBBO.
     */
    public static Protocol getProtocol(String desc){

        if(null == desc){
            return DUBBO;
        }

        if(desc.isEmpty()){
            return DUBBO;
        }

        if(desc.equals(DUBBO.getDesc())){
            return DUBBO;
        }

        if(desc.equals(HTTP.getDesc())){
            return HTTP;
        }

        if(desc.equals(T2.getDesc())){
            return T2;
        }

        if(desc.equals(T3.getDesc())){
            return T3;
        }
        return DUBBO;
    }


}
