/*
 * Authentication result for one target, cached by prefix in AuthCache. stKey encrypts client
 * tokens, while serverToken and vasId are forwarded as received; createTime and timeInterval drive
 * the expiry checks and the clock offset.
 */
package com.wellebex.jrescloud.rpc.def.auth;

public class Token {
	// 应用令牌
    private String stKey;
    // 服务端令牌，即ticket 放在context中
    private String serverToken;
    // vas_key主键
    private String vasId;
    // 令牌生成时间
    private long createTime;
    // 服务端与客户端的时间差
    private long timeInterval;

    /**
     * createTime is the server's timestamp, and timeInterval is server time minus the local send
     * time, as identity computes them.
     */
    public Token(String stKey, String serverToken, String vasId, long createTime, long timeInterval) {
        this.stKey = stKey;
        this.serverToken = serverToken;
        this.vasId = vasId;
        this.createTime = createTime;
        this.timeInterval = timeInterval;
    }

    public String getStKey() {
        return stKey;
    }

    public void setStKey(String stKey) {
        this.stKey = stKey;
    }

    public String getServerToken() {
        return serverToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public String getVasId() {
        return vasId;
    }

    public void setVasId(String vasId) {
        this.vasId = vasId;
    }

    public long getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(long timeInterval) {
        this.timeInterval = timeInterval;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
