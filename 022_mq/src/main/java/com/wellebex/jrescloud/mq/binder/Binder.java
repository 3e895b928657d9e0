package com.wellebex.jrescloud.mq.binder;

/**
 * A message broker connection setting, named by binderId (the key under {@code hs.mq.binder.}).
 */
public abstract class Binder {

    protected String binderId;

    /**
     * host:port list, comma separated
     */
    protected String address;

    protected String userName;

    protected String password;

    public String getBinderId() {
        return binderId;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The broker type, e.g. "rabbit".
     */
    public abstract String getBinderType();
}
