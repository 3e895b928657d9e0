package com.wellebex.jrescloud.rpc.def.auth.service;

import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.fastjson.JSONObject;
import com.wellebex.jrescloud.common.exception.BaseCommonException;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.def.auth.AuthCache;
import com.wellebex.jrescloud.rpc.def.auth.AuthStaticInvoker;
import com.wellebex.jrescloud.rpc.def.auth.CertificateInfo;
import com.wellebex.jrescloud.rpc.def.auth.EncryptionUtils;
import com.wellebex.jrescloud.rpc.def.auth.Response;
import com.wellebex.jrescloud.rpc.def.auth.VasKey;
import com.wellebex.jrescloud.rpc.def.auth.VasKeyTable;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a caller's identity request and issues its token.
 *
 * <p>The request ({@code service, type, randomNum, timestamp, signature, certificate}) must be
 * younger than the signature TTL, its certificate valid and issued by this application's root,
 * the service named in the certificate's department, and the signature of
 * {@code service,type,randomNum,timestamp,NO_HOST} made with the certificate's key.
 *
 * <p>The token: a fresh st_key and the server token, which is
 * {@code st_key,service,type,<this certificate's signature>,timestamp} encrypted by SM4 with the
 * latest vas_key. The reply message is {@code st_key,server_token,vas_id,timestamp}, encrypted with
 * the caller's public key.
 */
public class AuthServiceImpl implements AuthService {

    private static final Logger logger = LoggerFactory.getLogger(AuthServiceImpl.class);

    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public Response identity() {
        CertificateInfo own = AuthCache.getCertificateInfo();
        if (own == null) {
            throw new BaseCommonException(2640, "Certificate information missing!");
        }
        Map<String, Object> request;
        X509Certificate certificate;
        try {
            request = JSONObject.parseObject(RpcContext.getContext().getAttachment("invoke.auth"));
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode((String) request.get("certificate"))));
        } catch (Exception e) {
            throw new BaseCommonException(2642, "Identity request missing or unreadable!");
        }
        String service = (String) request.get("service");
        String type = String.valueOf(request.get("type"));
        long timestamp = ((Number) request.get("timestamp")).longValue();
        if (AuthCache.isSignatureExpired(timestamp)) {
            throw new BaseCommonException(2649, "The identity request is expired over " + AuthCache.getTokenGenTtl() + "ms!Caller service:" + service);
        }
        String message = service + "," + type + "," + request.get("randomNum") + "," + timestamp + ",NO_HOST";
        String dep = department(certificate);
        try {
            certificate.checkValidity();
            certificate.verify(own.rootPublicKey);
        } catch (Exception e) {
            throw new BaseCommonException(2643, "Certificate not valid or not issued by the trusted root!Caller service:" + service);
        }
        if ((dep == null || !dep.equals(AuthStaticInvoker.getDepName(service)))
                || !EncryptionUtils.verify(certificate.getPublicKey(), message, (String) request.get("signature"))) {
            throw new BaseCommonException(2643, "Identity signature validation failed!Caller service:" + service);
        }

        VasKey vasKey = VasKeyTable.getLatest();
        if (vasKey == null) {
            throw new BaseCommonException(2645, "No vas_key registered!");
        }
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        StringBuilder stKey = new StringBuilder();
        for (byte b : key) {
            stKey.append(String.format("%02x", b));
        }
        long sTimestamp = System.currentTimeMillis();
        String serverToken = EncryptionUtils.encryptBySM4(stKey + "," + service + "," + type + "," + own.signature + ","
                + sTimestamp, vasKey.getValue());
        Response response = new Response();
        try {
            response.setMessage(EncryptionUtils.encryptByRSA(certificate.getPublicKey(),
                    stKey + "," + serverToken + "," + vasKey.getId() + "," + sTimestamp));
        } catch (Exception e) {
            throw new BaseCommonException(2630, e, "An unexpected exception occurred!");
        }
        logger.info("[Auth] Token issued to service {}", service);
        return response;
    }

    /** The OU of the certificate's subject, null when it has none. */
    private static String department(X509Certificate certificate) {
        for (String part : certificate.getSubjectX500Principal().getName().split(",")) {
            if (part.startsWith("OU=")) {
                return part.substring(3);
            }
        }
        return null;
    }
}
