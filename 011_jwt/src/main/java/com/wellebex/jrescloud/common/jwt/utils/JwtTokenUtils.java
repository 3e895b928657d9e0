/*
 * Signs and verifies HMAC-SHA256 JWTs and decides which request paths bypass verification.
 * Settings live in static fields that the constructor fills from ConfigUtils. Until an instance is
 * built, getToken returns null, verify returns false, and isSkipPath uses the initial flags. Each
 * setting is read in its own try block, so a bad value for one setting does not stop the others
 * from loading.
 */
package com.wellebex.jrescloud.common.jwt.utils;

import static com.wellebex.jrescloud.common.jwt.constant.Constants.JWT_EXTRA_MONITOR_PATH;
import static com.wellebex.jrescloud.common.jwt.constant.Constants.JWT_SECRET;
import static com.wellebex.jrescloud.common.jwt.constant.Constants.JWT_SKIP;
import static com.wellebex.jrescloud.common.jwt.constant.Constants.JWT_SKIP_HTTP;
import static com.wellebex.jrescloud.common.jwt.constant.Constants.JWT_SKIP_MONITOR;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTCreationException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.wellebex.jrescloud.common.util.AntPathMatcher;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.StringUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 基于JWT的简单的请求认证工具类</p>
 *
 */

public class JwtTokenUtils {

    private static final Logger logger = LoggerFactory.getLogger(JwtTokenUtils.class);

    /**
     * Null until the constructor finds a secret. getToken and verify check for null before using
     * it.
     */
    private static Algorithm ALGORITHM;

    private static final String HTTP_FAVICON_ICO_PATH = "/favicon.ico";
    private static final String HTTP_ERROR_PATH = "/error";

    /**
     * Built-in monitoring endpoints, matched by path suffix rather than by Ant pattern.
     */
    private static final List<String> JRES_MONITOR_PATH = Arrays.asList(
            "/rpcMonitorThread", "/rpcMonitorHealth", "/health", "/rpcMonitorProvider", "/rpcMonitor",
            "/rpcMonitorConsumer", "/rpc", "/rpcMonitorClientChannel", "/prometheus", "/metrics",
            "/rulesRefresh", "/rpcMonitorClientChannel", "/amqpIntervalMonitor", "/amqpMonitor", "/rules", "/version", "/jreslogger");

    private static final Pattern PARAMS_SEPARATOR = Pattern.compile("\\s*[,;]+\\s*");
    private static AntPathMatcher pathMatcher = new AntPathMatcher();
    private static Set<String> SKIP_PATHS = new HashSet<>();
    /**
     * Initial values: monitor paths are skipped and other paths are checked.
     */
    private static boolean SKIP_MONITOR = true;
    private static boolean SKIP_HTTP = false;
    private static Set<String> CUSTOM_MONITOR = new HashSet<>();

    public JwtTokenUtils() {
        String secret = ConfigUtils.get(JWT_SECRET);
        if (StringUtils.isEmpty(secret)) {
            logger.error("Missing configuration " + JWT_SECRET);
            // Returning here leaves ALGORITHM null and skips reading the skip settings, so only
            // the initial values apply.
            return;
        }
        ALGORITHM = Algorithm.HMAC256(secret);

        try {
            String skipPath = ConfigUtils.get(JWT_SKIP);
            if (StringUtils.isNotEmpty(skipPath)) {
                String[] skipPaths = PARAMS_SEPARATOR.split(skipPath);
                // Drops blank entries, such as the empty first item left by a leading separator.
                // The new set replaces any earlier set instead of merging with it.
                SKIP_PATHS = Arrays.stream(skipPaths).filter(path -> StringUtils.isNotEmpty(path) && StringUtils.isNotEmpty(path.trim())).collect(Collectors.toSet());
            }
        } catch (Exception e) {
            logger.warn("Config " + JWT_SKIP + " setting error", e);
        }

        try {
            SKIP_MONITOR = ConfigUtils.get(JWT_SKIP_MONITOR, boolean.class, true);
        } catch (Exception e) {
            logger.warn("Config " + JWT_SKIP_MONITOR + " setting error, using default true -- skip monitor", e);
            // A failed read resets the flag to true, so monitor paths stay open.
            SKIP_MONITOR = true;
        }

        try {
            SKIP_HTTP = ConfigUtils.get(JWT_SKIP_HTTP, boolean.class, false);
        } catch (Exception e) {
            logger.warn("Config " + JWT_SKIP_HTTP + " setting error, using default false -- not skip other http path", e);
            SKIP_HTTP = false;
        }

        try {
            String customMonitorPath = ConfigUtils.get(JWT_EXTRA_MONITOR_PATH);
            if (StringUtils.isNotEmpty(customMonitorPath)) {
                String[] customMonitorPaths = PARAMS_SEPARATOR.split(customMonitorPath);
                // Extra monitor paths share SKIP_MONITOR with the built-in list and are also
                // matched by suffix.
                CUSTOM_MONITOR = Arrays.stream(customMonitorPaths).filter(path -> StringUtils.isNotEmpty(path) && StringUtils.isNotEmpty(path.trim())).collect(Collectors.toSet());
            }
        } catch (Exception e) {
            logger.warn("Config " + JWT_EXTRA_MONITOR_PATH + " setting error", e);
        }
    }

    /**
     * 生成jwt token
     * @return string
     */
    public static String getToken() {
        try {
            if (null == ALGORITHM) {
                logger.warn("JWT algorithm doesn't init. Please check configuration " + JWT_SECRET);
                return null;
            }
            JWTCreator.Builder tokenBuilder = JWT.create();
            // No claims are set here, so the token only shows that its issuer holds the secret.
            return tokenBuilder.sign(ALGORITHM);
        } catch (JWTCreationException exception) {
            logger.warn("Token generic failed, because : " + exception.getMessage());
            return null;
        }
    }

    /**
     * 校验jwt token
     * @param token 待校验token
     * @return 校验结果
     */
    public static boolean verify(String token) {
        if (null == ALGORITHM) {
            logger.warn("JWT algorithm doesn't init. Please check configuration " + JWT_SECRET);
            return false;
        }
        try {
            // Builds a new verifier on each call. Any JWTVerificationException, such as a bad
            // signature, becomes false.
            JWTVerifier verifier = JWT.require(ALGORITHM).build();
            verifier.verify(token);
            return true;
        } catch (JWTVerificationException exception) {
            logger.warn("Token verify failed, because: " + exception.getMessage());
            return false;
        }
    }

    /**
     * 判断当前 path 是否需要跳过 jwt 校验
     * @param path 请求路径
     * @return 是否跳过校验
     */
    public static boolean isSkipPath(String path) {

        if (null == path) {
            return false;
        }

        //favicon.ico 图标及 error 请求直接跳过
        if (path.endsWith(HTTP_FAVICON_ICO_PATH) || path.endsWith(HTTP_ERROR_PATH)) {
            return true;
        }

        //判断是否跳过
        if (SKIP_PATHS.stream().anyMatch(skipPath -> pathMatcher.match(skipPath, path))) {
            return true;
        }

        //判断Jres监控相关是否需要跳过
        if (JRES_MONITOR_PATH.stream().anyMatch(
                skipPath -> path.endsWith(skipPath))
                || CUSTOM_MONITOR.stream().anyMatch(skipPath -> path.endsWith(skipPath))) {
            return SKIP_MONITOR;
        }
        // Unmatched paths follow SKIP_HTTP, so setting it to true turns off checking for all
        // remaining paths.
        return SKIP_HTTP;
    }

}
