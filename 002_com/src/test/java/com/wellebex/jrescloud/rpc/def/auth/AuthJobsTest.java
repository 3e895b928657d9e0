/*
 * Runs a T3 provider with a @CloudAuth service and a consumer in two Spring contexts, both
 * configured from one PKCS12 key store generated at startup and the vas_key node written into an
 * in-process ZooKeeper. The consumer reaches the service two ways: through the registry (secured)
 * and by a direct URL (direct). The first test follows the client token in AuthCache as it is
 * obtained, reused and renewed. The second checks refusal without a token, a method-level
 * exemption, retry on a listed error code and replay of parameters older than the server TTL. Both
 * share the static contexts and the token cache.
 */
package com.wellebex.jrescloud.rpc.def.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson.JSONObject;
import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.rpc.annotation.CloudAuth;
import com.wellebex.jrescloud.rpc.annotation.CloudAuthMethodDisable;
import com.wellebex.jrescloud.rpc.annotation.CloudFunction;
import com.wellebex.jrescloud.rpc.annotation.CloudReference;
import com.wellebex.jrescloud.rpc.annotation.CloudService;
import com.wellebex.jrescloud.rpc.api.IRpcProxyFactory;
import com.wellebex.jrescloud.rpc.parameter.T3InvokeParam;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Certificate-token auth between a T3 provider with a {@code @CloudAuth} service and a
 * consumer, both holding a certificate of the same root (one process holds one certificate, so
 * here both use the same), vas_keys in ZooKeeper (TestingServer). Server tokens live 2 s.
 */
class AuthJobsTest {

    /**
     * Server token lifetime in milliseconds, passed as rpc.auth.server.token.ttl; both tests sleep
     * relative to it.
     */
    static final long TTL = 2000;

    @TempDir
    static File dir;

    static TestingServer zk;
    static int port;
    static ConfigurableApplicationContext provider;
    static ConfigurableApplicationContext consumer;
    static Client client;

    @BeforeAll
    static void start() throws Exception {
        zk = new TestingServer(true);
        try (CuratorFramework curator = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100))) {
            curator.start();
            // Written before either context starts: one key with id k1.
            curator.create().creatingParentsIfNeeded().forPath("/config/vas_key/v1/default",
                    "[{\"id\":\"k1\",\"value\":\"00112233445566778899aabbccddeeff\"}]".getBytes(StandardCharsets.UTF_8));
        }
        String store = keyStore();
        // Binds any free port and releases it at once so the provider can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Shared by both contexts: the same registry, key store, password and TTL.
        String[] common = {"app.group=g1", "app.version=1.0.0", "app.registry.address=" + zk.getConnectString(),
                "rpc.auth.enable=true", "rpc.auth.cert.path=" + store, "rpc.auth.cert.password=secret",
                "rpc.auth.server.token.ttl=" + TTL, "rpc.consumer.timeout=5000"};
        provider = new SpringApplicationBuilder(Provider.class).web(WebApplicationType.NONE).properties(common)
                .properties("app.name=auth-app", "rpc.protocol.name=t3", "rpc.protocol.port=" + port).run();
        // force.remote and the direct URL for authdirect give the consumer a second route to the
        // same provider.
        consumer = new SpringApplicationBuilder(Consumer.class).web(WebApplicationType.NONE).properties(common)
                .properties("app.name=caller", "rpc.consumer.force.remote=true",
                        "app.reference.authdirect.url=t3://127.0.0.1:" + port).run();
        client = consumer.getBean(Client.class);
    }

    /** A root certificate and the applications' certificate (department dep1) it issued. */
    static String keyStore() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair root = generator.generateKeyPair();
        KeyPair app = generator.generateKeyPair();
        // Self-signed: the root issues its own certificate with its own key.
        X509Certificate rootCert = certificate("CN=root", "CN=root", root, root.getPrivate());
        // The applications' certificate, signed by the root key, with OU dep1.
        X509Certificate appCert = certificate("CN=root", "CN=app,OU=dep1", app, root.getPrivate());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The chain runs from the app certificate to the root, under alias app and the same
        // password as the store.
        store.setKeyEntry("app", app.getPrivate(), "secret".toCharArray(), new Certificate[]{appCert, rootCert});
        File file = new File(dir, "app.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "secret".toCharArray());
        }
        return file.getAbsolutePath();
    }

    @SuppressWarnings("deprecation")
    static X509Certificate certificate(String issuer, String subject, KeyPair keys, PrivateKey signer) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        // nanoTime gives the two certificates different serial numbers.
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setIssuerDN(new X500Principal(issuer));
        generator.setSubjectDN(new X500Principal(subject));
        // Valid from a minute ago for an hour, covering clock slack and the test run.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60_000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 3_600_000));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        return generator.generate(signer);
    }

    @AfterAll
    static void stop() throws Exception {
        // Null checks keep teardown going when start failed before a context was built.
        if (consumer != null) {
            consumer.close();
        }
        if (provider != null) {
            provider.close();
        }
        zk.close();
    }

    @Test
    void tokenFromFunction98OpensTheServiceAndIsRenewedByItsTtl() throws Exception {
        // The first call through the registry route authenticates before it is sent.
        assertThat(client.secured.hello("auth")).isEqualTo("hello auth");
        String prefix = "t3://" + com.alibaba.dubbo.common.utils.NetUtils.getLocalHost() + ":" + port;
        Token first = AuthCache.getToken(prefix);
        assertThat(first).isNotNull();
        assertThat(client.secured.hello("again")).isEqualTo("hello again");
        // A call within half the TTL reuses the same cached token object.
        assertThat(AuthCache.getToken(prefix)).isSameAs(first);
        // past half the TTL the caller authenticates again before calling
        Thread.sleep(TTL / 2 + 200);
        // 2000 / 2 + 200 = 1200 ms have passed, more than the 1000 ms half, so the token is
        // replaced and the new one has a later create time.
        assertThat(client.secured.hello("later")).isEqualTo("hello later");
        assertThat(AuthCache.getToken(prefix).getCreateTime()).isGreaterThan(first.getCreateTime());
    }

    @Test
    void callsWithoutAValidTokenAreRefused() throws Exception {
        // a direct url does not carry the provider's auth list: no token is sent
        assertThatThrownBy(() -> client.direct.hello("x")).isInstanceOf(BaseException.class)
                .satisfies(e -> assertThat(((BaseException) e).getErrorCode()).isEqualTo("2647"));
        // a function the class opens needs none
        assertThat(client.direct.open("x")).isEqualTo("open x");
        // with 2647 among the retry codes (rpc.auth.retry.errorCodes) the direct call authenticates
        // and is sent again
        AuthCache.setRetryErrorCodes(Collections.singletonList("2647"));
        // The retry list is static in AuthCache; finally sets it back to null so later calls are
        // not retried.
        try {
            assertThat(client.direct.hello("retried")).isEqualTo("hello retried");
        } finally {
            AuthCache.setRetryErrorCodes(null);
        }

        // a token replayed after the server token's TTL
        assertThat(client.secured.hello("auth")).isEqualTo("hello auth");
        String prefix = "t3://" + com.alibaba.dubbo.common.utils.NetUtils.getLocalHost() + ":" + port;
        // Saves the client parameters for this address as JSON, in the form the invoke.auth
        // attachment carries.
        String stale = JSONObject.toJSONString(AuthCache.getClientParams(prefix));
        // 2200 ms exceeds the 2000 ms server TTL, so the saved parameters are stale.
        Thread.sleep(TTL + 200);
        IRpcProxyFactory factory = consumer.getBean(IRpcProxyFactory.class);
        // A generic T3 call to 570001 on authdirect, with the stale JSON set by hand as the
        // invoke.auth attachment.
        T3InvokeParam call = new T3InvokeParam("auth-app", SecuredService.class.getName(), "g1", "1.0.0", "570001",
                "authdirect", "\"x\"", Collections.singletonMap("invoke.auth", stale), "t3://127.0.0.1:" + port, null, null, "");
        // The provider refuses the stale token with 2650, not the 2647 returned when no token is
        // sent.
        assertThatThrownBy(() -> factory.genericInvokeT3(call)).isInstanceOf(BaseException.class)
                .satisfies(e -> assertThat(((BaseException) e).getErrorCode()).isEqualTo("2650"));
    }

    @CloudService
    public interface SecuredService {
        @CloudFunction(functionId = "570001")
        String hello(String name);

        @CloudFunction(functionId = "570002")
        String open(String name);
    }

    @CloudAuth
    public static class SecuredServiceImpl implements SecuredService {
        @Override
        public String hello(String name) {
            return "hello " + name;
        }

        @Override
        @CloudAuthMethodDisable
        public String open(String name) {
            return "open " + name;
        }
    }

    /**
     * Two references to one interface: secured is resolved through the registry, direct is bound
     * to the authdirect URL.
     */
    public static class Client {
        @CloudReference
        SecuredService secured;

        @CloudReference(service = "authdirect")
        SecuredService direct;
    }

    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    @Import(SecuredServiceImpl.class)
    static class Provider {
    }

    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    @Import(Client.class)
    static class Consumer {
    }
}
