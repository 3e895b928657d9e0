/*
 * Attaches and checks call-level authentication tickets on RPC invocations. On the calling side,
 * encodeRequest asks isAuth whether the call needs authentication. It then gets or refreshes a
 * per-target Token from AuthCache, calling AuthStaticInvoker.identity under a lock on
 * AuthCache.class, and writes the client parameters as JSON under the invoke.auth attachment. On
 * the serving side, decodeRequest makes the same isAuth decision, then reads and removes that
 * attachment. resolveTokens decrypts the server token with a vas key from VasKeyTable and the
 * client token with the st key found inside it, and on success leaves the caller's service and
 * type in the attachments.
 */
package com.wellebex.jrescloud.rpc.def.auth;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.remoting.exchange.Request;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.fastjson.JSONObject;
import com.wellebex.jrescloud.common.exception.BaseCommonException;
import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthEventCodec {
    private static final Logger logger = LoggerFactory.getLogger(AuthEventCodec.class);
    /**
     * Function id of the authentication call itself; isAuth exempts it, and AuthStaticInvoker
     * sends its generic calls under it, so the ticket request does not itself demand a ticket.
     */
    public static final String AUTH_FUNCTION_ID = "98";

    /**
     * functionID是认证函数本身，不需要做认证
     * auth配置了当前服务或者当前函数需要认证
     * attachments注册了invoke.auth.retry,表示票据认证失败，需要重新认证
     *
     * @param url         调用目标服务的URL
     * @param functionId  当前调用的functionId
     * @param methodName  当前调用的方法名
     * @param attachments 调用上下文
     * @return 是否需要认证
     */
    private static boolean isAuth(URL url, String functionId, String methodName, Map<String, String> attachments) {
        // A retry flag outranks everything, even the auth function id. It is cleared from both the
        // RpcContext and the passed attachments, together with invoke.auth.future.retry, so each
        // flag forces authentication only once.
        if (null != attachments && "true".equals(attachments.get("invoke.auth.retry"))) {
            RpcContext.getContext().getAttachments().remove("invoke.auth.retry");
            attachments.remove("invoke.auth.retry");
            attachments.remove("invoke.auth.future.retry");
            return true;
        }
        if (AUTH_FUNCTION_ID.equals(functionId)) {
            return false;
        }

        // The auth parameter is a comma-separated list of function ids or method names; with
        // auth=101,query either function id 101 or method query matches. A missing parameter
        // defaults to an empty string, which matches neither a non-empty function id nor a
        // non-empty method name.
        String auths = url.getParameter("auth", "");
        List<String> authList = Arrays.asList(auths.split(","));
        if (authList.size() > 0) {
            // The function id is compared only when present; a null id from a failed lookup falls
            // through to the method-name check.
            if (StringUtils.isNotEmpty(functionId) && authList.contains(functionId)) {
                return true;
            }

            if (authList.contains(methodName)) {
                return true;
            }

        }
        return false;
    }

    /**
     * 为请求数据附加认证信息
     *
     * @param request
     */
    public static void encodeRequest(Request request) {
        // Only requests whose payload is an RpcInvocation with an invoker and a URL are handled;
        // anything else passes through untouched.
        if (null == request || null == request.getData() || !(request.getData() instanceof RpcInvocation)) {
            return;
        }
        RpcInvocation rpcInvocation = (RpcInvocation) request.getData();
        if (null == rpcInvocation.getInvoker() || null == rpcInvocation.getInvoker().getUrl()) {
            return;
        }
        encodeRequest(rpcInvocation, rpcInvocation.getMethodName(), rpcInvocation.getInvoker().getUrl(), rpcInvocation.getAttachments());
    }

    /**
     * 获取令牌并写入调用上下文
     *
     * @param inv         当前调用
     * @param methodName  当前调用的方法名
     * @param url         调用目标服务的URL
     * @param attachments 调用上下文
     */
    public static void encodeRequest(RpcInvocation inv, String methodName, URL url, Map<String, String> attachments) {
        String functionId = null;
        try {
            // RpcUtils may throw when no function id can be derived; the failure is logged at
            // debug level only and functionId stays null, leaving isAuth to match on the method
            // name.
            functionId = RpcUtils.getFunctionName(inv.getInvoker(), inv);
        } catch (Exception e) {
            logger.debug("[Auth] No functionId found. Will use method to check if auth enabled");
        }

        boolean isAuth = isAuth(url, functionId, methodName, attachments);
        if (isAuth) {
            // Without a local certificate, every call that needs authentication fails with code
            // 2640 before any remote call is tried.
            CertificateInfo certificateInfo = AuthCache.getCertificateInfo();
            if (certificateInfo == null) {
                throw new BaseCommonException(2640, "Certificate information missing!");
            }

            String appName = ConfigUtils.getAppName();
            String targetAppName = url.getParameter("server.application");
            String prefix = AuthStaticInvoker.getDepName(targetAppName);
            if (StringUtils.isEmpty(prefix)) {
                prefix = AuthStaticInvoker.getGenericUrl(url);
            }
            // 从本地缓存中获取token
            Token token = AuthCache.getToken(prefix);

            // The caller's own name is qualified with a dep, taken from the certificate when the
            // app name has none; this name is sent to identity and also placed in the client
            // parameters.
            String appDepName = AuthStaticInvoker.getAppWithDepName(appName, AuthCache.getCertificateInfo());
            // Double-checked refresh: the first test keeps the lock off the common path, and the
            // second, inside the lock on AuthCache.class, stops concurrent callers from each
            // running identity for the same prefix. A null result is not cached, so the next call
            // tries again.
            if (token == null || AuthCache.isServerTokenToExpire(token.getCreateTime(), token.getTimeInterval())) {
                synchronized (AuthCache.class) {
                    token = AuthCache.getToken(prefix);
                    if (token == null || AuthCache.isServerTokenToExpire(token.getCreateTime(), token.getTimeInterval())) {
                        logger.info(" [Auth] Start authentication!");
                        token = AuthStaticInvoker.identity(appDepName, certificateInfo, url);
                        if (token != null) {
                            AuthCache.register(prefix, token);
                        }
                    }
                }
            }

            // Reached when identity returned null, for instance with no proxy factory, an
            // unsupported protocol or a failed call.
            if (token == null) {
                throw new BaseCommonException(2641, "Identification failed!");
            }

            // The JSON holds service, timestamp, client_token, server_token and vas_id, the fields
            // resolveTokens later reads.
            attachments.put("invoke.auth", JSONObject.toJSONString(getParameters(appDepName, token, prefix)));
        }
    }

    private static Map<String, Object> getParameters(String appName, Token token, String prefix) {
        // Cached client parameters are reused while not expiring and built from the current server
        // token; otherwise a new client token is built and cached.
        if (!AuthCache.isClientTokenToExpire(prefix)) {
            Map<String, Object> cached = AuthCache.getClientParams(prefix);
            // Besides the expiry test, the cached map must carry the same server_token as the
            // current Token, so a refreshed server token forces new client parameters even within
            // the client lifetime.
            if (cached != null && Objects.equals(cached.get("server_token"), token.getServerToken())) {
                return cached;
            }
        }
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("service", appName);
        // The client timestamp is shifted by the offset measured in identity; local time 1000 with
        // interval 250 gives 1250, which is also the value sealed inside client_token.
        long cTimestamp = System.currentTimeMillis() + token.getTimeInterval();
        parameters.put("timestamp", cTimestamp);
        String message = appName + "," + cTimestamp;
        // client_token encrypts "appName,timestamp" with the st key from the identity response;
        // the receiver decrypts it with the st key embedded in server_token, so both must come
        // from the same authentication.
        String clientToken = EncryptionUtils.encryptBySM4(message, token.getStKey());
        parameters.put("client_token", clientToken);
        parameters.put("server_token", token.getServerToken());
        parameters.put("vas_id", token.getVasId());
        AuthCache.registerClient(prefix, parameters);
        return parameters;
    }

    /**
     * 校验请求中的认证令牌
     *
     * @param inv         当前调用
     * @param methodName  当前调用的方法名
     * @param url         当前服务的URL
     * @param attachments 调用上下文
     */
    public static void decodeRequest(RpcInvocation inv, String methodName, URL url, Map<String, String> attachments) {
        String functionId = null;
        try {
            // Same lookup as on the calling side; a null function id leaves the decision to the
            // method name.
            functionId = RpcUtils.getFunctionName(inv.getInvoker(), inv);
        } catch (Exception e) {
            logger.debug("[Auth] No functionId found. Will use method to check if auth enabled");
        }

        boolean isAuth = isAuth(url, functionId, methodName, attachments);
        if (isAuth) {
            // 普适证书，不验证令牌
            if (AuthCache.isUniversalEnabled()) {
                return;
            }

            // BaseCommonException codes from the checks pass through unchanged; any other failure,
            // such as malformed JSON, is wrapped with code 2630.
            try {
                // 从上下文获取加密的票据
                String json = attachments.get("invoke.auth");
                if (StringUtils.isEmpty(json)) {
                    throw new BaseCommonException(2647, "There is no token information in the context. Maybe client haven't restarted after sever changed from Universal cert!User can ignore this exception only if client side is using direct url.");
                }
                // The ticket is removed before validation, so it is gone from the attachments even
                // when validation then fails.
                attachments.remove("invoke.auth");
                resolveTokens(attachments, json);
            } catch (BaseCommonException bce) {
                throw bce;
            } catch (Exception e) {
                throw new BaseCommonException(2630, e, "An unexpected exception occurred!");
            }
        }
        // Runs for calls without authentication too, clearing a retry flag that isAuth left
        // because its value was not "true".
        attachments.remove("invoke.auth.retry");
    }

    private static void resolveTokens(Map<String, String> attachments, String json) {
        Map<String, Object> parameters = JSONObject.parseObject(json, Map.class);
        String vasId = null;
        VasKey vasKey = null;
        try {
            // A missing or non-string vas_id fails here with 2646, since ConcurrentHashMap rejects
            // a null key; an unknown id returns null and gives 2645 below.
            vasId = (String) parameters.get("vas_id");
            vasKey = VasKeyTable.getVasKey(vasId);
        } catch (Exception e) {
            throw new BaseCommonException(2646, "There is no vas_id info in the auth context. Pls check if frontend is sending correct auth info!");
        }

        if (vasKey == null) {
            throw new BaseCommonException(2645, "No matching vas_key found!vas_id:" + vasId);
        }

        String currVasKey = vasKey.getValue();

        String message = null;
        String[] strs = null;
        String currStKey = null;
        String service = null;
        String type = null;
        String certSignature = null;

        long sTimestamp = 0;

        // 服务端令牌解析
        try {
            // The server token decrypts with the vas key into five comma-separated fields: st key,
            // service, type, certificate signature and timestamp. Fewer fields or a non-numeric
            // timestamp give code 2648.
            String serverToken = (String) parameters.get("server_token");
            message = EncryptionUtils.decryptBySM4(serverToken, currVasKey);
            strs = message.split(",");
            currStKey = strs[0];
            service = strs[1];
            type = strs[2];
            certSignature = strs[3];
            sTimestamp = Long.valueOf(strs[4]);
        } catch (Exception e) {
            throw new BaseCommonException(2648, "Server token parsing failed!");
        }

        // 服务端令牌过期认证
        if (AuthCache.isServerTokenExpired(sTimestamp)) {
            throw new BaseCommonException(2650, "The server token from caller is expired over " + AuthCache.getServerTokenTtl() + "ms!Caller service:" + service);
        }

        // The caller's server token must carry the same certificate signature as this process's
        // own certificate.
        String myCertSignature = AuthCache.getCertificateInfo().signature;
        if (!myCertSignature.equals(certSignature)) {
            throw new BaseCommonException(2644, "Inconsistent certificate signature in token!Caller service:" + service);
        }

        String clientToken = null;
        String tokenService = null;
        String cTokenTimestamp = null;
        String paramService = null;
        long paramTimestamp = 0;

        // 客户端令牌解析
        try {
            // The client token is decrypted with the st key taken from the server token, yielding
            // service and timestamp; a wrong key or missing fields give code 2652.
            clientToken = (String) parameters.get("client_token");
            message = EncryptionUtils.decryptBySM4(clientToken, currStKey);
            strs = message.split(",");
            tokenService = strs[0];
            cTokenTimestamp = strs[1];
            paramService = (String) parameters.get("service");
            paramTimestamp = (Long) parameters.get("timestamp");
        } catch (Exception e) {
            throw new BaseCommonException(2652, "Client token parsing failed! The client token st_key maybe inconsistent with server token!");
        }

        // 客户端令牌过期认证
        if (AuthCache.isClientTokenExpired(Long.valueOf(cTokenTimestamp))) {
            throw new BaseCommonException(2651, "The client token from caller is expired over " + AuthCache.getClientTokenTtl() + "ms!Caller service:" + service);
        }

        // Binds the plain fields of the ticket to their encrypted copy: a timestamp of 1250 in the
        // JSON must equal the 1250 inside client_token.
        if (!paramService.equals(tokenService) || paramTimestamp != Long.valueOf(cTokenTimestamp)) {
            throw new BaseCommonException(2638, "Client token validation failed!Caller service:" + service);
        }

        // The service named in the server token must match the client token's, tying both tokens
        // to one caller.
        if (!service.equals(tokenService)) {
            throw new BaseCommonException(2639, "The service name in token is inconsistent!Caller service:" + service);
        }

        logger.debug("Client token validation succeeded!service:[{}], type:[{}]", service, type);
        // Hands the authenticated caller and its certificate type to later processing through the
        // attachments.
        attachments.put("invoke.auth.service", service);
        attachments.put("invoke.auth.type", type);
    }
}
