/*
 * Names the two modes for serializing a response body, pack and JSON, each with the string code
 * that getType returns.
 */
package com.alibaba.dubbo.rpc.protocol;

/**
 * 消息包体序列化默认方式
 */
public enum PackTypeEnum {

    /**
     * 表示采用pack方式序列化Response
     */
    PACK("0"),

    /**
     * 表示采用Json方式序列化Response
     */
    JSON("1");

    private String type;

    PackTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

}
