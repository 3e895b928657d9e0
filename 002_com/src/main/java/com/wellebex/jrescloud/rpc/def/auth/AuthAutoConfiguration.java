/*
 * Builds the certificate-token auth beans when rpc.auth.enable is true. The certificate bean
 * copies the token settings into AuthCache, loads the PKCS#12 store and registers the parsed
 * CertificateInfo there. The vas_key bean watches a ZooKeeper node and pushes each parsed key list
 * into VasKeyTable. The exporter publishes AuthServiceImpl through the RPC proxy factory once all
 * singletons exist. A missing certificate path or ZooKeeper client leaves its table unfilled
 * without stopping startup.
 */
package com.wellebex.jrescloud.rpc.def.auth;

import com.alibaba.fastjson.JSON;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.api.IRpcProxyFactory;
import com.wellebex.jrescloud.rpc.def.RpcAutoConfiguration;
import com.wellebex.jrescloud.rpc.def.auth.service.AuthService;
import com.wellebex.jrescloud.rpc.def.auth.service.AuthServiceImpl;
import com.wellebex.jrescloud.rpc.def.readwrite.ZkCurator;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.ResourceUtils;

/**
 * Certificate-token auth ({@code rpc.auth.enable=true}): the application's certificate, the
 * vas_keys from ZooKeeper, the token settings, and the authentication function (98) exported for
 * the callers of its {@code @CloudAuth} services.
 *
 * <p>Keys: {@code rpc.auth.cert.path} (a PKCS#12 key store: the application's key and
 * certificate, its chain ending with the trusted root), {@code rpc.auth.cert.password},
 * {@code rpc.auth.cert.alias} (default: the first key), {@code rpc.auth.cert.type};
 * {@code rpc.auth.vaskey.path} (default /config/vas_key/v1/default, a JSON array of
 * {@code {id, value}}); {@code rpc.auth.server.token.ttl}, {@code rpc.auth.client.token.ttl},
 * {@code rpc.auth.signature.ttl} (ms); {@code rpc.auth.direct.url.retry} (retries),
 * {@code rpc.auth.retry.errorCodes} (comma list), {@code rpc.auth.retry.all.enable}.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(name = "rpc.auth.enable", havingValue = "true")
@AutoConfigureAfter(RpcAutoConfiguration.class)
public class AuthAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(AuthAutoConfiguration.class);

    /**
     * With no rpc.auth.cert.path this returns an empty CertificateInfo and never calls
     * AuthCache.register.
     */
    @Bean
    public CertificateInfo authCertificateInfo(Environment env) throws Exception {
        // Each setting falls back to the value AuthCache already holds, so an unset key keeps that
        // default. These run before the path check, so they apply even without a certificate.
        AuthCache.setServerTokenTtl(env.getProperty("rpc.auth.server.token.ttl", Long.class, AuthCache.getServerTokenTtl()));
        AuthCache.setClientTokenTtl(env.getProperty("rpc.auth.client.token.ttl", Long.class, AuthCache.getClientTokenTtl()));
        AuthCache.setTokenGenTtl(env.getProperty("rpc.auth.signature.ttl", Long.class, AuthCache.getTokenGenTtl()));
        AuthCache.setRetryCounts(env.getProperty("rpc.auth.direct.url.retry", Integer.class, AuthCache.getRetryCounts()));
        // Unlike the settings above, an unset retry.all.enable resets the flag to false.
        AuthCache.setAllRetryEnabled(env.getProperty("rpc.auth.retry.all.enable", Boolean.class, false));
        String codes = env.getProperty("rpc.auth.retry.errorCodes");
        if (!StringUtils.isEmpty(codes)) {
            // The ends are trimmed, then the text is split on commas with any whitespace around
            // them: " a , b,c " gives [a, b, c]. An unset or empty key leaves the codes as
            // AuthCache has them.
            AuthCache.setRetryErrorCodes(Arrays.asList(codes.trim().split("\\s*,\\s*")));
        }

        String path = env.getProperty("rpc.auth.cert.path");
        if (StringUtils.isEmpty(path)) {
            logger.warn("[Auth] rpc.auth.cert.path is not set: no certificate, calls of @CloudAuth services fail");
            return new CertificateInfo();
        }
        char[] password = env.getProperty("rpc.auth.cert.password", "").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // ResourceUtils.getURL accepts classpath: locations, URLs and file paths; the stream is
        // closed once the store is loaded.
        try (InputStream in = ResourceUtils.getURL(path).openStream()) {
            store.load(in, password);
        }
        String alias = env.getProperty("rpc.auth.cert.alias");
        if (StringUtils.isEmpty(alias)) {
            // Without a configured alias, the first key entry in the store's enumeration order is
            // taken, and certificate-only entries are skipped.
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
                String next = aliases.nextElement();
                if (store.isKeyEntry(next)) {
                    alias = next;
                    break;
                }
            }
        }
        // chain[0] is the application's own certificate, and the last entry serves as the root
        // that callers' certificates are verified against. With a one-certificate chain, both are
        // the same.
        Certificate[] chain = store.getCertificateChain(alias);
        X509Certificate certificate = (X509Certificate) chain[0];
        X509Certificate root = (X509Certificate) chain[chain.length - 1];
        CertificateInfo info = new CertificateInfo();
        info.version = String.valueOf(certificate.getVersion());
        info.type = env.getProperty("rpc.auth.cert.type");
        info.subject = certificate.getSubjectX500Principal().getName();
        info.signature = Base64.getEncoder().encodeToString(certificate.getSignature());
        // getName gives RFC 2253 form, so the OU is found by prefix: "CN=app,OU=pay,O=org" gives
        // depSubject "pay". When several OU parts occur the last one wins; with none, depSubject
        // stays unset.
        for (String part : info.subject.split(",")) {
            if (part.startsWith("OU=")) {
                info.depSubject = part.substring(3);
            }
        }
        info.publicKey = certificate.getPublicKey();
        info.privateKey = (PrivateKey) store.getKey(alias, password);
        info.certificate = certificate;
        info.startDate = certificate.getNotBefore();
        info.endDate = certificate.getNotAfter();
        info.rootPublicKey = root.getPublicKey();
        info.rootSubject = root.getSubjectX500Principal().getName();
        info.certificates = new HashMap<>();
        for (Certificate c : chain) {
            info.certificates.put(((X509Certificate) c).getSubjectX500Principal().getName(), (X509Certificate) c);
        }
        AuthCache.register(info);
        logger.info("[Auth] Certificate {} registered", info.subject);
        return info;
    }

    /**
     * The vas_keys the server tokens are encrypted with, read again whenever their node changes.
     */
    @Bean(destroyMethod = "close")
    public NodeCache authVasKeyCache(ObjectProvider<ZkCurator> zkCurator, Environment env) throws Exception {
        // With no ZkCurator bean or no client, this bean is null and no vas_key is ever
        // registered.
        ZkCurator curator = zkCurator.getIfAvailable();
        CuratorFramework client = curator == null ? null : curator.get();
        if (client == null) {
            logger.warn("[Auth] No ZooKeeper registry: no vas_key, tokens can not be issued or checked");
            return null;
        }
        NodeCache cache = new NodeCache(client, env.getProperty("rpc.auth.vaskey.path", "/config/vas_key/v1/default"));
        // The listener re-reads the whole node on every change.
        cache.getListenable().addListener(() -> registerVasKeys(cache.getCurrentData()));
        // start(true) loads the node's data before returning, so the call below registers the keys
        // at once instead of waiting for a change event.
        cache.start(true);
        registerVasKeys(cache.getCurrentData());
        return cache;
    }

    private static void registerVasKeys(ChildData data) {
        // A deleted node or one without data counts as an empty list. Otherwise the UTF-8 text is
        // parsed as a JSON array whose objects map to VasKey by field name.
        List<VasKey> keys = data == null || data.getData() == null ? Collections.emptyList()
                : JSON.parseArray(new String(data.getData(), StandardCharsets.UTF_8), VasKey.class);
        // An empty list skips VasKeyTable.registry, so whatever it already holds is left as is.
        if (keys.isEmpty()) {
            logger.warn("[Auth] No vas_key found in ZK");
            return;
        }
        VasKeyTable.registry(keys);
    }

    /**
     * Exports the authentication function once the RPC layer is up (none when it is off).
     */
    @Bean
    public SmartInitializingSingleton authServiceExporter(ObjectProvider<IRpcProxyFactory> factory) {
        // SmartInitializingSingleton runs after every singleton is created, so the proxy factory
        // is complete before the export. ifAvailable does nothing when there is no
        // IRpcProxyFactory bean.
        return () -> factory.ifAvailable(rpc -> rpc.proxyService(new AuthServiceImpl(), AuthService.class, null));
    }
}
