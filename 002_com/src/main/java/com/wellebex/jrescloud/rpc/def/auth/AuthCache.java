/*
 * Holds process-wide authentication state in static fields: the registered certificate, server
 * tokens keyed by prefix, client token parameter maps, and the retry settings read by
 * AuthConsumerFilter. Expiry checks compare milliseconds elapsed since a creation time against
 * configurable TTLs, and a non-positive TTL means the token never expires. The "to expire" checks
 * signal renewal once half the TTL has passed, well before actual expiry.
 */
package com.wellebex.jrescloud.rpc.def.auth;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.MapUtils;

public class AuthCache {

	/**
	 * 服务端token过期时间，非正数时不过期
	 */
	private static long serverTokenTtl = 30L * 24 * 60 * 60 * 1000;
	
	/**
	 * 客户端token过期时间 3分钟
	 */
	private static long clientTokenTtl = 3 * 60 * 1000;
	
	/**
	 * 签名过期时间 3分钟
	 */
	private static long tokenGenTtl = 3 * 60 * 1000;

	/**
	 * Divisor for the "to expire" checks: renewal is signalled after TTL/2, e.g. 90 000 ms of the
	 * 180 000 ms client TTL.
	 */
	private static int half = 2;

	/**
	 * Minimum number of entries a client parameter map must hold to count as complete in
	 * isClientTokenToExpire.
	 */
	private static int TOKEN_CACHE_SIZE = 5;
	
	/**
	 * 身份凭证
	 */
	private static volatile CertificateInfo certificateInfo;

	/**
	 * Extra attempts after the first; the filter loops from 0 to this value inclusive, so 1 allows
	 * up to two calls.
	 */
	private static AtomicInteger retryCounts = new AtomicInteger(1);

	/**
	 * When true, the filter retries on retryErrorCodes for every invoker, not only direct URLs.
	 */
	private static AtomicBoolean allRetryEnabled = new AtomicBoolean(false);

	private static List<String> retryErrorCodes;
	
	private static volatile boolean universalEnabled = false;

	private static volatile Map<String, Token> tokens = new ConcurrentHashMap<>();

	private static volatile Map<String, Map<String, Object>> clientTokens = new ConcurrentHashMap<>();

	/**
	 * Last timeInterval seen per prefix, used to detect that the server token's interval changed
	 * between checks.
	 */
	private static volatile Map<String, Long> clientLastTimeTokenInterval = new ConcurrentHashMap<>();
	
	public static void register(CertificateInfo certificateInfo) {
		AuthCache.certificateInfo = certificateInfo;
	}
	
	public static void register(String key, Token token) {
		tokens.put(key, token);
	}

	public static void registerClient(String key, Map<String, Object> parameters){
		 clientTokens.put(key, parameters);
	}

	public static Map<String, Object> getClientParams(String key){
		return clientTokens.get(key);
	}

	public static CertificateInfo getCertificateInfo() {
		return certificateInfo;
	}

	public static Token getToken(String key) {
		return tokens.get(key);
	}
	
	public static Token removeToken(String key) {
		return tokens.remove(key);
	}

	public static Map<String, Token> getTokens() {
		return tokens;
	}

	public static long getServerTokenTtl() {
		return serverTokenTtl;
	}

	public static void setServerTokenTtl(long serverTokenTtl) {
		AuthCache.serverTokenTtl = serverTokenTtl;
	}

	public static long getClientTokenTtl() {
		return clientTokenTtl;
	}

	public static void setClientTokenTtl(long clientTokenTtl) {
		AuthCache.clientTokenTtl = clientTokenTtl;
	}

	public static boolean isUniversalEnabled() {
		return universalEnabled;
	}

	public static void setUniversalEnabled(boolean universalEnabled) {
		AuthCache.universalEnabled = universalEnabled;
	}

	public static long getTokenGenTtl() {
		return tokenGenTtl;
	}

	public static void setTokenGenTtl(long tokenGenTtl) {
		AuthCache.tokenGenTtl = tokenGenTtl;
	}
	
	/**
	 * True only when more than tokenTtl ms have passed; with ttl 180000 and createTime 1000, now
	 * 181001 is expired but 181000 is not.
	 */
	private static boolean isTokenExpired(long createTime, long tokenTtl) {
		long sysTimeStamp = System.currentTimeMillis();
		if (tokenTtl <= 0) return false;
		if ((sysTimeStamp - createTime) > tokenTtl) {
			return true;
		}
		return false;
	}

	public static boolean isServerTokenExpired(long createTime) {
		return isTokenExpired(createTime, serverTokenTtl);
	}

	public static boolean isClientTokenExpired(long createTime) {
		return isTokenExpired(createTime, clientTokenTtl);
	}

	public static boolean isSignatureExpired(long createTime) {
		return isTokenExpired(createTime, tokenGenTtl);
	}

	/**
	 * Shifts the clock timeInterval ms ahead and returns true once that moment is past half the
	 * server TTL; with the 30-day default, a token counts once it is older than 15 days minus the
	 * interval.
	 */
	public static boolean isServerTokenToExpire(long createTime, long timeInterval) {
		long cTimeStamp = System.currentTimeMillis() + timeInterval;
		if (serverTokenTtl <= 0) return false;
		if ((cTimeStamp - createTime) > (serverTokenTtl / half)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true, meaning the client token should be regenerated, in four cases: either map
	 * lacks the prefix, the params hold fewer than TOKEN_CACHE_SIZE entries, the server token's
	 * interval changed since the previous check, or half the client TTL has passed. Any exception,
	 * such as a missing or non-Long timestamp, also gives true. The finally block stores the
	 * current interval on every call, so the same change is not reported twice.
	 */
	public static boolean isClientTokenToExpire(String prefix) {
		try {
			if (!clientTokens.containsKey(prefix) || !tokens.containsKey(prefix)) {
				return true;
			}

			if (MapUtils.isEmpty(clientTokens.get(prefix)) || clientTokens.get(prefix).size() < TOKEN_CACHE_SIZE) {
				return true;
			}

			if (clientLastTimeTokenInterval.containsKey(prefix) && tokens.get(prefix).getTimeInterval() != clientLastTimeTokenInterval.get(prefix)) {
				return true;
			} else {
				// Only a negative TTL disables the age check; zero makes any positive age count as
				// expiring.
				if (clientTokenTtl < 0) {
					return false;
				}
				// E.g. timestamp 10 000 and interval 2 000 give 8 000; with the 180 000 ms TTL,
				// true once now exceeds 98 000.
				Long lastTime = (Long) clientTokens.get(prefix).get("timestamp") - tokens.get(prefix).getTimeInterval();

				if (System.currentTimeMillis() - lastTime > clientTokenTtl / half) {
					return true;
				}
			}
		} catch (Exception e) {
			return true;
		} finally {
			if (tokens.containsKey(prefix)) {
				clientLastTimeTokenInterval.put(prefix, tokens.get(prefix).getTimeInterval());
			}
		}
		return false;
	}
	
	public static Integer getRetryCounts() {
		return retryCounts.get();
	}

	public static void setRetryCounts(Integer retryCounts) {
		AuthCache.retryCounts.set(retryCounts);
	}

	public static Boolean getAllRetryEnabled() {
		return allRetryEnabled.get();
	}

	public static void setAllRetryEnabled(Boolean allRetryEnabled) {
		AuthCache.allRetryEnabled.set(allRetryEnabled);
	}

	public static List<String> getRetryErrorCodes() {
		return retryErrorCodes;
	}

	public static void setRetryErrorCodes(List<String> retryErrorCodes) {
		AuthCache.retryErrorCodes = retryErrorCodes;
	}
	
}
