/*
 * Plain data holder pairing a peer's remote address with a client name, which Jackson reads and
 * writes under the JSON property names remoteAddress and clientName.
 */
package com.alibaba.dubbo.remoting.transport.netty;

import com.fasterxml.jackson.annotation.JsonProperty;

/*
* 客户端连接监控数据实体对象,用于监控数据的上传
* */
public class ClientChannelMonitorData {
    /*
     * 远程地址
     * */
    @JsonProperty("remoteAddress")
    private String remoteAddress;

    /*
    * 连接设备ID
    * */
    @JsonProperty("clientName")
    private String clientName;
    public ClientChannelMonitorData(String remoteAddress, String clientName){
        this.remoteAddress = remoteAddress;
        this.clientName = clientName;
    }
    /**
     * Jackson needs this no-argument constructor to create the object before it fills the fields
     * while reading JSON.
     */
    public ClientChannelMonitorData(){

    }
    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

}
