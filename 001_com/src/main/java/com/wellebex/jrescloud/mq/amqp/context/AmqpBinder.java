/*
 * Holds the connection settings for one AMQP broker binder: host and port arrays, virtual host,
 * NIO and SSL switches, key and trust store details, pool and thread sizes, and timeouts. These
 * sit on top of the address, user name, password and binderId that come from Binder. The getters
 * and setters only store and return values. The binder type is the fixed string "rabbit", and
 * toString prints a short summary.
 */
package com.wellebex.jrescloud.mq.amqp.context;

import com.wellebex.jrescloud.mq.binder.Binder;

import java.util.Arrays;

public class AmqpBinder extends Binder {
    public AmqpBinder() {
    }

    /**
     * Only the address and credentials are set here, so vhost keeps its "/" default.
     */
    public AmqpBinder(String address, String userName, String password) {
        this.address = address;
        this.userName = userName;
        this.password = password;
    }

    /**
     * Field initializers run before this constructor body even though they are declared below it.
     * So the vhost passed in replaces the "/" default, and a null argument replaces it too.
     */
    public AmqpBinder(String address, String userName, String password, String vhost) {
        this.address = address;
        this.userName = userName;
        this.password = password;
        this.vhost = vhost;
    }

    private boolean locateMaster=true;
    private String[] host;
    private int[] port;
    private String vhost = "/";
    private boolean useNio = false;
    /**
     * 是否使用ssl
     */
    private boolean useSsl = false;
    private int networkRecoveryInterval = 5000;
    private int handshakeTimeout = 10000;
    private int size=1;

    private int poolSize = 3;
    private int maxThreadSize = 0;

    /**
     * These defaults are TLSv1.2 for the SSL protocol name, PKCS12 for the key store type and JKS
     * for the trust store type. Each stays until its setter replaces it.
     */
    private String sslAlgorithm = "TLSv1.2";
    private String keyStore;
    private String trustStore;
    private String keyStorePassphrase;
    private String trustStorePassphrase;
    private String keyStoreType = "PKCS12";
    private String trustStoreType = "JKS";

    public String[] getHost() {
        return host;
    }

    public void setHost(String[] host) {
        this.host = host;
    }

    public int[] getPort() {
        return port;
    }

    public void setPort(int[] port) {
        this.port = port;
    }

    public String getVhost() {
        return vhost;
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }

    public boolean isLocateMaster() {
        return locateMaster;
    }

    public void setLocateMaster(boolean locateMaster) {
        this.locateMaster = locateMaster;
    }

    /**
     * Returns the same type name for every instance, whatever its fields hold.
     */
    public String getBinderType() {
        return "rabbit";
    }

    public int getHandshakeTimeout() {
        return handshakeTimeout;
    }

    public void setHandshakeTimeout(int handshakeTimeout) {
        this.handshakeTimeout = handshakeTimeout;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    public int getMaxThreadSize() {
        return maxThreadSize;
    }

    public void setMaxThreadSize(int maxThreadSize) {
        // Zero and negative values are dropped, so maxThreadSize keeps its last positive value or
        // its initial 0. For example, setMaxThreadSize(-1) after setMaxThreadSize(8) leaves 8.
        if (maxThreadSize > 0) {
            this.maxThreadSize = maxThreadSize;
        }
    }

    public boolean isUseNio() {
        return useNio;
    }

    public void setUseNio(boolean useNio) {
        this.useNio = useNio;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }

    public String getSslAlgorithm() {
        return sslAlgorithm;
    }

    public void setSslAlgorithm(String sslAlgorithm) {
        this.sslAlgorithm = sslAlgorithm;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }

    public String getTrustStore() {
        return trustStore;
    }

    public void setTrustStore(String trustStore) {
        this.trustStore = trustStore;
    }

    public String getKeyStorePassphrase() {
        return keyStorePassphrase;
    }

    public void setKeyStorePassphrase(String keyStorePassphrase) {
        this.keyStorePassphrase = keyStorePassphrase;
    }

    public String getTrustStorePassphrase() {
        return trustStorePassphrase;
    }

    public void setTrustStorePassphrase(String trustStorePassphrase) {
        this.trustStorePassphrase = trustStorePassphrase;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public String getTrustStoreType() {
        return trustStoreType;
    }

    public void setTrustStoreType(String trustStoreType) {
        this.trustStoreType = trustStoreType;
    }

    @Override
    public String toString() {
        // Prints only binderId, the host array and the user name, one per line. Arrays.toString
        // prints a null host array as "null".
        StringBuilder sb = new StringBuilder();
        sb.append("binderId:").append(binderId).append("\n");
        sb.append("host:").append(Arrays.toString(host)).append("\n");
        sb.append("username:").append(userName).append("\n");
        return sb.toString();
    }

    public int getNetworkRecoveryInterval() {
        return networkRecoveryInterval;
    }

    public void setNetworkRecoveryInterval(int networkRecoveryInterval) {
        this.networkRecoveryInterval = networkRecoveryInterval;
    }

    public int getSize() {
        return size;
    }

    /**
     * The value is stored as given, with no range check; it starts at 1.
     */
    public void setSize(int size) {
        this.size = size;
    }
}
