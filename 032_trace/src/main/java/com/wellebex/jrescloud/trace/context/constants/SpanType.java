/*
 * Classifies spans by numeric type, sync or async, and whether they belong to a message queue,
 * including separate constants for the client-to-broker leg. Several constants share one type
 * code, such as PROC_SYNC, PROC_ASYN and both SDK types with 1, so the code alone does not
 * identify a constant.
 */
package com.wellebex.jrescloud.trace.context.constants;

public enum SpanType {
    NORMAL(0, false, false, false),
    PROC_SYNC(1, false, false, false),
    PROC_ASYN(1, true, false, false),
    DB(2, false, false, false),
    CACHE(3, false, false, false),
    MQ_CLIENT_SYNC(4, false, true, false),
    MQ_CLIENT_ASYNC(4, true, true, false),
    MQ_BROKER(4, false, true, true),
    MC_CLIENT_SYNC(7, false, false, false),
    MC_CLIENT_ASYNC(7, true, false, false),
    SDK_CLIENT_SYNC(1, false, false, false),
    SDK_CLIENT_ASYNC(1, true, false, false),
    KAFKA_CLIENT_SYNC(8, false, true, false),
    KAFKA_CLIENT_ASYNC(8, true, true, false),
    KAFKA_BROKER(8, false, true, true),
    REDIS_CLIENT(9, false, false, false),
    FAST_DFS_CLIENT(10, false, false, false);

    /**
     * Code shared by the sync and async variants of a span kind.
     */
    private final int type;
    private final boolean asyn;
    private final boolean mq;
    //是否是MQ客户端端-Broker间的span
    //true -  MQ客户端-Broker间的spanType
    //false - MQ客户端内部的spanType
    private final boolean broker;
    SpanType(int type, boolean asyn, boolean mq, boolean broker) {
        this.type = type;
        this.asyn = asyn;
        this.mq = mq;
        this.broker = broker;
    }

    public int getType() {
        return type;
    }

    public boolean isAsyn() {
        return asyn;
    }

    public boolean isMq() {
        return mq;
    }

    public boolean isBroker() {
        return broker;
    }

    /**
     * Compares type codes, not constants, so MQ_CLIENT_ASYNC and MQ_BROKER also map to MQ_BROKER,
     * and both Kafka types map to KAFKA_BROKER. Any other type, such as REDIS_CLIENT with code 9,
     * comes back unchanged.
     */
    public static SpanType getBrokerSpanType(SpanType clientSpanType){
        if(clientSpanType == null){
            return null;
        }
        if(clientSpanType.getType()==MQ_CLIENT_SYNC.getType()){
            return MQ_BROKER;
        }else if(clientSpanType.getType()==KAFKA_CLIENT_SYNC.getType()){
            return KAFKA_BROKER;
        }else{//兜底策略，找不到对应的broker_spanType
            return clientSpanType;
        }
    }
}
