/*
 * Shortens a cache expiry by one second, then converts values over thirty days to absolute epoch
 * seconds.
 */
package com.wellebex.jrescloud.cache.couchbase.util;

/**
 * Expiry相关处理帮助类
 *
 */
public class CouchbaseExpiryHandler {
    //过期时间60*60*24*30秒
    final static long EXPIRY_THRESHOLD = 2592000;
    public static long expiryTimeHandler(long expiry){

        expiry = (expiry>1)?(expiry-1):expiry;

        // The check runs after the decrement, so 2592001 becomes 2592000 and stays relative.
        expiry = (expiry > EXPIRY_THRESHOLD)?((System.currentTimeMillis()/1000)+expiry):expiry;

        return expiry;
    };

}
